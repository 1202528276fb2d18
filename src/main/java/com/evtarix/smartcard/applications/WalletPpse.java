/*
 * Client for the wallet directory addressed by PPSE_AID. select records the card's reply, and
 * getAllPpseEntry lists every registered entry. setAidActive compares the two lists to switch
 * activation toward one AID. Because setAidActive reads lastSelectResponse, select must run first;
 * until then the field holds an empty string. Card errors become WalletRegistryException with the
 * same messages the inherited login command uses.
 */
package com.evtarix.smartcard.applications;

import com.evtarix.lang.Func$With1Arg;
import com.evtarix.lang.IterableHelper;
import com.evtarix.lang.StringHelper;
import com.evtarix.smartcard.AbstractSecureElement;
import com.evtarix.smartcard.emv.PpseEntry;
import com.evtarix.smartcard.emv.PpseEntryList;
import com.evtarix.smartcard.gp.ByteString;
import com.evtarix.smartcard.gp.Card;
import com.evtarix.smartcard.gp.GPError;

import java.io.IOException;

public class WalletPpse extends WalletRegistry {
    public static final ByteString PPSE_AID = new ByteString(StringHelper.getBytes("2PAY.SYS.DDF01"));

    public WalletPpse(AbstractSecureElement secureElement) {
        super(secureElement);
        this.aid = WalletPpse.PPSE_AID;
    }

    private WalletPpse(Card card) {
        super(card);
        this.aid = WalletPpse.PPSE_AID;
    }

    /**
     * Builds a new instance that shares the Card of the given registry. The receiver itself is not
     * used.
     */
    public WalletPpse createFrom(WalletRegistry value) {
        return new WalletPpse(value.card);
    }

    /**
     * Both constructors set PPSE_AID, so the inherited select goes straight to selecting that AID.
     */
    public ByteString select() throws GPError, IOException {
        this.lastSelectResponse = super.select();
        return this.lastSelectResponse;
    }

    public PpseEntryList getAllPpseEntry() throws WalletRegistryException, IOException {
        try {
            // Sends the proprietary command 80 F2 00 00 with no data. Status words other than
            // 0x9000 are handled in the catch below by their GPError reason.
            ByteString result = super.sendApdu((byte) 0x80, (byte) 0xF2, 0x00, 0x00);
            return new PpseEntryList(result);
        } catch (GPError error) {
            switch (error.reason) {
                case 0x6283:        // Wallet Registry blocked
                    throw new WalletRegistryException("setAidActive", "Wallet registry blocked! PIN try limit exceeded.");
                case 0x6A80:        // Client certificate hash doesn't match
                    throw new WalletRegistryException("setAidActive", "Client certificate does not match!");
                case 0x6A83:        // PIN not initialized
                    throw new WalletRegistryException("setAidActive", "PIN is not initialized.");
                case 0x6982:        // Incorrect PIN
                    throw new WalletRegistryException("setAidActive", "Incorrect PIN!");
                default:
                    // Every reason ends in an exception. The setAidActive label is dropped by the
                    // exception's constructor.
                    throw new WalletRegistryException("setAidActive", String.format("Unknown status word - 0x%04x", error.reason));
            }
        }
    }

    public boolean setAidActive(final ByteString aid) throws WalletRegistryException, IOException {
        // Fetched first so that a card error stops the method before any activation command is
        // sent.
        final PpseEntryList oldAll = this.getAllPpseEntry();
        try {
            Func$With1Arg<PpseEntry, ByteString> Entry2AidCaster = new Func$With1Arg<PpseEntry, ByteString>() {

                @Override
                public ByteString eval(PpseEntry value) {
                    ByteString result;
                    try {
                        // An entry whose AID cannot be read maps to an empty AID instead of
                        // aborting the comparison.
                        result = value.getAid();
                    } catch (Exception err) {
                        result = ByteString.empty;
                    }
                    return  result;
                }
            };

            Func$With1Arg<ByteString, Boolean> DoesEntryAidEqualSelectedAid = new Func$With1Arg<ByteString, Boolean>() {

                @Override
                public Boolean eval(ByteString value) {
                    return value.equals(aid);
                }
            };

            Iterable<ByteString> oldAllCasted = IterableHelper.cast(oldAll, Entry2AidCaster);

            Iterable<ByteString> newSelectResponseCasted = IterableHelper.cast(new PpseEntryList(this.lastSelectResponse), Entry2AidCaster);

            // Example: the card holds entries A, B and C, the select reply lists A and B, and the
            // target is C. A and B each get 80 F0 00 01, then C gets 80 F0 00 00, and the method
            // returns true. A target missing from the full list returns false with nothing sent.
            if (IterableHelper.any(oldAllCasted, DoesEntryAidEqualSelectedAid)) {
                for (ByteString otherWalletAid : newSelectResponseCasted) {
                    if (!otherWalletAid.equals(aid)) {
                        // Deactivate if isnt that of selected wallet
                        this.card.sendApdu(0x80, 0xF0, 0x00, 0x01, otherWalletAid);
                    }
                }
                if (!IterableHelper.any(newSelectResponseCasted, DoesEntryAidEqualSelectedAid)) {
                    // Activate
                    this.card.sendApdu(0x80, 0xF0, 0x00, 0x00, aid);
                }
            } else {
                return false;
            }
        } catch (Exception ee) {
            if (ee instanceof IOException) {
                throw (IOException) ee;
            }
            if (ee instanceof WalletRegistryException) {
                throw (WalletRegistryException) ee;
            }
            throw new WalletRegistryException("setAidActive", String.valueOf(ee));
        }
        return true;
    }
}
