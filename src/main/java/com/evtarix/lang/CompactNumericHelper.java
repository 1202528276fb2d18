/*
 * Maps between text in a BCD-like notation and bytes by swapping ';', '=' and '?' for the hex
 * digits B, D and F, and relies on StringHelper for the hex conversion.
 */
package com.evtarix.lang;

/**
 * 处理BCD(Compact Num)数字编码的辅助类
 *
 */
public class CompactNumericHelper {
	
	/**
	 * 解码BCD数字
	 */
	public static byte[] decode(String bcdText){
		// Odd-length text is padded with F before the separators are swapped. For example, "12=3"
		// becomes "12D3" and "123" becomes "123F". Empty text fails at charAt(0).
		if(bcdText.length() % 2 != 0){
			bcdText += "F";
		}
		if(bcdText.charAt(0) == ';'){
			bcdText = "B" + bcdText.substring(1);
		}
		for(int i = 0; i < bcdText.length(); i++){
			if(bcdText.charAt(i) == '='){
				String head = bcdText.substring(0, i) + "D";
				bcdText = head + bcdText.substring(i + 1, bcdText.length());
				break;
			}
		}
		if(bcdText.charAt(bcdText.length() - 1) == '?'){
			bcdText = bcdText.substring(0, bcdText.length() - 1) + "F";
		}
		byte[] bytes = StringHelper.parseHexString(bcdText);
		// Rejects the text unless parsing yielded one byte for every two characters.
		if(bytes.length != bcdText.length() / 2){
			throw new IllegalArgumentException("parameter with invalid Compact Numberic format.");
		}
		return bytes;
	}
	/**
	 * 编码为BCD数字
	 */
	public static String encode(byte[] hexBytes){
		String bcdText = StringHelper.toHexString(hexBytes);
		if(bcdText.charAt(0) == 'B'){
			bcdText = ";" + bcdText.substring(1);
		}
		for(int i = 0; i < bcdText.length(); i++){
			if(bcdText.charAt(i) == 'D'){
				String head = bcdText.substring(0, i) + "=";
				bcdText = head + bcdText.substring(i + 1, bcdText.length());
				break;
			}
		}
		if(bcdText.charAt(bcdText.length() - 1) == 'F'){
			bcdText = bcdText.substring(0, bcdText.length() - 1) + "?";
		}
		return bcdText;
	}
}
