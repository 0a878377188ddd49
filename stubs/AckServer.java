/*
 * Stub: a small stand-in for the app's server, which can't be had here. It takes the POST that
 * Ack.send makes to <api_url>/ack (a JSON array of "<id>|<fireAt>" strings) and prints each ack.
 * Run: java stubs/AckServer.java PORT   (listens on loopback only)
 */
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AckServer {
    private static final Pattern STRING = Pattern.compile("\"((?:[^\"\\\\]|\\\\.)*)\"");

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        HttpServer srv = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        srv.createContext("/ack", ex -> {
            if (!"POST".equals(ex.getRequestMethod())) {
                ex.sendResponseHeaders(405, -1);
                ex.close();
                return;
            }
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Matcher m = STRING.matcher(body);
            while (m.find()) System.out.println("ack " + m.group(1));
            ex.sendResponseHeaders(204, -1);
            ex.close();
        });
        srv.start();
        System.out.println("ack server on http://localhost:" + port);
    }
}
