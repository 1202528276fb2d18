// Stand-in for Facebook Conceal (com.facebook.crypto.util.SystemNativeCryptoLibrary). Conceal loads its
// OpenSSL-based native library here; the stand-in ciphers run on javax.crypto, which is always there.
package com.facebook.crypto.util;

import com.facebook.crypto.exception.CryptoInitializationException;

public class SystemNativeCryptoLibrary implements NativeCryptoLibrary {
    public synchronized void ensureCryptoLoaded() throws CryptoInitializationException {
    }
}
