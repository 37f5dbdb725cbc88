/*
 * Runs an embedded InfluxDB 1.7.6 server configured from a context map. The constructor reads the
 * HTTP and UDP ports, creates the data directory ./target/influxdb_data and a binary store under
 * the user's home, then builds the server. Start launches it and waits five seconds before logging
 * its address. The static deleteOldInfluxDBIfExist wipes the data directory, kills any running
 * extracted influxd process and deletes extracted binaries. Backup zips the data directory;
 * restore cleans the server, unzips into that directory and starts again.
 */
package fr.belmerix.gind.timeseries.influxdb.server;

import fr.belmerix.gind.commons.utils.io.FileUtil;
import fr.belmerix.gind.commons.utils.io.ZipUtil;
import fr.belmerix.gind.commons.utils.net.IPUtil;
import fr.belmerix.gind.commons.utils.os.OSValidator;
import fr.belmerix.gind.commons.utils.process.ProcessHelper;
import fr.belmerix.gind.launcher.Configuration;

import io.apisense.embed.influx.InfluxServer;
import io.apisense.embed.influx.ServerNotRunningException;
import io.apisense.embed.influx.configuration.InfluxConfigurationWriter;
import io.apisense.embed.influx.configuration.InfluxVersion;
import io.apisense.embed.influx.configuration.VersionConfiguration;

import java.io.File;
import java.io.InputStream;
import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InfluxDBEmbeddedServer {

    private static Logger LOG = LoggerFactory.getLogger(InfluxDBEmbeddedServer.class);

    private Map<String, Object> context = null;

    private InfluxServer server = null;

    private int httpPort = -1;
    private int udpPort = -1;

    private File influxData = new File("./target/influxdb_data");

    public InfluxDBEmbeddedServer(Configuration conf) throws Exception {
        this(conf.getMapObjects());
    }

    public InfluxDBEmbeddedServer(Map<String, Object> context) throws Exception {
        this.context = context;
        InfluxServer.Builder builder = new InfluxServer.Builder();

        // Both port keys must be present and numeric: a missing key throws NullPointerException on
        // toString, and a non-numeric value throws NumberFormatException.
        httpPort = Integer.parseInt(context.get("influxdb_http_port").toString());
        udpPort = Integer.parseInt(context.get("influxdb_udp_port").toString());

        System.out.println("http port: " + httpPort);
        System.out.println("udp port: " + udpPort);

        influxData.mkdirs();

        InfluxConfigurationWriter influxConfig = new InfluxConfigurationWriter.Builder().setDataPath(influxData).setHttp(httpPort).setUdp(udpPort).build();

        // store path for the embedded InfluxDB, under the user's home directory
        String userHomeDirectoryName = System.getProperty("user.home");
        File userHomeDirectory = new File(userHomeDirectoryName);
        // The leading slash still resolves under the home directory, because File joins it to the
        // parent as a child path.
        File embeddedInfluxRepository = new File(userHomeDirectory, "/gindRepository/embeddedInfluxDB/");
        embeddedInfluxRepository.mkdirs();
        
        builder.setStorePath(embeddedInfluxRepository);
        builder.setInfluxConfiguration(influxConfig);
        builder.setVersionConfig(VersionConfiguration.fromRuntime(InfluxVersion.V1_7_6));
        server = builder.build();
    }

    public void start() throws Exception {
    	// Locking on the server keeps a start from restore and a direct start from overlapping.
    	synchronized (server) {
    		server.start();
            // The fixed five-second pause gives the process time to open its ports before the
            // address is logged.
            Thread.sleep(5000);
        	LOG.info("influxdb server started at: " + IPUtil.createPrettyHost(context.get("host").toString(), httpPort, -1));
		}
    }

    public void stop() throws ServerNotRunningException {
        server.stop();
    }

    public static void deleteOldInfluxDBIfExist() throws Exception {

    	FileUtil.deleteDirectory(new File("./target/influxdb_data"));
    	
    	Optional<ProcessHandle> ph = null;
    	if(OSValidator.isWindows()){
    		ph=ProcessHelper.findProcess(".*extract-.*influxd.exe");
    	} else {
    		ph=ProcessHelper.findProcess(".*extract-.*influxd");
    	}
    	// The executable path is read while the process is still alive, since process info may be
    	// unavailable after it is killed.
    	Optional<String> oldExe = ph.flatMap(p -> p.info().command());
    	if(ph.isPresent()){
    		Runtime rt = Runtime.getRuntime();
    		if(OSValidator.isWindows()){
    			rt.exec( "taskkill /F /PID "+ph.get().pid());
    		} else {
    			rt.exec( "kill -9 "+ph.get().pid());
    		}
    	}
		  // The pause gives the killed process time to exit before its binary is deleted below.
		  Thread.sleep(1000);

    	File influxdbExe = null;
    	if(OSValidator.isWindows()){
    		// This checks a fixed per-user name in the temp directory, alongside the path read
    		// from the killed process.
    		influxdbExe = new File(System.getProperty("java.io.tmpdir"), "extract-"+ System.getProperty("user.name") + "-influxd.exe");
    	} else {
    		influxdbExe = new File(System.getProperty("java.io.tmpdir"), "extract-"+ System.getProperty("user.name") + "-influxd");
    	}
    	if(influxdbExe!=null && influxdbExe.exists()){
    		influxdbExe.delete();
    	}
    	// embed-influxDB names its copy extract-<uuid>influxd: clear the killed server's own binary too.
    	oldExe.map(File::new).ifPresent(File::delete);
    }
    
    public File backup() throws Exception {
    	File zip = new File("./target/influxdb_data.zip");
    	// The zip always goes to the same path, so each backup replaces the previous archive.
    	ZipUtil.zipFolder(zip, influxData);
    	return zip;
    }

    public void restore(File zip) throws Exception {
    	restore(zip.toURI().toURL().openStream());
    }

    public void restore(InputStream is) throws Exception {
    	// Cleanup runs before unzipping into the same data directory, and start then relaunches
    	// the server on the restored files.
    	server.cleanup();
    	ZipUtil.unZip(is, influxData);
    	start();
    }
}
