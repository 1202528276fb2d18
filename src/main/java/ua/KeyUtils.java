package ua;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class KeyUtils {

	// the name the app's data is encrypted under: a SHA-256 of the app key and the device's random key
	public static String deriveKey(String appKey, String key) {
		try {
			byte[] digest = MessageDigest.getInstance("SHA-256").digest((appKey + key).getBytes(StandardCharsets.UTF_8));
			StringBuilder hex = new StringBuilder();
			for (byte b : digest) {
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
