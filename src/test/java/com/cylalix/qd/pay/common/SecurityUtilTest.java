package com.cylalix.qd.pay.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class SecurityUtilTest {

	@Test
	public void decodeUndoesEncodeForAsciiAndChineseText() {
		// "倀" is E5 80 80 in UTF-8: data bytes 80 right before the 80 padding; 8 bytes pad a whole block
		for (String text : new String[] {"支付密码倀", "12345678"}) {
			String cipher = SecurityUtil.encode(text);
			assertNotEquals(Utils.hexEncode(text.getBytes()), cipher);
			assertEquals(0, cipher.length() % 16);
			assertEquals(text, SecurityUtil.decode(cipher));
		}
	}

	@Test
	public void decodeOfABrokenCipherIsNull() {
		assertNull(SecurityUtil.decode("ABC"));
	}
}
