/*
 * Defines what a smart card reader backend must provide: connect, reset returning an ATR, transmit
 * raw command bytes, eject and disconnect. Subclasses set the last ATR and the current protocol in
 * public fields.
 */
package com.evtarix.smartcard;

import com.evtarix.lang.AbstractDisposableObject;

import java.io.IOException;

public abstract class AbstractCardTerminal extends AbstractDisposableObject {
    //region properties
    private static final byte[] emptyAtr = new byte[0];

    public byte[] atr;
    public SECommunicationProtocol currentProtocol = SECommunicationProtocol.notAvailable;

    public SECommunicationProtocol getCommunicationProtocol() {
        return currentProtocol;
    }

    /**
     * Never returns null. A missing ATR yields one shared zero-length array.
     */
    public byte[] getAtr() {
        return atr == null
                ? AbstractCardTerminal.emptyAtr
                : atr;
    }
    //endregion properties

    @Override
    protected void disposeImpl() throws IOException {
        // Disposal always disconnects, passing true.
        disconnect(true);
    }

    public abstract String getDeviceID();

    public abstract void connect() throws IOException;

    public abstract void disconnect(boolean b) throws IOException;

    public abstract byte[] reset(SEResetMode seResetMode) throws IOException;

    public abstract boolean eject() throws IOException;

    public abstract byte[] transmit(byte[] cApdu) throws IOException;
}
