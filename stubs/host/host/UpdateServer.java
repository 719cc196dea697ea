package host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Stand-in for the update server AntiServices names (https://app.vendor.example/...): a small HTTPS
 * server on this machine's loopback, port 443, serving the version text and the APK. The name
 * resolves here through the hosts file the JVM is given (stubs/host/hosts). Its certificate, for
 * that name, is made once by the JDK's keytool into target/, and this JVM's HTTPS connections
 * trust it.
 */
public class UpdateServer implements AutoCloseable {
    private static final char[] PASSWORD = "update".toCharArray();
    private final HttpsServer server;

    public UpdateServer(String version, byte[] apk) throws Exception {
        SSLContext tls = SSLContext.getInstance("TLS");
        KeyStore keys = keyStore();
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, PASSWORD);
        TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagers.init(keys);
        tls.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
        // This changes the default for the whole JVM, and close does not undo it; since the trust
        // managers know only this key store, other HTTPS hosts reached through default
        // HttpsURLConnections fail certificate checks.
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/apps/Antilost.html", exchange -> send(exchange, version.getBytes(StandardCharsets.US_ASCII)));
        server.createContext("/download/AntiLost.apk", exchange -> send(exchange, apk));
        server.start();
    }

    private static KeyStore keyStore() throws Exception {
        File file = new File("target", "update-server.p12");
        if (!file.exists()) {
            Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                    "-keystore", file.getPath(), "-storetype", "PKCS12", "-storepass", new String(PASSWORD),
                    "-alias", "update", "-keyalg", "EC", "-dname", "CN=app.vendor.example",
                    "-ext", "SAN=dns:app.vendor.example", "-validity", "3650").inheritIO().start();
            if (keytool.waitFor() != 0) throw new IOException("keytool failed");
        }
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(file)) {
            keys.load(in, PASSWORD);
        }
        return keys;
    }

    private static void send(HttpExchange exchange, byte[] body) throws IOException {
        // A length of 0 makes the JDK HttpServer use chunked encoding instead of a fixed
        // Content-Length, so an empty APK arrives as one empty chunk.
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
