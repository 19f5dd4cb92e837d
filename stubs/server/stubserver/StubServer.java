/*
 * The backend stand-in (not the real server): a small HTTP server for runs and tests, on a free
 * 127.0.0.1 port. It serves the endpoints the apps call at the paths they call ("//" and
 * ";JSESSIONID=..." tolerated), on in-memory state seeded from stubs/server/seed.json. Requests
 * sent as data/key are decrypted with the private half of the RSA key whose public half runs
 * and tests put into ApiConfig.publicKey. Each area of endpoints registers itself below.
 */
package stubserver;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

public class StubServer {
    /** One endpoint: returns a Map or List (JSON), a String (HTML), or a Reply. */
    public interface Handler {
        Object handle(Req req) throws Exception;
    }

    /** Thrown by Req.user for an unknown or expired login code: the reply is expired(). */
    static class Expired extends RuntimeException {
    }

    private static KeyPair keys;
    static final Gson GSON = new Gson();

    final HttpServer http;
    final KeyPair keyPair;
    public final JsonObject seed;
    private final Map<String, Handler> routes = new ConcurrentHashMap<>();
    /** Every path asked for, in order, for tests that check what was called. */
    public final List<String> calls = new ArrayList<>();

    public final Accounts accounts = new Accounts();

    public static synchronized StubServer start() throws Exception {
        if (keys == null) {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(1024);
            keys = generator.generateKeyPair();
        }
        StubServer server = new StubServer(keys);
        Pages.register(server);
        News.register(server);
        Identity.register(server);
        CardApplications.register(server);
        Buses.register(server);
        Account.register(server);
        Login.register(server);
        Cards.register(server);
        Messages.register(server);
        Transfer.register(server);
        server.http.start();
        return server;
    }

    private StubServer(KeyPair keyPair) throws IOException {
        this.keyPair = keyPair;
        this.seed = GSON.fromJson(new String(Files.readAllBytes(Paths.get("stubs/server/seed.json")),
                StandardCharsets.UTF_8), JsonObject.class);
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.setExecutor(Executors.newCachedThreadPool());
        http.createContext("/", this::serve);
    }

    public void stop() {
        http.stop(0);
    }

    /** The root the apps' baseUrl setting points at, ending in "/". */
    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    /** The X.509 public key, Base64, for ApiConfig.publicKey. */
    public String publicKey() {
        return Base64.getEncoder().encodeToString(keyPair.getPublic().getEncoded());
    }

    public void on(String path, Handler handler) {
        routes.put(path, handler);
    }

    private void serve(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            Req req = new Req(this, exchange);
            synchronized (calls) {
                calls.add(req.path);
            }
            Handler handler = routes.get(req.path);
            if (handler == null) {
                reply = new Reply(404, "text/plain", ("no endpoint " + req.path).getBytes(StandardCharsets.UTF_8));
            } else {
                reply = Reply.of(handler.handle(req));
            }
        } catch (Expired e) {
            reply = Reply.of(expired());
        } catch (Exception e) {
            e.printStackTrace();
            reply = Reply.of(fail("服务器错误：" + e));
        }
        exchange.getResponseHeaders().add("Content-Type", reply.contentType);
        exchange.sendResponseHeaders(reply.status, reply.body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply.body);
        }
    }

    /** One page (1-based) of rows. */
    public static <T> List<T> page(List<T> all, String page, String rows) {
        int size = Integer.parseInt(rows);
        int from = Math.min(all.size(), (Integer.parseInt(page) - 1) * size);
        return new ArrayList<>(all.subList(from, Math.min(all.size(), from + size)));
    }

    /** {success:true, msg, errorCode:"0", obj}. */
    public static Map<String, Object> ok(Object obj) {
        Map<String, Object> reply = reply(true, "操作成功", "0");
        reply.put("obj", obj);
        return reply;
    }

    public static Map<String, Object> fail(String msg) {
        return reply(false, msg, "1");
    }

    /** Unknown or expired login code. */
    public static Map<String, Object> expired() {
        return reply(false, "登录状态过期，请重新登录", "201");
    }

    /** A field of a request's or the seed's JSON as text; "" when it is missing or null. */
    static String text(JsonObject object, String name) {
        return object.has(name) && !object.get(name).isJsonNull() ? object.get(name).getAsString() : "";
    }

    static Map<String, Object> reply(boolean success, String msg, String errorCode) {
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("success", success);
        reply.put("msg", msg);
        reply.put("errorCode", errorCode);
        return reply;
    }

    /** Cards and orders (Cards, AllInOne, ICCard, BusCode). */
    public final Cards cards = new Cards();
    /** Uploads, card reviews and new-card applications. */
    public final CardApplications applications = new CardApplications(this);
}
