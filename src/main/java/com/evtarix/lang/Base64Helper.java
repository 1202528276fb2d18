/*
 * Converts between byte arrays and standard Base64 text, using the A-Z, a-z, 0-9, '+' and '/'
 * alphabet with '=' padding.
 */
package com.evtarix.lang;

/**
 * 处理Base64编码文本的辅助类
 *
 */
public class Base64Helper {
	
	//Base64编码字典
	private static String base64Map = 
			"ABCDEFGHIJKLMNOPQRSTUVWXYZ" +
			"abcdefghijklmnopqrstuvwxyz" +
			"0123456789" +
			"+/";
	//Base64填充字符
	private static final char filling = '=';
	
	/**
	 * 将二进制数组转化为Base64编码文本
	 */
	public static String encode(byte[] data){
		if(data == null){
			throw new NullArgumentException("data");
		}
		if(data.length == 0){
			return "";
		}
		
		StringBuilder sb = new StringBuilder();
		int fillingCount = 0;
		// Each pass packs up to three bytes into a 24-bit value, with missing bytes read as 0, and
		// emits one character for each 6 bits, starting from the top.
		for(int i = 0; i < data.length; i += 3){
			byte byte0 = i + 0 < data.length ? data[i + 0] : 0;
			byte byte1 = i + 1 < data.length ? data[i + 1] : 0;
			byte byte2 = i + 2 < data.length ? data[i + 2] : 0;
			
			int u32Value = 0x00000000;
			u32Value = u32Value | (byte0 & 0xFF) << 16;
			u32Value = u32Value | (byte1 & 0xFF) << 8;
			u32Value = u32Value | (byte2 & 0xFF) << 0;
			
			// Only the last group can be short: one leftover byte gives fillingCount 2 and two
			// give 1. For example, {0x4D} packs to 0x4D0000, emits indexes 19 'T' and 16 'Q', then
			// adds '==' to give "TQ==".
			fillingCount = i + 3 >= data.length ? i + 3 - data.length : 0;
			for(int j = 0; j < (4 - fillingCount); j++){
				// Masking bits 18 to 23 before shifting keeps the index within 0..63, even though
				// the earlier shifts push bits above bit 23.
				int hi6Bits = (int)(u32Value & 0x00FC0000) >> 18;
				sb.append(Base64Helper.base64Map.charAt(hi6Bits));
				
				u32Value <<= 6;
			}
		}
		for(int i = 0; i < fillingCount; i++){
			sb.append(Base64Helper.filling);
		}
		return sb.toString();
	}
	
	/**
	 * 将Base64编码文本转化为二进制数组
	 */
	public static byte[] decode(String base64Text){
		if(base64Text == null){
			throw new NullArgumentException("base64Text");
		}
		// Empty text passes these checks and decodes to an empty array.
		if(base64Text.length() % 4 != 0){
			throw new IllegalArgumentException("Invalid input Base64 text length.");
		}
		
		// 字符串末位的'='个数，即填充数
		int fillingCount = 0;
		for(int i = base64Text.length() - 1; i >= 0; i--){
			if(base64Text.charAt(i) != Base64Helper.filling){
				break;
			}
			++fillingCount;
		}
		if(fillingCount > 2){
			throw new IllegalArgumentException("Invalid input Base64 text padding.");
		}
		// Every 4 characters carry 3 bytes, less one byte for each '=', so "TQ==" yields 1 byte.
		byte[] data = new byte[base64Text.length() / 4 * 3 - fillingCount];
		
		int index = 0;
		for(int i = 0; i < base64Text.length(); i += 4){
			char char0 = base64Text.charAt(i + 0);
			int map0 = Base64Helper.base64Map.indexOf(char0);
			if(map0 < 0){
				throw new IllegalArgumentException(
						String.format("Invalid input Base64 text charcater at %d.", i + 0));
			}
			char char1 = base64Text.charAt(i + 1);
			int map1 = Base64Helper.base64Map.indexOf(char1);
			if(map1 < 0){
				throw new IllegalArgumentException(
						String.format("Invalid input Base64 text charcater at %d.", i + 1));
			}
			
			char char2 = base64Text.charAt(i + 2);
			// '=' is accepted only as the third or fourth character of a group, and it counts as 0
			// bits.
			int map2 = char2 == Base64Helper.filling ? 0 : Base64Helper.base64Map.indexOf(char2);
			if(map2 < 0){
				throw new IllegalArgumentException(
						String.format("Invalid input Base64 text charcater at %d.", i + 2));
			}
			char char3 = base64Text.charAt(i + 3);
			int map3 = char3 == Base64Helper.filling ? 0 : Base64Helper.base64Map.indexOf(char3);
			if(map3 < 0){
				throw new IllegalArgumentException(
						String.format("Invalid input Base64 text charcater at %d.", i + 3));
			}
			
			int u32Value = 0x00000000;
			u32Value = u32Value | map0 << 18;
			u32Value = u32Value | map1 << 12;
			u32Value = u32Value | map2 << 6;
			u32Value = u32Value | map3 << 0;
			
			// Writes the top byte of the 24-bit value on each step. The index check drops the
			// padding bytes of the last group: "TQ==" rebuilds 0x4D0000 and keeps only 0x4D.
			for(int j = 0; j < 3 && index < data.length; j++){
				int hi8bits = (u32Value & 0x00FF0000) >> 16;
				data[index++] = (byte)(hi8bits & 0xFF);
				
				u32Value <<= 8;
			}
		}
		return data;
	}
	
}
