/*
 * Static helpers for timestamps, hex and binary strings, XOR and LRC. hexEncode relies on
 * JsonOperation.bytesToHexString and upper-cases its output.
 */
package com.cylalix.qd.pay.common;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Utils {

	/**
	 * 当前时间，格式 yyyyMMddHHmmss（14位）
	 */
	public static String getSubmitTime() {
		// Uses the default time zone; a new formatter is made on each call, since SimpleDateFormat
		// instances are not thread-safe.
		return new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date());
	}

	/**
	 * byte[] 转大写16进制字符串
	 */
	public static String hexEncode(byte[] data) {
		return JsonOperation.bytesToHexString(data).toUpperCase(Locale.US);
	}

	/**
	 * 按位异或，长度取较短者
	 */
	public static byte[] xor(byte[] a, byte[] b) {
		byte[] out = new byte[Math.min(a.length, b.length)];
		for (int i = 0; i < out.length; i++) {
			out[i] = (byte) (a[i] ^ b[i]);
		}
		return out;
	}

	/**
	 * 所有字节的异或
	 */
	public static byte calcLRC(byte[] data) {
		// An empty array gives 0. For {0x01, 0x03}, 0x01 ^ 0x03 gives 0x02.
		byte lrc = 0;
		for (byte b : data) {
			lrc ^= b;
		}
		return lrc;
	}

	/**
	 * 16进制转二进制字符串，"3F" 得 "00111111"
	 */
	public static String convertHexToBin(String hex) {
		StringBuilder sb = new StringBuilder(hex.length() * 4);
		for (int i = 0; i < hex.length(); i++) {
			// Character.digit gives -1 for a non-hex character. toBinaryString(-1) is 32 ones, so
			// the substring below then throws StringIndexOutOfBoundsException.
			String bin = Integer.toBinaryString(Character.digit(hex.charAt(i), 16));
			sb.append("0000".substring(bin.length())).append(bin);
		}
		return sb.toString();
	}

	/**
	 * 二进制字符串转大写16进制，每4位一个字符，不足4位的尾部补0
	 */
	public static String convertBinToHex(String bin) {
		StringBuilder sb = new StringBuilder(bin.length() / 4 + 1);
		for (int i = 0; i < bin.length(); i += 4) {
			String part = bin.substring(i, Math.min(i + 4, bin.length()));
			// A short last group is padded on the right: "101" becomes "1010", which gives A.
			while (part.length() < 4) {
				part += "0";
			}
			// Each group is 0 to 15, so toHexString always adds exactly one character.
			sb.append(Integer.toHexString(Integer.parseInt(part, 2)));
		}
		return sb.toString().toUpperCase(Locale.US);
	}
}
