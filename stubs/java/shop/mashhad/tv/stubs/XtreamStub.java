// Stands in for an Xtream Codes IPTV provider: GET /player_api.php (the login answer and the
// get_* catalog actions) and the stream paths /live|movie|series/{user}/{pass}/{id}.{ext}, all
// answered from the accounts and catalog in stubs/xtream/catalog.json. Plain HTTP on 127.0.0.1.
package shop.mashhad.tv.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

public final class XtreamStub {
    private final HttpServer server;
    private final Map<?, ?> catalog;
    private final List<String> requests = new CopyOnWriteArrayList<>();
    private final Set<String> byCategoryOnly = ConcurrentHashMap.newKeySet();

    private XtreamStub(Map<?, ?> catalog) throws IOException {
        this.catalog = catalog;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Serves stubs/xtream/catalog.json (relative to the project root) on a free port. */
    public static XtreamStub start() throws IOException {
        return new XtreamStub((Map<?, ?>) new Json(Files.readString(Path.of("stubs/xtream/catalog.json"))).value());
    }

    public static void main(String[] args) throws IOException {
        System.out.println("xtream stub at " + start().base());
    }

    public String base() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Path and query of every request so far, in order. */
    public List<String> requests() {
        return new ArrayList<>(requests);
    }

    /** From now on [action] lists nothing without a category_id, as some large panels do. */
    public void listOnlyByCategory(String action) {
        byCategoryOnly.add(action);
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getRawPath();
        String query = ex.getRequestURI().getRawQuery();
        requests.add(query == null ? path : path + "?" + query);
        System.out.println("xtream " + requests.get(requests.size() - 1));
        Map<String, String> p = new HashMap<>();
        if (query != null) for (String pair : query.split("&")) {
            String[] kv = pair.split("=", 2);
            p.put(decode(kv[0]), kv.length > 1 ? decode(kv[1]) : "");
        }
        String[] parts = path.split("/");
        if (path.equals("/player_api.php")) {
            send(ex, 200, "application/json", Json.write(api(p)).getBytes(StandardCharsets.UTF_8));
        } else if (parts.length == 5 && Set.of("live", "movie", "series").contains(parts[1])
                && active(account(decode(parts[2]), decode(parts[3])))) {
            // A real IPTV provider answers a stream path with the media itself. This stub sends
            // only the text "stream" and the file name, for any id, and checks only that the
            // account is active.
            send(ex, 200, "video/mp2t", ("stream " + parts[4]).getBytes(StandardCharsets.UTF_8));
        } else {
            send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        }
    }

    private Object api(Map<String, String> p) {
        Map<?, ?> account = account(p.get("username"), p.get("password"));
        String action = p.getOrDefault("action", "");
        if (account == null) return Map.of("user_info", Map.of("auth", 0));
        if (action.isEmpty() || !active(account)) {
            return Map.of("user_info", account, "server_info", catalog.get("server_info"));
        }
        // get_live_streams reads "live_streams", get_series_info reads "series_info", ...
        Object data = catalog.get(action.substring(action.indexOf('_') + 1));
        if (data instanceof Map<?, ?> byId) {
            Object info = byId.get(p.containsKey("vod_id") ? p.get("vod_id") : p.get("series_id"));
            return info == null ? List.of() : info;
        }
        if (!(data instanceof List<?> list)) return List.of();
        String category = p.get("category_id");
        if (category == null) return byCategoryOnly.contains(action) ? List.of() : list;
        return list.stream().filter(o -> category.equals(String.valueOf(((Map<?, ?>) o).get("category_id"))))
                .collect(Collectors.toList());
    }

    private Map<?, ?> account(String user, String pass) {
        for (Object o : (List<?>) catalog.get("accounts")) {
            Map<?, ?> a = (Map<?, ?>) o;
            if (a.get("username").equals(user) && a.get("password").equals(pass)) return a;
        }
        return null;
    }

    private static boolean active(Map<?, ?> account) {
        return account != null && "Active".equals(account.get("status"));
    }

    private static String decode(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    /** Just enough JSON to read the catalog file and write answers from it. */
    private static final class Json {
        private final String s;
        private int i;

        Json(String s) {
            this.s = s;
        }

        Object value() {
            space();
            char c = s.charAt(i);
            if (c == '{') {
                Map<String, Object> m = new LinkedHashMap<>();
                if (close('}')) return m;
                do {
                    String key = (String) value();
                    space();
                    i++; // the colon
                    m.put(key, value());
                    space();
                } while (s.charAt(i++) == ',');
                return m;
            }
            if (c == '[') {
                List<Object> l = new ArrayList<>();
                if (close(']')) return l;
                do {
                    l.add(value());
                    space();
                } while (s.charAt(i++) == ',');
                return l;
            }
            if (c == '"') {
                StringBuilder b = new StringBuilder();
                i++;
                while ((c = s.charAt(i++)) != '"') {
                    if (c == '\\') {
                        c = s.charAt(i++);
                        if (c == 'n') c = '\n';
                        if (c == 'u') {
                            c = (char) Integer.parseInt(s.substring(i, i + 4), 16);
                            i += 4;
                        }
                    }
                    b.append(c);
                }
                return b.toString();
            }
            int start = i;
            while (i < s.length() && ",}] \n\r\t".indexOf(s.charAt(i)) < 0) i++;
            String word = s.substring(start, i);
            if (word.equals("null")) return null;
            if (word.equals("true") || word.equals("false")) return Boolean.valueOf(word);
            return new BigDecimal(word);
        }

        private boolean close(char end) {
            i++;
            space();
            if (s.charAt(i) != end) return false;
            i++;
            return true;
        }

        private void space() {
            while (Character.isWhitespace(s.charAt(i))) i++;
        }

        static String write(Object o) {
            if (o instanceof Map<?, ?> m) {
                return m.entrySet().stream().map(e -> write(e.getKey()) + ":" + write(e.getValue()))
                        .collect(Collectors.joining(",", "{", "}"));
            }
            if (o instanceof List<?> l) return l.stream().map(Json::write).collect(Collectors.joining(",", "[", "]"));
            if (o instanceof String t) {
                return "\"" + t.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n") + "\"";
            }
            return String.valueOf(o);
        }
    }
}
