// Stand-in for Facebook Conceal (com.facebook.crypto.exception.CryptoInitializationException). Conceal's
// native library cannot load off Android; the Conceal stand-ins in stubs/ do its work on javax.crypto.
package com.facebook.crypto.exception;

public class CryptoInitializationException extends Exception {
    public CryptoInitializationException(Throwable cause) {
        super(cause);
    }
}
