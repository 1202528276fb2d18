// Stand-in for Facebook Conceal (com.facebook.crypto.exception.KeyChainException).
package com.facebook.crypto.exception;

public class KeyChainException extends Exception {
    public KeyChainException(String message) {
        super(message);
    }
}
