package stubs;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * A stand-in for the race server, not the real thing: a small HTTP server on this machine made
 * from the app's calls only (common/network/NetworkService, UploadJob, queue/Add*Job). It keeps
 * what is posted to /api/session/ and /api/racer-data/ in memory, gives each an id and serves them
 * back filtered and paged as RetroPagination.PagedObject reads them; /api/timer/ is computed from
 * what is stored. Date-times are stored and served as a server does: in UTC with a trailing Z
 * (a date-time without an offset is taken as UTC).
 *
 * Start it alone: java -cp gson-2.10.1.jar stubs/RaceServer.java [port]  (default port 8099);
 * in a test: new RaceServer().start(0), url(), stop().
 */
public class RaceServer {
    /** Small, so that a few runs already take the app through more than one page. */
    static final int PAGE_SIZE = 2;
    private static final String[] DATE_TIMES = {"started_at", "finished_at", "created_at", "modified_on"};
    /** What makes a posted object the same as a stored one, which it then replaces. */
    private static final String[] KEY = {"timer", "session_number", "memory_location"};

    private final Gson gson = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    private final List<JsonObject> sessions = new ArrayList<>();
    private final List<JsonObject> racerData = new ArrayList<>();
    private int lastId;
    private String lastTimer;
    private Instant lastPost;
    private HttpServer http;

    public static void main(String[] args) throws IOException {
        RaceServer server = new RaceServer().start(args.length > 0 ? Integer.parseInt(args[0]) : 8099);
        System.out.println("race server stand-in at " + server.url());
    }

    public RaceServer start(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/api/", exchange -> {
            try {
                handle(exchange);
            } catch (RuntimeException e) {
                send(exchange, 500, detail(e.toString()));
            }
        });
        http.start();
        return this;
    }

    public void stop() {
        http.stop(0);
    }

    /** The address the app takes as its server: the paths of NetworkService follow it. */
    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/api";
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod();
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        List<JsonObject> kind = path.equals("/api/session/") ? sessions : path.equals("/api/racer-data/") ? racerData : null;
        if (method.equals("POST") && kind != null) {
            JsonObject posted;
            try {
                posted = JsonParser.parseString(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
                for (String field : DATE_TIMES) {
                    if (posted.has(field) && !posted.get(field).isJsonNull()) posted.addProperty(field, utc(posted.get(field).getAsString()));
                }
            } catch (RuntimeException e) {
                send(exchange, 400, detail(e.getMessage()));
                return;
            }
            JsonObject same = kind.stream().filter(o -> sameKey(o, posted)).findFirst().orElse(null);
            posted.addProperty("id", same != null ? same.get("id").getAsInt() : ++lastId);
            if (same != null) kind.set(kind.indexOf(same), posted);
            else kind.add(posted);
            if (posted.has("timer") && !posted.get("timer").isJsonNull()) lastTimer = posted.get("timer").getAsString();
            lastPost = Instant.now();
            send(exchange, 201, posted);
        } else if (method.equals("GET") && kind == sessions) {
            page(exchange, query, sessions.stream().filter(o -> same(o, "timer", query.get("timer"))).collect(Collectors.toList()));
        } else if (method.equals("GET") && kind == racerData) {
            JsonObject session = sessions.stream().filter(o -> same(o, "id", query.get("session"))).findFirst().orElse(null);
            // a run belongs to the session of its timer with its session number and memory location
            page(exchange, query, racerData.stream().filter(o -> session != null && same(o, "timer", str(session, "timer"))
                    && same(o, "session_number", str(session, "session_number"))
                    && same(o, "session_memory_location", str(session, "memory_location"))).collect(Collectors.toList()));
        } else if (method.equals("GET") && path.equals("/api/timer/")) {
            if (lastTimer == null) {
                send(exchange, 404, detail("Not found."));
                return;
            }
            JsonObject timer = new JsonObject();
            timer.addProperty("id", lastTimer);
            timer.addProperty("last_connection_time", lastPost.toString());
            timer.addProperty("last_memory_location", racerData.stream().filter(o -> same(o, "timer", lastTimer) && str(o, "memory_location") != null)
                    .mapToInt(o -> o.get("memory_location").getAsInt()).max().orElse(0));
            send(exchange, 200, timer);
        } else {
            send(exchange, 404, detail("Not found."));
        }
    }

    /** One page of the list: page 1 when none is asked for; a page past the last is an error. */
    private void page(HttpExchange exchange, Map<String, String> query, List<JsonObject> all) throws IOException {
        int page;
        try {
            page = Integer.parseInt(query.getOrDefault("page", "1"));
        } catch (NumberFormatException e) {
            page = 0;
        }
        int last = Math.max(1, (all.size() + PAGE_SIZE - 1) / PAGE_SIZE);
        if (page < 1 || page > last) {
            send(exchange, 404, detail("Invalid page."));
            return;
        }
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("count", all.size());
        body.put("next", page < last ? link(exchange, query, page + 1) : null);
        body.put("previous", page > 1 ? link(exchange, query, page - 1) : null);
        body.put("results", all.subList((page - 1) * PAGE_SIZE, Math.min(all.size(), page * PAGE_SIZE)));
        send(exchange, 200, gson.toJsonTree(body));
    }

    private String link(HttpExchange exchange, Map<String, String> query, int page) {
        StringBuilder sb = new StringBuilder("http://" + exchange.getRequestHeaders().getFirst("Host") + exchange.getRequestURI().getPath() + "?");
        query.forEach((k, v) -> { if (!k.equals("page")) sb.append(k).append('=').append(URLEncoder.encode(v, StandardCharsets.UTF_8)).append('&'); });
        return sb.append("page=").append(page).toString();
    }

    /** A date-time as the server stores and serves it: UTC, ending in Z. */
    private static String utc(String text) {
        try {
            return OffsetDateTime.parse(text).toInstant().toString();
        } catch (DateTimeParseException noOffset) {
            return LocalDateTime.parse(text).toInstant(ZoneOffset.UTC).toString();
        }
    }

    private static boolean sameKey(JsonObject stored, JsonObject posted) {
        for (String field : KEY) {
            if (!same(stored, field, str(posted, field))) return false;
        }
        return true;
    }

    private static boolean same(JsonObject o, String field, String value) {
        return value != null && value.equals(str(o, field));
    }

    private static String str(JsonObject o, String field) {
        JsonElement e = o.get(field);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> query = new HashMap<>();
        if (raw == null) return query;
        for (String pair : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return query;
    }

    private static JsonObject detail(String text) {
        JsonObject o = new JsonObject();
        o.addProperty("detail", text);
        return o;
    }

    private void send(HttpExchange exchange, int code, JsonElement body) throws IOException {
        byte[] bytes = gson.toJson(body).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
