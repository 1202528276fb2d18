// Stands in for a secure element (a GlobalPlatform card, T=0) with the wallet registry applet
// (AID FFFF414268FF0101) and the PPSE (2PAY.SYS.DDF01): it answers the APDUs the smart card library
// (com.evtarix.smartcard) sends, from its own state. No chip and no reader: the library reaches it
// through a card terminal that hands it the bytes (AbstractCardTerminal.transmit).
//
// Registry: 80 20 login (DF01 PIN, 90 client certificate; a wrong PIN gives 6982 while tries are left,
// then 6283), 80 AE access token, 80 24 change PIN, 80 DA/CA 00 50 set/get name. PPSE: SELECT gives the
// active entries, 80 F2 all entries, 80 F0 00 00/01 activate/deactivate an AID (both after the login).
// Card management, sent by a TSM to the registry: 80 E2 STORE DATA (DF01 PIN, 90 client certificate,
// 50 name; a new access token), 80 E6 INSTALL (4F AID, 50 label, 87 priority: a PPSE entry), 80 E4 DELETE (4F AID).
// GET DATA 9F7F (CPLC) wants the exact Le (else 6Cxx); other data comes as 61xx and GET RESPONSE.
package standin;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * transmit parses each short APDU and lets GET RESPONSE drain the pending buffer, clearing that
 * buffer on every other command. It then routes by CLA, INS and the selected AID to the registry
 * or PPSE handlers, which share the PIN, tries, login flag, token, name and entry list.
 */
public class SecureElementCard {
    public static final byte[] REGISTRY_AID = {(byte) 0xFF, (byte) 0xFF, 0x41, 0x42, 0x68, (byte) 0xFF, 0x01, 0x01};
    public static final byte[] PPSE_AID = "2PAY.SYS.DDF01".getBytes(StandardCharsets.US_ASCII);
    private static final int PIN_TRIES = 3;

    private static final class Entry {
        byte[] aid;
        byte[] label;
        byte priority;
        boolean active;
    }

    private final byte[] serial;
    private final SecureRandom random = new SecureRandom();
    private byte[] selected;
    private byte[] pending;
    private byte[] pin;
    private int triesLeft;
    private byte[] clientCert;
    private byte[] name;
    private byte[] token;
    private boolean loggedIn;
    private final List<Entry> entries = new ArrayList<>();

    public SecureElementCard() {
        // The serial, and with it the ATR and the CPLC, is random for each instance rather than
        // fixed in a chip.
        serial = new byte[4];
        random.nextBytes(serial);
    }

    /** Power-on or reset: the ATR (T=0, historical bytes "EVTSE" + serial); selection and login are lost. */
    public synchronized byte[] reset() {
        selected = null;
        pending = null;
        loggedIn = false;
        byte[] hist = concat("EVTSE".getBytes(StandardCharsets.US_ASCII), serial);
        return concat(new byte[]{0x3B, (byte) (0x00 | hist.length)}, hist);
    }

    public String getSerial() {
        return hex(serial);
    }

    public synchronized byte[] transmit(byte[] apdu) {
        if (apdu == null || apdu.length < 4) {
            return sw(0x6700);
        }
        int cla = apdu[0] & 0xFF, ins = apdu[1] & 0xFF, p1 = apdu[2] & 0xFF, p2 = apdu[3] & 0xFF;
        byte[] data = new byte[0];
        int le = -1;
        if (apdu.length == 5) {
            le = apdu[4] & 0xFF;
        } else if (apdu.length > 5) {
            int lc = apdu[4] & 0xFF;
            if (apdu.length != 5 + lc && apdu.length != 6 + lc) {
                return sw(0x6700);
            }
            data = Arrays.copyOfRange(apdu, 5, 5 + lc);
            if (apdu.length == 6 + lc) {
                le = apdu[5 + lc] & 0xFF;
            }
        }
        if (ins == 0xC0 && cla == 0x00) {
            return getResponse(le);
        }
        pending = null;
        // SELECT matches only a complete AID and ignores P2, so selecting by a partial AID or
        // asking for the next occurrence, both of which ISO 7816-4 allows, gives 6A82 here.
        if (cla == 0x00 && ins == 0xA4) {
            return p1 == 0x04 ? select(data) : sw(0x6A86);
        }
        if (cla == 0x00 && ins == 0xCA && p1 == 0x9F && p2 == 0x7F) {
            byte[] cplc = cplc();
            if (le != cplc.length) {
                return sw(0x6C00 | cplc.length);
            }
            return concat(cplc, sw(0x9000));
        }
        // Only the plain class bytes 00 and 80 are served here. Logical-channel or
        // secure-messaging classes such as 84 get 6E00.
        if (cla != 0x80) {
            return sw(0x6E00);
        }
        if (Arrays.equals(selected, REGISTRY_AID)) {
            return registry(ins, p1, p2, data);
        }
        if (Arrays.equals(selected, PPSE_AID)) {
            return ppse(ins, p1, p2, data);
        }
        return sw(0x6D00);
    }

    private byte[] select(byte[] aid) {
        if (Arrays.equals(aid, REGISTRY_AID)) {
            selected = REGISTRY_AID;
            byte[] prop = name == null ? new byte[0] : tlv(0x50, name);
            return respond(tlv(0x6F, concat(tlv(0x84, aid), tlv(0xA5, prop))));
        }
        if (Arrays.equals(aid, PPSE_AID)) {
            selected = PPSE_AID;
            return respond(tlv(0x6F, concat(tlv(0x84, aid), tlv(0xA5, directory(true)))));
        }
        return sw(0x6A82);
    }

    private byte[] registry(int ins, int p1, int p2, byte[] data) {
        switch (ins) {
            case 0x20: {
                byte[] givenPin = find(data, 0xDF01);
                byte[] givenCert = find(data, 0x90);
                if (pin == null) {
                    return sw(0x6A83);
                }
                if (triesLeft == 0) {
                    return sw(0x6283);
                }
                if (!Arrays.equals(pin, givenPin)) {
                    loggedIn = false;
                    triesLeft--;
                    return sw(triesLeft == 0 ? 0x6283 : 0x6982);
                }
                triesLeft = PIN_TRIES;
                if (!Arrays.equals(clientCert, givenCert)) {
                    return sw(0x6A80);
                }
                loggedIn = true;
                return respond(token);
            }
            case 0xAE:
                return loggedIn ? respond(token) : sw(0x6982);
            case 0x24: {
                if (!loggedIn) {
                    return sw(triesLeft == 0 && pin != null ? 0x6A83 : 0x6982);
                }
                if (data.length < 3 || (data[2] & 0xFF) != data.length - 3) {
                    return sw(0x6700);
                }
                byte[] newPin = find(data, 0xDF01);
                if (newPin == null || newPin.length < 4) {
                    return sw(0x6984);
                }
                pin = newPin;
                return sw(0x9000);
            }
            case 0xDA:
                if (p2 != 0x50) {
                    return sw(0x6A83);
                }
                if (!loggedIn) {
                    return sw(0x6982);
                }
                name = data;
                return sw(0x9000);
            case 0xCA:
                if (p2 != 0x50 || name == null) {
                    return sw(0x6A88);
                }
                return respond(name);
            // STORE DATA, INSTALL and DELETE are accepted with plain CLA 80 and no secure channel.
            // A GlobalPlatform card runs card-management commands only inside an authenticated
            // secure channel.
            case 0xE2: {
                byte[] newPin = find(data, 0xDF01);
                byte[] cert = find(data, 0x90);
                if (newPin == null || cert == null) {
                    return sw(0x6A80);
                }
                pin = newPin;
                triesLeft = PIN_TRIES;
                clientCert = cert;
                byte[] newName = find(data, 0x50);
                name = newName != null ? newName : name;
                token = new byte[16];
                random.nextBytes(token);
                loggedIn = false;
                return sw(0x9000);
            }
            case 0xE6: {
                byte[] aid = find(data, 0x4F);
                if (aid == null) {
                    return sw(0x6A80);
                }
                if (entry(aid) != null) {
                    return sw(0x6985);
                }
                Entry e = new Entry();
                e.aid = aid;
                byte[] label = find(data, 0x50);
                e.label = label != null ? label : new byte[0];
                byte[] prio = find(data, 0x87);
                e.priority = prio != null && prio.length == 1 ? prio[0] : 1;
                e.active = true;
                for (Entry other : entries) {
                    e.active &= !other.active;
                }
                entries.add(e);
                return sw(0x9000);
            }
            case 0xE4: {
                Entry e = entry(find(data, 0x4F));
                if (e == null) {
                    return sw(0x6A88);
                }
                entries.remove(e);
                return sw(0x9000);
            }
            default:
                return sw(0x6D00);
        }
    }

    private byte[] ppse(int ins, int p1, int p2, byte[] data) {
        switch (ins) {
            case 0xF2:
                if (!loggedIn) {
                    return sw(0x6982);
                }
                return respond(tlv(0xA5, directory(false)));
            case 0xF0: {
                if (!loggedIn) {
                    return sw(0x6982);
                }
                if (p2 > 1) {
                    return sw(0x6A86);
                }
                Entry e = entry(data);
                if (e == null) {
                    return sw(0x6A88);
                }
                e.active = p2 == 0;
                return sw(0x9000);
            }
            default:
                return sw(0x6D00);
        }
    }

    /** BF0C with one 61 template per entry: the active ones, or all of them. */
    private byte[] directory(boolean activeOnly) {
        byte[] templates = new byte[0];
        for (Entry e : entries) {
            if (e.active || !activeOnly) {
                byte[] t = concat(tlv(0x4F, e.aid), concat(tlv(0x50, e.label), tlv(0x87, new byte[]{e.priority})));
                templates = concat(templates, tlv(0x61, t));
            }
        }
        return tlv(0xBF0C, templates);
    }

    private Entry entry(byte[] aid) {
        for (Entry e : entries) {
            if (Arrays.equals(e.aid, aid)) {
                return e;
            }
        }
        return null;
    }

    /** Card production life cycle data: 42 bytes, the IC serial number at offset 12. */
    private byte[] cplc() {
        byte[] d = new byte[42];
        d[0] = 0x47; d[1] = (byte) 0x90; // IC fabricator, IC type
        d[2] = 0x50; d[3] = 0x01;         // OS ID
        System.arraycopy(serial, 0, d, 12, 4);
        return tlv(0x9F7F, d);
    }

    /** Data under T=0: 61xx now, the bytes with GET RESPONSE. */
    private byte[] respond(byte[] data) {
        if (data == null || data.length == 0) {
            return sw(0x9000);
        }
        pending = data;
        return sw(0x6100 | Math.min(data.length, 256) & 0xFF);
    }

    private byte[] getResponse(int le) {
        if (pending == null) {
            return sw(0x6985);
        }
        int max = le <= 0 ? 256 : le;
        if (max > pending.length) {
            return sw(0x6C00 | pending.length);
        }
        byte[] chunk = Arrays.copyOf(pending, max);
        byte[] rest = Arrays.copyOfRange(pending, max, pending.length);
        pending = rest.length > 0 ? rest : null;
        return concat(chunk, rest.length > 0 ? sw(0x6100 | Math.min(rest.length, 256) & 0xFF) : sw(0x9000));
    }

    /** The value of the first BER-TLV with this tag at the top level of data, or null. */
    static byte[] find(byte[] data, int tag) {
        int i = 0;
        while (data != null && i < data.length) {
            int t = data[i++] & 0xFF;
            if ((t & 0x1F) == 0x1F && i < data.length) {
                t = (t << 8) | (data[i++] & 0xFF);
            }
            if (i >= data.length) {
                return null;
            }
            int len = data[i++] & 0xFF;
            if (len == 0x81 && i < data.length) {
                len = data[i++] & 0xFF;
            }
            if (i + len > data.length) {
                return null;
            }
            if (t == tag) {
                return Arrays.copyOfRange(data, i, i + len);
            }
            i += len;
        }
        return null;
    }

    public static byte[] tlv(int tag, byte[] value) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (tag > 0xFF) {
            out.write(tag >> 8);
        }
        out.write(tag);
        if (value.length > 0xFF) {
            out.write(0x82);
            out.write(value.length >> 8);
        } else if (value.length >= 0x80) {
            out.write(0x81);
        }
        out.write(value.length);
        out.write(value, 0, value.length);
        return out.toByteArray();
    }

    static byte[] concat(byte[] a, byte[] b) {
        byte[] r = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }

    private static byte[] sw(int sw) {
        return new byte[]{(byte) (sw >> 8), (byte) sw};
    }

    public static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02X", x));
        }
        return sb.toString();
    }

    public static byte[] unhex(String s) {
        byte[] r = new byte[s.length() / 2];
        for (int i = 0; i < r.length; i++) {
            r[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        }
        return r;
    }
}
