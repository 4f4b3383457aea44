/*
 * Checks how parse8583 reads a decrypted sign-on reply (type 0) under TMK. With response code 00
 * and correct check values it stores PIK and MAK in ParseMsg's static fields; otherwise it returns
 * false and leaves them null. The helpers build the reply in the layout the parser expects,
 * encrypting the keys under TMK with MacUtils.desecb. clear() resets the statics, because
 * parse8583 writes them and each test checks them.
 */
package com.cylalix.qd.pay.cardmanage.bindcard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.cylalix.qd.pay.cardmanage.bindcard.ac.MacUtils;

import java.nio.charset.StandardCharsets;
import java.util.HexFormat;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ParseMsgTest {

	public static final String TMK = "11223344556677888877665544332211";
	public static final String PIK16 = "A1B2C3D4E5F60718293A4B5C6D7E8F90";
	public static final String MAK = "1A2B3C4D5E6F7081";

	private static String ascii(String s) {
		// Gives the uppercase hex of the ASCII bytes, so ascii("55") gives 3535.
		return HexFormat.of().withUpperCase().formatHex(s.getBytes(StandardCharsets.US_ASCII));
	}

	private static String checkValue(String key, int zeroDigits) {
		// The check value is the first 8 hex digits of a zero string, as long as the key,
		// encrypted under that key.
		return MacUtils.desecb(key, "0".repeat(zeroDigits), 0).substring(0, 8);
	}

	/**
	 * Field 62 as parse8583 reads it: a 16-byte PIK gives the 40-byte form (PIK, its check value,
	 * MAK, 8 bytes it skips, the MAK's check value), an 8-byte PIK the 24-byte form.
	 */
	public static String field62(String pik, String mak) {
		// For the 16-byte PIK this gives 32 + 8 + 16 + 16 + 8 = 80 hex digits, or 40 bytes; for an
		// 8-byte PIK it gives 16 + 8 + 16 + 8 = 48 digits, or 24 bytes.
		return MacUtils.desecb(TMK, pik, 0) + checkValue(pik, pik.length()) + MacUtils.desecb(TMK, mak, 0)
				+ (pik.length() == 32 ? "0000000000000000" : "") + checkValue(mak, 16);
	}

	/**
	 * A decrypted sign-on reply: length, TPDU, header and type (30 digits), the bitmap, then the
	 * fields 11 12 13 32 37 39 41 42 60 62 in the layouts parse8583 reads for a check-in.
	 */
	public static String signOnReply(String code, String f62) {
		// Pairs of field number and encoded value, in rising order because the body is appended in
		// this order; field 62 is prefixed with its byte count in four digits, 0040 for the
		// 40-byte form.
		Object[] fields = {11, "000123", 12, "120000", 13, "0131", 32, "0812345678", 37, ascii("123456789012"),
				39, ascii(code), 41, ascii("12345678"), 42, ascii("123456789012345"),
				60, "0011000000010030", 62, String.format("%04d", f62.length() / 2) + f62};
		long bitmap = 0;
		StringBuilder body = new StringBuilder();
		for (int i = 0; i < fields.length; i += 2) {
			// Field n sets bit 64 - n, so field 1 would be the top bit; these ten fields give the
			// bitmap 003800010AC00014.
			bitmap |= 1L << (64 - (Integer) fields[i]);
			body.append(fields[i + 1]);
		}
		return "003C6000010002602100000000" + "0810" + String.format("%016X", bitmap) + body;
	}

	private final ParseMsg parser = new ParseMsg(RuntimeEnvironment.getApplication());

	@Before
	public void clear() {
		ParseMsg.PIK = ParseMsg.MAK = ParseMsg.responseCode = null;
	}

	@Test
	public void successWithValidCheckValuesGivesTheKeys() {
		assertTrue(parser.parse8583(signOnReply("00", field62(PIK16, MAK)), 0, TMK));
		assertEquals(PIK16, ParseMsg.PIK);
		assertEquals(MAK, ParseMsg.MAK);
	}

	@Test
	public void otherResponseCodeGivesFalseAndTheCode() {
		assertFalse(parser.parse8583(signOnReply("55", field62(PIK16, MAK)), 0, TMK));
		assertEquals("55", ParseMsg.responseCode);
		// A refused reply stores no keys.
		assertNull(ParseMsg.PIK);
	}

	@Test
	public void wrongMakCheckValueGivesFalse() {
		String f62 = field62(PIK16, MAK);
		// Index 72 is the first digit of the MAK's check value, since 32 + 8 + 16 + 16 hex digits
		// precede it; it becomes 1 if it was 0 and 0 otherwise, so it always differs.
		f62 = f62.substring(0, 72) + (f62.startsWith("0", 72) ? "1" : "0") + f62.substring(73);
		assertFalse(parser.parse8583(signOnReply("00", f62), 0, TMK));
		assertNull(ParseMsg.MAK);
	}
}
