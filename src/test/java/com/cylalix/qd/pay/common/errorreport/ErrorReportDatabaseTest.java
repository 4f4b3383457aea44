/*
 * Exercises the error-report table. addErrorInfo stores a row whose count is taken from the
 * ErrorInfo (0 here). getErrorList(true) lists rows with count 0, and getErrorList(false) lists
 * retried ones. updateErrorData replaces a row's JSON and raises its count to 1, moving it to the
 * retried list. deleteErrorInfo removes a row by key.
 */
package com.cylalix.qd.pay.common.errorreport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ErrorReportDatabaseTest {

	/**
	 * Expects key, JSON and count as flat triples, one per row in list order; the row count is the
	 * argument count divided by 3.
	 */
	private static void assertRows(List<ErrorInfo> rows, String... keyJsonNum) {
		assertEquals(keyJsonNum.length / 3, rows.size());
		for (int i = 0; i < rows.size(); i++) {
			assertEquals(keyJsonNum[3 * i], rows.get(i).getKey());
			assertEquals(keyJsonNum[3 * i + 1], rows.get(i).getJson());
			assertEquals(Integer.parseInt(keyJsonNum[3 * i + 2]), rows.get(i).getNum());
		}
	}

	@Test
	public void reportsMoveFromFirstToRetriedOnUpdateAndGoOnDelete() {
		// Clears the singleton so the database is built against this test's application, not one
		// left from an earlier test.
		ErrorReportDatabase.mInstance = null;
		ErrorReportDatabase db = ErrorReportDatabase.getInstance(RuntimeEnvironment.getApplication());
		db.addErrorInfo(new ErrorInfo("k1", "{\"a\":1}", 0));
		db.addErrorInfo(new ErrorInfo("k2", "{\"b\":1}", 0));
		assertRows(db.getErrorList(true), "k1", "{\"a\":1}", "0", "k2", "{\"b\":1}", "0");
		assertTrue(db.getErrorList(false).isEmpty());

		db.updateErrorData(new ErrorInfo("k1", "{\"a\":2}", 0));
		assertRows(db.getErrorList(true), "k2", "{\"b\":1}", "0");
		// The update changed the JSON and took the count from 0 to 1.
		assertRows(db.getErrorList(false), "k1", "{\"a\":2}", "1");

		db.deleteErrorInfo("k1");
		assertTrue(db.getErrorList(false).isEmpty());
		assertRows(db.getErrorList(true), "k2", "{\"b\":1}", "0");
	}
}
