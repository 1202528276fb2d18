/*
 * Supplies fixed descriptive strings for a generic secure element. The manufacturer is empty, so
 * the base class asks for it again on every call.
 */
package com.evtarix.smartcard;

import java.io.IOException;

public class GPSecureElement extends AbstractSecureElement {
    public GPSecureElement(AbstractCardTerminal terminal) throws IOException {
        super(terminal);
    }

    @Override
    protected String getManufacturerImpl() {
        return "";
    }

    @Override
    public String getNameImpl() {
        return "Generic GP SE";
    }

    @Override
    public String getOSImpl() {
        return "JAVA";
    }

    @Override
    public String getPlatformImpl() {
        return "JAVA";
    }

    @Override
    public String getVersionImpl() {
        return "2.1";
    }
}
