// Stand-in for the Dropbox API v2 servers (api.dropboxapi.com, content.dropboxapi.com), as an HTTP
// requestor of the Dropbox Java SDK: requests never leave the process. Each access token has its own
// app folder: files/upload, files/download, files/get_metadata, files/list_folder, files/delete_v2,
// files/move_v2; folders exist while files lie below them.
package standin;

import com.dropbox.core.http.HttpRequestor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;

/**
 * POST and PUT bodies are buffered until finish, then handled under the server's lock against a
 * per-token map keyed by lower-cased path, and GET requests always get 404. Unlike the Dropbox
 * servers, any non-empty bearer token is accepted: a token not seen before just gets a new, empty
 * app folder.
 */
public class DropboxServer extends HttpRequestor {
    private static class Entry {
        String path;
        byte[] content;
        String rev;
        long modified;
    }

    private final Map<String, Map<String, Entry>> folders = new HashMap<>();
    private long nextRev = 0x100000000L;

    public synchronized List<String> paths(String token) {
        List<String> paths = new ArrayList<>();
        for (Entry entry : folder(token).values()) {
            paths.add(entry.path);
        }
        return paths;
    }

    @Override
    public Response doGet(String url, Iterable<Header> headers) {
        return answer(404, new JSONObject(), null);
    }

    @Override
    public Uploader startPost(final String url, final Iterable<Header> headers) {
        final ByteArrayOutputStream body = new ByteArrayOutputStream();
        return new Uploader() {
            @Override
            public OutputStream getBody() {
                return body;
            }

            @Override
            public void close() {
            }

            @Override
            public void abort() {
            }

            @Override
            public Response finish() {
                synchronized (DropboxServer.this) {
                    try {
                        return handle(URI.create(url).getPath(), headers, body.toByteArray());
                    } catch (JSONException e) {
                        return answer(400, new JSONObject(), null);
                    }
                }
            }
        };
    }

    @Override
    public Uploader startPut(String url, Iterable<Header> headers) {
        return startPost(url, headers);
    }

    private Map<String, Entry> folder(String token) {
        Map<String, Entry> folder = folders.get(token);
        if (folder == null) {
            folder = new TreeMap<>();
            folders.put(token, folder);
        }
        return folder;
    }

    private Response handle(String endpoint, Iterable<Header> headers, byte[] body) throws JSONException {
        String token = null;
        String apiArg = null;
        for (Header header : headers) {
            if (header.getKey().equalsIgnoreCase("Authorization") && header.getValue().startsWith("Bearer ")) {
                token = header.getValue().substring(7);
            } else if (header.getKey().equalsIgnoreCase("Dropbox-API-Arg")) {
                apiArg = header.getValue();
            }
        }
        if (token == null || token.isEmpty()) {
            return error(401, "invalid_access_token", null);
        }
        Map<String, Entry> folder = folder(token);
        JSONObject arg = new JSONObject(apiArg != null ? apiArg : new String(body, StandardCharsets.UTF_8));
        String path = arg.optString("path");
        String key = path.toLowerCase(Locale.ROOT);
        switch (endpoint) {
            // Upload always overwrites an existing file and ignores the mode, autorename and
            // client_modified arguments, where Dropbox's default add mode reports a conflict
            // instead.
            case "/2/files/upload": {
                Entry entry = new Entry();
                entry.path = path;
                entry.content = body;
                entry.rev = Long.toHexString(nextRev++);
                entry.modified = System.currentTimeMillis();
                folder.put(key, entry);
                return answer(200, file(entry), null);
            }
            case "/2/files/download": {
                Entry entry = folder.get(key);
                if (entry == null) {
                    return error(409, "path", "not_found");
                }
                return answer(200, new JSONObject(), file(entry).toString(), entry.content);
            }
            case "/2/files/get_metadata": {
                Entry entry = folder.get(key);
                if (entry != null) {
                    return answer(200, file(entry), null);
                }
                if (!children(folder, key).isEmpty()) {
                    return answer(200, folderMeta(path), null);
                }
                return error(409, "path", "not_found");
            }
            // Only files directly below the path are listed, in one page. Dropbox's listing also
            // gives subfolders as folder entries.
            case "/2/files/list_folder": {
                if (!key.isEmpty() && children(folder, key).isEmpty()) {
                    return error(409, "path", "not_found");
                }
                JSONArray entries = new JSONArray();
                for (Entry entry : children(folder, key)) {
                    entries.put(file(entry));
                }
                return answer(200, new JSONObject().put("entries", entries).put("cursor", "c").put("has_more", false), null);
            }
            case "/2/files/delete_v2": {
                Entry entry = folder.remove(key);
                if (entry == null) {
                    return error(409, "path_lookup", "not_found");
                }
                return answer(200, new JSONObject().put("metadata", file(entry)), null);
            }
            // The move overwrites whatever sits at to_path and moves single files only, where
            // Dropbox reports a to/conflict and moves whole folders.
            case "/2/files/move_v2": {
                Entry entry = folder.remove(arg.optString("from_path").toLowerCase(Locale.ROOT));
                if (entry == null) {
                    return error(409, "from_lookup", "not_found");
                }
                entry.path = arg.optString("to_path");
                folder.put(entry.path.toLowerCase(Locale.ROOT), entry);
                return answer(200, new JSONObject().put("metadata", file(entry)), null);
            }
            default:
                return answer(404, new JSONObject(), null);
        }
    }

    private static List<Entry> children(Map<String, Entry> folder, String key) {
        List<Entry> children = new ArrayList<>();
        for (Map.Entry<String, Entry> entry : folder.entrySet()) {
            String name = entry.getKey();
            if (name.startsWith(key + "/") && name.indexOf('/', key.length() + 1) < 0) {
                children.add(entry.getValue());
            }
        }
        return children;
    }

    private static JSONObject file(Entry entry) throws JSONException {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ROOT);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        String time = format.format(new Date(entry.modified));
        return new JSONObject().put(".tag", "file").put("name", entry.path.substring(entry.path.lastIndexOf('/') + 1))
                .put("id", "id:" + entry.path.toLowerCase(Locale.ROOT).hashCode()).put("client_modified", time)
                .put("server_modified", time).put("rev", entry.rev).put("size", entry.content.length)
                .put("path_lower", entry.path.toLowerCase(Locale.ROOT)).put("path_display", entry.path);
    }

    private static JSONObject folderMeta(String path) throws JSONException {
        return new JSONObject().put(".tag", "folder").put("name", path.substring(path.lastIndexOf('/') + 1))
                .put("id", "id:" + path.toLowerCase(Locale.ROOT).hashCode())
                .put("path_lower", path.toLowerCase(Locale.ROOT)).put("path_display", path);
    }

    private static Response error(int code, String tag, String inner) throws JSONException {
        JSONObject error = new JSONObject().put(".tag", tag);
        if (inner != null) {
            error.put(tag, new JSONObject().put(".tag", inner));
        }
        String summary = tag + "/" + (inner != null ? inner + "/" : "");
        return answer(code, new JSONObject().put("error_summary", summary).put("error", error), null);
    }

    private static Response answer(int code, JSONObject json, String result) {
        return answer(code, json, result, null);
    }

    private static Response answer(int code, JSONObject json, String result, byte[] content) {
        Map<String, List<String>> headers = new HashMap<>();
        headers.put("X-Dropbox-Request-Id", Collections.singletonList("standin"));
        headers.put("Content-Type", Collections.singletonList(content != null ? "application/octet-stream" : "application/json"));
        if (result != null) {
            headers.put("Dropbox-API-Result", Collections.singletonList(result));
        }
        byte[] body = content != null ? content : json.toString().getBytes(StandardCharsets.UTF_8);
        return new Response(code, new ByteArrayInputStream(body), headers);
    }
}
