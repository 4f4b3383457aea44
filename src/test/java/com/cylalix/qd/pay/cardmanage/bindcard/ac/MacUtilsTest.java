package com.cylalix.qd.pay.cardmanage.bindcard.ac;

import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HexFormat;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

public class MacUtilsTest {

	@Test
	public void calcMacIsTheUnionPayEcbMac() throws Exception {
		HexFormat hex = HexFormat.of().withUpperCase();
		String key = "0123456789ABCDEFFEDCBA9876543210";
		String src = "0200702406C020C09A11166222021234567890123"; // 41 digits: the last block is zero-filled

		// XOR of the zero-filled 8-byte blocks, as upper-case hex text
		byte[] data = Arrays.copyOf(hex.parseHex(src + "0"), 24);
		byte[] xor = new byte[8];
		for (int i = 0; i < data.length; i++) {
			xor[i % 8] ^= data[i];
		}
		byte[] text = hex.formatHex(xor).getBytes(StandardCharsets.US_ASCII);
		// first half encrypted under the double-length key (K1 K2 K1), XOR the second half, encrypted again
		Cipher des3 = Cipher.getInstance("DESede/ECB/NoPadding");
		des3.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(hex.parseHex(key + key.substring(0, 16)), "DESede"));
		byte[] block = des3.doFinal(text, 0, 8);
		for (int i = 0; i < 8; i++) {
			block[i] ^= text[8 + i];
		}
		String first8 = hex.formatHex(des3.doFinal(block)).substring(0, 8);

		assertEquals(hex.formatHex(first8.getBytes(StandardCharsets.US_ASCII)), MacUtils.calcMac(src, key));
	}
}
