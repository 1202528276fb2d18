/*
 * String helpers: null and empty checks, joining path segments, converting bytes to and from hex
 * text, and converting between strings and bytes with windows-1252 as the default charset.
 */
package com.evtarix.lang;

import java.nio.charset.Charset;

public class StringHelper {
	public static final String empty = "";
	private static final char[] hexArray = "0123456789ABCDEF".toCharArray();
	public static final Charset windows1252Charset = Charset.forName("windows-1252");

	/**
	 * 是否为 null 或为空字符串
	 * @param str 要判断的字符串
	 * @return 结果
	 */
	public static boolean isNullOrEmpty(String str){
		return str == null || str.isEmpty();
	}
	
	/**
	 * Skips null and empty segments and adds separator only where neither side already has one;
	 * with '/' the segments "a", "b/", "c" give "a/b/c", while "a/" and "/b" give "a//b".
	 */
	public static String appendPath(char separator, String ...paths) {
		StringBuilder sb = new StringBuilder();
		for(int i = 0; i < paths.length; i++) {
			String path = paths[i];
			if (!isNullOrEmpty(path)) {
				if (sb.length() > 0 && sb.charAt(sb.length() - 1) != separator && path.charAt(0) != separator) {
					sb.append(separator);
				}
				sb.append(path);
			}
		}
		return sb.toString();
	}
	
	/**
	 * null 转 ""，非 null 不变。
	 * @param str 要转换的字符串
	 * @return  结果
	 */
	public static String valueOf(String str){
		return str==null ? StringHelper.empty : str;
	}

	public static String toHexString(byte[] bytes) {
		return toHexString(bytes, null);
	}
	
	/**
	 * 转为 16 进制编码的字符串。
	 * @param bytes 字节数组
	 * @param separator 分隔符，为空则不以分隔符分开每字节。
	 * @return 结果
	 * @throws NullArgumentException 参数 {@code bytes} 为空。
	 */
	public static String toHexString(byte[] bytes, String separator) {
		if (bytes == null) {
			throw new NullArgumentException("bytes");
		}
		if (bytes.length == 0) {
			return "";
		}
		if (separator == null) {
			separator = empty;
		}
		
	    // Capacity is two characters per byte plus one separator between bytes; three bytes with
	    // ":" need (1 + 2) * 3 - 1 = 8.
	    StringBuilder hexChars = new StringBuilder((separator.length() + 2) * bytes.length - separator.length());
	    for (int i = 0; i < bytes.length; i ++) {
	    	if (i > 0) {
	    		if (!isNullOrEmpty(separator)) {
	    			hexChars.append(separator);
	    		}
	    	}
	    	// Masking with 0xFF makes negative bytes 0 to 255 before the two nibbles are looked
	    	// up, so -1 becomes "FF".
	    	int v = bytes[i] & 0xFF;
	        hexChars.append(hexArray[v >>> 4]);
	        hexChars.append(hexArray[v & 0x0F]);
	    }
	    return hexChars.toString();
	}
	
	/**
	 * 解析 16 进制编码的字符串为字节数组，字符串以两位为一个分割。
	 */
	public static byte[] parseHexString(String hexString) {
		if (hexString == null) {
			throw new NullArgumentException("bytes");
		}
		int length = hexString.length();
		if (length % 2 != 0) {
			throw new IllegalArgumentException("Hex String length is not multiple of 2.");
		} 
		// Each pair of characters forms one byte, the first character giving the high nibble.
		byte[] bytes = new byte[length/2];
		for(int i = 0; i < length; i += 2) {
			bytes[i / 2] = (byte) ((Character.digit(hexString.charAt(i), 16) << 4) 
					+ Character.digit(hexString.charAt(i + 1), 16));
		}
		return bytes;
	}
	
	public static byte[] getBytes(String str) {
		return getBytes(str, null);
	}
	
	/**
	 * 转字串为字节串
	 * @param str 字串
	 * @param charset 字符编码，为空则用 windows-1252 编码。
	 */
	public static byte[] getBytes(String str, Charset charset) {
		return str.getBytes(charset == null ? windows1252Charset : charset);
	}
	
	public static String fromBytes(byte[] byteData) {
		return fromBytes(byteData, null);
	}
	
	/**
	 * 转字节串为字串
	 * @param charset - 字符编码，为空则用 windows-1252 编码。
	 */
	public static String fromBytes(byte[] byteData, Charset charset) {
		charset = charset == null ? windows1252Charset : charset;
		return new String(byteData, charset);
	}
}
