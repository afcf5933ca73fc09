package com.solrivo.blooddonors.stub;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the app's backend server, https://community-app.example/api/... (the real one can't be
 * had). It keeps its data in memory (Store), does the work of each endpoint the app calls and answers in
 * the JSON shapes the app parses. Uploaded images are kept and served back under /uploads/<name>.
 * Runs in-process for the tests (start/stop) or by hand through main, on port 443 (as root).
 */
public final class StubServer {
    static final Path DIR = Paths.get("stubs");
    static final char[] PASSWORD = "changeit".toCharArray();
    static final String BASE = "https://community-app.example";

    /** An endpoint: gets the call, returns the reply body (or throws Reply for another status). */
    interface Handler {
        JsonObject handle(Call call);
    }

    private static final Map<String, Handler> ROUTES = new HashMap<>();
    /** What the stand-in "sent" by e-mail or SMS (its log), newest last: {to, text}. */
    private static final List<String[]> OUTBOX = new CopyOnWriteArrayList<>();
    private static HttpsServer server;
    private static ExecutorService executor;

    static {
        AuthApi.register(ROUTES);
        DonorApi.register(ROUTES);
        SliderApi.register(ROUTES);
        PostApi.register(ROUTES);
        StoryApi.register(ROUTES);
        NotificationApi.register(ROUTES);
        AdminApi.register(ROUTES);
        EmergencyApi.register(ROUTES);
    }

    private StubServer() {
    }

    /** Binds :443 with fresh data; if the port is taken (a server started by hand), that one is used. */
    public static synchronized void start() throws Exception {
        Store.reset();
        if (server != null) return;
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(DIR.resolve("community-app.p12"))) {
            ks.load(in, PASSWORD);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
        kmf.init(ks, PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS", "SunJSSE");
        ssl.init(kmf.getKeyManagers(), null, null);
        try {
            server = HttpsServer.create(new InetSocketAddress(443), 0);
        } catch (BindException e) {
            System.out.println("StubServer: port 443 in use, using the server already running there");
            return;
        }
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", StubServer::handle);
        server.setExecutor(executor = Executors.newCachedThreadPool());
        server.start();
    }

    public static synchronized void stop() {
        if (server == null) return;
        server.stop(0);
        executor.shutdownNow();
        server = null;
    }

    public static void main(String[] args) throws Exception {
        start();
        if (server == null) System.exit(1);
        System.out.println("StubServer listening on " + BASE + " (port 443; Ctrl-C to stop)");
        Thread.currentThread().join();
    }

    private static void handle(HttpExchange x) throws IOException {
        try (x) {
            String path = x.getRequestURI().getPath();
            if (path.startsWith("/uploads/")) {
                byte[] image = Store.upload(path.substring("/uploads/".length()));
                if (image == null) {
                    send(x, 404, error("not found"));
                } else {
                    x.getResponseHeaders().set("Content-Type", "image/png");
                    x.sendResponseHeaders(200, image.length);
                    x.getResponseBody().write(image);
                }
                return;
            }
            Handler handler = path.startsWith("/api/") ? ROUTES.get(path.substring(5)) : null;
            if (handler == null) {
                send(x, 404, error("not found"));
                return;
            }
            JsonObject reply;
            int code = 200;
            try {
                Call call = new Call(x);
                synchronized (Store.class) {
                    reply = handler.handle(call);
                }
            } catch (Reply r) {
                code = r.code;
                reply = r.body;
            } catch (RuntimeException e) {
                e.printStackTrace();
                code = 500;
                reply = error("server error: " + e);
            }
            send(x, code, reply);
        }
    }

    private static void send(HttpExchange x, int code, JsonObject json) throws IOException {
        byte[] data = json.toString().getBytes(StandardCharsets.UTF_8);
        x.getResponseHeaders().set("Content-Type", "application/json");
        x.sendResponseHeaders(code, data.length);
        x.getResponseBody().write(data);
    }

    /** "Sends" a message (an OTP) by writing it to the log. */
    static void log(String to, String text) {
        OUTBOX.add(new String[]{to, text});
        System.out.println("StubServer: to " + to + ": " + text);
    }

    /** The last message the stand-in sent to an address, or null. */
    public static String lastMessageTo(String to) {
        for (int i = OUTBOX.size() - 1; i >= 0; i--) {
            if (OUTBOX.get(i)[0].equals(to)) return OUTBOX.get(i)[1];
        }
        return null;
    }

    /** For the tests: a field the stand-in keeps for the donor with this phone (one the app never shows). */
    public static String donorField(String phone, String key) {
        synchronized (Store.class) {
            JsonObject user = AuthApi.byPhoneOrEmail(phone, "");
            return user == null ? null : user.get(key).getAsString();
        }
    }

    static JsonObject error(String message) {
        JsonObject o = new JsonObject();
        o.addProperty("success", false);
        o.addProperty("message", message);
        return o;
    }

    static JsonObject ok(String message) {
        JsonObject o = new JsonObject();
        o.addProperty("success", true);
        if (message != null) o.addProperty("message", message);
        return o;
    }

    /** A reply other than 200: thrown by an endpoint, sent as {"success":false,"message":...}. */
    static final class Reply extends RuntimeException {
        final int code;
        final JsonObject body;

        Reply(int code, String message) {
            this(code, error(message));
        }

        Reply(int code, JsonObject body) {
            super(body.toString());
            this.code = code;
            this.body = body;
        }
    }

    /** One request: its query, its fields (JSON body or multipart form) and files, and who sent it. */
    static final class Call {
        final String method;
        final Map<String, String> query = new LinkedHashMap<>();
        final JsonObject fields = new JsonObject();
        final Map<String, byte[]> files = new HashMap<>();
        final String token;

        Call(HttpExchange x) throws IOException {
            method = x.getRequestMethod();
            String raw = x.getRequestURI().getRawQuery();
            if (raw != null) {
                for (String pair : raw.split("&")) {
                    int eq = pair.indexOf('=');
                    if (eq > 0) query.put(decode(pair.substring(0, eq)), decode(pair.substring(eq + 1)));
                }
            }
            String auth = x.getRequestHeaders().getFirst("Authorization");
            token = auth != null && auth.startsWith("Bearer ") ? auth.substring(7) : "";
            String type = x.getRequestHeaders().getFirst("Content-Type");
            byte[] body = x.getRequestBody().readAllBytes();
            if (type != null && type.startsWith("multipart/form-data")) {
                multipart(type, body);
            } else if (body.length > 0) {
                JsonElement json = JsonParser.parseString(new String(body, StandardCharsets.UTF_8));
                if (json.isJsonObject()) json.getAsJsonObject().entrySet().forEach(e -> fields.add(e.getKey(), e.getValue()));
            }
        }

        private static String decode(String s) {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        }

        private void multipart(String type, byte[] body) {
            String boundary = "--" + type.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1");
            // ISO_8859_1 keeps one char per byte, so file contents survive the split.
            for (String part : new String(body, StandardCharsets.ISO_8859_1).split(Pattern.quote(boundary))) {
                int split = part.indexOf("\r\n\r\n");
                if (split < 0) continue;
                String head = part.substring(0, split);
                String content = part.substring(split + 4, Math.max(split + 4, part.length() - 2));
                String name = head.replaceAll("(?s).*\\bname=\"([^\"]*)\".*", "$1");
                if (head.contains("filename=\"")) {
                    files.put(name, content.getBytes(StandardCharsets.ISO_8859_1));
                } else {
                    fields.addProperty(name, new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
                }
            }
        }

        /** A text field of the body, else of the query; "" when absent. */
        String str(String... keys) {
            for (String key : keys) {
                JsonElement e = fields.get(key);
                if (e != null && !e.isJsonNull()) return e.getAsString().trim();
                if (query.containsKey(key)) return query.get(key).trim();
            }
            return "";
        }

        int num(String... keys) {
            try {
                return Integer.parseInt(str(keys));
            } catch (NumberFormatException e) {
                return 0;
            }
        }

        boolean has(String key) {
            return fields.has(key) || query.containsKey(key);
        }

        /** The logged-in user the Bearer token names, or null. */
        JsonObject user() {
            return Store.userByToken(token);
        }

        JsonObject requireUser() {
            JsonObject user = user();
            if (user == null) throw new Reply(401, "Please log in");
            return user;
        }

        JsonObject requireAdmin() {
            JsonObject user = requireUser();
            if (!"admin".equals(user.get("role").getAsString())) throw new Reply(403, "Admins only");
            return user;
        }

        /** Keeps the uploaded "image" part and gives its URL; null when none was sent. */
        String savedImage() {
            byte[] image = files.get("image");
            return image == null ? null : Store.saveUpload(image);
        }
    }
}
