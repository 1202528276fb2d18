/*
 * Client for the wallet registry application. select finds the application. loginSecurityDomain
 * resets the card, selects, and sends the PIN with a client hash. The other methods each send one
 * proprietary command (CLA 80) for the access token, the PIN change or the registry name. A
 * command failure arrives as a GPError; its reason is switched on and rethrown as a
 * WalletRegistryException with a readable message.
 */
package com.evtarix.smartcard.applications;

import com.evtarix.smartcard.AbstractSecureElement;
import com.evtarix.smartcard.gp.ByteString;
import com.evtarix.smartcard.gp.Card;
import com.evtarix.smartcard.gp.GPError;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public class WalletRegistry extends ApplicationInstance {
    /**
     * Cleared at the start of every select, so it is empty after a failed select.
     */
    protected ByteString lastSelectResponse = ByteString.empty;

    public WalletRegistry(AbstractSecureElement se) {
        super(se);
    }

    protected WalletRegistry(Card card) {
        super(card);
    }

    /**
     * With no AID yet, this tries the fixed AID and falls back to PPSE_AID on any exception. The
     * AID that answers stays stored, so later calls go straight to the else branch. If the
     * fallback fails with GPError, the AID is cleared and the next call repeats the search. An
     * IOException there leaves PPSE_AID stored.
     */
    public ByteString select() throws GPError, IOException {
        this.lastSelectResponse = ByteString.empty;
        if (this.aid == null || this.aid.length <= 0) {
            // try the default access AID first, then fall back to the PPSE
            try {
                this.aid = new ByteString("FFFF414268FF0101", 2);
                this.lastSelectResponse = super.select(this.aid);
            } catch (Exception ee) {
                try {
                    this.aid = WalletPpse.PPSE_AID;
                    // This calls the inherited select(ByteString), which this class does not
                    // override, so the search does not recurse.
                    this.lastSelectResponse = this.select(this.aid);
                } catch (GPError ge) {
                    this.aid = ByteString.empty;
                    this.lastSelectResponse = ByteString.empty;
                    throw ge;
                }
            }
        } else {
            this.lastSelectResponse = super.select();
        }
        return this.lastSelectResponse;
    }

    public byte[] loginSecurityDomain(byte[] walletPin, byte[] clientHashValue) throws WalletRegistryException, IOException {
        // Resets the card before selecting. Any select failure, whether a card error or an I/O
        // error, is reported as a missing registry.
        this.card.reset(1);
        try {
            this.select();
        } catch (Exception ee) {
            throw new WalletRegistryException("loginSecurityDomain", "Wallet Registry does not exist!");
        }

        // Builds DF 01, the length and the PIN, then tag 90 with one length byte below 128, or 81
        // and the length otherwise. A 4-byte PIN with a 32-byte hash gives 3+4+2+32 = 41 bytes. A
        // 200-byte hash gives 90 81 C8 and 210 bytes. Each length is cast to one byte, so this
        // layout holds for lengths up to 255.
        ByteBuffer payload = ByteBuffer.allocate(3 + walletPin.length + (clientHashValue.length < 128 ? 2 : 3) + clientHashValue.length);

        payload.put(new byte[]{(byte) 0xDF, (byte) 0x01, (byte) walletPin.length});
        payload.put(walletPin);
        if (clientHashValue.length < 128) {
            payload.put(new byte[]{(byte) 0x90, (byte) clientHashValue.length});
        } else {
            payload.put(new byte[]{(byte) 0x90, (byte) 0x81, (byte) clientHashValue.length});
        }
        payload.put(clientHashValue);

        try {
            ByteString result = super.sendApdu(0x80, 0x20, 0x00, 0x00, new ByteString(payload.array()));
            return result.getBytes();
        } catch (GPError error) {
            switch (error.reason) {
                case 0x6283:        // Wallet Registry blocked
                    throw new WalletRegistryException("loginSecurityDomain", "Wallet registry blocked! PIN try limit exceeded.");
                case 0x6A80:        // Client certificate hash doesn't match
                    throw new WalletRegistryException("loginSecurityDomain", "Client certificate does not match!");
                case 0x6A83:        // PIN not initialized
                    throw new WalletRegistryException("loginSecurityDomain", "PIN is not initialized.");
                case 0x6982:        // Incorrect PIN
                    throw new WalletRegistryException("loginSecurityDomain", "Incorrect PIN!");
                default:
                    throw new WalletRegistryException("loginSecurityDomain", String.format("Unknown status word - 0x%04x", error.reason));
            }
        }
    }

    /**
     * Sends 80 AE 00 00 without data and returns the reply bytes.
     */
    public byte[] getAccessToken() throws WalletRegistryException, IOException {
        try {
            ByteString result = this.sendApdu(0x80, 0xAE, 0x00, 0x00);
            return result.getBytes();
        } catch (GPError error) {
            switch (error.reason) {
                case 0x6982:        // Not logged in
                    throw new WalletRegistryException("getAccessToken", "Login required!");
                default:
                    // WalletRegistryException discards the label passed here, so only the status
                    // text reaches the message.
                    throw new WalletRegistryException("loginSecurityDomain", String.format("Unknown status word - 0x%04x", error.reason));
            }
        }
    }

    public boolean changeSecurityDomainPIN(byte[] newValue) throws WalletRegistryException, IOException {
        // The payload is DF 01, the PIN length and the PIN, so a 6-byte PIN gives 9 bytes. Success
        // returns true and every failure throws, so false is never returned.
        ByteBuffer payload = ByteBuffer.allocate(3 + newValue.length);
        payload.put(new byte[]{(byte) 0xDF, (byte) 0x01, (byte) newValue.length});
        payload.put(newValue);

        try {
            this.sendApdu(0x80, 0x24, 0x00, 0x00, new ByteString(payload.array()));
        } catch (GPError error) {
            switch (error.reason) {
                case 0x6700:        // Invalid PIN length coding
                    throw new WalletRegistryException("changeSecurityDomainPIN", "Invalid PIN length coding.");
                case 0x6A83:        // Wallet Registry blocked
                    throw new WalletRegistryException("changeSecurityDomainPIN", "Wallet registry blocked! PIN try limit exceeded.");
                case 0x6984:        // New PIN is not well formed.
                    throw new WalletRegistryException("changeSecurityDomainPIN", "New PIN TLV (DF01) is not well formed.");
                case 0x6982:        // Incorrect PIN
                    throw new WalletRegistryException("changeSecurityDomainPIN", "Incorrect PIN!");
                default:
                    throw new WalletRegistryException("loginSecurityDomain", String.format("Unknown status word - 0x%04x", error.reason));
            }
        }
        return true;
    }

    public boolean changeSecurityDomainName(String name) throws WalletRegistryException, IOException {
        // Encodes the name as UTF-8 and writes it with P1-P2 00 50, the same pair
        // getSecurityDomainName reads.
        byte[] nameBytes = name.getBytes(Charset.forName("UTF-8"));

        try {
            this.sendApdu(0x80, 0xDA, 0x00, 0x50, new ByteString(nameBytes));
        } catch (GPError error) {
            switch (error.reason) {
                case 0x6A83:        // Manufacturers name cannot be changed
                    throw new WalletRegistryException("changeSecurityDomainName", "Wallet registry name cannot be changed.");
                case 0x6982:        // Incorrect PIN
                    throw new WalletRegistryException("changeSecurityDomainName", "Incorrect PIN!");
                default:
                    throw new WalletRegistryException("loginSecurityDomain", String.format("Unknown status word - 0x%04x", error.reason));
            }
        }
        return true;
    }

    public String getSecurityDomainName() throws WalletRegistryException, IOException {
        try {
            // Decodes the reply bytes as UTF-8, matching changeSecurityDomainName.
            ByteString result = this.sendApdu(0x80, 0xCA, 0x00, 0x50);
            String name = new String(result.getBytes(), StandardCharsets.UTF_8);
            return name;
        } catch (GPError error) {
            switch (error.reason) {
                case 0x6A88:        // Manufacturers name cannot found
                    throw new WalletRegistryException("changeSecurityDomainName", "Wallet registry name cannot be found.");
                default:
                    throw new WalletRegistryException("loginSecurityDomain", String.format("Unknown status word - 0x%04x", error.reason));
            }
        }
    }
}
