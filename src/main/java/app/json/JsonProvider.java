package app.json;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Interface to be used by any classes that can convert their data to JSON format.
 */
public interface JsonProvider {
    /**
     * Callers must handle a JSONException raised while building the object.
     */
    public JSONObject toJson() throws JSONException;
}
