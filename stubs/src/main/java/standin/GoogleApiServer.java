// Stand-in for the Google Drive v3 and Gmail v1 REST servers, as an HTTP transport of the Google API
// client (google-http-client): requests never leave the process. Drive keeps each account's files
// (folders, media, md5Checksum, parents; create, resumable upload, update, move, get, alt=media, list
// by "'<id>' in parents" or "trashed=false", delete). Gmail serves the messages put in a mailbox with
// addMessage, answers "has:attachment", "filename:" (alternatives in braces) and "after:yyyy/MM/dd"
// queries, and hands out attachments. The account is the one in the bearer token that the Play
// services stand-in (GoogleAuthUtil) gives out.
package standin;

import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.api.client.http.LowLevelHttpResponse;
import com.google.api.client.testing.http.MockHttpTransport;
import com.google.api.client.testing.http.MockLowLevelHttpRequest;
import com.google.api.client.testing.http.MockLowLevelHttpResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

/**
 * Each request is answered under the server's lock. The account comes from the bearer token, and a
 * known upload_id finishes a resumable upload. Otherwise the path prefix routes the request to
 * Drive upload, Drive files or Gmail messages, whose per-account maps last as long as the
 * transport. JSON errors in a request become 400 replies.
 */
public class GoogleApiServer extends MockHttpTransport {
    private static final String FOLDER = "application/vnd.google-apps.folder";

    private static class DriveFile {
        String id;
        JSONObject meta = new JSONObject();
        byte[] content;
    }

    private static class Mail {
        String id;
        long internalDate;
        String text;
        Map<String, byte[]> attachments = new LinkedHashMap<>();
    }

    private final Map<String, Map<String, DriveFile>> drives = new HashMap<>();
    private final Map<String, Map<String, Mail>> mailboxes = new HashMap<>();
    private final Map<String, String[]> uploads = new HashMap<>();
    private int nextId = 1;

    public synchronized String addMessage(String account, long internalDate, String text, Map<String, byte[]> attachments) {
        Mail mail = new Mail();
        mail.id = "m" + (nextId++);
        mail.internalDate = internalDate;
        mail.text = text;
        mail.attachments.putAll(attachments);
        mailbox(account).put(mail.id, mail);
        return mail.id;
    }

    public synchronized List<String> driveFileNames(String account) {
        List<String> names = new ArrayList<>();
        for (DriveFile file : drive(account).values()) {
            if (!FOLDER.equals(file.meta.optString("mimeType"))) {
                names.add(file.meta.optString("name"));
            }
        }
        return names;
    }

    @Override
    public MockLowLevelHttpRequest buildRequest(final String method, final String url) {
        return new MockLowLevelHttpRequest(url) {
            @Override
            public LowLevelHttpResponse execute() throws IOException {
                synchronized (GoogleApiServer.this) {
                    try {
                        return handle(method, url, this);
                    } catch (JSONException e) {
                        return error(400, e.getMessage());
                    }
                }
            }
        };
    }

    private Map<String, DriveFile> drive(String account) {
        Map<String, DriveFile> drive = drives.get(account);
        if (drive == null) {
            drive = new LinkedHashMap<>();
            drives.put(account, drive);
        }
        return drive;
    }

    private Map<String, Mail> mailbox(String account) {
        Map<String, Mail> mailbox = mailboxes.get(account);
        if (mailbox == null) {
            mailbox = new LinkedHashMap<>();
            mailboxes.put(account, mailbox);
        }
        return mailbox;
    }

    private MockLowLevelHttpResponse handle(String method, String url, MockLowLevelHttpRequest request)
            throws IOException, JSONException {
        URI uri = URI.create(url);
        String path = uri.getRawPath();
        Map<String, String> query = parseQuery(uri.getRawQuery());
        String auth = request.getFirstHeaderValue("authorization");
        String prefix = "Bearer " + GoogleAuthUtil.TOKEN_PREFIX;
        if (auth == null || !auth.startsWith(prefix)) {
            return error(401, "Invalid Credentials");
        }
        String account = auth.substring(prefix.length());
        String[] session = query.containsKey("upload_id") ? uploads.remove(query.get("upload_id")) : null;
        if (session != null) {
            return finishUpload(account, session, body(request));
        }
        // A resumable upload takes the whole content in the single request that carries upload_id,
        // and that request ends the session. So chunked uploads with Content-Range and 308
        // replies, which Drive supports, are not served here.
        if (path.startsWith("/upload/drive/v3/files")) {
            return startUpload(account, method, path.substring("/upload/drive/v3/files".length()), body(request));
        }
        if (path.startsWith("/drive/v3/files")) {
            return drive(account, method, path.substring("/drive/v3/files".length()), query, body(request));
        }
        if (path.startsWith("/gmail/v1/users/me/messages")) {
            return gmail(account, path.substring("/gmail/v1/users/me/messages".length()), query);
        }
        return error(404, "Not Found");
    }

    private MockLowLevelHttpResponse startUpload(String account, String method, String idPath, byte[] body) {
        String uploadId = UUID.randomUUID().toString();
        String id = idPath.startsWith("/") ? idPath.substring(1) : null;
        uploads.put(uploadId, new String[] {method, id, new String(body, StandardCharsets.UTF_8)});
        return new MockLowLevelHttpResponse().setStatusCode(200).addHeader("Location",
                "https://www.googleapis.com/upload/drive/v3/files?uploadType=resumable&upload_id=" + uploadId);
    }

    private MockLowLevelHttpResponse finishUpload(String account, String[] session, byte[] content) throws JSONException {
        JSONObject meta = session[2].isEmpty() ? new JSONObject() : new JSONObject(session[2]);
        DriveFile file = session[1] == null ? create(account, meta) : drive(account).get(session[1]);
        if (file == null) {
            return error(404, "File not found: " + session[1]);
        }
        if (session[1] != null) {
            merge(file, meta);
        }
        file.content = content;
        file.meta.put("md5Checksum", md5(content));
        return json(file.meta);
    }

    private DriveFile create(String account, JSONObject meta) throws JSONException {
        DriveFile file = new DriveFile();
        file.id = "f" + (nextId++);
        file.meta = meta;
        file.meta.put("id", file.id);
        if (!file.meta.has("parents")) {
            file.meta.put("parents", new JSONArray().put("root"));
        }
        drive(account).put(file.id, file);
        return file;
    }

    private static void merge(DriveFile file, JSONObject meta) throws JSONException {
        for (java.util.Iterator<String> keys = meta.keys(); keys.hasNext(); ) {
            String key = keys.next();
            file.meta.put(key, meta.get(key));
        }
    }

    private MockLowLevelHttpResponse drive(String account, String method, String idPath, Map<String, String> query, byte[] body)
            throws JSONException {
        Map<String, DriveFile> drive = drive(account);
        if (idPath.isEmpty() || idPath.equals("/")) {
            if (method.equals("POST")) {
                return json(create(account, new JSONObject(new String(body, StandardCharsets.UTF_8))).meta);
            }
            // Only the first "'<id>' in parents" clause of q filters the listing. Other clauses,
            // pageSize and fields are ignored, and there is never a nextPageToken, unlike Drive.
            JSONArray files = new JSONArray();
            String q = query.get("q");
            Matcher inParents = Pattern.compile("'([^']*)' in parents").matcher(q == null ? "" : q);
            String parent = inParents.find() ? inParents.group(1) : null;
            for (DriveFile file : drive.values()) {
                if (parent == null || hasParent(file, parent)) {
                    files.put(file.meta);
                }
            }
            return json(new JSONObject().put("kind", "drive#fileList").put("files", files));
        }
        DriveFile file = drive.get(idPath.substring(1));
        if (file == null) {
            return error(404, "File not found: " + idPath.substring(1));
        }
        switch (method) {
            case "GET":
                if ("media".equals(query.get("alt"))) {
                    return new MockLowLevelHttpResponse().setStatusCode(200)
                            .setContentType(file.meta.optString("mimeType", "application/octet-stream"))
                            .setContent(file.content == null ? new byte[0] : file.content);
                }
                return json(file.meta);
            case "DELETE":
                // Deleting a folder removes only that entry, while Drive also deletes the
                // descendants the user owns; its children here keep the stale parent id.
                drive.remove(file.id);
                return new MockLowLevelHttpResponse().setStatusCode(204);
            case "PATCH":
                if (body.length > 0) {
                    merge(file, new JSONObject(new String(body, StandardCharsets.UTF_8)));
                }
                JSONArray parents = file.meta.optJSONArray("parents");
                List<String> kept = new ArrayList<>();
                for (int i = 0; parents != null && i < parents.length(); i++) {
                    // removeParents and addParents are each taken as a single id, whereas Drive
                    // accepts comma-separated lists.
                    if (!parents.getString(i).equals(query.get("removeParents"))) {
                        kept.add(parents.getString(i));
                    }
                }
                if (query.get("addParents") != null) {
                    kept.add(query.get("addParents"));
                }
                file.meta.put("parents", new JSONArray(kept));
                return json(file.meta);
            default:
                return error(405, "Method not allowed");
        }
    }

    private static boolean hasParent(DriveFile file, String parent) {
        JSONArray parents = file.meta.optJSONArray("parents");
        for (int i = 0; parents != null && i < parents.length(); i++) {
            if (parent.equals(parents.optString(i))) {
                return true;
            }
        }
        return false;
    }

    private MockLowLevelHttpResponse gmail(String account, String rest, Map<String, String> query) throws JSONException {
        Map<String, Mail> mailbox = mailbox(account);
        if (rest.isEmpty() || rest.equals("/")) {
            // maxResults, pageToken and format are ignored: every matching message comes back in
            // one reply with no nextPageToken, unlike Gmail.
            JSONArray messages = new JSONArray();
            for (Mail mail : mailbox.values()) {
                if (matches(mail, query.get("q"))) {
                    messages.put(new JSONObject().put("id", mail.id).put("threadId", mail.id));
                }
            }
            JSONObject result = new JSONObject().put("resultSizeEstimate", messages.length());
            if (messages.length() > 0) {
                result.put("messages", messages);
            }
            return json(result);
        }
        String[] parts = rest.substring(1).split("/");
        Mail mail = mailbox.get(parts[0]);
        if (mail == null) {
            return error(404, "Requested entity was not found.");
        }
        if (parts.length == 3 && parts[1].equals("attachments")) {
            int index = Integer.parseInt(parts[2].substring(1));
            byte[] data = new ArrayList<>(mail.attachments.values()).get(index);
            return json(new JSONObject().put("attachmentId", parts[2]).put("size", data.length)
                    .put("data", Base64.getUrlEncoder().encodeToString(data)));
        }
        JSONArray payloadParts = new JSONArray();
        byte[] text = mail.text == null ? new byte[0] : mail.text.getBytes(StandardCharsets.UTF_8);
        payloadParts.put(new JSONObject().put("partId", "0").put("mimeType", "text/plain").put("filename", "")
                .put("body", new JSONObject().put("size", text.length).put("data", Base64.getUrlEncoder().encodeToString(text))));
        int index = 0;
        for (Map.Entry<String, byte[]> attachment : mail.attachments.entrySet()) {
            // Every attachment part gets this MIME type whatever its filename, where Gmail reports
            // each part's own type.
            payloadParts.put(new JSONObject().put("partId", String.valueOf(index + 1))
                    .put("mimeType", "application/vnd.apple.pkpass").put("filename", attachment.getKey())
                    .put("body", new JSONObject().put("attachmentId", "a" + index).put("size", attachment.getValue().length)));
            index++;
        }
        return json(new JSONObject().put("id", mail.id).put("threadId", mail.id)
                .put("internalDate", String.valueOf(mail.internalDate))
                .put("payload", new JSONObject().put("mimeType", "multipart/mixed").put("filename", "").put("parts", payloadParts)));
    }

    private static boolean matches(Mail mail, String q) {
        if (q == null) {
            return true;
        }
        Matcher term = Pattern.compile("\\{([^}]*)\\}|(\\S+)").matcher(q);
        while (term.find()) {
            String[] alternatives = term.group(1) != null ? term.group(1).trim().split("\\s+") : new String[] {term.group(2)};
            boolean any = false;
            for (String alternative : alternatives) {
                any |= matchesTerm(mail, alternative);
            }
            if (!any) {
                return false;
            }
        }
        return true;
    }

    private static boolean matchesTerm(Mail mail, String term) {
        if (term.equals("has:attachment")) {
            return !mail.attachments.isEmpty();
        }
        if (term.startsWith("filename:")) {
            String name = term.substring("filename:".length()).toLowerCase(Locale.ROOT);
            for (String filename : mail.attachments.keySet()) {
                String lower = filename.toLowerCase(Locale.ROOT);
                if (lower.equals(name) || lower.endsWith("." + name)) {
                    return true;
                }
            }
            return false;
        }
        if (term.startsWith("after:")) {
            try {
                // The date is read as midnight in the JVM's default time zone. Gmail's seconds
                // form (after: followed by epoch seconds) fails to parse here and so matches no
                // message.
                return mail.internalDate > new SimpleDateFormat("yyyy/MM/dd", Locale.ROOT).parse(term.substring(6)).getTime();
            } catch (ParseException e) {
                return false;
            }
        }
        // Any term not handled above matches every message, including negated ones such as
        // "-has:attachment", whereas Gmail search applies them.
        return true;
    }

    private static Map<String, String> parseQuery(String rawQuery) throws IOException {
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
                query.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return query;
    }

    private static byte[] body(MockLowLevelHttpRequest request) throws IOException {
        if (request.getStreamingContent() == null) {
            return new byte[0];
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        request.getStreamingContent().writeTo(out);
        InputStream in = new ByteArrayInputStream(out.toByteArray());
        String encoding = request.getContentEncoding();
        if (encoding != null && encoding.contains("gzip")) {
            in = new GZIPInputStream(in);
        }
        ByteArrayOutputStream plain = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            plain.write(buf, 0, n);
        }
        return plain.toByteArray();
    }

    private static String md5(byte[] content) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(content)) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static MockLowLevelHttpResponse json(JSONObject object) {
        return new MockLowLevelHttpResponse().setStatusCode(200)
                .setContentType("application/json; charset=UTF-8").setContent(object.toString());
    }

    private static MockLowLevelHttpResponse error(int code, String message) {
        String body = "{\"error\":{\"code\":" + code + ",\"message\":" + JSONObject.quote(message)
                + ",\"errors\":[{\"message\":" + JSONObject.quote(message) + "}]}}";
        return new MockLowLevelHttpResponse().setStatusCode(code)
                .setContentType("application/json; charset=UTF-8").setContent(body);
    }
}
