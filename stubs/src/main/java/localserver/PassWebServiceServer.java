// Stand-in for a pass's own web service (the Apple Wallet web-service protocol a pass's
// webServiceURL points at), on localhost over a folder of .pkpass files: register and unregister a
// device for a pass, list the serials changed since a tag, return the latest pass with
// Last-Modified / 304, accept logs. Requests about a pass must carry "Authorization: ApplePass
// <authenticationToken of that pass>". A pass changes when its file in the folder is replaced.
// Run: java -cp stubs/target/stubs-1.0-SNAPSHOT.jar localserver.PassWebServiceServer FOLDER [PORT]
package localserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class PassWebServiceServer extends LocalServer {

    public static class Registration {
        public final String deviceLibraryIdentifier;
        public final String passTypeIdentifier;
        public final String serialNumber;
        public final String pushToken;
        public final String authenticationToken;

        Registration(String device, String passType, String serial, String pushToken, String authToken) {
            this.deviceLibraryIdentifier = device;
            this.passTypeIdentifier = passType;
            this.serialNumber = serial;
            this.pushToken = pushToken;
            this.authenticationToken = authToken;
        }
    }

    static class PassFile {
        File file;
        String passTypeIdentifier;
        String serialNumber;
        String authenticationToken;
    }

    private final File folder;
    /**
     * Registrations live only in this map, so stopping the server forgets every device, while a
     * deployed pass web service keeps them across restarts.
     */
    private final Map<String, Registration> registrations = new LinkedHashMap<>();
    private final List<String> logs = new ArrayList<>();

    public PassWebServiceServer(File folder) {
        this.folder = folder;
    }

    public synchronized List<Registration> getRegistrations() {
        return new ArrayList<>(registrations.values());
    }

    public synchronized List<String> getLogs() {
        return new ArrayList<>(logs);
    }

    @Override
    void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            int v1 = path.lastIndexOf("/v1/");
            String[] p = v1 < 0 ? new String[0] : path.substring(v1 + 4).split("/");
            String method = ex.getRequestMethod();
            if (p.length == 5 && p[0].equals("devices") && p[2].equals("registrations")) {
                registration(ex, method, p[1], p[3], p[4]);
            } else if (p.length == 4 && p[0].equals("devices") && p[2].equals("registrations") && method.equals("GET")) {
                serials(ex, p[1], p[3]);
            } else if (p.length == 3 && p[0].equals("passes") && method.equals("GET")) {
                latestPass(ex, p[1], p[2]);
            } else if (p.length == 1 && p[0].equals("log") && method.equals("POST")) {
                synchronized (this) {
                    // The device posts a JSON object holding a list of log messages, but this stub
                    // stores the whole body as received text without reading the list.
                    logs.add(body(ex));
                }
                send(ex, 200, null, null);
            } else {
                send(ex, 404, null, null);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 500, null, null);
        } finally {
            ex.close();
        }
    }

    private void registration(HttpExchange ex, String method, String device, String passType, String serial) throws IOException {
        PassFile pass = findPass(passType, serial);
        if (pass == null) {
            send(ex, 404, null, null);
        } else if (!authorized(ex, pass)) {
            send(ex, 401, null, null);
        } else if (method.equals("POST")) {
            String pushToken = jsonString(body(ex), "pushToken");
            String key = device + "/" + passType + "/" + serial;
            boolean known;
            synchronized (this) {
                known = registrations.containsKey(key);
                registrations.put(key, new Registration(device, passType, serial, pushToken, pass.authenticationToken));
            }
            send(ex, known ? 200 : 201, null, null);
        } else if (method.equals("DELETE")) {
            synchronized (this) {
                registrations.remove(device + "/" + passType + "/" + serial);
            }
            send(ex, 200, null, null);
        } else {
            send(ex, 405, null, null);
        }
    }

    private void serials(HttpExchange ex, String device, String passType) throws IOException {
        long since = -1;
        String query = ex.getRequestURI().getQuery();
        if (query != null) {
            for (String kv : query.split("&")) {
                if (kv.startsWith("passesUpdatedSince=")) {
                    try {
                        since = Long.parseLong(kv.substring(19));
                    } catch (NumberFormatException e) {
                        since = -1;
                    }
                }
            }
        }
        long lastUpdated = 0;
        List<String> changed = new ArrayList<>();
        for (PassFile pass : scan()) {
            if (!pass.passTypeIdentifier.equals(passType)) {
                continue;
            }
            long modified = pass.file.lastModified();
            lastUpdated = Math.max(lastUpdated, modified);
            boolean registered;
            synchronized (this) {
                registered = registrations.containsKey(device + "/" + passType + "/" + pass.serialNumber);
            }
            if (registered && modified > since) {
                changed.add(pass.serialNumber);
            }
        }
        if (changed.isEmpty()) {
            send(ex, 204, null, null);
        } else {
            StringBuilder json = new StringBuilder("{\"lastUpdated\":\"" + lastUpdated + "\",\"serialNumbers\":[");
            for (int i = 0; i < changed.size(); i++) {
                json.append(i > 0 ? "," : "").append('"').append(changed.get(i)).append('"');
            }
            json.append("]}");
            send(ex, 200, "application/json", json.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    private void latestPass(HttpExchange ex, String passType, String serial) throws IOException {
        PassFile pass = findPass(passType, serial);
        if (pass == null) {
            send(ex, 404, null, null);
            return;
        }
        if (!authorized(ex, pass)) {
            send(ex, 401, null, null);
            return;
        }
        long modifiedSeconds = pass.file.lastModified() / 1000;
        String since = ex.getRequestHeaders().getFirst("If-Modified-Since");
        if (since != null) {
            try {
                if (modifiedSeconds <= httpDate().parse(since).getTime() / 1000) {
                    send(ex, 304, null, null);
                    return;
                }
            } catch (java.text.ParseException e) {
                // an unreadable date asks for the pass
            }
        }
        ex.getResponseHeaders().add("Last-Modified", httpDate().format(new Date(modifiedSeconds * 1000)));
        send(ex, 200, "application/vnd.apple.pkpass", Files.readAllBytes(pass.file.toPath()));
    }

    private static boolean authorized(HttpExchange ex, PassFile pass) {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        return auth != null && auth.equals("ApplePass " + pass.authenticationToken);
    }

    private PassFile findPass(String passType, String serial) {
        for (PassFile pass : scan()) {
            if (pass.passTypeIdentifier.equals(passType) && pass.serialNumber.equals(serial)) {
                return pass;
            }
        }
        return null;
    }

    private List<PassFile> scan() {
        List<PassFile> result = new ArrayList<>();
        File[] files = folder.listFiles();
        if (files == null) {
            return result;
        }
        for (File f : files) {
            if (!f.getName().toLowerCase(Locale.US).endsWith(".pkpass")) {
                continue;
            }
            try (ZipFile zip = new ZipFile(f)) {
                ZipEntry entry = zip.getEntry("pass.json");
                if (entry == null) {
                    continue;
                }
                String json;
                try (InputStream in = zip.getInputStream(entry)) {
                    json = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                }
                PassFile pass = new PassFile();
                pass.file = f;
                pass.passTypeIdentifier = jsonString(json, "passTypeIdentifier");
                pass.serialNumber = jsonString(json, "serialNumber");
                pass.authenticationToken = jsonString(json, "authenticationToken");
                if (pass.passTypeIdentifier != null && pass.serialNumber != null) {
                    result.add(pass);
                }
            } catch (IOException e) {
                System.err.println("PassWebServiceServer: unreadable pass " + f + ": " + e);
            }
        }
        return result;
    }

    static String jsonString(String json, String key) {
        Matcher m = Pattern.compile("\"" + Pattern.quote(key) + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        return m.find() ? m.group(1).replace("\\/", "/").replace("\\\"", "\"") : null;
    }

    static SimpleDateFormat httpDate() {
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format;
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("usage: PassWebServiceServer FOLDER [PORT]");
            System.exit(2);
        }
        PassWebServiceServer s = new PassWebServiceServer(new File(args[0]));
        int port = s.start(args.length > 1 ? Integer.parseInt(args[1]) : 8091);
        System.out.println("pass web service on http://127.0.0.1:" + port + "/ serving " + args[0]);
    }
}
