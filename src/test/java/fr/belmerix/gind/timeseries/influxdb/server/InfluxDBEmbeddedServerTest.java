/*
 * Exercises the embedded InfluxDB server on ports 18086 and 18089: building it from a settings
 * map, start and stop, backup then restore, and clean-up of a leftover server. The @Before hook
 * clears any leftover server before each test.
 */
package fr.belmerix.gind.timeseries.influxdb.server;

import static org.junit.Assert.*;

import fr.belmerix.gind.commons.utils.process.ProcessHelper;
import fr.belmerix.gind.launcher.Configuration;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.net.ConnectException;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.URL;
import java.util.Map;

import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.junit.Before;
import org.junit.Test;

public class InfluxDBEmbeddedServerTest {

    private static final int HTTP = 18086, UDP = 18089;

    @Before
    public void deleteOld() throws Exception {
        InfluxDBEmbeddedServer.deleteOldInfluxDBIfExist();
    }

    private static InfluxDBEmbeddedServer server() throws Exception {
        return new InfluxDBEmbeddedServer(new Configuration(Map.of("host", "localhost", "influxdb_http_port", HTTP, "influxdb_udp_port", UDP)));
    }

    /** GET, or POST of body when there is one. */
    private static String call(String path, String body) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:" + HTTP + path).openConnection();
        if (body != null) {
            c.setDoOutput(true);
            c.getOutputStream().write(body.getBytes());
        }
        // Returns the status code followed by the body, so a /ping answered with 204 and no body
        // gives "204"; an error status makes getInputStream throw instead.
        return c.getResponseCode() + new String(c.getInputStream().readAllBytes());
    }

    @Test
    public void buildRejectsMissingOrNonNumericPort() {
        // A missing HTTP port fails with NullPointerException and a non-numeric one with
        // NumberFormatException.
        assertThrows(NullPointerException.class, () -> new InfluxDBEmbeddedServer(Map.of("influxdb_udp_port", UDP)));
        assertThrows(NumberFormatException.class, () -> new InfluxDBEmbeddedServer(Map.of("influxdb_http_port", "h", "influxdb_udp_port", UDP)));
    }

    @Test
    public void startAnswersOnBothPortsAndStopClosesThem() throws Exception {
        StringWriter log = new StringWriter();
        Logger.getRootLogger().addAppender(new WriterAppender(new SimpleLayout(), log));
        InfluxDBEmbeddedServer server = server();
        server.start();
        assertEquals("204", call("/ping", null));
        // Binding the UDP port here must fail while the server holds it.
        assertThrows(SocketException.class, () -> new DatagramSocket(UDP));
        assertTrue(log.toString().contains("influxdb server started at: http://localhost:" + HTTP));
        server.stop();
        // After stop nothing listens on the HTTP port, so the connection is refused.
        assertThrows(ConnectException.class, () -> call("/ping", null));
    }

    @Test
    public void restoreBringsBackedUpPointsBack() throws Exception {
        InfluxDBEmbeddedServer server = server();
        server.start();
        // An empty body rather than null makes this request a POST.
        call("/query?q=CREATE+DATABASE+t", "");
        // Line protocol: measurement m, field v, timestamps 1 and 2 in nanoseconds, which read
        // back as ...000000001Z and ...000000002Z.
        assertEquals("204", call("/write?db=t", "m v=1 1\nm v=2 2"));
        File zip = server.backup();
        call("/query?q=DROP+DATABASE+t", "");
        server.restore(zip);
        String points = call("/query?db=t&q=SELECT+v+FROM+m", null);
        server.stop();
        assertTrue(points, points.contains("[[\"1970-01-01T00:00:00.000000001Z\",1],[\"1970-01-01T00:00:00.000000002Z\",2]]"));
    }

    @Test
    public void deleteOldKillsLeftoverServerAndClearsItsFiles() throws Exception {
        server().start();
        // The executable's path is captured before clean-up so the test can check afterwards that
        // it was deleted.
        File exe = new File(ProcessHelper.findProcess(".*extract-.*influxd").get().info().command().get());
        InfluxDBEmbeddedServer.deleteOldInfluxDBIfExist();
        assertFalse(new File("./target/influxdb_data").exists());
        assertFalse(exe.exists());
        assertThrows(ConnectException.class, () -> call("/ping", null));
    }
}
