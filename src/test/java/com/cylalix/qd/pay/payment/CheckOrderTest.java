/*
 * Runs CheckOrder's queryOrder and CheckTransValidity against StandInServer on a loopback port,
 * where the order id's last digit selects the answer. It reads the Handler messages each call
 * posts to the main looper. check() makes a fresh Activity and a Handler that copies every message
 * into got. answer() idles the looper until the last message is of a kind other than
 * ORDER_TIMEOUT_GREATER_THAN_ZERO. setUp points ApplicationUrl.MPIURL at the server and resets the
 * static-key setting. One test adds a small HttpServer that serves either an HTML page or an
 * ACTION_INFO that is not JSON.
 */
package com.cylalix.qd.pay.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.cylalix.qd.pay.common.ApplicationUrl;
import com.cylalix.qd.pay.common.JsonOperation;
import com.cylalix.qd.pay.info.TransactionInfo;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.StandInCipher;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class CheckOrderTest {
	private static final String ORDER = "2024050100000000000";
	private static final String CARD = "6222020200112233446";
	private StandInServer server;
	/**
	 * Holds copies made with Message.obtain, because Android recycles a Message once handleMessage
	 * returns.
	 */
	private final List<Message> got = new ArrayList<Message>();
	private CheckOrder check;

	@Before
	public void setUp() throws Exception {
		server = StandInServer.start(0);
		ApplicationUrl.MPIURL = server.url() + "/mpi";
		// Reset before every test, so the static-key setting of queryOrderWithStaticKey does not
		// carry into the others.
		JsonOperation.isStaticKey = false;
		JsonOperation.invalidateHead();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** A new CheckOrder; the messages it sends up to the first one that ends its request. */
	private CheckOrder check() {
		got.clear();
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		return new CheckOrder(activity, new Handler(Looper.getMainLooper()) {
			public void handleMessage(Message msg) {
				got.add(Message.obtain(msg));
			}
		});
	}

	private Message answer() throws Exception {
		// 500 rounds of idling and 10 ms sleeps, about five seconds, give the request thread time
		// to post before the test fails.
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			int n = got.size();
			// A timeout-above-zero message comes before the order result, so waiting stops only on
			// a later message of another kind.
			if (n > 0 && got.get(n - 1).what != CheckOrder.ORDER_TIMEOUT_GREATER_THAN_ZERO) {
				return got.get(n - 1);
			}
			Thread.sleep(10);
		}
		fail("no answer");
		// Not reached, since fail always throws.
		return null;
	}

	private Message query(String id) throws Exception {
		check().queryOrder(id);
		return answer();
	}

	@Test
	public void queryOrderOutcomes() throws Exception {
		TransactionInfo t = (TransactionInfo) query(ORDER + 1).obj;
		// Order 1 still has time left, so two messages arrive: the timeout with 600, then
		// GET_ORDER_OK carrying the parsed TransactionInfo.
		assertEquals(2, got.size());
		assertEquals(CheckOrder.ORDER_TIMEOUT_GREATER_THAN_ZERO, got.get(0).what);
		assertEquals(600, got.get(0).obj);
		assertEquals(CheckOrder.GET_ORDER_OK, got.get(1).what);
		assertEquals(ORDER + 1, t.getOrderId());
		// The ten TransactionInfo fields, joined with | in the order of the getters below.
		assertEquals("M202405010001|42010001|武汉通便利店|898420154110001|12800|01|156|156|0074|01",
				String.join("|", t.getMallOrderId(), t.getTerminalId(), t.getMerchantName(), t.getMerchantId(),
						t.getMoney(), t.getTransType(), t.getCurrency(), t.getMerchantCountry(), t.getSpid(),
						t.getSysProvide()));
		t = (TransactionInfo) query(ORDER + 2).obj;
		// Order 2 gives only the result message, with no timeout message before it.
		assertEquals(1, got.size());
		assertEquals("156", t.getCurrency());
		assertEquals(CheckOrder.ORDER_CLOSED, query(ORDER + 3).what);
		assertEquals(CheckOrder.ORDER_UNUSUAL, query(ORDER + 4).what);
		assertEquals(CheckOrder.ORDER_TIMEOUT_EQUAL_TO_ZERO, query(ORDER + 5).what);
		// An unknown id gives ORDER_DATA_ERROR, with the server's message and its code in
		// parentheses as obj.
		Message m = query("1");
		assertEquals(CheckOrder.ORDER_DATA_ERROR, m.what);
		assertEquals("订单不存在(300001)", m.obj);
	}

	@Test
	public void queryOrderWithStaticKey() throws Exception {
		// With the static key, the same order 2 still decodes to the full TransactionInfo,
		// merchant name included.
		JsonOperation.isStaticKey = true;
		Message m = query(ORDER + 2);
		assertEquals(CheckOrder.GET_ORDER_OK, m.what);
		assertEquals("江城电器商城", ((TransactionInfo) m.obj).getMerchantName());
	}

	@Test
	public void checkTransValidityOutcomes() throws Exception {
		check().CheckTransValidity(ORDER + 2, CARD);
		Message m = answer();
		assertEquals(CheckOrder.TRANS_CHECK_DATA_OK, m.what);
		// The check result is a map whose riskLevel and riskMessage come back as strings.
		assertEquals("1", ((Map<?, ?>) m.obj).get("riskLevel"));
		assertEquals("金额超过单笔限额，需加强验证", ((Map<?, ?>) m.obj).get("riskMessage"));
		check().CheckTransValidity("1", CARD);
		assertEquals(CheckOrder.TRANS_CHECK_DATA_ERROR, answer().what);
	}

	@Test
	public void unreadableAnswersFail() throws Exception {
		HttpServer page = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Return code 000000, but an ACTION_INFO that decodes to plain text rather than to JSON.
		String info = "{\"ACTION_RETURN_CODE\":\"000000\",\"ACTION_INFO\":\"" + StandInCipher.encodeText("closed") + "\"}";
		for (String[] p : new String[][] { { "/html", "<html>502 Bad Gateway</html>" }, { "/info", info } }) {
			// Each context answers 200 with its fixed body, whatever the request holds.
			page.createContext(p[0], ex -> {
				byte[] b = p[1].getBytes(StandardCharsets.UTF_8);
				ex.sendResponseHeaders(200, b.length);
				ex.getResponseBody().write(b);
				ex.close();
			});
		}
		page.start();
		try {
			String base = "http://127.0.0.1:" + page.getAddress().getPort();
			CheckOrder c = check();
			c.queryOrder(ORDER + 2);
			assertEquals(CheckOrder.GET_ORDER_OK, answer().what);
			// the same CheckOrder: an order info that is not JSON does not give the last order
			ApplicationUrl.MPIURL = base + "/info";
			// Cleared by hand because check(), which normally clears got, is not called for this
			// reused CheckOrder.
			got.clear();
			c.queryOrder(ORDER + 2);
			assertEquals(CheckOrder.GET_ORDER_FAIL, answer().what);
			ApplicationUrl.MPIURL = base + "/html";
			// The HTML page fails as GET_ORDER_FAIL in queryOrder, while CheckTransValidity
			// reports it as TRANS_CHECK_DATA_WRONG.
			assertEquals(CheckOrder.GET_ORDER_FAIL, query(ORDER + 2).what);
			check().CheckTransValidity(ORDER + 2, CARD);
			assertEquals(CheckOrder.TRANS_CHECK_DATA_WRONG, answer().what);
		} finally {
			// In finally, so the port is freed even when an assert fails.
			page.stop(0);
		}
	}

	@Test
	public void serverDownGivesRequestErrors() throws Exception {
		// With the server stopped the connection fails, and each call reports its own
		// request-error code.
		server.stop();
		assertEquals(CheckOrder.ORDER_REQUEST_ERROR, query(ORDER + 1).what);
		check().CheckTransValidity(ORDER + 1, CARD);
		assertEquals(CheckOrder.TRANS_CHECK_REQUEST_ERROR, answer().what);
	}
}
