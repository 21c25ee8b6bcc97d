// Stand-in for the app's REST backend (user, catalog, cart, logistic, payment, notification and document services).
package stubs.server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * A small in-memory backend. Paths are matched with the "/api/v1" segment and any trailing slash
 * removed, so "/cart-service/api/v1/cart/" is routed as "/cart-service/cart". Requests are handled
 * one at a time on the server's dispatcher thread, so the state needs no locking.
 */
public final class StubServer {
    static final Gson GSON = new Gson();
    static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");

    final Catalog catalog;
    final Accounts accounts;
    final Shop shop;
    private final HttpServer http;
    private final List<Route> routes = new ArrayList<>();
    private final AtomicLong seq = new AtomicLong(100000);

    private StubServer(int port) throws IOException {
        JsonObject data;
        InputStream in = StubServer.class.getResourceAsStream("/stub-server-data.json");
        if (in == null) throw new IOException("stub-server-data.json is not on the class path");
        try (Reader reader = new InputStreamReader(in, UTF_8)) {
            data = JsonParser.parseReader(reader).getAsJsonObject();
        }
        catalog = new Catalog(this, data);
        accounts = new Accounts(this);
        shop = new Shop(this);
        accounts.routes();
        shop.routes();
        catalog.routes();
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::serve);
        http.start();
    }

    /** Starts a server on 127.0.0.1; port 0 picks a free port. */
    public static StubServer start(int port) {
        try {
            return new StubServer(port);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + port();
    }

    public void stop() {
        http.stop(0);
    }

    public static void main(String[] args) {
        StubServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Stub server listening on " + server.baseUrl());
    }

    long next() {
        return seq.incrementAndGet();
    }

    // ---- routing ------------------------------------------------------------------------------

    interface Handler {
        Object handle(Req r) throws Exception;
    }

    private static final class Route {
        final String method;
        final Pattern pattern;
        final List<String> names;
        final Handler handler;

        Route(String method, Pattern pattern, List<String> names, Handler handler) {
            this.method = method;
            this.pattern = pattern;
            this.names = names;
            this.handler = handler;
        }
    }

    /** Registers a handler; "{name}" matches one path segment. Earlier routes win. */
    void on(String method, String path, Handler handler) {
        List<String> names = new ArrayList<>();
        Matcher m = Pattern.compile("\\{(\\w+)}").matcher(path);
        StringBuffer regex = new StringBuffer();
        while (m.find()) {
            names.add(m.group(1));
            m.appendReplacement(regex, "([^/]+)");
        }
        m.appendTail(regex);
        routes.add(new Route(method, Pattern.compile(regex.toString()), names, handler));
    }

    private void serve(HttpExchange x) throws IOException {
        Reply reply = null;
        try {
            String path = x.getRequestURI().getPath().replaceFirst("/api/v1/", "/").replaceAll("/+$", "");
            Req r = new Req(this, x);
            boolean known = false;
            for (Route route : routes) {
                Matcher m = route.pattern.matcher(path);
                if (!m.matches()) continue;
                known = true;
                if (!route.method.equals(x.getRequestMethod())) continue;
                for (int i = 0; i < route.names.size(); i++) r.path.put(route.names.get(i), URLDecoder.decode(m.group(i + 1), UTF_8));
                Object out = route.handler.handle(r);
                reply = out instanceof Reply ? (Reply) out : new Reply(200, "application/json; charset=utf-8", GSON.toJson(out).getBytes(UTF_8));
                break;
            }
            if (reply == null) throw new Fail(known ? 405 : 404, null, "No endpoint " + x.getRequestMethod() + " " + path);
        } catch (Fail f) {
            JsonObject body = obj("statusCode", f.status, "message", f.getMessage(), "errorCode", f.code == null ? null : obj("code", f.code));
            reply = new Reply(f.status, "application/json; charset=utf-8", GSON.toJson(body).getBytes(UTF_8));
        } catch (Exception e) {
            e.printStackTrace();
            reply = new Reply(500, "application/json; charset=utf-8", "{\"statusCode\":500,\"message\":\"Internal error\"}".getBytes(UTF_8));
        }
        x.getResponseHeaders().set("Content-Type", reply.type);
        x.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream out = x.getResponseBody()) {
            out.write(reply.body);
        }
    }

    static final class Reply {
        final int status;
        final String type;
        final byte[] body;

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }
    }

    /** An error answer: 400 bodies carry statusCode, message and, if given, errorCode.code. */
    static final class Fail extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status;
        final Integer code;

        Fail(int status, Integer code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }
    }

    static Fail bad(String message) {
        return new Fail(400, null, message);
    }

    static final class Req {
        final StubServer server;
        final HttpExchange x;
        final Map<String, String> path = new HashMap<>();
        final Map<String, List<String>> query = new HashMap<>();
        final byte[] raw;
        private JsonObject body;

        Req(StubServer server, HttpExchange x) throws IOException {
            this.server = server;
            this.x = x;
            String q = x.getRequestURI().getRawQuery();
            if (q != null) {
                for (String pair : q.split("&")) {
                    if (pair.isEmpty()) continue;
                    int eq = pair.indexOf('=');
                    String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), UTF_8);
                    String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), UTF_8);
                    query.computeIfAbsent(key, k -> new ArrayList<>()).add(value);
                }
            }
            raw = x.getRequestBody().readAllBytes();
        }

        String p(String name) {
            return path.get(name);
        }

        String q(String name) {
            List<String> values = query.get(name);
            return values == null || values.isEmpty() || values.get(0).isEmpty() ? null : values.get(0);
        }

        List<String> qs(String name) {
            return query.getOrDefault(name, new ArrayList<>());
        }

        int intq(String name, int fallback) {
            try {
                return q(name) == null ? fallback : Integer.parseInt(q(name));
            } catch (NumberFormatException e) {
                throw bad("Bad number for " + name);
            }
        }

        String header(String name) {
            return x.getRequestHeaders().getFirst(name);
        }

        /** The JSON body, or an empty object when the request has none. */
        JsonObject body() {
            if (body == null) {
                String text = new String(raw, UTF_8).trim();
                try {
                    body = text.isEmpty() ? new JsonObject() : JsonParser.parseString(text).getAsJsonObject();
                } catch (RuntimeException e) {
                    throw bad("Body is not a JSON object");
                }
            }
            return body;
        }

        /** Origin as the client addressed it, for URLs handed back to the client. */
        String origin() {
            String host = header("Host");
            return host == null ? server.baseUrl() : "http://" + host;
        }
    }

    // ---- JSON helpers -------------------------------------------------------------------------

    /** An object from key/value pairs; null values are left out, as Gson leaves out null fields. */
    static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) {
            if (kv[i + 1] != null) o.add((String) kv[i], tree(kv[i + 1]));
        }
        return o;
    }

    static JsonArray arr(Collection<?> values) {
        JsonArray a = new JsonArray();
        for (Object v : values) a.add(tree(v));
        return a;
    }

    static JsonElement tree(Object value) {
        if (value == null) return JsonNull.INSTANCE;
        return value instanceof JsonElement ? (JsonElement) value : GSON.toJsonTree(value);
    }

    /** The success envelope every 2xx answer uses. */
    static JsonObject ok(Object result) {
        JsonObject o = obj("statusCode", 200, "message", "OK");
        o.add("result", tree(result));
        return o;
    }

    /** One page of a list; "offset" is a page index and echoed back with hasNext and counts. */
    static JsonObject page(List<? extends JsonElement> all, Req r, int defaultSize) {
        int size = Math.max(1, r.intq("page_size", defaultSize)), index = Math.max(0, r.intq("offset", 0));
        int from = Math.min(all.size(), index * size), to = Math.min(all.size(), from + size);
        JsonObject o = ok(arr(all.subList(from, to)));
        o.addProperty("offset", index);
        o.addProperty("hasNext", to < all.size());
        o.addProperty("count", to - from);
        o.addProperty("totalCount", all.size());
        return o;
    }

    static JsonObject money(double value) {
        return obj("value", Math.round(value * 100) / 100.0, "unit", "INR");
    }

    static String str(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || !e.isJsonPrimitive() ? null : e.getAsString();
    }

    static double num(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || !e.isJsonPrimitive() ? 0 : e.getAsDouble();
    }

    static boolean flag(JsonObject o, String key, boolean fallback) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || !e.isJsonPrimitive() ? fallback : e.getAsBoolean();
    }

    static JsonObject child(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e != null && e.isJsonObject() ? e.getAsJsonObject() : null;
    }

    static JsonArray list(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e != null && e.isJsonArray() ? e.getAsJsonArray() : new JsonArray();
    }

    static List<JsonObject> objects(JsonArray a) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement e : a) if (e.isJsonObject()) out.add(e.getAsJsonObject());
        return out;
    }

    static String now() {
        return LocalDateTime.now(ZoneOffset.UTC).format(ISO);
    }

    // ---- PDF ----------------------------------------------------------------------------------

    /** A one-page PDF with the given text lines, built with a correct cross-reference table. */
    static Reply pdf(List<String> lines) {
        StringBuilder text = new StringBuilder("BT /F1 11 Tf 14 TL 50 790 Td\n");
        for (String line : lines) {
            String safe = line.replaceAll("[^\\x20-\\x7e]", "?").replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)");
            text.append('(').append(safe).append(") Tj T*\n");
        }
        text.append("ET");
        String[] objects = {
                "<< /Type /Catalog /Pages 2 0 R >>",
                "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 4 0 R >> >> /Contents 5 0 R >>",
                "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>",
                "<< /Length " + text.length() + " >>\nstream\n" + text + "\nendstream"};
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        List<Integer> offsets = new ArrayList<>();
        for (int i = 0; i < objects.length; i++) {
            offsets.add(pdf.length());
            pdf.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        int xref = pdf.length();
        pdf.append("xref\n0 ").append(objects.length + 1).append("\n0000000000 65535 f \n");
        for (int offset : offsets) pdf.append(String.format("%010d 00000 n \n", offset));
        pdf.append("trailer\n<< /Size ").append(objects.length + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
        return new Reply(200, "application/pdf", pdf.toString().getBytes(ISO_8859_1));
    }
}
