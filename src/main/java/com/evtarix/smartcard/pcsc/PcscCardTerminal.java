/*
 * Adapts a javax.smartcardio reader, found by name through the default TerminalFactory, to the
 * AbstractCardTerminal contract. The constructor connects to the card and records whether T=0 or
 * T=1 was negotiated. connect and reset reopen the card and fetch its basic channel, which
 * transmit then uses to send command APDUs.
 */
package com.evtarix.smartcard.pcsc;

import com.evtarix.smartcard.AbstractCardTerminal;
import com.evtarix.smartcard.SECommunicationProtocol;
import com.evtarix.smartcard.SEResetMode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.logging.Logger;

import javax.smartcardio.Card;
import javax.smartcardio.CardChannel;
import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CardTerminals;
import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;
import javax.smartcardio.TerminalFactory;

public class PcscCardTerminal extends AbstractCardTerminal {

	private final static Logger LOGGER = Logger
			.getLogger(PcscCardTerminal.class.getName());

	private String _terminalName = null;
	private CardTerminal terminal = null;
	private Card card = null;
	/**
	 * Stays null after construction because only connect and reset assign it, so transmit needs
	 * one of them to have run first.
	 */
	private CardChannel channel = null;

	public PcscCardTerminal(String terminalName) throws CardException {
		this._terminalName = terminalName;

		TerminalFactory factory = TerminalFactory.getDefault();
		CardTerminals cardTerminals = factory.terminals();
		this.terminal = cardTerminals.getTerminal(this._terminalName);
		// The "*" argument lets the platform pick any protocol the card and reader support.
		this.card = this.terminal.connect("*");

		String protocol = this.card.getProtocol();
		// Matched by suffix on the protocol string; any protocol other than T=0 or T=1 leaves the
		// inherited currentProtocol unchanged.
		if (protocol.endsWith("T=0"))
			this.currentProtocol = SECommunicationProtocol.t0;
		else if (protocol.endsWith("T=1"))
			this.currentProtocol = SECommunicationProtocol.t1;

	}

	@Override
	public byte[] reset(SEResetMode mode) throws IOException {
		try {
			// disconnect(true) resets the card, so cold mode resets it while warm mode leaves it
			// powered before the reconnect.
			this.card.disconnect(mode == SEResetMode.cold);
			this.card = this.terminal.connect("*");
		} catch (Exception ex) {
			throw new IOException("Failed to reset, refer its cause.", ex);
		}

		this.channel = this.card.getBasicChannel();

		// Returns the inherited atr field as connect last stored it; this method does not read the
		// ATR itself.
		return this.atr;
	}

	@Override
	public byte[] transmit(byte[] data) throws IOException {
		ResponseAPDU responseAPDU = null;
		try {
			responseAPDU = this.channel.transmit(new CommandAPDU(data));
		} catch (Exception ex) {
			throw new IOException("Failed to transmit data, refer its cause. ",
					ex);
		}

		// The returned array holds any response data followed by the two status word bytes.
		return responseAPDU.getBytes();
	}

	@Override
	public void connect() throws IOException {
		// Closes the session opened by the constructor or an earlier call before opening a fresh
		// one; a failure here aborts connect with an IOException.
		this.disconnect(false);

		try {
			this.card = this.terminal.connect("*");
		} catch (Exception ex) {
			throw new IOException("Failed to connect, refer its cause.", ex);
		}

		PcscCardTerminal.LOGGER.info("card: " + this.card);
		this.channel = this.card.getBasicChannel();
		// Kept so that later reset calls can return it.
		this.atr = this.card.getATR().getBytes();
	}

	@Override
	public void disconnect(boolean reset) throws IOException {
		try {
			this.card.disconnect(reset);
		} catch (Exception ex) {
			throw new IOException(
					"Failed to disconnect, refer its cause.s", ex);
		}
	}

	@Override
	public boolean eject() throws IOException {
		// Always throws, so callers must handle eject as unavailable on these readers.
		throw new IOException("Eject is not supported for PCSC reader.");
	}

	/**
	 * Returns the names the constructor accepts, in the order the factory lists them; the array is
	 * empty when no reader is attached.
	 */
	public static String[] getCardTerminals() throws CardException {
		TerminalFactory factory = TerminalFactory.getDefault();
		CardTerminals cardTerminals = factory.terminals();

		ArrayList<String> terminalNames = new ArrayList<String>();
		for (CardTerminal cardTerminal : cardTerminals.list())
			terminalNames.add(cardTerminal.getName());

		String[] result = new String[terminalNames.size()];
		terminalNames.toArray(result);

		return result;
	}

	@Override
	public String getDeviceID() {
		return null;
	}

}
