/*
 * Drives one card terminal as a secure element. plainApdu sends a command and logs both the
 * command and the reply. When the card answers 6Cxx or 61xx, it sends further commands. It keeps
 * the status bytes and the assembled response of the latest exchange in shared fields, and each
 * call overwrites them. Descriptive strings come from subclass hooks or the terminal and are
 * cached once they are non-empty. The constructor connects the terminal but does not set the
 * connected flag, so the first reset or plainApdu connects again.
 */
package com.evtarix.smartcard;

import com.evtarix.lang.AbstractDisposableObject;
import com.evtarix.lang.NullArgumentException;
import com.evtarix.lang.StringHelper;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.logging.Logger;

public abstract class AbstractSecureElement extends AbstractDisposableObject {
    private static final Logger LOGGER = Logger.getLogger(AbstractSecureElement.class.getName());
    private static final byte[] EMPTY_RESPONSE = new byte[0];
    protected AbstractCardTerminal cardTerminal = null;
    /**
     * Hold the status bytes of the latest exchange. Each is 0xFF when no valid reply arrived, so
     * getStatusWord then gives 0xFFFF.
     */
    private short sw1;
    private short sw2;
    private byte[] response = AbstractSecureElement.EMPTY_RESPONSE;
    private String manufacturer;
    private String name;
    private String os;
    private String platform;
    private String version;
    private String deviceID;
    private String uniqueID;
    private boolean isConnectedValue = false;

    public AbstractSecureElement(AbstractCardTerminal cardTerminal) throws IOException {
        if (cardTerminal == null) {
            throw new NullArgumentException("cardTerminal");
        }

        this.cardTerminal = cardTerminal;
        cardTerminal.connect();
    }

    public AbstractCardTerminal getCardTerminal() {
        return this.cardTerminal;
    }

    public short getSW1() {
        return (short) (this.sw1 & 0xFF);
    }

    public short getSW2() {
        return (short) (this.sw2 & 0xFF);
    }

    public int getStatusWord() {
        return (int) (((int) this.getSW1() << 8) | ((int) this.getSW2()));
    }

    public byte[] getResponse() {
        return this.response;
    }

    /**
     * Caches only a non-empty result, as do the other string getters. A hook that returns an empty
     * string, such as an empty manufacturer, is called again on every request.
     */
    public String getManufacturer() {
        if (StringHelper.isNullOrEmpty(this.manufacturer)) {
            this.manufacturer = this.getManufacturerImpl();
        }
        return StringHelper.valueOf(this.manufacturer);
    }

    public String getName() {
        if (StringHelper.isNullOrEmpty(this.name)) {
            this.name = this.getNameImpl();
        }
        return StringHelper.valueOf(this.name);
    }

    public String getOS() {
        if (StringHelper.isNullOrEmpty(this.os)) {
            this.os = this.getOSImpl();
        }
        return StringHelper.valueOf(this.os);
    }

    public String getPlatform() {
        if (StringHelper.isNullOrEmpty(this.platform)) {
            this.platform = this.getPlatformImpl();
        }
        return StringHelper.valueOf(this.platform);
    }

    public String getVersion() {
        if (StringHelper.isNullOrEmpty(this.version)) {
            this.version = this.getVersionImpl();
        }
        return StringHelper.valueOf(this.version);
    }

    public String getDeviceID() {
        if (StringHelper.isNullOrEmpty(this.deviceID) && this.cardTerminal != null) {
            this.deviceID = this.cardTerminal.getDeviceID();
        }
        return StringHelper.valueOf(this.deviceID);
    }

    /**
     * Sends GET DATA (INS CA) with P1-P2 9F 7F. When the reply is longer than 20 bytes, it keeps
     * hex characters 20 to 35, which is 16 characters. A shorter or missing reply leaves the ID
     * empty, so the command is sent again on the next call.
     */
    public String getUniqueID() throws IOException {
        if (StringHelper.isNullOrEmpty(this.uniqueID) && this.cardTerminal != null) {
            byte[] r_apdu = this.plainApdu(new byte[]{
                    (byte) 0, (byte) 0xCA, (byte) 0x9F, (byte) 0x7F
            });
            if (r_apdu != null && r_apdu.length > 20) {
                this.uniqueID = StringHelper.toHexString(r_apdu).substring(20, 36);
            }
        }
        return StringHelper.valueOf(this.uniqueID);
    }

    protected abstract String getManufacturerImpl();

    protected abstract String getNameImpl();

    protected abstract String getOSImpl();

    protected abstract String getPlatformImpl();

    protected abstract String getVersionImpl();

    public boolean isConnected() {
        return this.isConnectedValue;
    }

    /**
     * Once the reference is cleared, getDeviceID and getUniqueID skip the terminal.
     */
    protected void disposeImpl() {
        if (this.cardTerminal != null) {
            this.cardTerminal.dispose();
            this.cardTerminal = null;
        }
    }

    /**
     * Any terminal failure is swallowed and reported as false, including a missing terminal after
     * disposal. An already open link is first closed without powering off.
     */
    public boolean connect() {
        if (this.isConnected()) {
            this.disconnect(false);
        }
        try {
            this.cardTerminal.connect();
            this.isConnectedValue = true;
        } catch (Exception ex) {
            this.isConnectedValue = false;
        }
        return this.isConnectedValue;
    }

    /**
     * The finally block clears the connected flag even when the terminal throws, so the next
     * command reconnects.
     */
    public boolean disconnect(boolean turn_off_power) {
        boolean result = false;
        try {
            this.cardTerminal.disconnect(turn_off_power);
            result = true;
        } catch (Exception ex) {
            result = false;
        } finally {
            this.isConnectedValue = false;
        }
        return result;
    }

    public byte[] reset(SEResetMode resetMode) throws IOException {
        if (!this.isConnected()) {
            this.connect();
        }

        byte[] atr = this.cardTerminal.reset(resetMode);
        AbstractSecureElement.LOGGER.info(new StringBuilder("[AbstractSecureElement] ATR: ")
                .append(atr == null
                        ? "<null>"
                        : StringHelper.toHexString(atr, " ")).toString());
        return atr;
    }

    public byte[] plainApdu(byte[] c_apdu) throws IOException {
        if (!this.isConnected()) {
            this.connect();
        }


        AbstractSecureElement.LOGGER.info(new StringBuilder("[AbstractSecureElement] C_APDU: ")
                .append(c_apdu == null
                        ? "<null>"
                        : StringHelper.toHexString(c_apdu, " ")).toString());

        // These are reset first so that a null or one-byte reply leaves status 0xFFFF and an empty
        // response.
        this.sw2 = (short) 0xFF;
        this.sw1 = (short) 0xFF;
        this.response = AbstractSecureElement.EMPTY_RESPONSE;
        // Collects the data bytes plus the final status bytes. Its 2048-byte capacity limits the
        // whole assembled reply, and ByteBuffer throws BufferOverflowException beyond it.
        ByteBuffer respBuffer = ByteBuffer.allocate(2048);
        byte[] r_apdu = this.cardTerminal.transmit(c_apdu);

        AbstractSecureElement.LOGGER.info(new StringBuilder("[AbstractSecureElement] R_APDU: ")
                .append(r_apdu == null
                        ? "<null>"
                        : StringHelper.toHexString(r_apdu, " ")).toString());
        if (r_apdu != null && r_apdu.length >= 2) {
            this.sw1 = (short) ((int) r_apdu[r_apdu.length - 2] & 0xFF);
            this.sw2 = (short) ((int) r_apdu[r_apdu.length - 1] & 0xFF);

            if (this.sw1 == 0x6C) {
                // resend the command with the Le given by the card in SW2
                ByteBuffer buff = ByteBuffer.allocate((c_apdu.length > 5 ? (c_apdu[4] & 0xFF) + 5 : 4) + 1);
                buff.put(c_apdu);
                buff.put(buff.array().length - 1, (byte) ((int) this.sw2 & 0xFF));
                // The recursive call overwrites sw1, sw2 and response, so afterwards they describe
                // the retried exchange.
                respBuffer.put(this.plainApdu(buff.array()));
            } else {
                // Copies all but the two status bytes. The buffer is still empty here, so its
                // position is zero.
                respBuffer.put(r_apdu, respBuffer.position(), r_apdu.length - 2);
                if (this.sw1 == 0x61) {
 /* get response */
                    byte[] grApdu = new byte[]{(byte) 0, (byte) 0xC0, (byte) 0x00, (byte) 0x00, (byte) ((int) this.sw2 & 0xFF)};
                    // The GET RESPONSE reply already ends with its own status bytes, so none are
                    // added from this reply. Further 61xx chains recurse the same way.
                    byte[] grResp = this.plainApdu(grApdu);
                    respBuffer.put(grResp, 0, grResp.length);
                } else {
                    // Appends the status bytes again so the returned array ends with them, as the
                    // card sent it.
                    respBuffer.put(r_apdu[r_apdu.length - 2]);
                    respBuffer.put(r_apdu[r_apdu.length - 1]);
                }
            }
        }

        int finalSize = respBuffer.position();
        this.response = new byte[finalSize];

        System.arraycopy(respBuffer.array(), 0, this.response, 0, finalSize);
        return this.response;
    }
}
