// Stand-in for the app's backend servers (see README): a small HTTPS server on this machine.
package standin.backend;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Answers every backend host the app names (the hosts file of the build points them all here) on
 * port 443 of the address in the setting standin.address, with the certificate in
 * standin.keystore. Calls are told apart by their path alone; each group of calls registers its
 * routes, and the parts of the app content it owns, in the constructor below.
 */
public class BackendServer {
    /** Adds one group's part to the app content assembled for an account. */
    public interface ContentPart {
        void add(JSONObject content, User user, Call call) throws Exception;
    }

    private static BackendServer running;

    private final Map<String, Route> routes = new HashMap<>();
    private final List<ContentPart> contentParts = new ArrayList<>();
    private HttpsServer server;

    BackendServer() {
        CoreCalls.register(this);
        Machines.register(this);
        NetworkCalls.register(this);
        BalancePetCalls.register(this);
        FleetCalls.register(this);
        MemberClubCalls.register(this);
        MemberWashCalls.register(this);
        ServicesCalls.register(this);
    }

    /** Starts the server once for this process; later calls find it running. */
    public static synchronized BackendServer start() throws Exception {
        if (running == null) {
            BackendServer backend = new BackendServer();
            backend.listen(System.getProperty("standin.address", "127.0.0.1"), 443);
            running = backend;
        }
        return running;
    }

    public void route(String path, Route route) {
        routes.put(path, route);
    }

    public void contentPart(ContentPart part) {
        contentParts.add(part);
    }

    /** The app content for the account of this call, each registered group adding its part. */
    public JSONObject content(JSONObject base, User user, Call call) throws Exception {
        for (ContentPart part : contentParts) {
            part.add(base, user, call);
        }
        return base;
    }

    static BackendServer running() {
        return running;
    }

    private void listen(String address, int port) throws Exception {
        char[] password = "standin".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("standin.keystore"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(address, port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", this::exchange);
        server.setExecutor(Executors.newFixedThreadPool(4, runnable -> {
            Thread thread = new Thread(runnable, "standin-backend");
            thread.setDaemon(true);
            return thread;
        }));
        server.start();
    }

    private void exchange(HttpExchange exchange) {
        try {
            String host = exchange.getRequestHeaders().getFirst("Host");
            String rawBody = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Call call = new Call(exchange.getRequestMethod(), host == null ? "" : host.replaceAll(":\\d+$", ""),
                    exchange.getRequestURI().getPath(), exchange.getRequestURI().getRawQuery(),
                    exchange.getRequestHeaders().getFirst("Content-Type"), rawBody);
            Object answer;
            int status = 200;
            try {
                answer = answer(call);
            } catch (Exception e) {
                status = 500;
                answer = new JSONObject().put("error", true).put("message", String.valueOf(e.getMessage()));
            }
            if (answer == null) {
                status = 404;
                answer = new JSONObject().put("error", true).put("message", "No such call: " + call.path);
            }
            System.out.println("[backend] " + call.method + " " + call.host + call.path + " " + call.query
                    + (rawBody.isEmpty() ? "" : " " + rawBody) + " -> " + status + " "
                    + (answer instanceof byte[] ? "(image)" : answer));
            byte[] bytes;
            String type;
            if (answer instanceof byte[]) {
                bytes = (byte[]) answer;
                type = "image/png";
            } else {
                bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
                type = "application/json; charset=utf-8";
            }
            exchange.getResponseHeaders().set("Content-Type", type);
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        } catch (Exception e) {
            e.printStackTrace();
            exchange.close();
        }
    }

    /** The answer to one call, from its route; images for any picture path; null when unknown. */
    Object answer(Call call) throws Exception {
        Route route = routes.get(call.path);
        if (route != null) {
            synchronized (BackendState.get()) {
                return route.handle(call);
            }
        }
        String lower = call.path.toLowerCase();
        if (lower.endsWith(".png") || lower.endsWith(".jpg") || lower.endsWith(".jpeg")) {
            return placeholderImage(call.path);
        }
        return null;
    }

    /** A picture the seed names: one solid dark colour, chosen from its name, under which white text reads. */
    static byte[] placeholderImage(String name) throws Exception {
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = image.createGraphics();
        graphics.setColor(Color.getHSBColor((name.hashCode() & 0xff) / 255f, 0.5f, 0.45f));
        graphics.fillRect(0, 0, 64, 64);
        graphics.dispose();
        return png(image);
    }

    public static byte[] png(BufferedImage image) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /** {"error": false} with the given fields. */
    public static JSONObject ok(Object... fields) throws Exception {
        JSONObject answer = new JSONObject().put("error", false);
        for (int i = 0; i + 1 < fields.length; i += 2) {
            answer.put((String) fields[i], fields[i + 1]);
        }
        return answer;
    }

    /** {"error": true, "message": message}. */
    public static JSONObject error(String message) throws Exception {
        return new JSONObject().put("error", true).put("message", message);
    }

    /** A copy of a seed array, or an empty one. */
    public static JSONArray array(JSONObject from, String key) {
        JSONArray array = from == null ? null : from.optJSONArray(key);
        return array == null ? new JSONArray() : (JSONArray) BackendState.copy(array);
    }
}
