/*
 * Stands in for the app's own server (Constants.HOSTS[0], https://HOST/app/...), for runs and
 * tests only. It serves a folder over HTTPS on 127.0.0.1: a request for /app/x/y answers with
 * ROOT/app/x/y (200 with the file for GET, 200 with the length for HEAD, 404 when missing), and
 * records the POSTs to /app/logs/ratings/rating.php and /app/logs/logcounter.php (200).
 *
 * TLS uses stubs/server/localhost.p12 (PKCS12, password "feedserver", CN=localhost, SAN
 * dns:localhost, ip:127.0.0.1). useFor(host) makes the client side of this JVM trust that file
 * and points the app at the server (system property "themes.host"); call it before any app class
 * and before the first TLS connection of the JVM. Under Robolectric, start the server before the
 * first test sets up (e.g. in @BeforeClass), while Conscrypt is not yet a security provider.
 */
package es.renlavik.themes.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class FeedServer {

    public static final String HOST_PROPERTY = "themes.host";
    public static final File KEYSTORE = new File("stubs/server/localhost.p12");
    public static final String KEYSTORE_PASSWORD = "feedserver";
    public static final List<String> POST_PATHS = List.of("/app/logs/ratings/rating.php", "/app/logs/logcounter.php");

    /** One recorded POST: its path, Referer header and raw body (form-encoded). */
    public static class Post {
        public final String path;
        public final String referer;
        public final String body;

        Post(String path, String referer, String body) {
            this.path = path;
            this.referer = referer;
            this.body = body;
        }

        /** The decoded value of a form field of the body, e.g. param("json"); null when absent. */
        public String param(String name) {
            for (String pair : body.split("&")) {
                int eq = pair.indexOf('=');
                String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
                if (key.equals(name))
                    return eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            }
            return null;
        }

        @Override
        public String toString() {
            return path + " " + body;
        }
    }

    private final File root;
    private final HttpsServer server;
    private final ExecutorService executor;
    private final List<Post> posts = Collections.synchronizedList(new ArrayList<Post>());

    private FeedServer(File root, int port) throws IOException {
        this.root = root.getCanonicalFile();
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(serverContext()));
        server.createContext("/", this::handle);
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
    }

    /** Starts serving root on 127.0.0.1:port (0 = any free port). */
    public static FeedServer start(File root, int port) throws IOException {
        FeedServer feedServer = new FeedServer(root, port);
        feedServer.server.start();
        return feedServer;
    }

    /** Starts serving root on a free port and points this JVM's client side at it (see useFor). */
    public static FeedServer startForApp(File root) throws IOException {
        FeedServer feedServer = start(root, 0);
        useFor(feedServer.getHost());
        return feedServer;
    }

    private static FeedServer shared;

    /** The JVM's one server for the app (Constants.HOSTS is read once), started on first use. */
    public static synchronized FeedServer forApp(File root) throws IOException {
        if (shared == null) shared = startForApp(root);
        return shared;
    }

    /**
     * Makes this JVM trust the server's certificate (javax.net.ssl.trustStore*) and sets the
     * "themes.host" property to host ("localhost:PORT") for Constants.HOSTS[0].
     */
    public static void useFor(String host) {
        System.setProperty("javax.net.ssl.trustStore", KEYSTORE.getAbsolutePath());
        System.setProperty("javax.net.ssl.trustStorePassword", KEYSTORE_PASSWORD);
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        System.setProperty(HOST_PROPERTY, host);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** "localhost:PORT", the host the certificate is made for. */
    public String getHost() {
        return "localhost:" + getPort();
    }

    /** The POSTs received so far, oldest first. */
    public List<Post> posts() {
        synchronized (posts) {
            return new ArrayList<Post>(posts);
        }
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    private static SSLContext serverContext() throws IOException {
        try {
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(KEYSTORE)) {
                keyStore.load(in, KEYSTORE_PASSWORD.toCharArray());
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keyStore, KEYSTORE_PASSWORD.toCharArray());
            SSLContext context = SSLContext.getInstance("TLS", "SunJSSE");
            context.init(kmf.getKeyManagers(), null, null);
            // Sets up the JDK's TLS classes now: under Robolectric (ConscryptMode ON) they cannot
            // set up once Conscrypt is the first security provider.
            context.createSSLEngine();
            return context;
        } catch (IOException e) {
            throw e;
        } catch (Exception | ExceptionInInitializerError e) {
            throw new IOException("Cannot set up TLS from " + KEYSTORE + " (under Robolectric, start the server"
                    + " before the first test sets up, e.g. in @BeforeClass, or use @ConscryptMode(OFF))", e);
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getPath();
            if (method.equals("POST") && POST_PATHS.contains(path)) {
                String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
                posts.add(new Post(path, exchange.getRequestHeaders().getFirst("Referer"), body));
                exchange.sendResponseHeaders(200, -1);
                return;
            }
            File file = new File(root, path).getCanonicalFile();
            boolean found = file.isFile() && file.toPath().startsWith(root.toPath());
            if (method.equals("HEAD")) {
                if (found)
                    exchange.getResponseHeaders().set("Content-Length", Long.toString(file.length()));
                exchange.sendResponseHeaders(found ? 200 : 404, -1);
            } else if (method.equals("GET") && found) {
                byte[] data = Files.readAllBytes(file.toPath());
                exchange.getResponseHeaders().set("Content-Type", contentType(file.getName()));
                exchange.sendResponseHeaders(200, data.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(data);
                }
            } else {
                exchange.sendResponseHeaders(method.equals("GET") ? 404 : 405, -1);
            }
        } finally {
            exchange.close();
        }
    }

    private static String contentType(String name) {
        if (name.endsWith(".xml"))
            return "text/xml; charset=utf-8";
        if (name.endsWith(".jpg"))
            return "image/jpeg";
        return "application/octet-stream";
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int count;
        while ((count = in.read(buffer)) != -1)
            out.write(buffer, 0, count);
        return out.toByteArray();
    }

    /** Serves a folder until stopped: java ... FeedServer [root [port]] (defaults stubs/feed, 8443). */
    public static void main(String[] args) throws IOException {
        File root = new File(args.length > 0 ? args[0] : "stubs/feed");
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 8443;
        FeedServer feedServer = start(root, port);
        System.out.println("Serving " + root.getAbsolutePath() + " at https://" + feedServer.getHost() + "/app/");
    }
}
