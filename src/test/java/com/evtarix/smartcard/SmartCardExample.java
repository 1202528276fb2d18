package com.evtarix.smartcard;

import com.evtarix.smartcard.applications.WalletPpse;
import com.evtarix.smartcard.applications.WalletRegistry;
import com.evtarix.smartcard.emv.PpseEntry;
import com.evtarix.trustedservices.ws.SecurityDomainClient;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import localserver.TsmServer;
import standin.SecureElementCard;

/**
 * The smart card library's example (the README's command runs it; not a test: surefire picks it up only
 * by name). On the stand-in card and TSM: the TSM initialises the wallet registry, which is then selected
 * and logged in; its access token and PPSE entries; a service instance provisioned and listed through the
 * TSM, and the PPSE entry it put on the card. Robolectric is the Android host the library needs
 * (android.os.Build, the platform's org.json).
 */
@RunWith(RobolectricTestRunner.class)
public class SmartCardExample {
    /**
     * The logger is held in a static field because java.util.logging keeps loggers only weakly. A
     * level set on a logger nobody references can be lost once it is collected.
     */
    private static final Logger LIBRARY_LOG = Logger.getLogger("com.evtarix");

    @Test
    public void run() throws Exception {
        // This is the test runner's way into the example; main takes no arguments.
        main(new String[0]);
    }

    public static void main(String[] args) throws Exception {
        LIBRARY_LOG.setLevel(Level.WARNING);   // the library logs every APDU and SOAP envelope at INFO
        TsmServer tsm = new TsmServer();
        // The TSM is stopped in the finally block, even when a step fails.
        tsm.start(0);
        try {
            UUID visa = tsm.offerServiceInstance("Visa debit card", "A0000000031010", "VISA DEBIT");
            GPSecureElement se = new GPSecureElement(new StandInCardTerminal(new SecureElementCard()));
            System.out.println("Secure element ATR " + SecureElementCard.hex(se.reset(SEResetMode.cold)) + ", unique id " + se.getUniqueID());

            SecurityDomainClient tsmClient = new SecurityDomainClient(tsm.getSecurityDomainUrl());
            tsmClient.setTaskProgressedEventhandler((sender, e) -> System.out.println("  TSM " + e.getValue() + "% " + e.getMessage()));
            // This returns the client certificate that the registry login below needs, together
            // with the PIN given here.
            byte[] cert = tsmClient.initializeWalletRegistry(se, "alice", "secret", "2468", "Alice's wallet");
            System.out.println("Wallet registry initialised by the TSM, client certificate " + SecureElementCard.hex(cert));

            WalletRegistry registry = new WalletRegistry(se);
            byte[] token = registry.loginSecurityDomain("2468".getBytes(StandardCharsets.UTF_8), cert);
            System.out.println("Wallet registry " + SecureElementCard.hex(registry.getAid().getBytes())
                    + " selected and logged in: \"" + registry.getSecurityDomainName() + "\"");
            System.out.println("Access token " + SecureElementCard.hex(registry.getAccessToken()));
            printPpse(se);

            JSONObject provisioned = tsmClient.provisionServiceInstance(se, visa, token, "perso-1".getBytes(StandardCharsets.UTF_8));
            System.out.println("Provisioned through the TSM: " + provisioned);
            System.out.println("Service instances listed by the TSM: " + Arrays.toString(tsmClient.getServiceInstanceList(token)));
            // The returned token is not kept: a login returns the same token as before, as the
            // jobs test asserts.
            registry.loginSecurityDomain("2468".getBytes(StandardCharsets.UTF_8), cert);   // the TSM's session reset the card
            printPpse(se);
        } finally {
            tsm.stop();
        }
    }

    private static void printPpse(GPSecureElement se) throws Exception {
        WalletPpse ppse = new WalletPpse(se);
        // select comes before the entries are read, as everywhere the PPSE is read.
        ppse.select();
        System.out.println("PPSE entries:" + (ppse.getAllPpseEntry().isEmpty() ? " none" : ""));
        for (PpseEntry entry : ppse.getAllPpseEntry()) {
            System.out.println("  " + SecureElementCard.hex(entry.getAid().getBytes()) + " " + entry.getLabel());
        }
    }
}
