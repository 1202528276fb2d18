/*
 * Asks the API for the pass types allowed by the configured API key, and reads the answer as a
 * JSON object holding a passTypes array. isSuccessful and getPassTypes each parse the body again
 * through parse, so a missing or malformed body counts as failure and yields an empty list.
 */
package apikey;

import com.garvarix.passwallet.common.Settings;
import com.garvarix.passwallet.sdk.AltSettings;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

import http.HttpResponse;
import http.RequestListener;

public class ApiKeyRequest extends HttpResponse {

    public ApiKeyRequest(RequestListener listener) {
        super(Settings.getInstance().getApiUrl() + "apikey/" + AltSettings.getInstance().getApiKey(), listener);
    }

    public boolean isSuccessful() {
        // A 2xx status alone is not enough: a body such as {} has no passTypes array, so parse
        // gives null and this is false.
        return getStatusCode() / 100 == 2 && parse() != null;
    }

    public ArrayList<String> getPassTypes() {
        ArrayList<String> types = new ArrayList<>();
        JSONArray array = parse();
        // The null check sits in the loop condition, so a failed parse yields an empty list and
        // never null.
        for (int i = 0; array != null && i < array.length(); i++) {
            types.add(array.optString(i));
        }
        return types;
    }

    private JSONArray parse() {
        if (getBody() == null) {
            return null;
        }
        try {
            return new JSONObject(new String(getBody(), "UTF-8")).getJSONArray("passTypes");
        } catch (JSONException | java.io.UnsupportedEncodingException e) {
            return null;
        }
    }
}
