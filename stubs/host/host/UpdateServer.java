package host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the update server AntiServices names (http://app.vendor.example/...): a small HTTP
 * server on this machine's loopback, port 80, serving the version text and the APK. The name
 * resolves here through the hosts file the JVM is given (stubs/host/hosts).
 */
public class UpdateServer implements AutoCloseable {
    private final HttpServer server;

    public UpdateServer(String version, byte[] apk) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 80), 0);
        server.createContext("/apps/Antilost.html", exchange -> send(exchange, version.getBytes(StandardCharsets.US_ASCII)));
        server.createContext("/download/AntiLost.apk", exchange -> send(exchange, apk));
        server.start();
    }

    private static void send(HttpExchange exchange, byte[] body) throws IOException {
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
