/*
 * Round-trips text through EncodeUtils. One run uses a short JSON string with non-ASCII
 * characters, the other a text of about 40000 characters whose cipher spans several chunks. An
 * empty input and a null cipher both give null.
 */
package com.cylalix.qd.encode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EncodeUtilsTest {

	@Test
	public void roundTripShortAndChunked() {
		String text = "{\"SN\":\"8810011200000035\",\"CARDNAME\":\"建设银行\"}";
		assertEquals(text, EncodeUtils.decodeDataToText(EncodeUtils.encodeDataFromText(text)));
		StringBuilder b = new StringBuilder();
		// Appends "0,1,2,..." until the length reaches 40000 characters, so the cipher is far
		// longer than one chunk.
		for (int i = 0; b.length() < 40000; i++) {
			b.append(i).append(',');
		}
		String cipher = EncodeUtils.encodeDataFromText(b.toString());
		// over 51200 hex digits: decoded in chunks, each behind the first chunk's header
		assertTrue(cipher.length() > 120000);
		assertEquals(b.toString(), EncodeUtils.decodeDataToText(cipher));
		// Empty text encodes to null, not to an empty cipher.
		assertNull(EncodeUtils.encodeDataFromText(""));
		assertNull(EncodeUtils.decodeDataToText(null));
	}
}
