/*
 * Checks card-number masking and grouping, and the amount helpers. Decimals are cut off, not
 * rounded, and a missing integer or fraction part is read as zero. formatTime lays out a
 * yyyyMMddHHmmss prefix.
 */
package com.cylalix.qd.pay.common;

import static com.cylalix.qd.pay.common.FinancialMethods.toNormalNumber;
import static com.cylalix.qd.pay.common.FinancialMethods.yuanToFen;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class FinancialMethodsTest {

	@Test
	public void cardNumbersAreMaskedAndGroupedWithoutTheirSpaces() {
		// Spaces are dropped first, then the 16 digits keep 4 at each end with 8 asterisks
		// between.
		assertEquals("6222********7890", FinancialMethods.hideBankNum(" 6222 0212 3456 7890"));
		assertEquals("6222 0212 345", FinancialMethods.formatBankNum("6222 0212345"));
	}

	@Test
	public void toNormalNumberTruncatesToTwoDecimals() {
		assertEquals("0.00", toNormalNumber(null));
		assertEquals("0.00", toNormalNumber("."));
		assertEquals("0.50", toNormalNumber(".5"));
		// ".123" gives "0.12": extra digits are cut off, so "12.345" below gives "12.34", not
		// "12.35".
		assertEquals("0.12", toNormalNumber(".123"));
		assertEquals("5.00", toNormalNumber("5."));
		assertEquals("5.10", toNormalNumber("5.1"));
		assertEquals("12.34", toNormalNumber("12.345"));
		assertEquals("12.00", toNormalNumber("12"));
	}

	@Test
	public void yuanToFenTruncatesThenRoundsAwayFloatError() {
		assertEquals(0L, yuanToFen(""));
		// 0.29 * 100 in double arithmetic is 28.999999999999996, so the result must be rounded to
		// reach 29.
		assertEquals(29L, yuanToFen("0.29"));
		// "1.005" is cut to 1.00 before conversion, so it gives 100 fen and never 101.
		assertEquals(100L, yuanToFen("1.005"));
		assertEquals(50L, yuanToFen(".5"));
		assertEquals(1200L, yuanToFen("12"));
	}

	@Test
	public void formatTimeLaysOutTheFirstFourteenDigits() {
		// The trailing "00" after the fourteenth digit is ignored.
		assertEquals("2024-01-31 23:59:58", FinancialMethods.formatTime("2024013123595800"));
	}
}
