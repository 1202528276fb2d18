/*
 * Exercises the smart card library from raw APDU and TLV encoding up through the wallet registry,
 * the PPSE directory and the TSM-driven jobs, all against a SecureElementCard held in memory. Most
 * tests first run issued(), which personalises the card and installs apps through the library's
 * Card. They then wrap the same GPSecureElement in WalletRegistry or WalletPpse, and log in to the
 * registry before the PPSE is read. JUnit 4 builds a new test instance for each method, so each
 * test gets its own chip field and no PIN or app state carries over. assertWalletError and aids
 * turn registry exceptions and PPSE entries into values the asserts can compare.
 */
package com.evtarix.smartcard;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.evtarix.lang.EventHandler;
import com.evtarix.lang.TaskCompletedEventArgs;
import com.evtarix.lang.TaskProgressedEventArgs;
import com.evtarix.smartcard.applications.WalletPpse;
import com.evtarix.smartcard.applications.WalletRegistry;
import com.evtarix.smartcard.applications.WalletRegistryException;
import com.evtarix.smartcard.emv.PpseEntryList;
import com.evtarix.smartcard.gp.APDU;
import com.evtarix.smartcard.gp.ByteString;
import com.evtarix.smartcard.gp.Card;
import com.evtarix.smartcard.gp.GPError;
import com.evtarix.smartcard.gp.TLV;
import com.evtarix.smartcard.gp.TLVList;
import com.evtarix.smartcard.pcsc.PcscCardTerminal;
import com.evtarix.trustedservices.ws.SecurityDomainClient;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import localserver.TsmServer;
import standin.SecureElementCard;

/**
 * The smart card library's jobs on the stand-in secure element (standin.SecureElementCard) and the
 * stand-in TSM (localserver.TsmServer). Robolectric is the Android host: SecurityDomainClient reads
 * android.os.Build and the platform's org.json.
 */
@RunWith(RobolectricTestRunner.class)
public class SmartCardJobsTest {
    /**
     * Wrapped once as a ByteString so it can be sent with sendApdu and compared by equals with the
     * AID parsed back out of a SELECT answer.
     */
    private static final ByteString REGISTRY_AID = new ByteString(SecureElementCard.REGISTRY_AID);
    /**
     * Client certificate written to the chip under tag 90 during personalisation; a login has to
     * present these same bytes.
     */
    private static final byte[] CERT = SecureElementCard.unhex("C0FFEE0011223344");

    /**
     * The chip the tests change through the library; the first test relies on it still lacking a
     * PIN when the registry login is tried.
     */
    private final SecureElementCard chip = new SecureElementCard();

    /** The issuer's personalisation (STORE DATA) and installs (INSTALL), sent through the library's Card. */
    private GPSecureElement issued(String pin, String... apps) throws Exception {
        // Card wraps this same GPSecureElement, so the personalisation here and the caller's later
        // registry or PPSE calls reach the one chip through the one terminal.
        GPSecureElement se = new GPSecureElement(new StandInCardTerminal(chip));
        Card card = new Card(se);
        card.sendApdu(0x00, 0xA4, 0x04, 0x00, REGISTRY_AID);
        // Personalisation data is two TLVs back to back: tag DF01 holding the PIN as UTF-8 and tag
        // 90 holding CERT; for example, PIN "1234" gives a four-byte DF01 value.
        byte[] perso = concat(SecureElementCard.tlv(0xDF01, pin.getBytes(StandardCharsets.UTF_8)), SecureElementCard.tlv(0x90, CERT));
        // CLA 80 with INS E2 is STORE DATA; a refusing status word surfaces as GPError, as
        // apdusTlvAndStatusWords shows for 6982, so a rejected personalisation stops the test
        // here.
        card.sendApdu(0x80, 0xE2, 0x80, 0x00, new ByteString(perso));
        // apps alternates hex AID and label, so it is walked two at a time; an odd count makes
        // apps[i + 1] throw ArrayIndexOutOfBoundsException, and with no apps only the registry is
        // personalised.
        for (int i = 0; i < apps.length; i += 2) {
            // Each app is tag 4F with the AID bytes converted from hex, followed by tag 50 with
            // the label as ASCII.
            byte[] app = concat(SecureElementCard.tlv(0x4F, SecureElementCard.unhex(apps[i])),
                    SecureElementCard.tlv(0x50, apps[i + 1].getBytes(StandardCharsets.US_ASCII)));
            // INS E6 is INSTALL, sent once per app; the PPSE tests expect getAllPpseEntry to list
            // apps in this install order.
            card.sendApdu(0x80, 0xE6, 0x0C, 0x00, new ByteString(app));
        }
        return se;
    }

    @Test
    public void apdusTlvAndStatusWords() throws Exception {
        // Command with data and no Le: CLA 00, INS A4, P1 04, P2 00, then Lc 08 for the eight AID
        // bytes, followed by the AID itself.
        assertEquals("00A4040008FFFF414268FF0101", new ByteString(new APDU(0x00, (byte) 0xA4, 0x04, 0x00, REGISTRY_AID.getBytes()).getBytes()).toString(ByteString.HEX));
        // In a short APDU, Le 256 is written as the single byte 00, so the command is five bytes
        // with no data field.
        assertEquals("80CA005000", new ByteString(new APDU(0x80, 0xCA, 0x00, 0x50, 256).getBytes()).toString(ByteString.HEX));
        byte[] longValue = new byte[200];
        // A 200-byte value is over 127, so the BER length takes the long form 81 C8 (C8 is 200);
        // the four bytes checked are the two tag bytes plus this two-byte length.
        ByteString tlv = new TLV(0xBF0C, new ByteString(longValue), 4).getTLV();
        assertEquals("BF0C81C8", tlv.left(4).toString(ByteString.HEX));
        // Parsing the joined bytes checks that TLVList steps past the long-form length to reach
        // the short TLV 50 02 41 42 behind it.
        TLVList list = new TLVList(tlv.concat(new ByteString(new byte[]{0x50, 0x02, 0x41, 0x42})));
        assertEquals(200, list.find(0xBF0C).getValue().length);
        // Plain toString gives text here, so the value bytes 41 42 read as "AB".
        assertEquals("AB", list.find(0x50).getValue().toString());

        // A Card built straight on a terminal, with no GPSecureElement between them, on the chip
        // that is not yet personalised.
        Card card = new Card(new StandInCardTerminal(chip));
        // SELECT answers 61xx: the data comes with GET RESPONSE
        ByteString fci = card.sendApdu(0x00, 0xA4, 0x04, 0x00, REGISTRY_AID);
        // The SELECT answer is a 6F template with the selected AID nested under tag 84, so the
        // outer tag is found first and then the inner one.
        assertEquals(REGISTRY_AID, new TLVList(new TLVList(fci).find(0x6F).getValue()).find(0x84).getValue());
        // GET DATA without Le answers 6C2D: sent again with Le 2D
        ByteString cplc = card.sendApdu(0x00, 0xCA, 0x9F, 0x7F);
        // 6C2D gives the exact length: 0x2D is 45, which Card resends as Le, so the whole 45-byte
        // answer parses as one 9F7F TLV.
        assertEquals(45, cplc.length);
        assertEquals(0x9F7F, new TLVList(cplc).find(0x9F7F).getTag());
        try {
            // Sent before any login, so the chip refuses it with status 6982.
            card.sendApdu(0x80, 0xAE, 0x00, 0x00);
            fail("access token without login");
        } catch (GPError e) {
            // GPError keeps the status word as reason, and its message is the four hex digits, a
            // colon, then text; sw1 and sw2 hold the two halves of that last status, 0x69 and
            // 0x82.
            assertEquals(GPError.CARD_INVALID_SW, e.error);
            assertEquals(0x6982, e.reason);
            assertEquals("6982: Security status not satisfied", e.message);
            assertEquals(0x69, card.sw1());
            assertEquals(0x82, card.sw2());
        }
        try {
            // A fresh GPSecureElement on the same chip, which was never sent STORE DATA, so the
            // registry reports the PIN as uninitialised rather than incorrect.
            new WalletRegistry(new GPSecureElement(new StandInCardTerminal(chip))).loginSecurityDomain("1234".getBytes(), CERT);
            fail("login before the registry has a PIN");
        } catch (WalletRegistryException e) {
            assertEquals("PIN is not initialized.", e.getMessage());
        }
    }

    @Test
    public void walletRegistryLoginTokenPinAndName() throws Exception {
        // issued with no apps only writes the registry's PIN and certificate.
        WalletRegistry registry = new WalletRegistry(issued("1234"));
        ByteString fci = registry.select();
        assertEquals(REGISTRY_AID, new TLVList(new TLVList(fci).find(0x6F).getValue()).find(0x84).getValue());
        // Before any successful login, a wrong PIN, an access token request and a wrong
        // certificate each fail with their own WalletRegistryException message.
        assertWalletError("Incorrect PIN!", () -> registry.loginSecurityDomain("0000".getBytes(), CERT));
        assertWalletError("Login required!", registry::getAccessToken);
        assertWalletError("Client certificate does not match!", () -> registry.loginSecurityDomain("1234".getBytes(), new byte[8]));

        // The token is 16 bytes, and getAccessToken hands back the same bytes while the login
        // holds.
        byte[] token = registry.loginSecurityDomain("1234".getBytes(), CERT);
        assertEquals(16, token.length);
        assertArrayEquals(token, registry.getAccessToken());
        // Both changes rely on the login just made; the non-ASCII name has to read back unchanged
        // from the card.
        assertTrue(registry.changeSecurityDomainPIN("5678".getBytes()));
        assertTrue(registry.changeSecurityDomainName("Portefeuille d'Élise"));
        assertEquals("Portefeuille d'Élise", registry.getSecurityDomainName());

        // After the change the old PIN fails, and the new PIN yields the same token as before the
        // change.
        assertWalletError("Incorrect PIN!", () -> registry.loginSecurityDomain("1234".getBytes(), CERT));
        assertArrayEquals(token, registry.loginSecurityDomain("5678".getBytes(), CERT));
        // Counting from the good login above, two wrong PINs still report Incorrect PIN and the
        // third blocks the registry; once blocked, even the right PIN gets the blocked message.
        assertWalletError("Incorrect PIN!", () -> registry.loginSecurityDomain("0000".getBytes(), CERT));
        assertWalletError("Incorrect PIN!", () -> registry.loginSecurityDomain("0000".getBytes(), CERT));
        assertWalletError("Wallet registry blocked! PIN try limit exceeded.", () -> registry.loginSecurityDomain("0000".getBytes(), CERT));
        assertWalletError("Wallet registry blocked! PIN try limit exceeded.", () -> registry.loginSecurityDomain("5678".getBytes(), CERT));
    }

    @Test
    public void ppseEntriesAndActiveAid() throws Exception {
        // Two apps given as AID and label pairs, installed in this order.
        GPSecureElement se = issued("1234", "A0000000031010", "VISA DEBIT", "A0000000041010", "MASTERCARD");
        // The PPSE is read only after this registry login on the same GPSecureElement.
        new WalletRegistry(se).loginSecurityDomain("1234".getBytes(), CERT);
        WalletPpse ppse = new WalletPpse(se);
        // select answers only the active entry, which after issuing is the first app installed.
        assertEquals(Arrays.asList("A0000000031010"), aids(new PpseEntryList(ppse.select())));

        // Unlike select, getAllPpseEntry lists every installed app in install order, active or
        // not.
        PpseEntryList all = ppse.getAllPpseEntry();
        assertEquals(Arrays.asList("A0000000031010", "A0000000041010"), aids(all));
        assertEquals("MASTERCARD", all.get(1).getLabel().toString());

        // Switching the active AID changes what select returns: now only the second app, with its
        // label.
        assertTrue(ppse.setAidActive(new ByteString("A0000000041010", ByteString.HEX)));
        PpseEntryList active = new PpseEntryList(ppse.select());
        assertEquals(Arrays.asList("A0000000041010"), aids(active));
        assertEquals("MASTERCARD", active.get(0).getLabel().toString());
        // An AID that was never installed yields false rather than an exception.
        assertEquals(false, ppse.setAidActive(new ByteString("A0000000999999", ByteString.HEX)));
    }

    @Test
    public void ppseDirectoryLongerThanOneResponse() throws Exception {
        // Twenty slots for ten AID and label pairs: i = 0 gives A0000000031010 with WALLET CARD
        // 10, and i = 9 gives A0000000031019 with WALLET CARD 19.
        String[] apps = new String[20];
        for (int i = 0; i < 10; i++) {
            apps[2 * i] = "A00000000310" + (10 + i);
            apps[2 * i + 1] = "WALLET CARD " + (10 + i);
        }
        GPSecureElement se = issued("1234", apps);
        new WalletRegistry(se).loginSecurityDomain("1234".getBytes(), CERT);
        WalletPpse ppse = new WalletPpse(se);
        ppse.select();
        // over 256 bytes: GET RESPONSE answers 256 of them and 61xx for the rest
        PpseEntryList all = ppse.getAllPpseEntry();
        // All ten entries arrive, so the 256-byte chunk and the remainder fetched after 61xx are
        // joined; the last label shows nothing was cut at the join.
        assertEquals(10, all.size());
        assertEquals("WALLET CARD 19", all.get(9).getLabel().toString());
    }

    @Test
    public void tsmInitialisesProvisionsListsAndTerminates() throws Exception {
        TsmServer tsm = new TsmServer();
        // Port 0 is passed here; the client takes its address from getSecurityDomainUrl, so no
        // fixed port is needed.
        tsm.start(0);
        try {
            // The TSM offers one service instance, known by the returned UUID; provisioning it
            // later puts this AID and label on the chip.
            UUID visa = tsm.offerServiceInstance("Visa debit card", "A0000000031010", "VISA DEBIT");
            GPSecureElement se = new GPSecureElement(new StandInCardTerminal(chip));
            SecurityDomainClient client = new SecurityDomainClient(tsm.getSecurityDomainUrl());
            List<String> progress = new ArrayList<>();
            List<TaskCompletedEventArgs> completed = new ArrayList<>();
            // Each progress event is stored as value and message, for example "90 Personalising
            // the wallet registry"; the cast picks the EventHandler type for the lambda.
            client.setTaskProgressedEventhandler((EventHandler<TaskProgressedEventArgs>) (s, e) -> progress.add(e.getValue() + " " + e.getMessage()));
            client.setTaskCompletedEventhandler((EventHandler<TaskCompletedEventArgs>) (s, e) -> completed.add(e));

            byte[] cert = client.initializeWalletRegistry(se, "alice", "secret", "2468", "Élise");
            // A null certificate fails here with getLastError as the assertion message.
            assertNotNull(String.valueOf(client.getLastError()), cert);
            assertTrue(progress.toString(), progress.contains("90 Personalising the wallet registry"));
            // The last progress event is the 100 mark.
            assertEquals("100 Wallet Registry initialized!", progress.get(progress.size() - 1));
            WalletRegistry registry = new WalletRegistry(se);
            // The PIN and name given to the TSM have reached the chip: login with the returned
            // certificate works, and the name reads back.
            byte[] token = registry.loginSecurityDomain("2468".getBytes(), cert);
            assertEquals("Élise", registry.getSecurityDomainName());
            // A registry that has just been set up has no service instances at the TSM.
            assertEquals(0, client.getServiceInstanceList(token).length);

            // Cleared so that the last event checked below comes from provisioning.
            progress.clear();
            // Provisioning uses the access token from the chip login and sends the given
            // personalisation bytes; the reply's SERVICE_INSTANCE object carries the new status.
            JSONObject provisioned = client.provisionServiceInstance(se, visa, token, "perso-1".getBytes());
            assertEquals("PROVISIONED", provisioned.getJSONObject("SERVICE_INSTANCE").getString("STATUS"));
            assertEquals("100 Service instance provisioned!", progress.get(progress.size() - 1));
            assertArrayEquals(new UUID[]{visa}, client.getServiceInstanceList(token));
            // The test logs in again before reading the PPSE after each TSM job, then expects the
            // provisioned AID to be listed.
            registry.loginSecurityDomain("2468".getBytes(), cert);
            WalletPpse ppse = new WalletPpse(se);
            ppse.select();
            assertEquals(Arrays.asList("A0000000031010"), aids(ppse.getAllPpseEntry()));

            // The same access token fills both token arguments.
            JSONObject terminated = client.terminateServiceInstance(se, visa, token, token);
            assertEquals("TERMINATED", terminated.getJSONObject("SERVICE_INSTANCE").getString("STATUS"));
            assertEquals(0, client.getServiceInstanceList(token).length);
            registry.loginSecurityDomain("2468".getBytes(), cert);
            ppse.select();
            // Termination removes the app from the chip as well as from the TSM's list.
            assertEquals(0, ppse.getAllPpseEntry().size());
            // No completion event was raised by the successful jobs; the failing call below is
            // what raises one.
            assertTrue(completed.isEmpty());

            // an access token the TSM never saw: the completion event carries the TSM's fault
            assertNull(client.provisionServiceInstance(se, visa, new byte[16], new byte[0]));
            // The failed provisioning returns null and raises exactly one completion event,
            // flagged as an error, carrying the TSM's fault text.
            assertEquals(1, completed.size());
            assertEquals("TSM service faults.", completed.get(0).getMessgae());
            assertTrue(completed.get(0).hasError());
        } finally {
            // Stops the server whatever the outcome, so a failed assertion does not leave it
            // running.
            tsm.stop();
        }
    }

    @Test
    public void pcscListsNoReader() throws Exception {
        // Expects the PC/SC layer to find no reader on the test host.
        assertEquals(0, PcscCardTerminal.getCardTerminals().length);
    }

    /**
     * Like Callable: it returns a value and may throw, so both method references such as
     * registry::getAccessToken and lambdas fit.
     */
    private interface WalletCall {
        Object run() throws Exception;
    }

    /**
     * fail throws AssertionError, which the WalletRegistryException catch does not take, so a call
     * that succeeds fails the test; any other exception propagates.
     */
    private static void assertWalletError(String message, WalletCall call) throws Exception {
        try {
            call.run();
            fail("expected: " + message);
        } catch (WalletRegistryException e) {
            assertEquals(message, e.getMessage());
        }
    }

    /**
     * AIDs in list order as hex strings, so they compare directly with the literals the tests
     * install.
     */
    private static List<String> aids(PpseEntryList list) throws GPError {
        List<String> r = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) {
            r.add(list.get(i).getAid().toString(ByteString.HEX));
        }
        return r;
    }

    /**
     * copyOf pads a with zeros up to the combined length, then arraycopy writes b over that tail
     * starting at index a.length.
     */
    private static byte[] concat(byte[] a, byte[] b) {
        byte[] r = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }
}
