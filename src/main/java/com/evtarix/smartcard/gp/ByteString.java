/*
 * Wraps a byte array with a fixed length and converts it to and from text encodings, slices and
 * searches it, and applies bitwise operations, two's-complement negation, block padding and
 * integer decoding. Operations that produce data return a new ByteString rather than changing this
 * one, and the byte-array constructors copy their input. Bounds are checked by validatePositions
 * and arguments by assertNotNull and assertLengthEqual, which report failures as GPError with a
 * category code.
 */
package com.evtarix.smartcard.gp;

import com.evtarix.lang.Base64Helper;
import com.evtarix.lang.CompactNumericHelper;
import com.evtarix.lang.StringHelper;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class ByteString 
{
	/**
	 * Each constant is a distinct bit, but the constructor and toString(int) accept exactly one of
	 * BASE64, HEX, CN, ASCII or UTF8; XOR or any combination reaches the default case and raises
	 * INVALID_ENCODING.
	 */
	public static final int XOR = 1;
	public static final int HEX = 2;
	public static final int UTF8 = 4;
	public static final int ASCII = 8;
	public static final int BASE64 = 16;
	public static final int CN = 32;
	
	public final static ByteString empty = new ByteString(new byte[0]);
	
	public final int length;
	private byte[] bytesBuffer = null;
	
	public ByteString(String text, int encoding) throws GPError
	{
		try
		{
			switch (encoding)
			{
				case BASE64:
					bytesBuffer = Base64Helper.decode(text);
					break;
				case HEX:
					bytesBuffer = StringHelper.parseHexString(text);
					break;
				case CN:
					bytesBuffer = CompactNumericHelper.decode(text);
					break;
				case ASCII:
					bytesBuffer = StringHelper.getBytes(text);
					break;
				case UTF8:
					bytesBuffer = StringHelper.getBytes(text, StandardCharsets.UTF_8);
					break;
				default:
					throw new GPError(this.getClass().getName(), GPError.INVALID_ENCODING, -1, "Invalid ByteString encoding.");		
			}
			
			length = bytesBuffer.length;
		}
		catch (GPError e)
		{
			// Rethrows the encoding error unchanged so the generic handler below does not wrap it
			// a second time.
			throw e;
		}
		catch (Exception e)
		{
			// Any failure inside the decoding helpers surfaces as a GPError wrapping the cause.
			throw new GPError(e);
		}
		
	}
	
	public ByteString(byte[] bytesBuffer, int offset, int length)
	{
		this.length = length;
		this.bytesBuffer = new byte[this.length];
		// Copies the requested slice, so the new value shares no storage with the caller's array.
		System.arraycopy(bytesBuffer, offset, this.bytesBuffer, 0, length);
	}
	
	public ByteString(byte[] bytesBuffer)
	{
		this(bytesBuffer, 0);
	}
	
	public ByteString(byte[] bytesBuffer, int offset)
	{
		this(bytesBuffer, offset, bytesBuffer.length - offset);
	}
	
	public ByteString and(ByteString val) throws GPError
	{
		assertLengthEqual(val);		
		byte[] r = new byte[length];
		for (int i = 0; i < length; i++) r[i] = (byte) (bytesBuffer[i] & val.bytesBuffer[i]);
		return new ByteString(r);
	}
	
	public byte byteAt(int offset) throws GPError
	{
		// A zero count still requires offset below length, so any index into an empty value fails.
		validatePositions(offset, 0);
		return bytesBuffer[offset];
	}
	
	public ByteString bytes(int offset) throws GPError
	{
		// Takes everything from offset to the end; offset must still be below length, so
		// bytes(length) throws rather than returning an empty value.
		return bytes(offset, length - offset);
	}
	
	public ByteString bytes(int offset, int length) throws GPError
	{
		validatePositions(offset, length);
		return new ByteString(bytesBuffer, offset, length);
	}
	
	public ByteString concat(ByteString val) throws GPError
	{
		assertNotNull(val);
		byte[] s = new byte[length + val.length];
		System.arraycopy(bytesBuffer, 0, s, 0, length);
		System.arraycopy(val.bytesBuffer, 0, s, length, val.length);		
		return new ByteString(s);
	}
	
	public ByteString crc(int crcType) throws GPError
	{
		throw new GPError(this.getClass().getName(), GPError.INVALID_MECH, -1, "crc() is not implemented.");
	}
	
	@Override
	public boolean equals(Object obj)
	{
		// Only exact ByteString instances can be equal, compared by content, so subclass instances
		// never match.
		if (obj == null || obj.getClass() != ByteString.class) return false;
		return Arrays.equals(bytesBuffer, ((ByteString) obj).bytesBuffer);
	}
	
	public int find(ByteString val) throws GPError
	{
		return find(val, 0);
	}
	
	public int find(ByteString val, int startPos) throws GPError
	{
		// Negative starts are clamped to 0, but a start at or past the end throws from
		// validatePositions, so searching an empty value throws even for an empty pattern.
		if (startPos < 0) startPos = 0;
		assertNotNull(val);
		validatePositions(startPos, 0);		
		if (val.length == 0) return startPos;

		// The last candidate start is length - val.length; a pattern longer than this value skips
		// the loop and yields -1.
		for (int i = startPos; i <= length - val.length; i++)
		{
			boolean match = true;
			for (int j = 0; j < val.length && match; j++)
			{
				match = bytesBuffer[i + j] == val.bytesBuffer[j];
			}
			
			if (match) return i;
		}
		
		return -1;
	}
	
	public ByteString getL(int maxLength)
	{
		// Builds a TLV with the fixed tag 0x50 around this value and maxLength and returns its
		// getL() result.
		return new TLV(0x50, this, maxLength).getL();
	}
	
	public ByteString getLV(int maxLength)
	{
		return new TLV(0x50, this, maxLength).getLV();
	}
	
	public ByteString left(int length) throws GPError
	{
		return bytes(0, length);
	}
	
	public ByteString neg() throws GPError
	{
		return neg(length);
	}
	
	public ByteString neg(int length) throws GPError
	{
		if (length < this.length)
		{
			throw new GPError(this.getClass().getName(), GPError.INVALID_LENGTH, -1, "'size' of resultant must greater than or equal to this length.");
		}
		byte[] r = new byte[length];
		// Computes the negative in length bytes by inverting each byte, sign-extending on the
		// left, then adding one. The fill follows the sign of the inverted value: an empty or
		// non-negative input extends with 0xFF, a negative one with 0x00.
		byte fill = (byte) ((this.length > 0 && this.bytesBuffer[0] < 0) ? 0x00 : 0xFF);
		for (int i = 0; i < length - this.length; i++) r[i] = fill;
		for (int i = 0; i < this.length; i++)
		{			
			r[length - this.length + i] = (byte) (this.bytesBuffer[i] ^ 0xFF);
		}
		
		// Adds one from the rightmost byte, carrying left while a byte wraps to zero. Example: 01
		// negated into 2 bytes becomes FF FE after inversion and FF FF after the increment, which
		// is -1.
		for (int i = length - 1; i >= 0; i--)
		{
			r[i] = (byte) ((r[i] + 1) & 0xFF);
			if (r[i] != 0) break;
		}
		return new ByteString(r);
	}
	
	public ByteString not() 
	{
		byte[] r = new byte[length];
		for (int i = 0; i < length; i++) r[i] = (byte) (bytesBuffer[i] ^ 0xFF);
		return new ByteString(r);		
	}
	
	public ByteString or(ByteString val) throws GPError
	{
		assertNotNull(val);
		assertLengthEqual(val);
		byte[] r = new byte[length];
		for (int i = 0; i < length; i++) r[i] = (byte) (bytesBuffer[i] | val.bytesBuffer[i]);
		return new ByteString(r);		
	}
	
	public ByteString pad(int mechanism) throws GPError
	{
		return pad(mechanism, false);
	}
	
	public ByteString pad(int mechanism, boolean ignoreIfAligned) throws GPError
	{
		// Pads to the next multiple of 8; without ignoreIfAligned an aligned value still gains a
		// full block, so 5 bytes grow to 8 and 8 bytes grow to 16. Mechanism 1 writes only zeros,
		// mechanism 2 writes 0x80 then zeros, the same values as Crypto.ISO9797_METHOD_1 and
		// ISO9797_METHOD_2.
		int deltaBytes = length % 8;
		
		if (!ignoreIfAligned || deltaBytes != 0)
		{
			byte[] r = new byte[length + 8 - deltaBytes];
			System.arraycopy(bytesBuffer, 0, r, 0, length);		
			switch (mechanism)
			{
				case 0x01: 
					r[length] = (byte) 0x00;
					break;
				case 0x02: 
					r[length] = (byte) 0x80;
					break;
				default:
					throw new GPError(this.getClass().getName(), GPError.INVALID_MECH, -1, "Invalid padding mechanism.");		
			}
			
			for (int i = length + 1; i < r.length; i++)	r[i] = (byte) 0x00;
			return new ByteString(r);
		}
		else
		{
			// Returns a copy rather than this instance, because the array constructor copies.
			return new ByteString(bytesBuffer);
		}
	}
	
	public ByteString right(int length) throws GPError
	{
		// The count must lie from 1 to length: zero puts the offset at length and a larger count
		// makes it negative, and both fail validation.
		validatePositions(this.length - length, length);
		return bytes(this.length - length, length);
	}
	
	public int startWith(ByteString val) throws GPError
	{
		assertNotNull(val);
		int matchLength;
		// Returns how many leading bytes the two values share, not a boolean: 01 02 03 against 01
		// 02 FF gives 2, and an empty side gives 0.
		for (matchLength = 0; matchLength < length && matchLength < val.length && bytesBuffer[matchLength] == val.bytesBuffer[matchLength]; matchLength++);
		return matchLength;
	}
	
	public ByteString toBase64()
	{
		// The result holds the Base64 text as bytes, not the original data.
		return new ByteString(Base64Helper.encode(bytesBuffer).getBytes());
	}
	
	public ByteString toBcd() throws GPError
	{
		throw new GPError(this.getClass().getName(), GPError.UNSUPPORTED, -1, "Not implemented.");
	}
	
	public ByteString toBcd(int numberBytes) throws GPError
	{
		if (numberBytes <= 0) 
		{
			throw new GPError(this.getClass().getName(), GPError.INVALID_LENGTH, -1, "toBcd() Count bytes must be positive.");
		}
		
		ByteString r = this.toBcd();
		if (r.length > numberBytes)
		{
			return r.right(numberBytes);
		}
		else if (r.length < numberBytes)
		{
			byte[] buf = new byte[numberBytes];
			System.arraycopy(r.bytesBuffer, 0, buf, numberBytes - r.length, r.length);
			return new ByteString(buf);
		}
		else
		{
			return r;
		}
	}
	
	public ByteString toHex()
	{
		// The result holds the bytes of the hexadecimal text, not the original data.
		return new ByteString(StringHelper.getBytes(StringHelper.toHexString(bytesBuffer)));
	}
	
	public ByteString toHex(int numberBytes) throws GPError
	{
		if (numberBytes <= 0) 
		{
			throw new GPError(this.getClass().getName(), GPError.INVALID_LENGTH, -1, "toBcd() Count bytes must be positive.");
		}
		
		ByteString r = this.toHex();
		// Fits the text to numberBytes: longer text keeps its rightmost bytes, shorter text is
		// left-padded with 0x00 bytes rather than the character '0'; 4 text bytes fitted to 6 gain
		// two zero bytes in front.
		if (r.length > numberBytes)
		{
			return r.right(numberBytes);
		}
		else if (r.length < numberBytes)
		{
			byte[] buf = new byte[numberBytes];
			System.arraycopy(r.bytesBuffer, 0, buf, numberBytes - r.length, r.length);
			return new ByteString(buf);
		}
		else
		{
			return r;
		}
	}
	
	public int toSigned()
	{
		return toSigned(false);
	}
	
	// Packs up to 4 bytes into an int; fromStart treats the first byte as least significant.
	public int toSigned(boolean fromStart)
	{
		if (length == 0) return 0;
		int r = 0;
		if (fromStart)
		{
			for (int i = 0; i < 4; i++)
			{
				if (i >= length) return r;
				// Only the last byte read is sign-extended, so FF 01 gives 0x1FF = 511 and 01 FF
				// gives 0xFFFFFF01 = -255.
				int b = (i == Math.min(length, 4) - 1) ? bytesBuffer[i] : (bytesBuffer[i] & 0xFF);
				r = r | (b << (i * 8));	
			}
		}
		else
		{
			int i = length;
			if (length > 4) i = 4;
			int k = 0;		
			while (i > 0)
			{
				// Reads the first up to 4 bytes from right to left, sign-extending only the first
				// byte, so FF 01 gives -255 and 01 FF gives 511; bytes past the fourth are
				// ignored.
				int b = (i > 1) ? (bytesBuffer[i - 1] & 0xFF) : bytesBuffer[i - 1];
				r = r | (b << (k++ * 8));
				i--;
			}
		}
		
		return r;
	}
	
	@Override
	public String toString()
	{
		String r = "";
		try
		{
			// Falls back to an empty string when ASCII conversion fails, so this override never
			// throws GPError.
			r = toString(ByteString.ASCII);			
		}
		catch (GPError e)
		{
		}
		
		return r;
	}
	
	public String toString(int encoding) throws GPError
	{
		try
		{
			String result = null;
			
			switch (encoding)
			{
				case ByteString.BASE64:
					result = Base64Helper.encode(bytesBuffer);
					break;
				case ByteString.HEX:
					result = StringHelper.toHexString(bytesBuffer);
					break;
				case ByteString.ASCII:
					result = StringHelper.fromBytes(bytesBuffer);
					break;
				case ByteString.UTF8:
					result = StringHelper.fromBytes(bytesBuffer, StandardCharsets.UTF_8);
					break;
				case ByteString.CN:
					result = CompactNumericHelper.encode(bytesBuffer);
					break;
				default:
					throw new GPError(this.getClass().getName(), GPError.INVALID_ENCODING, -1, "Invalid encoding.");				
			}
			
			return result;		
		}
		catch (GPError e)
		{
			throw e;
		}
		catch (Exception e)
		{
			throw new GPError(e);
		}
	}
	
	public int toUnsigned()
	{
		return toUnsigned(false);
	}
	
	public int toUnsigned(boolean fromStart)
	{
		// Masks the signed result to the bytes actually read: FF 01 gives -255 signed and 0xFF01 =
		// 65281 unsigned. With 4 or more bytes no mask applies, so the result can still be
		// negative, and an empty value gives 0.
		int n = Math.min(length, 4);
		int r = toSigned(fromStart);
		return (n < 4) ? r & ((1 << (n * 8)) - 1) : r;
	}
	
	public byte[] getBytes()
	{
		// Returns the backing array itself, so changes made through it alter this value.
		return this.bytesBuffer;
	}
	
	private void assertNotNull(ByteString val) throws GPError
	{
		if (val == null) throw new GPError(this.getClass().getName(), GPError.ARGUMENTS_MISSING, -1, "Argument null.");
	}
	
	private void assertLengthEqual(ByteString val) throws GPError
	{
		assertNotNull(val);
		if (length != val.length) throw new GPError(this.getClass().getName(), GPError.INVALID_DATA, -1, "ByteString argument length is not agreed with this.");
	}
	
	private void validatePositions(int offset, int length) throws GPError
	{
		// Requires 0 <= offset < length even when the count is zero, then a non-negative count
		// that ends no later than length.
		if (offset < 0 || offset >= this.length)
		{
			throw new GPError(this.getClass().getName(), GPError.INVALID_INDEX, -1, "Offset '" + offset + "' is over the boundry");
		}
		
		if (length < 0)
		{
			throw new GPError(this.getClass().getName(), GPError.INVALID_LENGTH, -1, "Bytes count must be greater than or equal to zero.");
		}
		
		if (offset + length > this.length)
		{
			throw new GPError(this.getClass().getName(), GPError.INVALID_LENGTH, -1,"Number of bytes '" + length + "' from offset '" + offset + "' is over the boundry");
		}
	}
}
