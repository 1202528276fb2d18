package com.ellatro.virtualcard;

import java.util.HashMap;
import java.util.Map;

/**
 * Immutable readable data
 */
public final class ReadOnlyData {
	
	/** Application data */
    Map<String,Object> data = null;
    
    /** Setter (package accessible only) */
    ReadOnlyData(HashMap<String,Object> data) {
    	// The map is kept as given, not copied.
    	this.data = data;
    }
    
    /** @return true if the data object contains specified key */
    public final boolean contains(String key) {
    	// A key mapped to null counts as absent.
    	return data.get(key) != null;
    }

    /** @return all data */
    public final Map<String,?> getAll() {
        return data;
    }

    /** Gets a boolean from the data with the given key, or a given default value if there is no such boolean. */
    public final boolean getBoolean(String key, boolean defValue) {
    	Object o = data.get(key);
        // The class must match exactly, with no conversion between types.
        return o != null && o.getClass().equals(Boolean.class) ? (Boolean)o: defValue;
    }

    /** Gets a float from the data with the given key, or a given default value if there is no such float. */
    public final float getFloat(String key, float defValue) {
    	Object o = data.get(key);
        return o != null && o.getClass().equals(Float.class) ? (Float)o: defValue;
    }

    /** Gets an int from the data with the given key, or a given default value if there is no such int. */
    public final int getInt(String key, int defValue) {
    	Object o = data.get(key);
        return o != null && o.getClass().equals(Integer.class) ? (Integer)o: defValue;
    }

    /** Gets a long from the data with the given key, or a given default value if there is no such long. */
    public final long getLong(String key, long defValue) {
    	Object o = data.get(key);
        // Example: an Integer stored under the key makes getLong return defValue.
        return o != null && o.getClass().equals(Long.class) ? (Long)o: defValue;
    }

    /** Gets a string from the data with the given key, or a given default value if there is no such string. */
    public final String getString(String key, String defValue) {
    	Object o = data.get(key);
        return o != null && o.getClass().equals(String.class) ? (String)o: defValue;
    }

    /** Gets a byte array from the data with the given key, or a given default value if there is no such byte array. */
    public final byte[] getByteArray(String key, byte[] defValue) {
    	Object o = data.get(key);
        // The stored array itself is returned, not a copy.
        return o != null && o.getClass().equals(byte[].class) ? (byte[])o: defValue;
    }
}
