/*
 * Holds a command's header bytes, optional data and optional Le, and serializes them on demand,
 * checking the short-form limits first.
 */
package com.evtarix.smartcard.gp;

import java.io.ByteArrayOutputStream;

// ISO 7816-4 command APDU in short form: CLA INS P1 P2 [Lc data] [Le].
public class APDU {
	private final int cla;
	private final int ins;
	private final int p1;
	private final int p2;
	private final byte[] data;
	private final int le;

	public APDU(int cla, int ins, int p1, int p2) {
		this(cla, ins, p1, p2, null, -1);
	}

	public APDU(int cla, int ins, int p1, int p2, byte[] data) {
		this(cla, ins, p1, p2, data, -1);
	}

	public APDU(int cla, int ins, int p1, int p2, int le) {
		this(cla, ins, p1, p2, null, le);
	}

	public APDU(int cla, int ins, int p1, int p2, byte[] data, int le) {
		// Only the low byte is kept, so 0x1A4 becomes 0xA4.
		this.cla = cla & 0xFF;
		this.ins = ins & 0xFF;
		this.p1 = p1 & 0xFF;
		this.p2 = p2 & 0xFF;
		// Null data becomes empty, and empty data means no Lc byte is written.
		this.data = data == null ? new byte[0] : data;
		// Any negative value means no Le byte. The short constructors pass -1.
		this.le = le;
	}

	public byte[] getBytes() throws GPError {
		if (data.length > 255) {
			throw new GPError(getClass().getName(), GPError.INVALID_LENGTH, -1, "Command data longer than 255 bytes.");
		}
		if (le > 256) {
			throw new GPError(getClass().getName(), GPError.INVALID_LENGTH, -1, "Le greater than 256.");
		}

		ByteArrayOutputStream apdu = new ByteArrayOutputStream();
		apdu.write(cla);
		apdu.write(ins);
		apdu.write(p1);
		apdu.write(p2);
		if (data.length > 0) {
			apdu.write(data.length);
			apdu.write(data, 0, data.length);
		}
		if (le >= 0) {
			// Le 256 is written as 0x00, because 256 & 0xFF = 0.
			apdu.write(le & 0xFF);
		}
		return apdu.toByteArray();
	}
}
