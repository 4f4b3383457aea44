/*
 * encode hex-encodes the UTF-8 text, pads it with JsonOperation.padding80 and runs MacUtils.desecb
 * in mode 0 under the fixed key. decode runs mode 1, then cuts the hex at the padding marker and
 * turns the rest back into UTF-8 text.
 */
package com.cylalix.qd.pay.common;

import com.cylalix.qd.pay.cardmanage.bindcard.ac.MacUtils;

import java.nio.charset.StandardCharsets;

/**
 * 静态密钥加解密（JsonOperation.isStaticKey 时使用）：文本转16进制、补80，再以静态密钥做3DES ECB。
 */
public class SecurityUtil {

	private static final String STATIC_KEY = "0123456789ABCDEFFEDCBA9876543210";

	public static String encode(String text) {
		String hex = Utils.hexEncode(text.getBytes(StandardCharsets.UTF_8));
		return MacUtils.desecb(STATIC_KEY, JsonOperation.padding80(hex), 0);
	}

	/**
	 * 返回 null 表示密文无效
	 */
	public static String decode(String cipher) {
		String hex = MacUtils.desecb(STATIC_KEY, cipher, 1);
		if (hex == null) {
			return null;
		}
		// Looks for the last 80 at an even index. For 31808000, the last match at 4 is kept,
		// giving 3180. For 38080000, the matches at 3 and 1 are both odd, so the result is null.
		int end = hex.lastIndexOf("80");
		// padding80 只在末尾补 80 和若干 00，80 必然落在字节边界上
		while (end > 0 && end % 2 != 0) {
			end = hex.lastIndexOf("80", end - 1);
		}
		if (end < 0) {
			return null;
		}
		return new String(JsonOperation.hexToBytes(hex.substring(0, end)), StandardCharsets.UTF_8);
	}
}
