/*
 * Starts an embedded InfluxDB on localhost with HTTP port 8086 and UDP port 8089 after clearing
 * any leftover one, then backs it up to a zip, restores that zip and stops it.
 */
import fr.belmerix.gind.launcher.Configuration;
import fr.belmerix.gind.timeseries.influxdb.server.InfluxDBEmbeddedServer;

import java.io.File;
import java.util.Map;

public class Example {

    public static void main(String[] args) throws Exception {
        Configuration conf = new Configuration(Map.of("host", "localhost", "influxdb_http_port", 8086, "influxdb_udp_port", 8089));
        InfluxDBEmbeddedServer.deleteOldInfluxDBIfExist();
        InfluxDBEmbeddedServer server = new InfluxDBEmbeddedServer(conf);
        server.start();
        File zip = server.backup();
        System.out.println("backup: " + zip.getPath());
        server.restore(zip);
        server.stop();
    }
}
