/*
 * Holds a tag, a value and an encoding number, and builds the length bytes, length-plus-value
 * bytes and full tag-length-value bytes for that encoding. getTLV joins getT with getLV, and getLV
 * joins getL with the value. Any encoding other than 4, 2 or 8 makes getL throw
 * IllegalArgumentException.
 */
package com.evtarix.smartcard.gp;

// Tag-length-value element; encoding 4 = BER/DER tag and length, 2 = DGI (2-byte tag, 1 or FF+2 byte length),
// 8 = 2-byte tag and 2-byte length.
public class TLV {
	private final int tag;
	private final ByteString value;
	private final int encoding;

	public TLV(int tag, ByteString value, int encoding) {
		this.tag = tag;
		this.value = value;
		this.encoding = encoding;
	}

	public int getTag() {
		return tag;
	}

	public ByteString getValue() {
		return value;
	}

	public ByteString getL() {
		int length = value.length;
		switch (encoding) {
		case 4:
			// In encoding 4, a length of 200 gives 81 C8 and a length of 300 gives 82 01 2C.
			if (length < 0x80) return bytes(length);
			if (length <= 0xFF) return bytes(0x81, length);
			if (length <= 0xFFFF) return bytes(0x82, length >> 8, length);
			return bytes(0x83, length >> 16, length >> 8, length);
		case 2:
			// 0xFF is the escape byte, so 255 itself takes the long form FF 00 FF, and 300 gives
			// FF 01 2C.
			if (length < 0xFF) return bytes(length);
			return bytes(0xFF, length >> 8, length);
		case 8:
			return bytes(length >> 8, length);
		default:
			throw new IllegalArgumentException("Invalid TLV encoding");
		}
	}

	public ByteString getLV() {
		return join(getL(), value);
	}

	public ByteString getTLV() {
		return join(getT(), getLV());
	}

	private ByteString getT() {
		// Outside encoding 4 the tag is always written as two bytes, high byte first.
		if (encoding != 4) return bytes(tag >> 8, tag);
		int size = 1;
		while (size < 4 && (tag >>> (size * 8)) != 0) size++;
		byte[] t = new byte[size];
		for (int i = 0; i < size; i++) t[i] = (byte) (tag >>> ((size - 1 - i) * 8));
		return new ByteString(t);
	}

	private static ByteString bytes(int... values) {
		byte[] r = new byte[values.length];
		for (int i = 0; i < values.length; i++) r[i] = (byte) values[i];
		return new ByteString(r);
	}

	private static ByteString join(ByteString a, ByteString b) {
		byte[] r = new byte[a.length + b.length];
		System.arraycopy(a.getBytes(), 0, r, 0, a.length);
		System.arraycopy(b.getBytes(), 0, r, a.length, b.length);
		return new ByteString(r);
	}
}
