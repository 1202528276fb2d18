package com.evtarix.util;

import java.nio.ByteBuffer;
import java.util.UUID;

public class UUIDHelper {
	
	public static final UUID empty = UUID.fromString("00000000-0000-0000-0000-000000000000");
	
	/**
	 * Writes the mixed-endian GUID layout: the first three fields little-endian, the last eight
	 * bytes big-endian. E.g. 00112233-4455-6677-8899-aabbccddeeff gives 33 22 11 00 55 44 77 66 88
	 * 99 aa bb cc dd ee ff.
	 */
	public static final byte[] toByteArray(UUID source) {
		ByteBuffer byteBuffer = ByteBuffer.wrap(new byte[16]);
		long mostSigBits = source.getMostSignificantBits();
		// Set first 4 bytes in little-endian order
		byteBuffer.put((byte) ((mostSigBits >>> 32) & 0xFF));
		byteBuffer.put((byte) ((mostSigBits >>> 40) & 0xFF));
		byteBuffer.put((byte) ((mostSigBits >>> 48) & 0xFF));
		byteBuffer.put((byte) ((mostSigBits >>> 56) & 0xFF));
		// Set next 2 bytes in little-endian order
		byteBuffer.put((byte) ((mostSigBits >>> 16) & 0xFF));
		byteBuffer.put((byte) ((mostSigBits >>> 24) & 0xFF));
		// Set next 2 bytes in little-endian order
		byteBuffer.put((byte) ((mostSigBits >>> 0) & 0xFF));
		byteBuffer.put((byte) ((mostSigBits >>> 8) & 0xFF));
		//Set last 8 bytes
		byteBuffer.putLong(source.getLeastSignificantBits());
		//Return the bytes
		return byteBuffer.array();
	}
}
