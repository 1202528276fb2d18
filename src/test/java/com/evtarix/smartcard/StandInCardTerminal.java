// Stands in for a card reader with a secure element in it: the library's own AbstractCardTerminal over
// the stand-in card of stubs/ (standin.SecureElementCard), which answers the bytes it is handed.
// (It lives here, beside the tests and the example, because stubs/ cannot see the library's classes.)
package com.evtarix.smartcard;

import java.io.IOException;

import standin.SecureElementCard;

public class StandInCardTerminal extends AbstractCardTerminal {
    private final SecureElementCard card;
    private boolean connected;

    public StandInCardTerminal(SecureElementCard card) {
        this.card = card;
    }

    @Override
    public String getDeviceID() {
        return "standin-" + card.getSerial();
    }

    @Override
    public void connect() throws IOException {
        // A second connect keeps the ATR from the first card reset and does not reset the card
        // again.
        if (!connected) {
            atr = card.reset();
            currentProtocol = SECommunicationProtocol.t0;
            connected = true;
        }
    }

    @Override
    public void disconnect(boolean b) throws IOException {
        connected = false;
    }

    @Override
    public byte[] reset(SEResetMode seResetMode) throws IOException {
        // Clearing the flag first makes connect reset the card and take a fresh ATR. The reset
        // mode is not used.
        connected = false;
        connect();
        return atr;
    }

    @Override
    public boolean eject() throws IOException {
        disconnect(true);
        return true;
    }

    @Override
    public byte[] transmit(byte[] cApdu) throws IOException {
        // Transmit works only between connect or reset and the next disconnect or eject.
        if (!connected) {
            throw new IOException("No card connected");
        }
        return card.transmit(cApdu);
    }
}
