/*
 * Lenient readers over org.json objects that return a fallback instead of throwing when a key is
 * missing or holds the wrong type.
 */
package jsonutil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonReader2 {
    public static String getString(JSONObject json, String key) {
        // Missing keys and JSON null both give an empty string.
        String value = getStringOrNull(json, key);
        return value != null ? value : "";
    }

    public static String getStringOrNull(JSONObject json, String key) {
        // isNull is true for a missing key or JSON null, so both give null. Other values are
        // converted to text, so the number 5 gives the text 5.
        return json.isNull(key) ? null : json.optString(key);
    }

    /**
     * optInt also converts numeric strings, so the text 12 gives 12. Anything else falls back to
     * defaultValue.
     */
    public static int getInt(JSONObject json, String key, int defaultValue) {
        return json.optInt(key, defaultValue);
    }

    public static long getLong(JSONObject json, String key, long defaultValue) {
        return json.optLong(key, defaultValue);
    }

    public static double getDouble(JSONObject json, String key, double defaultValue) {
        return json.optDouble(key, defaultValue);
    }

    public static boolean getBoolean(JSONObject json, String key, boolean defaultValue) {
        return json.optBoolean(key, defaultValue);
    }

    public static Object getObject(JSONObject json, String key) {
        return json.opt(key);
    }

    public static JSONArray getArray(JSONObject json, String key) {
        return json.optJSONArray(key);
    }

    public static void putString(JSONObject json, String key, String value) throws JSONException {
        // Putting a null value removes the key instead of storing a JSON null.
        json.put(key, value);
    }
}
