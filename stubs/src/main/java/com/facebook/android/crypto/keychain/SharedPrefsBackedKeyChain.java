// Stand-in for Facebook Conceal (com.facebook.android.crypto.keychain.SharedPrefsBackedKeyChain): a random
// 128-bit AES key kept in the SharedPreferences file "crypto", and random 12-byte IVs.
package com.facebook.android.crypto.keychain;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.facebook.crypto.keychain.KeyChain;

import java.security.SecureRandom;

/**
 * Makes a random 16-byte key on first use, stores it Base64 under "cipher_key" and caches it; each
 * IV is fresh random bytes.
 */
public class SharedPrefsBackedKeyChain implements KeyChain {
    private final SharedPreferences prefs;
    private final SecureRandom random = new SecureRandom();
    private byte[] cipherKey;

    public SharedPrefsBackedKeyChain(Context context) {
        prefs = context.getSharedPreferences("crypto", Context.MODE_PRIVATE);
    }

    public synchronized byte[] getCipherKey() {
        if (cipherKey == null) {
            String stored = prefs.getString("cipher_key", null);
            if (stored != null) {
                cipherKey = Base64.decode(stored, Base64.DEFAULT);
            } else {
                cipherKey = new byte[16];
                random.nextBytes(cipherKey);
                prefs.edit().putString("cipher_key", Base64.encodeToString(cipherKey, Base64.DEFAULT)).commit();
            }
        }
        return cipherKey;
    }

    public byte[] getNewIV() {
        byte[] iv = new byte[12];
        random.nextBytes(iv);
        return iv;
    }
}
