/*
 * start() binds the server, routes every /v1/ request to handle, and only then writes the
 * discovery file with the bound port and token. handle rejects in a fixed order: wrong method or
 * path gives 404, a wrong bearer token 401, and a bad body 400. posts and fillIds are shared
 * between server threads and posts(), so both are touched only under the instance lock. A repeated
 * fill_id still gets 200 but is not kept again.
 */
package trade.recap.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Small working replacement for the local Recap app that the plug-in posts to. Binds 127.0.0.1 on
 * the port given (default 8765, 0 for any free port), writes $LOCALAPPDATA/Recap/sidecar.json with
 * its base_url and a random token, and serves POST /v1/fills and POST /v1/position: it checks the
 * bearer token and the body, keeps each accepted post (a fill once per fill_id) and prints it.
 */
public final class RecapApp {
    /** One accepted post as kept: its path, its X-Recap-Sidecar header and its body. */
    public static final class Post {
        public final String path;
        public final String sidecarHeader;
        public final String body;

        Post(String path, String sidecarHeader, String body) {
            this.path = path;
            this.sidecarHeader = sidecarHeader;
            this.body = body;
        }
    }

    private final HttpServer server;
    private final String token;
    private final List<Post> posts = new ArrayList<>();
    private final Set<String> fillIds = new HashSet<>();

    private RecapApp(HttpServer server, String token) {
        this.server = server;
        this.token = token;
    }

    public static void main(String[] args) throws IOException {
        RecapApp app = start(args.length > 0 ? Integer.parseInt(args[0]) : 8765);
        System.out.println("Recap app replacement listening on " + app.baseUrl() + "; wrote " + sidecarJson());
    }

    /** Starts serving and writes sidecar.json; stop() ends it. */
    public static RecapApp start(int port) throws IOException {
        Path file = sidecarJson();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        RecapApp app = new RecapApp(server, new BigInteger(128, new SecureRandom()).toString(16));
        server.createContext("/v1/", app::handle);
        server.start();
        Files.createDirectories(file.getParent());
        Files.write(file, new JSONObject().put("base_url", app.baseUrl()).put("token", app.token).toString()
            .getBytes(StandardCharsets.UTF_8));
        return app;
    }

    public void stop() {
        server.stop(0);
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** The accepted posts kept so far, in order. */
    public synchronized List<Post> posts() {
        return new ArrayList<>(posts);
    }

    static Path sidecarJson() {
        String root = System.getenv("LOCALAPPDATA");
        if (root == null || root.isEmpty()) throw new IllegalStateException("LOCALAPPDATA is not set");
        return Paths.get(root, "Recap", "sidecar.json");
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        boolean fill = path.equals("/v1/fills");
        JSONObject json = parse(body);
        if (!"POST".equals(ex.getRequestMethod()) || !(fill || path.equals("/v1/position"))) {
            answer(ex, 404, "{\"error\":\"not_found\"}");
        } else if (!("Bearer " + token).equals(ex.getRequestHeaders().getFirst("Authorization"))) {
            answer(ex, 401, "{\"error\":\"unauthorized\"}");
        } else if (json == null || (fill ? !validFill(json) : !validPosition(json))) {
            answer(ex, 400, fill ? "{\"error\":\"invalid_fill\"}" : "{\"error\":\"invalid_position\"}");
        } else {
            String sidecar = ex.getRequestHeaders().getFirst("X-Recap-Sidecar");
            synchronized (this) {
                if (!fill || fillIds.add(json.getString("fill_id")))
                    posts.add(new Post(path, sidecar, body));
            }
            System.out.println(path + " [" + sidecar + "] " + body);
            answer(ex, 200, fill ? "{\"status\":\"accepted\"}" : "{\"status\":\"reconciled\"}");
        }
    }

    /** The body as a JSON object, or null when it is none. */
    private static JSONObject parse(String body) {
        try {
            return new JSONObject(body);
        } catch (JSONException e) {
            return null;
        }
    }

    private static boolean validFill(JSONObject o) {
        String side = o.optString("side");
        return !o.optString("fill_id").isEmpty() && !o.optString("instrument").isEmpty()
            && !o.optString("timestamp").isEmpty() && (side.equals("buy") || side.equals("sell"))
            && isWhole(o.opt("size")) && o.getLong("size") > 0 && o.optDouble("price", 0) > 0;
    }

    private static boolean validPosition(JSONObject o) {
        return !o.optString("instrument").isEmpty() && isWhole(o.opt("net_position"));
    }

    private static boolean isWhole(Object value) {
        return value instanceof Integer || value instanceof Long || value instanceof BigInteger;
    }

    private static void answer(HttpExchange ex, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }
}
