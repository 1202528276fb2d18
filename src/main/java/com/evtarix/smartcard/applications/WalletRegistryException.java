/*
 * Carries a readable message. The method name argument is not stored.
 */
package com.evtarix.smartcard.applications;

public class WalletRegistryException extends Exception {
    private static final long serialVersionUID = 1L;

    public WalletRegistryException(String methodName, String details) {
        super(details);
    }
}
