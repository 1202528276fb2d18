package app.cache;

import com.garvarix.passwallet.common.dataobjects.AssociatedAppsItem;
import com.garvarix.passwallet.common.dataobjects.BarcodeDictionaryItem;
import com.garvarix.passwallet.common.dataobjects.BeaconDictionaryItem;
import com.garvarix.passwallet.common.dataobjects.LocationDictionaryItem;
import com.garvarix.passwallet.common.dataobjects.StandardFieldDictionary;
import com.garvarix.passwallet.common.dataobjects.StyleSpecificItem;
import com.garvarix.passwallet.platform.RavArrayListSerializable;

import java.util.ArrayList;
import java.util.List;

import jsonutil.JsonReader2;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The list readers return an empty list when the tag is missing or is not an array. A
 * JSONException partway through stops reading but keeps the items read so far. Each element must
 * be a JSON object, because the cast throws ClassCastException, which is not caught.
 */
public class DictionaryJsonReader extends JsonReader2 {
    public static RavArrayListSerializable getStandardFieldList(JSONObject json, String tag) {

        RavArrayListSerializable list = new RavArrayListSerializable();
        try {
            JSONArray jsonArray = (json.getJSONArray(tag));
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jj2 = (JSONObject) jsonArray.get(i);
                list.add(new StandardFieldDictionary(jj2));
            }
        } catch (JSONException ignore) {
        }
        return list;
    }
    public static RavArrayListSerializable getAssociatedAppList(JSONObject json, String tag) {

        RavArrayListSerializable list = new RavArrayListSerializable();
        try {
            JSONArray jsonArray = (json.getJSONArray(tag));
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jj2 = (JSONObject) jsonArray.get(i);
                list.add(new AssociatedAppsItem(jj2));
            }
        } catch (JSONException ignore) {
        }
        return list;
    }

    public static BarcodeDictionaryItem getBarcodeItem(JSONObject json, String tag) {
        BarcodeDictionaryItem item = null;
        Object jtrackerDictionaryEntry = getObject(json, tag);
        if (jtrackerDictionaryEntry != null) {
            JSONObject trackerEntry = (JSONObject) jtrackerDictionaryEntry;
            item = new BarcodeDictionaryItem(trackerEntry);
        }
        return item;
    }

    /**
     * Unlike the other list readers, this one returns null when getObject gives null, and it skips
     * only the entries that fail while keeping the rest.
     */
    public static List<BarcodeDictionaryItem> getBarcodeList(JSONObject json, String tag) {
        Object jtrackerDictionaryEntry = getObject(json, tag);
        List<BarcodeDictionaryItem> list = null;
        if (jtrackerDictionaryEntry != null) {
            list = new ArrayList<BarcodeDictionaryItem>();
            JSONArray dictionaryArray = (JSONArray) jtrackerDictionaryEntry;
            for (int i = 0; i < dictionaryArray.length(); i++) {
                try {
                    JSONObject trackerEntry = dictionaryArray.getJSONObject(i);
                    BarcodeDictionaryItem item = new BarcodeDictionaryItem(trackerEntry);
                    list.add(item);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return list;
    }

    public static RavArrayListSerializable getBeaconList(JSONObject json, String tag) {

        RavArrayListSerializable list = new RavArrayListSerializable();
        try {
            JSONArray jsonArray = (json.getJSONArray(tag));
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jj2 = (JSONObject) jsonArray.get(i);
                list.add(new BeaconDictionaryItem(jj2));
            }
        } catch (JSONException ignore) {
        }
        return list;
    }

    public static StandardFieldDictionary getStandardField(JSONObject json, String tag) {
        StandardFieldDictionary item = null;
        Object jtrackerDictionaryEntry = getObject(json, tag);
        if (jtrackerDictionaryEntry != null) {
            JSONObject trackerEntry = (JSONObject) jtrackerDictionaryEntry;
            item = new StandardFieldDictionary(trackerEntry);
        }
        return item;
    }

    public static RavArrayListSerializable getLocationList(JSONObject json, String tag) {

        RavArrayListSerializable list = new RavArrayListSerializable();
        try {
            JSONArray jsonArray = (json.getJSONArray(tag));
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jj2 = (JSONObject) jsonArray.get(i);
                list.add(new LocationDictionaryItem(jj2));
            }
        } catch (JSONException ignore) {
        }
        return list;
    }

    /**
     * Strings that are not integers are skipped. For example, ["1","x","3"] gives [1,3]. Empty
     * strings produced by parseStringArray are dropped the same way. The result is never null.
     */
    public static RavArrayListSerializable getIntegerList(JSONObject json, String tag) {
        RavArrayListSerializable stringList = getStringList(json, tag);
        RavArrayListSerializable list = new RavArrayListSerializable();
        for (int i = 0; i < stringList.size(); i++) {
            String s = (String) stringList.get(i);
            try {
                list.add(Integer.valueOf(s));
            } catch (NumberFormatException ignore) {
                ignore.printStackTrace();
            }
        }
        return list;
    }

    public static RavArrayListSerializable parseStringArray(JSONArray jsonArray) {
        RavArrayListSerializable list = new RavArrayListSerializable();
        try {
            for (int i = 0; i < jsonArray.length(); i++) {
                String s = jsonArray.getString(i);
                // The text "null" is stored as an empty string, so a real "null" value cannot be
                // told apart from an empty one.
                if (s == null || s.contentEquals("null")) s = "";
                list.add(s);
            }
        } catch (JSONException ignore) {
        }
        return list;
    }

    public static RavArrayListSerializable getStringList(JSONObject json, String tag) {
        return getStringListOrDefault(json, tag, false);
    }

    /**
     * When the tag is missing, defaultMode true returns null and defaultMode false returns an
     * empty list.
     */
    public static RavArrayListSerializable getStringListOrDefault(JSONObject json, String tag, boolean defaultMode) {
        RavArrayListSerializable list = defaultMode ? null : new RavArrayListSerializable();
        try {
            JSONArray jsonArray = (json.getJSONArray(tag));
            list = parseStringArray(jsonArray);
        } catch (JSONException ignore) {
        }
        return list;
    }

    public static StyleSpecificItem getStyleItem(JSONObject json, String tag) {
        StyleSpecificItem item = null;
        Object jtrackerDictionaryEntry = getObject(json, tag);
        if (jtrackerDictionaryEntry != null) {
            JSONObject trackerEntry = (JSONObject) jtrackerDictionaryEntry;
            item = new StyleSpecificItem(trackerEntry);
        }
        return item;
    }
}
