/*
 * Stand-in for the weather station's web server (Ws.API_URL), so that the widget can be tried on this
 * machine. Run: java stubs/StationServer.java PORT READINGS-FILE
 * Every request reads READINGS-FILE (properties, one reading each) and answers the station's XML: a
 * wsdata element holding one element per reading, plus time (Unix seconds), datum and uhrzeit of the
 * file's last change, the time at which the station measured.
 */
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

public class StationServer
{
    public static void main(String[] args) throws Exception {
        File readings = new File(args[1]);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> {
            Properties values = new Properties();
            try (Reader in = new InputStreamReader(new FileInputStream(readings), StandardCharsets.UTF_8)) {
                values.load(in);
            }
            Date measured = new Date(readings.lastModified());
            values.setProperty("time", String.valueOf(measured.getTime() / 1000));
            values.setProperty("datum", new SimpleDateFormat("dd.MM.yyyy").format(measured));
            values.setProperty("uhrzeit", new SimpleDateFormat("HH:mm").format(measured));
            StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<wsdata>\n");
            for (String name : values.stringPropertyNames()) {
                xml.append("  <").append(name).append('>').append(values.getProperty(name))
                   .append("</").append(name).append(">\n");
            }
            byte[] body = xml.append("</wsdata>\n").toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        System.out.println("station on http://127.0.0.1:" + args[0] + "/ reading " + readings);
    }
}
