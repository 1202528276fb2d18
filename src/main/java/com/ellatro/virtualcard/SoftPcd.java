package com.ellatro.virtualcard;

import java.io.IOException;

/**
 * Internal private class for exclusive use within package.
 **/
public final class SoftPcd {
	/** The response array */
	private byte response[] = null;

	/** The request array */
	private byte request[] = null;

	/** A request from the PCD is pending for the Card */
	private volatile boolean requestPending = false;

	/** A response from the Card is pending for the PCD */
	private volatile boolean responsePending = false;

	/** True if connected (connect successfully called) */
	private volatile boolean connected = false;

	/** True if PCD aborted/broke off the connection */
	private volatile boolean aborted = false;

	/** True if card lost */
	private volatile boolean lost = false;

	/** The timeout in milliseconds */
	private short timeout;

	/** Constructor */
	public SoftPcd(final short timeout) {
		// Timeout is in milliseconds; zero or less means transceiveWithCard waits without limit.
		// exchange never times out.
		this.timeout = timeout;
	}

	/** PCD-side method (package-only accessibility) transceive data. Must be called after connect().
	 * The data argument represents the next command to the card.
	 ** @return a byte array containing the response from the card/emulator */
	final byte[] exchange(final byte[] data) throws IOException {
		if (aborted) throw new IOException("LOST_PCD");
		if (!connected) throw new IOException("PCD_NOT_CONNECTED");
		if (lost) throw new IOException("LOST_PCD");
		// Null or empty data posts no new request; the call only waits for the next response.
		if (data!=null && data.length>0) {
			request = data;
			requestPending = true;
		}
		// The PCD and card threads hand off through volatile flags, polled every 10 ms.
		while (!responsePending) {
			try { Thread.sleep(10); } catch (final InterruptedException inte) {
				throw new IOException("LOST_PCD");
			}
			if (aborted) throw new IOException("LOST_PCD");
			if (!connected) throw new IOException("PCD_NOT_CONNECTED");
			if (lost) throw new IOException("LOST_PCD");
		}
		// Cleared before returning so that the next exchange waits for a fresh response.
		responsePending = false;
		return response;
	}

	/** (Card/Emulator side) Transceive data with PCD. This is the method usually called by an application
	 * running inside a Secure Element (SE) or Secure Element Emulation application.
	 ** @param response bytes to be sent to PCD; blocks until a request is received
	 ** @return the request received from the PCD
	 * @throws IOException on timeout, abort, disconnection or card loss */
	final public byte[] transceiveWithCard(byte[] response) throws IOException {
		if (aborted) throw new IOException("INTERROGATION_ABORTED");
		if (!connected) throw new IOException("PCD_NOT_CONNECTED");
		if (lost) throw new IOException("CARD_LOST");
		// The first call may pass null to wait for the initial request without sending a response.
		if (response!=null && response.length>0) {
			this.response = response;
			responsePending = true;
		}
		// Elapsed time is counted as 10 per sleep, not measured. Example: with a timeout of 1000,
		// the throw comes on the 101st pass (1010 > 1000).
		short timeout = 0;
		while (!requestPending) {
			// An interrupt is swallowed here and waiting continues, unlike in exchange.
			try { Thread.sleep(10); } catch (final InterruptedException inte) {}
			timeout += 10;
			if (this.timeout>0 && timeout>this.timeout) {
				throw new IOException("PCD_TIMEOUT");
			}
			if (aborted) throw new IOException("INTERROGATION_ABORTED");
			if (!connected) throw new IOException("PCD_NOT_CONNECTED");
			if (lost) throw new IOException("CARD_LOST");
		}
		requestPending = false;
		return request;
	}

	/** Initialize the interface */
	final public void connect() throws IOException {
		// aborted is never cleared before this check, so an instance cannot connect again once
		// aborted.
		if (aborted) throw new IOException("ALREADY_ABORTED");
		if (connected) throw new IOException("ALREADY_CONNECTED");
		connected = true;
		aborted = false;
		// Resetting the flags keeps a stale request or response from an earlier session from being
		// delivered.
		lost = false;
		requestPending = false;
		responsePending = false;
	}

	/** Normally close the interface */
	final public void disconnect() throws IOException {
		if (!connected) throw new IOException("ALREADY_DISCONNECTED");
		connected = false;
	}
	
	/** Abort the interface */
	final public void abort() throws IOException {
		if (!connected) throw new IOException("ALREADY_DISCONNECTED");
		// A waiting thread may report PCD_NOT_CONNECTED or the abort message, depending on which
		// flag it sees first.
		disconnect();
		aborted = true;
	}
	
	/** Card lost */
	final void setLost() throws IOException {
		if (!connected) throw new IOException("ALREADY_DISCONNECTED");
		// lost stays set until the next connect, which needs a disconnect first.
		lost = true;
	}

	/** Return whether card/PCD connected */
	final public boolean isConnected() {
		return connected;
	}
}
