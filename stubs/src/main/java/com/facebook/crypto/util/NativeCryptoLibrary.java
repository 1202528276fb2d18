// Stand-in for Facebook Conceal (com.facebook.crypto.util.NativeCryptoLibrary).
package com.facebook.crypto.util;

import com.facebook.crypto.exception.CryptoInitializationException;

/**
 * Checked before each cipher stream; a failure makes isAvailable false.
 */
public interface NativeCryptoLibrary {
    void ensureCryptoLoaded() throws CryptoInitializationException;
}
