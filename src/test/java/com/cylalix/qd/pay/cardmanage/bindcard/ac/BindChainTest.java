package com.cylalix.qd.pay.cardmanage.bindcard.ac;

import static com.cylalix.qd.pay.cardmanage.bindcard.DovilaBindTest.MERCH;
import static com.cylalix.qd.pay.cardmanage.bindcard.DovilaBindTest.TERM;
import static com.cylalix.qd.pay.cardmanage.bindcard.DovilaBindTest.bindKey;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.cylalix.qd.pay.cardmanage.CardOperation;
import com.cylalix.qd.pay.common.ApplicationUrl;
import com.cylalix.qd.pay.devices.Device;
import com.cylalix.qd.pay.devices.DeviceManager;
import com.cylalix.qd.pay.info.BankCardInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.SecureElement;
import standin.StandInServer;

/** BindCardUtil's chain against the stand-in bind server, for the swiper's net card (device 3). */
@RunWith(RobolectricTestRunner.class)
public class BindChainTest {
	private static final String ACC = "6228480011223344554", PWD = "246810";
	private static final String T2 = "34" + ACC + "D30122201234560", T3 = "004699" + ACC + "D156156000000000000D00000";
	/**
	 * BindCardUtil and its steps take an Activity, so a real one is built and brought up.
	 */
	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
	private final Device ic = DeviceManager.DEVICES.get(3);
	private Message got;
	private final Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			got = Message.obtain(msg);
		}
	};
	private List<String> result;
	private final UPReqListener listener = new UPReqListener() {
		public void onResult(int step, int status, String... values) {
			// Records the values with "step status" in front, for example "4 0" followed by the
			// download's values.
			result = new ArrayList<String>(Arrays.asList(values));
			result.add(0, step + " " + status);
		}
	};
	private StandInServer server;

	@Before
	public void setUp() throws Exception {
		server = StandInServer.start(0);
		ApplicationUrl.UpayBindURL = server.url() + "/bind";
		ApplicationUrl.NetUpcardURL = server.url() + "/netupcard";
		SecureElement.reload();
		activity.getSystemService(AudioManager.class).setWiredHeadsetOn(true);
		ic.destroy();
		assertTrue(ic.init(activity));
		ic.chkState();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** BindCardUtil.start with the stand-in's key or the real one: the handler's message. */
	private Message start(boolean standInKey) throws Exception {
		BindCardUtil util = new BindCardUtil(activity, handler, ACC, T2, T3, "123456", PWD, 3);
		if (standInKey) {
			util.exKey.rsaPublicKey = bindKey("rsa.modulus");
		}
		got = null;
		util.start(null, null, bindKey("tmk"));
		// Runs up to 500 rounds of idling and 10 ms sleeps, about 5 s, until the handler has a
		// message; returns null if none came.
		for (int i = 0; i < 500 && got == null; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		return got;
	}

	/** Runs a step: "step status", then its values. */
	private List<String> step(UPReq req) throws Exception {
		result = null;
		req.execute();
		// Waits the same way for the listener's result; returns null if the step never reported.
		for (int i = 0; i < 500 && result == null; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		return result;
	}

	@Test
	public void realKeyIsRefusedAndServerDownIsErrNet() throws Exception {
		Message m = start(false);
		// The refused chain ends with what -1 and the server's code in obj.
		assertEquals(-1, m.what);
		// A7
		assertEquals("4137", m.obj);
		server.stop();
		assertEquals("0 " + UPReq.STATUS.ERR_NET, step(new ExchangeKey(activity, 0, listener)).get(0));
		// A null answer on its own ends step 0 with status 3 and no values.
		new ExchangeKey(activity, 0, listener).processRsp(null);
		assertEquals(Arrays.asList("0 3"), result);
	}

	@Test
	public void standInKeyBindsTheCardOnTheNetCard() throws Exception {
		assertEquals(4, start(true).what);
		ExchangeKey ex = new ExchangeKey(activity, UPReq.STEP_REEXCHANGEKEY, listener);
		ex.rsaPublicKey = bindKey("rsa.modulus");
		List<String> k = step(ex);
		// The exchange answers with a session key and a key, and csn is the swiper's CSN held by
		// the device.
		String sk = k.get(1), key = k.get(2), csn = ic.CSN;
		List<String> d = step(new DownLoad(activity, listener, new String[] { sk, key, TERM, MERCH, ACC, csn }));
		// The download is step 4; its second value is the APDU to run, and its fourth goes to the
		// redownload.
		assertEquals("4 0 80F2000102", d.get(0) + " " + d.get(2));
		// slots 1 and 2 of the net card are full
		assertEquals(Arrays.asList("7 0", "3FFF9000"), step(new ExecAPDU(activity, listener)));
		// The redownload gets the download's values plus the APDU result from ExecAPDU, and it
		// answers with the bind APDU.
		List<String> b = step(new ReDownLoad(activity, listener,
				new String[] { sk, key, TERM, MERCH, ACC, csn, d.get(4), "3FFF9000" }));
		assertEquals("5 0", b.get(0));
		assertTrue(b.get(1).startsWith("00DC032474"));
		assertEquals(Arrays.asList("6 0"), step(new SaveCard(activity, listener, PWD, new String[] { b.get(1) })));
		CardOperation cop = CardOperation.getInstance(activity);
		cop.refreshCardList(3);
		// The saved card is the third net card entry, with card index 2.
		BankCardInfo c = cop.BankCardsDovila.get(2);
		assertEquals("农业银行 " + ACC + " 2", c.getCardName() + " " + c.getAccount() + " " + c.getCardIndex());
		// an account the server has not queried
		assertEquals(Arrays.asList("4 4", "25"),
				step(new DownLoad(activity, listener, new String[] { sk, key, TERM, MERCH, "6228480000000001", csn })));
	}
}
