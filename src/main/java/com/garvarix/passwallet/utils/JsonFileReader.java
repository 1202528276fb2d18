/*
 * Parses a JSON object from a string, throwing JSONException for malformed or non-object text.
 */
package com.garvarix.passwallet.utils;

import org.json.JSONException;
import org.json.JSONObject;

public final class JsonFileReader {
    private JsonFileReader() {
    }

    public static JSONObject readJson(String json) throws JSONException {
        return new JSONObject(json);
    }
}
