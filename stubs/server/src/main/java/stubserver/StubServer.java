// Stands in for the app's own backend (the "edge" REST API behind ChatServer.EDGE_URL, and the group
// server behind g.<domain>), which can't be had: a small server on this machine's loopback, started by
// main() or by tests.
package stubserver;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import java.io.IOException;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Starts and stops the stand-in. Settings come from a system property (stub.x) or else an
 * environment variable (STUB_X): port, data dir, prosody data dir, versions, limits.
 */
public class StubServer {
    public final int port;
    public final String baseUrl;
    public final Store store;
    private final HttpServer http;
    /** The same routes over TLS (stub.tls.port, 18443): the older Go API is called over https. */
    private HttpsServer https;
    private final ExecutorService pool;
    private GroupComponent component;

    private StubServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        this.port = http.getAddress().getPort();
        String dataDir = setting("data", null);
        store = Store.open(dataDir == null ? null : Paths.get(dataDir), setting("prosody.data", null),
                setting("xmpp.domain", "dalmemex.com"));
        baseUrl = setting("base.url", "http://localhost:" + this.port);
        store.seedIfEmpty(baseUrl);
        Router router = new Router(this);
        http.createContext("/", router::serve);
        pool = Executors.newCachedThreadPool();
        http.setExecutor(pool);
        try {
            https = HttpsServer.create(new InetSocketAddress("localhost", setting("tls.port", 18443)), 0);
            https.setHttpsConfigurator(new HttpsConfigurator(tls()));
            https.createContext("/", router::serve);
            https.setExecutor(pool);
        } catch (BindException e) {
            https = null;
        }
    }

    /** tls.p12 beside this class: a key for localhost; trust.p12 holds its certificate. */
    private static SSLContext tls() throws IOException {
        try {
            KeyStore keys = KeyStore.getInstance("PKCS12");
            keys.load(StubServer.class.getResourceAsStream("tls.p12"), "stubserver".toCharArray());
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keys, "stubserver".toCharArray());
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(kmf.getKeyManagers(), null, null);
            return context;
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    /** Makes this JVM (the app under test) trust the stub's certificate, as a test device would have it installed. */
    static void trustStub() {
        java.net.URL trust = StubServer.class.getResource("trust.p12");
        if (trust != null && "file".equals(trust.getProtocol())) {
            System.setProperty("javax.net.ssl.trustStore", trust.getPath());
            System.setProperty("javax.net.ssl.trustStorePassword", "stubserver");
        }
    }

    /** Starts a server on the port (0 picks a free one); stop() ends it. */
    public static StubServer start(int port) throws IOException {
        StubServer server = new StubServer(port);
        server.http.start();
        if (server.https != null) {
            server.https.start();
        }
        server.component = GroupComponent.start(server.store);
        return server;
    }

    /**
     * For tests: starts a server on the configured port (stub.port, 18080), unless one already
     * listens there (started by another test or class loader); the app reaches it over HTTP either way.
     */
    public static synchronized void ensureRunning() throws IOException {
        trustStub();
        try {
            start(setting("port", 18080));
        } catch (BindException e) {
            // already serving
        }
    }

    public void stop() {
        http.stop(0);
        if (https != null) {
            https.stop(0);
        }
        pool.shutdownNow();
        if (component != null) {
            component.stop();
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : Integer.parseInt(setting("port", "18080"));
        StubServer server = start(port);
        System.out.println("stub server (edge API) on " + server.baseUrl);
    }

    /** System property stub.name, else environment variable STUB_NAME (dots become underscores). */
    static String setting(String name, String fallback) {
        String value = System.getProperty("stub." + name);
        if (value == null) {
            value = System.getenv("STUB_" + name.replace('.', '_').toUpperCase());
        }
        return value == null || value.isEmpty() ? fallback : value;
    }

    static int setting(String name, int fallback) {
        return Integer.parseInt(setting(name, String.valueOf(fallback)));
    }

    static Path tempDir() throws IOException {
        Path dir = Files.createTempDirectory("stub-server");
        dir.toFile().deleteOnExit();
        return dir;
    }
}
