/*
 * Follows reports through ErrorReporter's upload thread. While there is no active network, a
 * report is stored as a first-attempt row and stays there. Once connected, the next report makes
 * the thread send every pending row to ApplicationUrl.BusinessURL and delete it. A send to a bad
 * path logs under "sendError" and keeps the row for the next report. Each sent report's ERROR must
 * appear on a "CLIENT_ERROR_INFO {...}" line of standard output, which the test captures.
 */
package com.cylalix.qd.pay.common.errorreport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.cylalix.qd.pay.common.ApplicationUrl;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class ErrorReporterTest {

	/** Waits until the upload thread waits on its lock. */
	private static void awaitUploadThread() throws Exception {
		// Polls up to 500 times, 10 ms apart (about 5 s), for a WAITING thread with an
		// ErrorReporter frame on its stack.
		for (int i = 0; i < 500; i++) {
			for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
				if (e.getKey().getState() == Thread.State.WAITING && Arrays.stream(e.getValue())
						.anyMatch(s -> s.getClassName().equals(ErrorReporter.class.getName()))) {
					return;
				}
			}
			Thread.sleep(10);
		}
		fail("upload thread not waiting");
	}

	/** Runs the main looper until every report is sent and deleted. */
	private static void awaitEmpty(ErrorReportDatabase db) throws Exception {
		// Each round runs the main looper and then sleeps, for up to 500 rounds, until both lists
		// are empty.
		for (int i = 0; i < 500 && !(db.getErrorList(true).isEmpty() && db.getErrorList(false).isEmpty()); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertTrue(db.getErrorList(true).isEmpty() && db.getErrorList(false).isEmpty());
	}

	@Test
	public void reportIsKeptWhileOfflineThenSentAndDeleted() throws Exception {
		StandInServer server = StandInServer.start(0);
		ApplicationUrl.BusinessURL = server.url() + "/business";
		PrintStream stdout = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Captures standard output, which the assertions at the end search for the sent reports.
		System.setOut(new PrintStream(printed, true, "UTF-8"));
		try {
			Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
			ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
			ErrorReporter reporter = ErrorReporter.getInstance(activity);
			ErrorReportDatabase db = ErrorReportDatabase.getInstance(activity);
			// Reports are made only once the upload thread is up and waiting, so each one finds it
			// ready.
			awaitUploadThread();
			// No active network, so E1 must not be sent.
			shadowOf(cm).setActiveNetworkInfo(null);
			reporter.report("E1", "FIND_ORDER", "999", "CheckOrder", "timeout");
			// A fixed 30 rounds, about 300 ms, after which E1 must still be a first-attempt row.
			for (int i = 0; i < 30; i++) {
				shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(10);
			}
			assertEquals(1, db.getErrorList(true).size());

			shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
					ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
			reporter.report("E2", "VALID_TRANS", "999", "CheckOrder", "refused");
			// The database must end empty, so E1, stored while offline, goes out along with E2.
			awaitEmpty(db);

			// a failed send keeps its row and goes again with the next report
			ApplicationUrl.BusinessURL = server.url() + "/none";
			reporter.report("E3", "FIND_ORDER", "999", "CheckOrder", "404");
			// Waits until the failed send to "/none" has logged under "sendError".
			for (int i = 0; i < 500 && ShadowLog.getLogsForTag("sendError").isEmpty(); i++) {
				shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(10);
			}
			// The failed E3 is still a first-attempt row.
			assertEquals(1, db.getErrorList(true).size());
			ApplicationUrl.BusinessURL = server.url() + "/business";
			reporter.report("E4", "FIND_ORDER", "999", "CheckOrder", "timeout");
			awaitEmpty(db);
			String lines = printed.toString("UTF-8");
			for (String e : new String[] { "E1", "E2", "E3", "E4" }) {
				// (?s) lets ".*" cross lines, while [^\n]* keeps "CLIENT_ERROR_INFO {" and the
				// ERROR value on one line.
				assertTrue(lines, lines.matches("(?s).*CLIENT_ERROR_INFO \\{[^\n]*\"ERROR\":\"" + e + "\"[^\n]*\n.*"));
			}
		} finally {
			// Standard output and the server are restored even when an assertion fails.
			System.setOut(stdout);
			server.stop();
		}
	}
}
