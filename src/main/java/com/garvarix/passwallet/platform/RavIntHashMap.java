/*
 * A HashMap keyed by Integer whose two int-taking helpers box the key before put and get.
 */
package com.garvarix.passwallet.platform;

import java.util.HashMap;

@SuppressWarnings("serial")
public class RavIntHashMap extends HashMap<Integer, Object> {
    public Object putValue(int key, Object value) {
        return put(key, value);
    }

    public Object getValue(int key) {
        return get(key);
    }
}
