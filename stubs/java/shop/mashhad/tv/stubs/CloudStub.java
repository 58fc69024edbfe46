// Stands in for the app's two cloud hosts, config.example (the bootstrap config, GET
// /v1/bootstrap) and tv-app.example (the assistant's model files): one HTTPS server on
// 127.0.0.1:443 with the certificate in stubs/tls/stub.p12. A run maps both names to 127.0.0.1
// (-Djdk.net.hosts.file=stubs/hosts) and trusts the certificate (-Djavax.net.ssl.trustStore).
package shop.mashhad.tv.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class CloudStub {
    /**
     * Routes (path to {body, content type}) and the running server live in the JVM's system
     * properties, so every copy of this class (Robolectric loads one per sandbox) shares them.
     */
    private static final String ROUTES = "stub.cloud.routes";
    private static final String SERVER = "stub.cloud.server";

    private CloudStub() {}

    /** Starts the server once per JVM; later calls reuse it. */
    public static synchronized void start() {
        synchronized (System.getProperties()) {
            if (System.getProperties().get(SERVER) != null) return;
            try {
                char[] password = "changeit".toCharArray();
                KeyStore keys = KeyStore.getInstance("PKCS12");
                try (InputStream in = new FileInputStream("stubs/tls/stub.p12")) {
                    keys.load(in, password);
                }
                KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                kmf.init(keys, password);
                // The first TLS provider: under Robolectric that is Conscrypt, whose presence breaks
                // the JDK's own server-side TLS in the same process.
                SSLContext tls = SSLContext.getInstance("TLS");
                tls.init(kmf.getKeyManagers(), null, null);
                HttpsServer server = bind();
                server.setHttpsConfigurator(new HttpsConfigurator(tls));
                server.setExecutor(Executors.newCachedThreadPool(r -> {
                    Thread t = new Thread(r, "cloud-stub");
                    t.setDaemon(true);
                    return t;
                }));
                server.createContext("/", CloudStub::handle);
                server.start();
                System.getProperties().put(SERVER, server);
            } catch (Exception e) {
                throw new IllegalStateException("cloud stub could not start", e);
            }
        }
    }

    /**
     * Port 443 is one per machine: while another JVM (a parallel test run) holds it, wait for it
     * for up to ten minutes.
     */
    private static HttpsServer bind() throws Exception {
        for (int waited = 0; ; waited++) {
            try {
                return HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 16);
            } catch (BindException busy) {
                if (waited == 1200) throw busy;
                if (waited == 0) System.out.println("cloud stub: port 443 busy, waiting for it");
                Thread.sleep(500);
            }
        }
    }

    /** Serves body with contentType at path (on both host names) from now on. */
    public static void serve(String path, byte[] body, String contentType) {
        routes().put(path, new Object[] {body, contentType});
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object[]> routes() {
        synchronized (System.getProperties()) {
            Object routes = System.getProperties().get(ROUTES);
            if (routes == null) {
                routes = new ConcurrentHashMap<String, Object[]>();
                System.getProperties().put(ROUTES, routes);
            }
            return (Map<String, Object[]>) routes;
        }
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body = null;
        String type = "application/json";
        if (path.equals("/v1/bootstrap")) {
            // The config file is chosen per request, so a run can switch it between requests.
            try {
                body = Files.readAllBytes(Path.of(System.getProperty("stub.bootstrap", "stubs/config/active.json")));
            } catch (NoSuchFileException missing) {
                body = null;
            }
        } else {
            Object[] route = routes().get(path);
            if (route != null) {
                body = (byte[]) route[0];
                type = (String) route[1];
            }
        }
        try (OutputStream out = exchange.getResponseBody()) {
            if (body == null) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            exchange.getResponseHeaders().set("Content-Type", type);
            exchange.sendResponseHeaders(200, body.length);
            out.write(body);
        }
    }
}
