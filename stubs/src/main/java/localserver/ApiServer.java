// Stand-in for the app's own API server (Settings.apiUrl), on localhost over a folder of JSON data files:
// airlines.json, flight-numbers.json, partners.json, settings.json, seat-features.json, seatmaps.json,
// eligibility.json (a missing file is no data). GET /api/v1/auth hands out a JWT; every other endpoint
// wants it as "Authorization: Bearer <token>" (401 otherwise). Answers are computed from the data and
// the request: lists changed since a timestamp (a record's "updated" millis, else its file's mtime),
// the settings entry for an app version, the features of a seat, the seat map of a flight and the
// compensation eligibility of a flight (cancelled, or arrived 180+ minutes late).
// Run: java -cp stubs/target/stubs-1.0-SNAPSHOT.jar localserver.ApiServer FOLDER [PORT]
package localserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class ApiServer extends LocalServer {
    private final File folder;
    private final Set<String> tokens = new HashSet<>();
    private final List<String> requests = new ArrayList<>();

    public ApiServer(File folder) {
        this.folder = folder;
    }

    /** "METHOD path" of every authorized data request, in order. */
    public synchronized List<String> getRequests() {
        return new ArrayList<>(requests);
    }

    @Override
    void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getRawPath();
            int api = path.indexOf("/api/v1/");
            String[] p = api < 0 ? new String[0] : path.substring(api + 8).split("/");
            for (int i = 0; i < p.length; i++) {
                p[i] = URLDecoder.decode(p[i], "UTF-8");
            }
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            String method = ex.getRequestMethod();
            if (p.length == 1 && p[0].equals("auth") && method.equals("GET")) {
                json(ex, obj("token", token()));
                return;
            }
            if (!authorized(ex)) {
                send(ex, 401, null, null);
                return;
            }
            synchronized (this) {
                requests.add(method + " " + path);
            }
            Object answer;
            if (method.equals("GET") && path.endsWith("/airlines/supported/pano")) {
                answer = airlines(num(q.get("tst")));
            } else if (method.equals("GET") && path.endsWith("/flight-numbers/supported/pano")) {
                answer = flightNumbers(q.get("airlineCode"), num(q.get("tst")));
            } else if (method.equals("GET") && path.endsWith("/app/settings")) {
                answer = settings(q.get("version"));
            } else if (method.equals("GET") && p.length == 8 && p[0].equals("seatmap") && p[1].equals("for") && p[2].equals("flight")) {
                answer = seatMap(p[3], p[4], p[5], p[6], p[7]);
            } else if (method.equals("GET") && p.length == 5 && p[0].equals("seat") && p[2].equals("for-flight") && p[4].equals("features")) {
                answer = seatFeatures(p[1], p[3], q.get("cabinClass"));
            } else if (method.equals("GET") && p.length == 4 && p[0].equals("partner") && p[1].equals("identifiers") && p[2].equals("since")) {
                answer = partners(num(p[3]));
            } else if (method.equals("POST") && path.endsWith("/partner/airhelp/check/availability")) {
                @SuppressWarnings("unchecked")
                Map<String, Object> body = (Map<String, Object>) Json.parse(body(ex));
                answer = eligibility(body);
            } else {
                send(ex, 404, null, null);
                return;
            }
            json(ex, answer);
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 500, null, null);
        } finally {
            ex.close();
        }
    }

    // {pages: [{timestamp, airlines}]}: every airline when one changed after tst, else none
    private Object airlines(long tst) {
        List<Map<String, Object>> all = records("airlines.json");
        List<Object> items = new ArrayList<>();
        if (changedSince(all, "airlines.json", tst)) {
            for (Map<String, Object> a : all) {
                items.add(obj("code", a.get("code"), "icao", a.get("icao"), "name", a.get("name")));
            }
        }
        return obj("pages", list(obj("timestamp", System.currentTimeMillis(), "airlines", items)));
    }

    // {results: [{timestamp, flightNumbers}]}: the airline's flight numbers when one changed after tst
    private Object flightNumbers(String airlineCode, long tst) {
        List<Map<String, Object>> mine = new ArrayList<>();
        for (Map<String, Object> f : records("flight-numbers.json")) {
            if (String.valueOf(f.get("airlineCode")).equalsIgnoreCase(airlineCode)) {
                mine.add(f);
            }
        }
        List<Object> numbers = new ArrayList<>();
        if (changedSince(mine, "flight-numbers.json", tst)) {
            for (Map<String, Object> f : mine) {
                numbers.add(f.get("flightNumber"));
            }
        }
        return obj("results", list(obj("timestamp", System.currentTimeMillis(), "flightNumbers", numbers)));
    }

    // {entries: [{timestamp, partners}]}: every partner when one changed after tst, else none
    private Object partners(long tst) {
        List<Map<String, Object>> all = records("partners.json");
        List<Object> items = new ArrayList<>();
        if (changedSince(all, "partners.json", tst)) {
            for (Map<String, Object> p : all) {
                items.add(obj("partnerId", p.get("partnerId"), "typeName", p.get("typeName"), "value", p.get("value"),
                        "createdAt", p.get("createdAt"), "disableAd", p.get("disableAd")));
            }
        }
        return obj("entries", list(obj("timestamp", System.currentTimeMillis(), "partners", items)));
    }

    // {items: [..]}: the entry with the highest "minVersion" not above the app's version
    private Object settings(String version) {
        Map<String, Object> best = null;
        for (Map<String, Object> s : records("settings.json")) {
            String min = String.valueOf(s.get("minVersion"));
            if (compareVersions(min, version) <= 0
                    && (best == null || compareVersions(min, String.valueOf(best.get("minVersion"))) > 0)) {
                best = s;
            }
        }
        List<Object> items = new ArrayList<>();
        if (best != null) {
            List<Object> settings = new ArrayList<>();
            Object values = best.get("settings");
            if (values instanceof Map) {
                for (Map.Entry<?, ?> e : ((Map<?, ?>) values).entrySet()) {
                    settings.add(obj("key", e.getKey(), "value", e.getValue()));
                }
            }
            items.add(obj("supportEmail", best.get("supportEmail"), "privacyUrl", best.get("privacyUrl"),
                    "gmailSettings", obj("enabled", Boolean.TRUE.equals(best.get("gmailEnabled"))), "settings", settings));
        }
        return obj("items", items);
    }

    // {results: [{seatInfo}]}: the seat of the flight (and cabin class, when both give one)
    private Object seatFeatures(String seat, String flightNumber, String cabinClass) {
        List<Object> results = new ArrayList<>();
        for (Map<String, Object> s : records("seat-features.json")) {
            Object cabin = s.get("cabinClass");
            if (String.valueOf(s.get("seat")).equalsIgnoreCase(seat)
                    && String.valueOf(s.get("flightNumber")).equalsIgnoreCase(flightNumber)
                    && (cabin == null || cabinClass == null || cabinClass.isEmpty() || String.valueOf(cabin).equalsIgnoreCase(cabinClass))) {
                results.add(obj("seatInfo", obj("name", s.get("name"), "url", s.get("url"), "widthMin", s.get("widthMin"),
                        "pitchMin", s.get("pitchMin"), "recline", s.get("recline"))));
            }
        }
        return obj("results", results);
    }

    // {results: [{url}]}: the seat map of the route flown on that date ("from"/"to" bound it when given)
    private Object seatMap(String airline, String flightNumber, String date, String origin, String destination) {
        List<Object> results = new ArrayList<>();
        for (Map<String, Object> m : records("seatmaps.json")) {
            if (sameFlight(m, airline, flightNumber, origin, destination)
                    && (m.get("from") == null || date.compareTo(String.valueOf(m.get("from"))) >= 0)
                    && (m.get("to") == null || date.compareTo(String.valueOf(m.get("to"))) <= 0)) {
                results.add(obj("url", m.get("url")));
            }
        }
        return obj("results", results);
    }

    // {results: [{actionUrl, eligibility}]}: eligible when the flight of that date was cancelled or
    // arrived 180 or more minutes late; the claim link carries the flight
    private Object eligibility(Map<String, Object> body) {
        String airline = String.valueOf(body.get("airline"));
        String flightNumber = String.valueOf(body.get("flightNumber"));
        String date = String.valueOf(body.get("departureDate"));
        String origin = String.valueOf(body.get("origin"));
        String destination = String.valueOf(body.get("destination"));
        Map<String, Object> data = object("eligibility.json");
        List<Object> results = new ArrayList<>();
        Object flights = data.get("flights");
        if (flights instanceof List) {
            for (Object o : (List<?>) flights) {
                @SuppressWarnings("unchecked")
                Map<String, Object> f = (Map<String, Object>) o;
                if (sameFlight(f, airline, flightNumber, origin, destination) && date.equals(f.get("departureDate"))) {
                    boolean eligible = Boolean.TRUE.equals(f.get("cancelled")) || num(f.get("arrivalDelayMinutes")) >= 180;
                    String url = eligible ? data.get("claimUrl") + "?flight=" + enc(airline + flightNumber) + "&date=" + enc(date)
                            + "&from=" + enc(origin) + "&to=" + enc(destination) : null;
                    results.add(obj("actionUrl", url, "eligibility", eligible ? "eligible" : "not-eligible"));
                }
            }
        }
        return obj("results", results);
    }

    private static boolean sameFlight(Map<String, Object> f, String airline, String flightNumber, String origin, String destination) {
        return String.valueOf(f.get("airline")).equalsIgnoreCase(airline)
                && String.valueOf(f.get("flightNumber")).equalsIgnoreCase(flightNumber)
                && String.valueOf(f.get("origin")).equalsIgnoreCase(origin)
                && String.valueOf(f.get("destination")).equalsIgnoreCase(destination);
    }

    private boolean changedSince(List<Map<String, Object>> records, String file, long tst) {
        long fileTime = new File(folder, file).lastModified();
        for (Map<String, Object> r : records) {
            long updated = r.containsKey("updated") ? num(r.get("updated")) : fileTime;
            if (updated > tst) {
                return true;
            }
        }
        return false;
    }

    private static int compareVersions(String a, String b) {
        String[] x = a.split("\\."), y = (b == null ? "" : b).split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            long u = i < x.length ? num(x[i]) : 0, v = i < y.length ? num(y[i]) : 0;
            if (u != v) {
                return Long.compare(u, v);
            }
        }
        return 0;
    }

    @SuppressWarnings("unchecked")
    private List<Map<String, Object>> records(String file) {
        Object data = read(file);
        return data instanceof List ? (List<Map<String, Object>>) data : Collections.emptyList();
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> object(String file) {
        Object data = read(file);
        return data instanceof Map ? (Map<String, Object>) data : Collections.emptyMap();
    }

    private Object read(String file) {
        File f = new File(folder, file);
        if (!f.isFile()) {
            return null;
        }
        try {
            return Json.parse(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    private synchronized boolean authorized(HttpExchange ex) {
        String header = ex.getRequestHeaders().getFirst("Authorization");
        return header != null && header.startsWith("Bearer ") && tokens.contains(header.substring(7));
    }

    private synchronized String token() {
        String token = jwt(",\"jti\":\"" + UUID.randomUUID() + "\"");
        tokens.add(token);
        return token;
    }

    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> q = new LinkedHashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                q.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return q;
    }

    private static long num(Object o) {
        if (o instanceof Number) {
            return ((Number) o).longValue();
        }
        try {
            return o == null ? 0 : (long) Double.parseDouble(o.toString().trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static String enc(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    private static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }

    private static List<Object> list(Object... items) {
        List<Object> l = new ArrayList<>();
        Collections.addAll(l, items);
        return l;
    }

    private static void json(HttpExchange ex, Object answer) throws IOException {
        json(ex, Json.write(answer));
    }

    /** Minimal JSON reader and writer: objects (LinkedHashMap), arrays (ArrayList), strings, numbers, booleans, null. */
    static final class Json {
        private final String s;
        private int i;

        private Json(String s) {
            this.s = s;
        }

        static Object parse(String text) {
            Json j = new Json(text);
            Object v = j.value();
            j.space();
            if (j.i != j.s.length()) {
                throw new IllegalArgumentException("trailing data at " + j.i);
            }
            return v;
        }

        private void space() {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) {
                i++;
            }
        }

        private Object value() {
            space();
            char c = s.charAt(i);
            if (c == '{') {
                Map<String, Object> m = new LinkedHashMap<>();
                i++;
                space();
                if (s.charAt(i) == '}') {
                    i++;
                    return m;
                }
                while (true) {
                    space();
                    String key = string();
                    space();
                    expect(':');
                    m.put(key, value());
                    space();
                    if (s.charAt(i++) == '}') {
                        return m;
                    }
                }
            }
            if (c == '[') {
                List<Object> l = new ArrayList<>();
                i++;
                space();
                if (s.charAt(i) == ']') {
                    i++;
                    return l;
                }
                while (true) {
                    l.add(value());
                    space();
                    if (s.charAt(i++) == ']') {
                        return l;
                    }
                }
            }
            if (c == '"') {
                return string();
            }
            if (s.startsWith("true", i)) {
                i += 4;
                return Boolean.TRUE;
            }
            if (s.startsWith("false", i)) {
                i += 5;
                return Boolean.FALSE;
            }
            if (s.startsWith("null", i)) {
                i += 4;
                return null;
            }
            int start = i;
            while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) {
                i++;
            }
            String n = s.substring(start, i);
            if (n.isEmpty()) {
                throw new IllegalArgumentException("unexpected '" + c + "' at " + start);
            }
            return n.contains(".") || n.contains("e") || n.contains("E") ? (Object) Double.parseDouble(n) : (Object) Long.parseLong(n);
        }

        private void expect(char c) {
            if (s.charAt(i++) != c) {
                throw new IllegalArgumentException("expected '" + c + "' at " + (i - 1));
            }
        }

        private String string() {
            expect('"');
            StringBuilder b = new StringBuilder();
            while (true) {
                char c = s.charAt(i++);
                if (c == '"') {
                    return b.toString();
                }
                if (c == '\\') {
                    char e = s.charAt(i++);
                    switch (e) {
                        case 'n': b.append('\n'); break;
                        case 't': b.append('\t'); break;
                        case 'r': b.append('\r'); break;
                        case 'b': b.append('\b'); break;
                        case 'f': b.append('\f'); break;
                        case 'u': b.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; break;
                        default: b.append(e);
                    }
                } else {
                    b.append(c);
                }
            }
        }

        static String write(Object v) {
            StringBuilder b = new StringBuilder();
            write(b, v);
            return b.toString();
        }

        private static void write(StringBuilder b, Object v) {
            if (v == null) {
                b.append("null");
            } else if (v instanceof Map) {
                b.append('{');
                boolean first = true;
                for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                    if (!first) {
                        b.append(',');
                    }
                    first = false;
                    write(b, String.valueOf(e.getKey()));
                    b.append(':');
                    write(b, e.getValue());
                }
                b.append('}');
            } else if (v instanceof List) {
                b.append('[');
                boolean first = true;
                for (Object o : (List<?>) v) {
                    if (!first) {
                        b.append(',');
                    }
                    first = false;
                    write(b, o);
                }
                b.append(']');
            } else if (v instanceof Number || v instanceof Boolean) {
                b.append(v);
            } else {
                b.append('"');
                for (char c : v.toString().toCharArray()) {
                    if (c == '"' || c == '\\') {
                        b.append('\\').append(c);
                    } else if (c < 0x20) {
                        b.append(String.format("\\u%04x", (int) c));
                    } else {
                        b.append(c);
                    }
                }
                b.append('"');
            }
        }
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("usage: ApiServer FOLDER [PORT]");
            System.exit(2);
        }
        ApiServer s = new ApiServer(new File(args[0]));
        int port = s.start(args.length > 1 ? Integer.parseInt(args[1]) : 8090);
        System.out.println("API server on http://127.0.0.1:" + port + "/ (data: " + args[0] + ")");
    }
}
