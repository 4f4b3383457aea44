/*
 * Checks how UPReq.parse8583 reads a sign-on (check-in) reply built by ParseMsgTest.signOnReply
 * around a field 62 from ParseMsgTest.field62. The anonymous subclass stubs out execute, buildReq
 * and processRsp, so parse8583 is the only real code run. A "00" reply yields true and fills
 * responseCode, PIK and MAK; any other code yields false with the code kept and PIK left null; a
 * field 62 altered by one character is rejected as well.
 */
package com.cylalix.qd.pay.cardmanage.bindcard.ac;

import static com.cylalix.qd.pay.cardmanage.bindcard.ParseMsgTest.MAK;
import static com.cylalix.qd.pay.cardmanage.bindcard.ParseMsgTest.TMK;
import static com.cylalix.qd.pay.cardmanage.bindcard.ParseMsgTest.field62;
import static com.cylalix.qd.pay.cardmanage.bindcard.ParseMsgTest.signOnReply;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UPReqTest {

	private static final String PIK8 = "0F1E2D3C4B5A6978";

	private final UPReq checkIn = new UPReq(RuntimeEnvironment.getApplication(), null, UPReq.STEP_CHKIN) {
		{
			// Instance initializer: the inherited pinKey is set to TMK before any test calls
			// parse8583.
			pinKey = TMK;
		}

		@Override
		public void execute() {
		}

		@Override
		protected String buildReq() {
			return null;
		}

		@Override
		protected void processRsp(String rsp) {
		}
	};

	@Test
	public void successWithValidCheckValuesGivesTheKeys() {
		assertTrue(checkIn.parse8583(signOnReply("00", field62(PIK8, MAK)), UPReq.STEP_CHKIN));
		assertEquals("00", checkIn.responseCode);
		assertEquals(PIK8, checkIn.PIK);
		assertEquals(MAK, checkIn.MAK);
	}

	@Test
	public void otherResponseCodeGivesFalseAndTheCode() {
		assertFalse(checkIn.parse8583(signOnReply("96", field62(PIK8, MAK)), UPReq.STEP_CHKIN));
		assertEquals("96", checkIn.responseCode);
		assertNull(checkIn.PIK);
	}

	@Test
	public void wrongPikCheckValueGivesFalse() {
		String f62 = field62(PIK8, MAK);
		// Replaces the character at index 16 with one that always differs from it ('0' becomes
		// '1', anything else becomes '0'), so field 62 is off by exactly one character.
		f62 = f62.substring(0, 16) + (f62.startsWith("0", 16) ? "1" : "0") + f62.substring(17);
		assertFalse(checkIn.parse8583(signOnReply("00", f62), UPReq.STEP_CHKIN));
		assertNull(checkIn.PIK);
	}
}
