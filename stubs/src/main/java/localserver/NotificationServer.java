// Stand-in for the app's notification server (Settings.notificationsUrl), on localhost: registers a
// device's FCM token (answering the device library id and push token the app then registers its
// passes with), unregisters it, records the status reports of push notifications and hands out the
// API token the app's ApiClient asks for.
// Run: java -cp stubs/target/stubs-1.0-SNAPSHOT.jar localserver.NotificationServer [PORT]
package localserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class NotificationServer extends LocalServer {
    private final Map<String, String> devices = new LinkedHashMap<>();
    private final List<String> statuses = new ArrayList<>();

    /** FCM token to device library id of every registered device. */
    public synchronized Map<String, String> getDevices() {
        return new LinkedHashMap<>(devices);
    }

    /** "notificationId status" of every status report, in order. */
    public synchronized List<String> getStatuses() {
        return new ArrayList<>(statuses);
    }

    @Override
    void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            int api = path.indexOf("/api/v1/");
            String[] p = api < 0 ? new String[0] : path.substring(api + 8).split("/");
            String method = ex.getRequestMethod();
            if (p.length == 1 && p[0].equals("auth") && method.equals("GET")) {
                json(ex, "{\"token\":\"" + jwt("") + "\"}");
            } else if (p.length == 2 && p[0].equals("device") && method.equals("POST")) {
                String fcm = PassWebServiceServer.jsonString(body(ex), "token");
                if (fcm == null || fcm.isEmpty()) {
                    send(ex, 400, null, null);
                } else if (p[1].equals("register")) {
                    String id;
                    synchronized (this) {
                        id = devices.get(fcm);
                        if (id == null) {
                            id = UUID.nameUUIDFromBytes(fcm.getBytes(StandardCharsets.UTF_8)).toString().replace("-", "");
                            devices.put(fcm, id);
                        }
                    }
                    json(ex, "{\"registered\":true,\"deviceLibraryIdentifier\":\"" + id + "\",\"pushToken\":\"" + fcm + "\"}");
                } else if (p[1].equals("unregister")) {
                    synchronized (this) {
                        devices.remove(fcm);
                    }
                    json(ex, "{\"registered\":false}");
                } else {
                    send(ex, 404, null, null);
                }
            } else if (p.length == 4 && p[0].equals("notification") && p[2].equals("status") && method.equals("PUT")) {
                synchronized (this) {
                    statuses.add(p[1] + " " + p[3]);
                }
                json(ex, "[]");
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


    public static void main(String[] args) throws IOException {
        NotificationServer s = new NotificationServer();
        int port = s.start(args.length > 0 ? Integer.parseInt(args[0]) : 8092);
        System.out.println("notification server on http://127.0.0.1:" + port + "/");
    }
}
