package stub;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the audio servers everyayah.com and cdn.islamic.network, which can't be reached
 * here. Serves the files under a folder over HTTPS by request path (/data/... and
 * /quran/audio/...), with Content-Length, 404 for a missing file and no redirects. The build makes
 * its certificate (stub.keystore) and a hosts file that sends both names to 127.0.0.1.
 */
public final class AudioServer implements AutoCloseable {
    public final AtomicInteger requests = new AtomicInteger();
    private final HttpsServer server;

    public AudioServer(Path root, int port) throws Exception {
        Path base = root.toAbsolutePath().normalize();
        server = create(port);
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            Path file = base.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
            if (!file.startsWith(base) || !Files.isRegularFile(file)) exchange.sendResponseHeaders(404, -1);
            else {
                exchange.sendResponseHeaders(200, Files.size(file));
                try (OutputStream out = exchange.getResponseBody()) { Files.copy(file, out); }
            }
            exchange.close();
        });
        server.start();
    }

    /** An HTTPS server on 127.0.0.1 with the certificate that the build made for both names. */
    public static HttpsServer create(int port) throws Exception {
        char[] password = System.getProperty("stub.password").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("stub.keystore"))) { keys.load(in, password); }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(factory.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        return server;
    }

    @Override public void close() { server.stop(0); }
}
