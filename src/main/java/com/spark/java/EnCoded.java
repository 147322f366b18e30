/*
 * Packs an 11-character phone, a password of at least 6 characters and a 15-character serial into
 * one interleaved byte layout and writes it as lowercase hex. deCodeData reverses that layout. It
 * stores the parts in the three static fields only when every part passes its character and length
 * checks. In the layout, bytes 0-17 take phone, password and serial characters in turn for
 * positions 0-5. Bytes 18-27 alternate phone and serial for positions 6-10, bytes 28-31 hold
 * serial positions 11-14, and bytes 32 onward hold the rest of the password.
 */
package com.spark.java;

import android.util.Log;

public class EnCoded {
	public static final String TAG = "EnCoded";
	public static String EnCodedphone = "";
	public static String EnCodedpwd = "";
	public static String EnCodedsn = "";

	public static String enCodedData(String phone, String pwd, String sn) {
		String afterEncode = "";
		// The size is 32 fixed bytes plus pwd.length() - 6 for the password tail, so an
		// 8-character pwd gives 34 bytes and 68 hex characters. A shorter phone, pwd or sn makes
		// charAt throw StringIndexOutOfBoundsException.
		int j = 26;
		j += pwd.length();
		byte[] byt = new byte[j];
		for (int i = 0; i < 6; i++)
		{
			char temp = phone.charAt(i);
			// The cast to byte keeps only the low 8 bits of each char.
			byt[i * 3 + 0] = (byte) temp;

			temp = pwd.charAt(i);
			byt[i * 3 + 1] = (byte) temp;

			temp = sn.charAt(i);
			byt[i * 3 + 2] = (byte) temp;
		}
		for (int i = 6; i < 11; i++)
		{
			char temp = phone.charAt(i);
			// For i = 6 the phone character lands at 18 and the serial character at 19; i = 10
			// gives 26 and 27.
			byt[18 + i - 6 + (i - 6) * 1 + 0] = (byte) temp;
			temp = sn.charAt(i);
			byt[18 + i - 6 + (i - 6) * 1 + 1] = (byte) temp;
		}
		for (int i = 11; i < 15; i++)
		{
			char temp = sn.charAt(i);
			byt[28 - 11 + i] = (byte) temp;
		}
		for (int i = 0; i < pwd.length() - 6; i++)
		{
			char temp = pwd.charAt(i + 6);
			byt[32 + i] = (byte) temp;

		}
		afterEncode = HextoStrhex(byt, j);
		// 编码结果含有密码，日志里只记录长度
		Log.i(TAG, "编码---------->" + afterEncode.length());
		return afterEncode;

	}

	public static boolean deCodeData(String str) {

		// Accepts only an even length of at least 64 characters, which is 32 bytes, the size for a
		// 6-character password.
		if (str.length() % 2 != 1 && str.length() >= 64) {
			int length = str.length() / 2;
			String phone = "";
			String Sn = "";
			String pwd = "";
			String dat = "";
			for (int i = 0; i < length; i++) {
				String ss = str.substring(0 + i * 2, 2 + i * 2);
				// A pair outside the listed digits and letters becomes the five letters error, so
				// dat then no longer has one character per byte.
				dat += strByteTostr(ss);
			}

			for (int i = 0; i < 6; i++) {
				phone += dat.substring(0 + i * 3, 1 + i * 3);
				pwd += dat.substring(1 + i * 3, 2 + i * 3);
				Sn += dat.substring(2 + i * 3, 3 + i * 3);
			}
			for (int i = 6; i < 11; i++) {
				phone += dat.substring(18 + (i - 6) * 2, 18 + (i - 6) * 2 + 1);
				Sn += dat.substring(18 + 1 + (i - 6) * 2, 18 + 1 + (i - 6) * 2 + 1);
			}
			for (int i = 11; i < 15; i++) {
				Sn += dat.substring(28 + i - 11, 28 + i - 11 + 1);
			}
			// The bytes past the 32 fixed ones are the password tail, so 68 hex characters (34
			// bytes) give 2 more password characters.
			for (int i = 0; i < length - 32; i++) {
				pwd += dat.substring(32 + i, 32 + i + 1);
			}
			// Phone must be 11 digits, pwd at least 6 letters or digits, and serial 15 letters or
			// digits; otherwise the static fields keep their old values and false is returned.
			if (phone.replaceAll("[0-9]", "").length() == 0 && phone.length() == 11
					&& pwd.replaceAll("[0-9]", "").replaceAll("[a-zA-Z]", "").length() == 0 && pwd.length() >= 6
					&& Sn.replaceAll("[0-9]", "").replaceAll("[a-zA-Z]", "").length() == 0 && Sn.length() == 15) {
				EnCodedphone = phone;
				EnCodedpwd = pwd;
				EnCodedsn = Sn;
				return true;
			}
		}

		return false;
	}

	private static String HextoStrhex(byte[] b, int num) {
		StringBuilder sb = new StringBuilder("");
		for (int n = 0; n < num; n++) {
			// Masking with 0xFF avoids sign extension, and a one-digit result gets a leading zero,
			// so 10 becomes 0a.
			String stmp = Integer.toHexString(b[n] & 0xFF);
			sb.append((stmp.length() == 1) ? "0" + stmp : stmp);
		}
		return sb.toString();
	}

	/**
	 * Maps a two-character hex pair to one digit or letter, accepting either case for the hex
	 * letter in pairs such as 4a; any other pair returns the string error.
	 */
	private static String strByteTostr(String str) {

		if (str.equals("30"))
			return "0";
		if (str.equals("31"))
			return "1";
		if (str.equals("32"))
			return "2";
		if (str.equals("33"))
			return "3";
		if (str.equals("34"))
			return "4";
		if (str.equals("35"))
			return "5";
		if (str.equals("36"))
			return "6";
		if (str.equals("37"))
			return "7";
		if (str.equals("38"))
			return "8";
		if (str.equals("39"))
			return "9";

		if (str.equals("41"))
			return "A";
		if (str.equals("42"))
			return "B";
		if (str.equals("43"))
			return "C";
		if (str.equals("44"))
			return "D";
		if (str.equals("45"))
			return "E";
		if (str.equals("46"))
			return "F";
		if (str.equals("47"))
			return "G";
		if (str.equals("48"))
			return "H";
		if (str.equals("49"))
			return "I";
		if (str.equals("4a") || str.equals("4A"))
			return "J";
		if (str.equals("4b") || str.equals("4B"))
			return "K";
		if (str.equals("4c") || str.equals("4C"))
			return "L";
		if (str.equals("4d") || str.equals("4D"))
			return "M";
		if (str.equals("4e") || str.equals("4E"))
			return "N";
		if (str.equals("4f") || str.equals("4F"))
			return "O";
		if (str.equals("50"))
			return "P";
		if (str.equals("51"))
			return "Q";
		if (str.equals("52"))
			return "R";
		if (str.equals("53"))
			return "S";
		if (str.equals("54"))
			return "T";
		if (str.equals("55"))
			return "U";
		if (str.equals("56"))
			return "V";
		if (str.equals("57"))
			return "W";
		if (str.equals("58"))
			return "X";
		if (str.equals("59"))
			return "Y";
		if (str.equals("5A") || str.equals("5a"))
			return "Z";

		if (str.equals("61"))
			return "a";
		if (str.equals("62"))
			return "b";
		if (str.equals("63"))
			return "c";
		if (str.equals("64"))
			return "d";
		if (str.equals("65"))
			return "e";
		if (str.equals("66"))
			return "f";
		if (str.equals("67"))
			return "g";
		if (str.equals("68"))
			return "h";
		if (str.equals("69"))
			return "i";
		if (str.equals("6a") || str.equals("6A"))
			return "j";
		if (str.equals("6b") || str.equals("6B"))
			return "k";
		if (str.equals("6c") || str.equals("6C"))
			return "l";
		if (str.equals("6d") || str.equals("6D"))
			return "m";
		if (str.equals("6e") || str.equals("6E"))
			return "n";
		if (str.equals("6f") || str.equals("6F"))
			return "o";
		if (str.equals("70"))
			return "p";
		if (str.equals("71"))
			return "q";
		if (str.equals("72"))
			return "r";
		if (str.equals("73"))
			return "s";
		if (str.equals("74"))
			return "t";
		if (str.equals("75"))
			return "u";
		if (str.equals("76"))
			return "v";
		if (str.equals("77"))
			return "w";
		if (str.equals("78"))
			return "x";
		if (str.equals("79"))
			return "y";
		if (str.equals("7A") || str.equals("7a"))
			return "z";
		return "error";
	}
}
