/*
 * A cursor over a byte array that reads tags, BER/DER lengths, DGI lengths and big-endian words in
 * sequence. Every read advances the shared position. Reading past the end throws ByteBuffer's
 * BufferUnderflowException, except in get, which checks first.
 */
package com.evtarix.smartcard.gp.tlv;

import java.nio.ByteBuffer;

// Reads TLV tags and lengths (BER/DER, DGI, 2-byte words) from a byte array.
public class ParseBuffer {
	private final ByteBuffer buffer;

	public ParseBuffer(byte[] data) {
		this.buffer = ByteBuffer.wrap(data);
	}

	public boolean hasRemaining() {
		return buffer.hasRemaining();
	}

	public int getTag() throws TagSizeException {
		int tag = getUnsignedByte();
		// Low five bits all set mark a multi-byte tag. Further bytes are appended while bit 7 is
		// set, so 9F 70 reads as 0x9F70.
		if ((tag & 0x1F) == 0x1F) {
			int b;
			do {
				// The check runs before each shift, so a fifth tag byte is rejected instead of
				// silently overflowing.
				if (tag > 0xFFFFFF) throw new TagSizeException("Tag is longer than 4 bytes.");
				b = getUnsignedByte();
				tag = (tag << 8) | b;
			} while ((b & 0x80) != 0);
		}
		return tag;
	}

	public int getDERLength() throws TLVEncodingException {
		int first = getUnsignedByte();
		if (first < 0x80) return first;
		int count = first & 0x7F;
		// Only one to three length bytes are accepted, and 0x80 (count 0) is rejected. 82 01 2C
		// reads as 300.
		if (count == 0 || count > 3) throw new TLVEncodingException("Invalid DER length byte 0x" + Integer.toHexString(first));
		int length = 0;
		for (int i = 0; i < count; i++) length = (length << 8) | getUnsignedByte();
		return length;
	}

	public int getDGILength() {
		int first = getUnsignedByte();
		// 0xFF introduces a two-byte length, so FF 01 2C gives 300, and any other first byte is
		// the length itself.
		return first == 0xFF ? getUnsignedWord() : first;
	}

	public int getUnsignedWord() {
		return buffer.getShort() & 0xFFFF;
	}

	public void get(byte[] dst, int off, int len) throws TLVDataSizeException {
		if (len > buffer.remaining()) {
			throw new TLVDataSizeException("Value length " + len + " exceeds the " + buffer.remaining() + " remaining bytes.");
		}
		buffer.get(dst, off, len);
	}

	private int getUnsignedByte() {
		return buffer.get() & 0xFF;
	}
}
