/*
 * Raw HashMap with int-key helpers: putAt and getAt box the int into an Integer key, and getKeys
 * copies the key set into a new RavArrayList.
 */
package uk.co.obvetia.ravlib.platform.porting;

import java.util.HashMap;

@SuppressWarnings({"rawtypes", "unchecked", "serial"})
public class RavHashMap extends HashMap {
    public RavArrayList getKeys() {
        RavArrayList keys = new RavArrayList();
        keys.addAll(keySet());
        return keys;
    }

    public Object putAt(int key, Object value) {
        return put(key, value);
    }

    public Object getAt(int key) {
        return get(key);
    }
}
