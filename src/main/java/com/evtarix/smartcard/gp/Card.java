/*
 * Sends command APDUs to a secure element and checks the returned status word. Each sendApdu
 * overload builds an APDU from header bytes, optional data and optional Le, and all of them end in
 * sendApdu(APDU, int[]), which transmits, compares the status word against an accepted list and
 * returns the response data. sw, sw1, sw2 and response query the secure element directly, and
 * sendApdu reads the status word right after plainApdu, so the two are used in that order.
 */
package com.evtarix.smartcard.gp;

import com.evtarix.lang.NullArgumentException;
import com.evtarix.smartcard.AbstractCardTerminal;
import com.evtarix.smartcard.AbstractSecureElement;
import com.evtarix.smartcard.GPSecureElement;
import com.evtarix.smartcard.SEResetMode;

import java.io.IOException;

public class Card 
{
	public static final int RESET_COLD = 0;
	public static final int RESET_WARM = 0x01;
	
	/**
	 * Used when the caller supplies no list of accepted status words: only 9000 passes.
	 */
	private static final int[] DEFAULT_SW = {0x9000};
	private AbstractSecureElement secureElement = null;
	
	public Card(AbstractSecureElement se)
	{
		if (se == null) throw new NullArgumentException("secureElement");
		this.secureElement = se;
	}
	
	public Card(AbstractCardTerminal ct) throws IOException
	{
		this(new GPSecureElement(ct));
	}
	
	public short sw2()
	{		
		return secureElement.getSW2();
	}
	
	public short sw1()
	{
		return secureElement.getSW1();
	}
	
	public int sw()
	{
		return secureElement.getStatusWord();
	}
	
	public ByteString response()
	{
		byte[] response = secureElement.getResponse();
		// Strips the trailing two status bytes; a reply shorter than two bytes yields the shared
		// empty value.
		if (response.length < 2) return ByteString.empty;
		return new ByteString(response, 0, response.length - 2);
	}
	
	public ByteString reset(int mode)
	{
		ByteString r = null;
		try
		{
			// Any mode other than RESET_COLD requests a warm reset, not only RESET_WARM.
			byte[] br = this.secureElement.reset((mode == RESET_COLD) ? SEResetMode.cold : SEResetMode.warm);
			r = new ByteString(br);
		}
		catch (Exception e)
		{
			// Any failure during reset becomes an empty result, so callers get the empty value
			// instead of an exception.
			r = ByteString.empty;
		}
		return r;
	}
	
	public ByteString sendApdu(int cla, int ins, int p1, int p2) throws GPError, IOException
	{
		return sendApdu(new APDU(cla, ins, p1, p2));
	}

	public ByteString sendApdu(int cla, int ins, int p1, int p2, int[] expectedSWs) throws GPError, IOException
	{
		return sendApdu(new APDU(cla, ins, p1, p2), expectedSWs);
	}
	
	public ByteString sendApdu(int cla, int ins, int p1, int p2, ByteString data) throws GPError, IOException
	{
		return sendApdu(new APDU(cla, ins, p1, p2, data.getBytes()));
	}
	
	public ByteString sendApdu(int cla, int ins, int p1, int p2, ByteString data, int[] expectedSWs) throws GPError, IOException
	{
		return sendApdu(new APDU(cla, ins, p1, p2, data.getBytes()), expectedSWs);
	}

	public ByteString sendApdu(int cla, int ins, int p1, int p2, int le) throws GPError, IOException
	{
		return sendApdu(new APDU(cla, ins, p1, p2, le));
	}
	
	public ByteString sendApdu(int cla, int ins, int p1, int p2, int le, int[] expectedSWs) throws GPError, IOException
	{
		return sendApdu(new APDU(cla, ins, p1, p2, le), expectedSWs);
	}
	
	public ByteString sendApdu(int cla, int ins, int p1, int p2, ByteString data, int le) throws GPError, IOException
	{
		return sendApdu(new APDU(cla, ins, p1, p2, data.getBytes(), le));
	}
	
	public ByteString sendApdu(int cla, int ins, int p1, int p2, ByteString data, int le, int[] expectedSWs) throws GPError, IOException
	{
		return sendApdu(new APDU(cla, ins, p1, p2, data.getBytes(), le), expectedSWs);
	}

	public ByteString sendApdu(APDU apdu) throws GPError, IOException
	{
		return sendApdu(apdu, DEFAULT_SW);
	}
	
	public ByteString sendApdu(APDU apdu, int[] expectedSWs) throws GPError, IOException
	{
		secureElement.plainApdu(apdu.getBytes());
		// A null or empty list falls back to accepting only 9000.
		if (expectedSWs == null || expectedSWs.length == 0) expectedSWs = DEFAULT_SW;
		int sv = secureElement.getStatusWord();
		boolean found = false;
		
		for (int i = 0; i < expectedSWs.length && !found; i++)
		{
			found = (expectedSWs[i] == sv);
		}
		
		if (!found) 
		{
			// The rejected status word goes into the error's reason field, with the message looked
			// up from StatusWordTable.
			throw new GPError(this.getClass().getName(), GPError.CARD_INVALID_SW, sv, StatusWordTable.MessageForSW(sv));
		}
		
		return response();
	}
}
