/*
 * A thin wrapper over one private SharedPreferences file, named "appSettings" unless another name
 * is given. It logs and stores typed values and keeps lists as JSON array strings. It also decodes
 * drawable resources into mutable bitmaps.
 */
package app.canvas;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import app.cache.DictionaryJsonReader;
import uk.co.obvetia.ravlib.platform.ui.AppContext;
import com.garvarix.passwallet.platform.RavArrayListSerializable;
import logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;

import uk.co.obvetia.ravlib.platform.porting.RavArrayList;

public class SettingsStore {
    /**
     * Opened once in the constructor, and every read and write of this instance goes through it.
     */
    public final SharedPreferences prefs;

    public SettingsStore() {
        this( "appSettings");
    }

    public SettingsStore(String fileName) {
        prefs = AppContext.getContext().getSharedPreferences(fileName,Context.MODE_PRIVATE);
    }

    public AndroidBitmap getBitmap(int resourceId) {
        Bitmap bitmap = android.graphics.BitmapFactory.decodeResource(AppContext.getContext().getResources(), resourceId);
        Bitmap.Config bitmapConfig = bitmap.getConfig();

        // set default bitmap config if none
        if(bitmapConfig == null) {
            bitmapConfig = Bitmap.Config.ARGB_8888;
        }
        // resource bitmaps are imutable,
        // so we need to convert it to mutable one
        bitmap = bitmap.copy(bitmapConfig, true);
        AndroidBitmap lousy_old_JELLO_holdin_droid = new AndroidBitmap(bitmap);
        return (lousy_old_JELLO_holdin_droid);
    }

    /**
     * Removal is applied asynchronously, like the put methods below.
     */
    public void remove(String key) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove(key);
        editor.apply();
    }

    /**
     * The put methods use apply, which updates memory at once and writes the file in the
     * background. A value can be read right after the call but may be lost if the process dies
     * before the write.
     */
    public void putBoolean(String key, boolean z) {
        Logger.debug("PlatformSettings", key + "=" + z);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(key, z);
        editor.apply();
    }

    public void putInt(String key, int value)  {
        Logger.debug("PlatformSettings", key + "=" + value);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(key, value);
        editor.apply();
    }

    public void putLong(String key, long value) {
        Logger.debug("PlatformSettings", key + "=" + value);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(key, value);
        editor.apply();
    }

    // writes synchronously, unlike putString
    public void commitString(String key, String value) {
        Logger.debug("PlatformSettings", key + "=" + value);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, value);
        editor.commit();
    }

    public void putString(String key, String value) {
        Logger.debug("PlatformSettings", key + "=" + value);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, value);
        editor.apply();

    }

    /**
     * Each element goes into a JSONArray, and the array text is stored as a string under key; for
     * example a list of "a" and "b" becomes ["a","b"]. getPassList reads it back.
     */
    public void putList(String key, RavArrayList list) {
        Logger.debug("PlatformSettings", key + "=" + list);
        JSONArray jarray = new JSONArray();

        for(int i=0; i<list.size(); i++) {
            jarray.put( list.get(i));
        }
        putString(key, jarray.toString());
    }

    /**
     * Getters return defaultValue when the key is absent. SharedPreferences throws
     * ClassCastException if the key holds another type.
     */
    public boolean getBoolean(String key, boolean defaultValue) {
        return prefs.getBoolean(key, defaultValue);
    }

    public int getInt(String key, int defaultValue) {
        return prefs.getInt(key, defaultValue);
    }

    public long getLong(String key, long defaultValue) {
        return prefs.getLong(key, defaultValue);
    }

    public String getString(String key, String defaultValue) {
        return prefs.getString(key, defaultValue);
    }

    /**
     * A missing key or text that is not a JSON array yields an empty list; the second case is also
     * printed as a stack trace.
     */
    public RavArrayListSerializable getPassList(String key) {
        RavArrayListSerializable ret = new RavArrayListSerializable();

        String data = getString( key, null);
        if( data != null) {
            try {
                JSONArray jarray = new JSONArray(data);
                ret = DictionaryJsonReader.parseStringArray(jarray);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return ret;
    }
}
