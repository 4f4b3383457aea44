package com.cylalix.qd.pay.common;

import java.security.SecureRandom;
import java.util.Locale;

public class CommonMethods {

	private static final SecureRandom random = new SecureRandom();

	/**
	 * 整数转大写16进制，左补0到 width 位；例如 Int2HexStr(10, 2) 得 "0A"
	 */
	public static String Int2HexStr(int value, int width) {
		return pad(Integer.toHexString(value).toUpperCase(Locale.US), width);
	}

	/**
	 * 整数转十进制字符串，左补0到 width 位（8583 的 BCD 长度）；例如 convertInt2String(12, 4) 得 "0012"
	 */
	public static String convertInt2String(int value, int width) {
		return pad(String.valueOf(value), width);
	}

	/**
	 * 8字节随机数，16位16进制
	 */
	public static String yieldHexRand() {
		byte[] rand = new byte[8];
		random.nextBytes(rand);
		return Utils.hexEncode(rand);
	}

	/**
	 * 大端两字节转 short：{0x01, 0x04} 得 0x0104
	 */
	public static short bytesToShort(byte[] b) {
		return (short) (((b[0] & 0xff) << 8) | (b[1] & 0xff));
	}

	private static String pad(String s, int width) {
		StringBuilder sb = new StringBuilder();
		for (int i = s.length(); i < width; i++) {
			sb.append('0');
		}
		return sb.append(s).toString();
	}
}
