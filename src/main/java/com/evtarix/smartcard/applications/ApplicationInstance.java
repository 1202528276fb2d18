/*
 * Base for clients of one on-card application. It pairs a Card with the application's AID and
 * turns header fields, data and Le into APDU objects. These go to Card.sendApdu together with the
 * status words to accept. Every constructor ends in the Card-and-AID one, which rejects a null
 * card and stores a null AID as empty. Subclasses build commands on the sendApdu overloads and
 * address their application through select.
 */
package com.evtarix.smartcard.applications;

import com.evtarix.lang.NullArgumentException;
import com.evtarix.smartcard.AbstractCardTerminal;
import com.evtarix.smartcard.AbstractSecureElement;
import com.evtarix.smartcard.gp.APDU;
import com.evtarix.smartcard.gp.ByteString;
import com.evtarix.smartcard.gp.Card;
import com.evtarix.smartcard.gp.GPError;

import java.io.IOException;

public abstract class ApplicationInstance {
    /**
     * These are the status words accepted when a caller passes none: only 0x9000.
     */
    private static final int[] DEFAULT_SW = new int[]{0x9000};
    protected ByteString aid = ByteString.empty;
    public final Card card;

    public ApplicationInstance(AbstractCardTerminal cardTerminal) throws IOException {
        this(new Card(cardTerminal));
    }

    public ApplicationInstance(AbstractSecureElement se) {
        this(new Card(se));
    }

    public ApplicationInstance(AbstractSecureElement se, ByteString aid) {
        this(new Card(se), aid);
    }

    public ApplicationInstance(Card card) {
        this(card, null);
    }

    public ApplicationInstance(Card card, ByteString aid) {
        if (card == null) {
            throw new NullArgumentException("card");
        }
        this.card = card;
        this.aid = aid == null ? ByteString.empty : aid;
    }

    /**
     * data must not be null, because its bytes are read before the APDU is built.
     */
    protected ByteString sendApdu(int cla, int ins, int p1, int p2, ByteString data) throws GPError, IOException {
        return this.sendApdu(new APDU(cla, ins, p1, p2, data.getBytes()));
    }

    protected ByteString sendApdu(int cla, int ins, int p1, int p2, ByteString data, int[] validSw) throws GPError, IOException {
        return this.sendApdu(new APDU(cla, ins, p1, p2, data.getBytes()), validSw);
    }

    protected ByteString sendApdu(int cla, int ins, int p1, int p2, int le) throws GPError, IOException {
        return this.sendApdu(new APDU(cla, ins, p1, p2, le));
    }

    protected ByteString sendApdu(int cla, int ins, int p1, int p2, int le, int[] validSw) throws GPError, IOException {
        return this.sendApdu(new APDU(cla, ins, p1, p2, le), validSw);
    }

    protected ByteString sendApdu(int cla, int ins, int p1, int p2, ByteString data, int le) throws GPError, IOException {
        return this.sendApdu(new APDU(cla, ins, p1, p2, data.getBytes(), le));
    }

    protected ByteString sendApdu(int cla, int ins, int p1, int p2, ByteString data, int le, int[] validSw) throws GPError, IOException {
        return this.sendApdu(new APDU(cla, ins, p1, p2, data.getBytes(), le), validSw);
    }

    protected ByteString sendApdu(int cla, int ins, int p1, int p2) throws GPError, IOException {
        return this.sendApdu(new APDU(cla, ins, p1, p2));
    }

    protected ByteString sendApdu(int cla, int ins, int p1, int p2, int[] validSw) throws GPError, IOException {
        return this.sendApdu(new APDU(cla, ins, p1, p2), validSw);
    }

    protected ByteString sendApdu(APDU apdu) throws GPError, IOException {
        return this.sendApdu(apdu, ApplicationInstance.DEFAULT_SW);
    }

    /**
     * Every overload ends here. validSw goes to Card.sendApdu unchanged.
     */
    protected ByteString sendApdu(APDU apdu, int[] validSw) throws GPError, IOException {
        return this.card.sendApdu(apdu, validSw);
    }

    /**
     * Uses the stored AID. The constructor stores an empty one in place of null.
     */
    protected ByteString select() throws GPError, IOException {
        return this.select(this.aid);
    }

    /**
     * Sends SELECT (INS A4) with P1 04 and P2 00. A null or empty AID sends the command without
     * data; otherwise the AID bytes form the body.
     */
    protected ByteString select(ByteString aid) throws GPError, IOException {
        APDU apdu = aid == null || aid.length == 0
                ? new APDU(0x00, (byte) 0xA4, 0x04, 0x00)
                : new APDU(0x00, (byte) 0xA4, 0x04, 0x00, aid.getBytes());
        return this.sendApdu(apdu);
    }

    public ByteString getAid(){
        return this.aid;
    }
}
