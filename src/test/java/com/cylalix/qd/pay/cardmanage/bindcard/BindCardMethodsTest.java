package com.cylalix.qd.pay.cardmanage.bindcard;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class BindCardMethodsTest {

	@Test
	public void shortCsnIsTheAsciiSumOfEachOfSixTriplesModTen() {
		// 012: 147, 345: 156, 678: 165, 9AB: 188, CDE: 204, FGH: 213; the rest is ignored
		assertEquals("765843", BindCardMethods.calcShortCSN("0123456789ABCDEFGHIJ"));
	}

	@Test
	public void buildDataFramesTheDataWithItsByteLengthAndLrc() {
		// LRC of 02 AB 00 00 00 02 01 02 is A8
		assertEquals("02AB000000020102A803", BindCardMethods.buildData("AB", "0102"));
	}

	@Test
	public void makeBitmapSetsBitNForFieldNAndSkipsIndexZero() {
		byte[] fields = new byte[65];
		fields[0] = 1;
		fields[3] = fields[11] = fields[39] = fields[62] = 1;
		assertEquals("2020000002000004", BindCardMethods.makeBitmap(fields));
	}
}
