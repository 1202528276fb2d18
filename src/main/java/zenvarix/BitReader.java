/*
 * Reads bit fields of up to 63 bits from a byte stream, buffering bytes in a long. In
 * little-endian order each byte is added above the bits already held and fields are taken from the
 * bottom. In big-endian order each byte is shifted in at the bottom and fields are taken from the
 * top of the unread part.
 */
package zenvarix;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteOrder;

public class BitReader implements Closeable {
	public final InputStream input;
    public final ByteOrder byteOrder;
	
	public long bitBuffer = 0;
	public int bitCount = 0;
	/**
	 * bitMasks[n] has the low n bits set, so bitMasks[3] is 7 and bitMasks[0] is 0.
	 */
	public static final long[] bitMasks = new long[64];
	static {
		for (int i = 1; i <= 63; i++)
			bitMasks[i] = (bitMasks[i-1]<<1)+1;
	}

	public BitReader(InputStream input, ByteOrder byteOrder) {
		this.input = input;
		this.byteOrder = byteOrder;
	}

	public long readBits(int count) throws IOException {
		if (count < 0 || count > 63)
			throw new IllegalArgumentException(
					"count must not be negative or greater than 63"
					);

		while (bitCount < count) {
			long newByte = input.read();
			// At end of stream the read result, -1, is returned and the bits already buffered
			// stay.
			if (newByte < 0)
				return newByte;
            if (byteOrder == ByteOrder.LITTLE_ENDIAN) {
                bitBuffer |= (newByte << bitCount);
            } else { // BIG_ENDIAN
                bitBuffer = (bitBuffer << 8) | newByte;
            }
			bitCount += 8;
		}

        long bits;
		if (byteOrder == ByteOrder.LITTLE_ENDIAN) {
            bits = bitBuffer & bitMasks[count];
            bitBuffer >>>= count;
        } else { // BIG_ENDIAN
            // With bitCount 8 holding 0xA5, reading 4 bits gives (0xA5 >> 4) & 15 = 0xA.
            bits = (bitBuffer >> (bitCount - count)) & bitMasks[count];
		}
		bitCount -= count;
		return bits;
	}

	@Override
	public void close() throws IOException {
		input.close();
	}
	
}
