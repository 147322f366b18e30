package com.spark.java;

/**
 * Byte and text conversions for the device frames: hex for logs, the 15-byte serial as text and
 * two-byte sensor values.
 */
public class HexToString {

	//字节转十六进制字符串(小写)
	public static String HextoStrhex(byte[] b, int num) {
		StringBuilder sb = new StringBuilder("");
		// num must not exceed b.length.
		for (int n = 0; n < num; n++) {
			// The mask keeps the byte unsigned: 0x80 gives "80" instead of "ffffff80", and 0x0A is
			// padded to "0a".
			String stmp = Integer.toHexString(b[n] & 0xFF);
			sb.append((stmp.length() == 1) ? "0" + stmp : stmp);
		}
		return sb.toString();
	}

	//字节按ASCII字符转字符串(设备SN)
	public static String HextoString(byte[] b, int num) {
		StringBuilder sb = new StringBuilder("");
		for (int n = 0; n < num; n++) {
			// Each byte becomes the char with the same code 0 to 255, so non-ASCII bytes are not
			// decoded as UTF-8.
			sb.append((char) (b[n] & 0xFF));
		}
		return sb.toString();
	}

	//两个字节转整数,高字节在前,无符号
	public static int byte2int(byte[] b) {
		// Reads only b[0] and b[1]: {0x01, 0x2C} gives 300, and {0xFF, 0xFF} gives 65535.
		return ((b[0] & 0xFF) << 8) | (b[1] & 0xFF);
	}
}
