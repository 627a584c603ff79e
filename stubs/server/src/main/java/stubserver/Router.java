// Stands in for the app's own backend: the edge API's HTTP front (routing, access tokens, JSON,
// multipart, paging, batches). Part of the stub server under stubs/server.
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializer;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Dispatches each request (or batch sub-request) to its handler by method and path. */
public class Router {
    /** Whole numbers (which Gson reads into maps as doubles) are written without ".0". */
    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().registerTypeAdapter(Double.class,
            (JsonSerializer<Double>) (d, t, c) -> new JsonPrimitive(d == Math.rint(d) ? (Number) d.longValue() : d)).create();

    enum Auth { NONE, OPTIONAL, REQUIRED }

    interface Handler {
        Res handle(Req req, String[] args) throws IOException;
    }

    private static class Route {
        final String method;
        final Pattern path;
        final Auth auth;
        final Handler handler;

        Route(String method, String path, Auth auth, Handler handler) {
            this.method = method;
            this.path = Pattern.compile(path.replace("{}", "([^/]+)"));
            this.auth = auth;
            this.handler = handler;
        }
    }

    private final List<Route> routes = new ArrayList<>();
    final StubServer server;
    final Store store;

    Router(StubServer server) {
        this.server = server;
        this.store = server.store;
        new AuthHandlers(this);
        new UserHandlers(this);
        new SocialHandlers(this);
        new CatalogHandlers(this);
        new OldHandlers(this);
        new ForumHandlers(this);
        new ConnectHandlers(this);
        new AnalyticsHandlers(this);
        add("POST", "/v1/batch_requests", Auth.REQUIRED, this::batch);
    }

    void add(String method, String path, Auth auth, Handler handler) {
        routes.add(new Route(method, path, auth, handler));
    }

    void serve(HttpExchange exchange) throws IOException {
        Res res;
        try {
            Req req = new Req(exchange.getRequestMethod(), exchange.getRequestURI().getRawPath(),
                    exchange.getRequestURI().getRawQuery(), readAll(exchange.getRequestBody()));
            exchange.getRequestHeaders().forEach((name, values) -> req.headers.put(name.toLowerCase(Locale.ROOT), values.get(0)));
            String type = req.header("content-type");
            if (type != null && type.startsWith("multipart/form-data")) {
                req.parts = multipart(req.body, type);
            }
            res = dispatch(req);
        } catch (Exception e) {
            e.printStackTrace();
            res = Res.error(500, String.valueOf(e));
        }
        exchange.getResponseHeaders().set("Content-Type", res.type);
        boolean empty = res.body.length == 0 || "HEAD".equals(exchange.getRequestMethod());
        exchange.sendResponseHeaders(res.code, empty ? -1 : res.body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            if (!empty) {
                out.write(res.body);
            }
        }
    }

    /** Runs one request through the routes; the store is locked while a handler runs. */
    Res dispatch(Req req) throws IOException {
        boolean pathFound = false;
        String method = "HEAD".equals(req.method) ? "GET" : req.method;
        for (Route route : routes) {
            Matcher m = route.path.matcher(req.path);
            if (!m.matches()) {
                continue;
            }
            pathFound = true;
            if (!route.method.equals(method)) {
                continue;
            }
            String[] args = new String[m.groupCount()];
            for (int i = 0; i < args.length; i++) {
                args[i] = decode(m.group(i + 1));
            }
            synchronized (store) {
                String token = req.header("x-access-token");
                if (route.auth != Auth.NONE && token != null && !token.isEmpty()) {
                    req.user = store.userByAccessToken(token);
                    if (req.user == null) {
                        return Res.error(401, "access token unknown or expired");
                    }
                }
                if (route.auth == Auth.REQUIRED && req.user == null) {
                    return Res.error(401, "X-Access-Token required");
                }
                Res res = route.handler.handle(req, args);
                if (!"GET".equals(method)) {
                    store.save();
                }
                return res;
            }
        }
        return Res.error(pathFound ? 405 : 404, "no route for " + req.method + " " + req.path);
    }

    /** POST /v1/batch_requests: each {method, relative_url, headers, body, form_data} in order. */
    private Res batch(Req req, String[] args) throws IOException {
        String json = req.parts != null ? req.field("batch") : req.text();
        if (json == null) {
            return Res.error(400, "batch list missing");
        }
        List<Object> out = new ArrayList<>();
        for (JsonElement element : new JsonParser().parse(json).getAsJsonArray()) {
            Map<?, ?> sub = GSON.fromJson(element, Map.class);
            String url = String.valueOf(sub.get("relative_url"));
            int q = url.indexOf('?');
            Object body = sub.get("body");
            Req subReq = new Req(String.valueOf(sub.get("method")), q < 0 ? url : url.substring(0, q),
                    q < 0 ? null : url.substring(q + 1),
                    body == null ? new byte[0] : (body instanceof String ? (String) body : GSON.toJson(body)).getBytes(StandardCharsets.UTF_8));
            subReq.headers.put("x-access-token", req.header("x-access-token"));
            if (sub.get("headers") instanceof List) {
                for (Object h : (List<?>) sub.get("headers")) {
                    Map<?, ?> header = (Map<?, ?>) h;
                    subReq.headers.put(String.valueOf(header.get("name")).toLowerCase(Locale.ROOT), String.valueOf(header.get("value")));
                }
            }
            if (sub.get("form_data") instanceof Map) {
                subReq.parts = new LinkedHashMap<>();
                for (Map.Entry<?, ?> field : ((Map<?, ?>) sub.get("form_data")).entrySet()) {
                    Part part = req.parts == null ? null : req.parts.get(String.valueOf(field.getValue()));
                    subReq.parts.put(String.valueOf(field.getKey()), part != null ? part
                            : new Part(null, null, String.valueOf(field.getValue()).getBytes(StandardCharsets.UTF_8)));
                }
            }
            Res res = dispatch(subReq);
            Map<String, Object> item = new LinkedHashMap<>();
            item.put("code", res.code);
            item.put("headers", List.of(Map.of("name", "Content-Type", "value", res.type)));
            item.put("body", new String(res.body, StandardCharsets.UTF_8));
            out.add(item);
        }
        return Res.json(200, out);
    }

    /** Pages a list by limit/after (after = offset of the next item): {limit, count, total, next, data}. */
    static Map<String, Object> page(List<?> all, Req req, int defaultLimit) {
        int limit = Math.max(1, req.intParam("limit", defaultLimit));
        int from = Math.min(all.size(), Math.max(0, req.intParam("after", 0)));
        int to = Math.min(all.size(), from + limit);
        Map<String, Object> next = new LinkedHashMap<>();
        next.put("limit", limit);
        next.put("after", to < all.size() ? String.valueOf(to) : null);
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("limit", limit);
        out.put("count", to - from);
        out.put("total", all.size());
        out.put("next", next);
        out.put("data", new ArrayList<>(all.subList(from, to)));
        return out;
    }

    static Map<String, Object> map(Object... pairs) {
        Map<String, Object> out = new LinkedHashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            out.put((String) pairs[i], pairs[i + 1]);
        }
        return out;
    }

    static String decode(String s) {
        return URLDecoder.decode(s.replace("+", "%2B"), StandardCharsets.UTF_8);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }

    /** Splits a multipart/form-data body into its parts by name. */
    static Map<String, Part> multipart(byte[] body, String contentType) {
        Matcher b = Pattern.compile("boundary=\"?([^\";]+)").matcher(contentType);
        Map<String, Part> parts = new LinkedHashMap<>();
        if (!b.find()) {
            return parts;
        }
        byte[] delimiter = ("--" + b.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        int start = indexOf(body, delimiter, 0);
        while (start >= 0) {
            int headerStart = start + delimiter.length + 2;
            int end = indexOf(body, delimiter, headerStart);
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headerStart);
            if (end < 0 || headerEnd < 0 || headerEnd > end) {
                break;
            }
            String headers = new String(body, headerStart, headerEnd - headerStart, StandardCharsets.UTF_8);
            Matcher name = Pattern.compile("[; ]name=\"([^\"]*)\"").matcher(headers);
            Matcher file = Pattern.compile("filename=\"([^\"]*)\"").matcher(headers);
            Matcher type = Pattern.compile("(?i)content-type:\\s*([^\\r\\n]+)").matcher(headers);
            if (name.find()) {
                byte[] data = java.util.Arrays.copyOfRange(body, headerEnd + 4, end - 2);
                parts.put(name.group(1), new Part(file.find() ? file.group(1) : null, type.find() ? type.group(1).trim() : null, data));
            }
            start = end;
        }
        return parts;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    static class Part {
        final String filename;
        final String type;
        final byte[] data;

        Part(String filename, String type, byte[] data) {
            this.filename = filename;
            this.type = type;
            this.data = data;
        }
    }

    static class Req {
        final String method;
        final String path;
        final Map<String, String> query = new LinkedHashMap<>();
        final Map<String, String> headers = new LinkedHashMap<>();
        final byte[] body;
        Map<String, Part> parts;
        Store.User user;

        Req(String method, String path, String rawQuery, byte[] body) {
            this.method = method.toUpperCase(Locale.ROOT);
            this.path = path.length() > 1 && path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
            this.body = body;
            if (rawQuery != null) {
                for (String pair : rawQuery.split("&")) {
                    int eq = pair.indexOf('=');
                    if (eq > 0) {
                        query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                    }
                }
            }
        }

        String header(String name) {
            return headers.get(name);
        }

        String param(String name) {
            String value = query.get(name);
            return value == null || value.isEmpty() ? null : value;
        }

        int intParam(String name, int fallback) {
            try {
                return param(name) == null ? fallback : Integer.parseInt(param(name));
            } catch (NumberFormatException e) {
                return fallback;
            }
        }

        String text() {
            return body.length == 0 ? null : new String(body, StandardCharsets.UTF_8);
        }

        /** The body as a JSON object, or empty when there is none. */
        Map<String, Object> json() {
            try {
                Map<String, Object> map = text() == null ? null : GSON.<Map<String, Object>>fromJson(text(), Map.class);
                return map == null ? new LinkedHashMap<>() : map;
            } catch (Exception e) {
                return new LinkedHashMap<>();
            }
        }

        String field(String name) {
            Part part = parts == null ? null : parts.get(name);
            return part == null ? null : new String(part.data, StandardCharsets.UTF_8);
        }
    }

    static class Res {
        final int code;
        final String type;
        final byte[] body;

        Res(int code, String type, byte[] body) {
            this.code = code;
            this.type = type;
            this.body = body;
        }

        static Res json(int code, Object value) {
            return new Res(code, "application/json; charset=utf-8", GSON.toJson(value).getBytes(StandardCharsets.UTF_8));
        }

        static Res error(int code, String message) {
            return json(code, map("message", message, "error_code", code));
        }
    }
}
