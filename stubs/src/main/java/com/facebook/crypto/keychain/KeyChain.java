// Stand-in for Facebook Conceal (com.facebook.crypto.keychain.KeyChain): where the cipher key and IVs come from.
package com.facebook.crypto.keychain;

import com.facebook.crypto.exception.KeyChainException;

public interface KeyChain {
    byte[] getCipherKey() throws KeyChainException;

    byte[] getNewIV() throws KeyChainException;
}
