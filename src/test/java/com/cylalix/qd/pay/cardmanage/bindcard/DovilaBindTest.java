package com.cylalix.qd.pay.cardmanage.bindcard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.cylalix.qd.pay.cardapps.UPCard;
import com.cylalix.qd.pay.cardmanage.CardOperation;
import com.cylalix.qd.pay.cardmanage.ReadDovilaCardService;
import com.cylalix.qd.pay.common.ApplicationUrl;
import com.cylalix.qd.pay.common.JsonOperation;
import com.cylalix.qd.pay.common.Utils;
import com.cylalix.qd.pay.devices.DeviceManager;
import com.cylalix.qd.pay.devices.impl.HeadSetDevice;
import com.cylalix.qd.pay.devices.impl.hardware.headset.DovilaAPI;
import com.cylalix.qd.pay.info.BankCardInfo;

import java.io.FileReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.CardFiles;
import standin.StandInServer;

/** The Dovila bind tasks (device 1, SE2 off and on): their messages posted to the stand-in bind server. */
@RunWith(RobolectricTestRunner.class)
public class DovilaBindTest {
	/**
	 * Terminal and merchant ids sent with every bind request; BindChainTest uses them too.
	 */
	public static final String TERM = "00000001", MERCH = "301520060001024";
	private final Context ctx = RuntimeEnvironment.getApplication();
	private final ParseMsg parser = new ParseMsg(ctx);
	private Message got;
	private final Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			got = Message.obtain(msg);
		}
	};
	private StandInServer server;

	/** A key of the stand-in bind server's file. */
	public static String bindKey(String key) throws Exception {
		Properties p = new Properties();
		try (Reader r = new FileReader("stubs/server/bind.properties")) {
			p.load(r);
		}
		return p.getProperty(key);
	}

	@Before
	public void setUp() throws Exception {
		server = StandInServer.start(0);
		ApplicationUrl.UpayBindURL = server.url() + "/bind";
	}

	@After
	public void tearDown() {
		server.stop();
		CardFiles.reset();
		HeadSetDevice.isHeadsetPlugged = DovilaAPI.isHeadsetPlugged = false;
	}

	private Object run(int what, AsyncTask task, Object... params) throws Exception {
		got = null;
		// Passes params to doInBackground and idles the main looper so the handler gets the
		// result, then checks its what code before returning obj.
		task.execute(params);
		task.get(20, TimeUnit.SECONDS);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(what, got.what);
		return got.obj;
	}

	/** The caller's part: posts the task's frame to UpayBindURL; the answer's frame. */
	private Object post(Object frame) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(ApplicationUrl.UpayBindURL).openConnection();
		c.setDoOutput(true);
		// The frame is hex text, so it is sent as raw bytes, and the reply's bytes are turned back
		// into hex.
		c.getOutputStream().write(JsonOperation.hexToBytes((String) frame));
		return Utils.hexEncode(c.getInputStream().readAllBytes());
	}

	/** DecodeTask of the answer's F4, then parse8583 of the result under the master key. */
	private void decode(int type, Object rsp) throws Exception {
		String f = (String) rsp;
		Object[] p = { type, null, null, null, null };
		// Strips the answer's first 9 bytes and last 2 (18 and 4 hex digits) and puts the rest in
		// the parameter slot after the type, so type 2 goes to p[3].
		p[type + 1] = f.substring(18, f.length() - 4);
		// Each type has its own success code: type 0 expects 301, 1 expects 901, 2 expects 1201
		// and 3 expects 1701.
		String plain = (String) run(new int[] { 301, 901, 1201, 1701 }[type], new DecodeTask(ctx, handler), p);
		// parse8583 stores what it finds in ParseMsg's static fields, which the next steps read.
		assertTrue(parser.parse8583(plain, type, bindKey("tmk")));
	}

	@Test
	public void bindTheSwipedCardThenFailingDongle() throws Exception {
		for (String binver : new String[] { "V1.0.812", "V2.900" }) {
			CardFiles.use("dongle", "binver", binver);
			HeadSetDevice.isHeadsetPlugged = DovilaAPI.isHeadsetPlugged = true;
			assertTrue(DeviceManager.DEVICES.get(1).init(ctx));
			String rsp = (String) post(run(0, new ExchangeKeyTask(ctx, handler), 0));
			assertEquals("3030", rsp.substring(18, 22));
			// Bytes 1 to 4 of the exchange reply are passed as the key to every later task.
			String key = rsp.substring(2, 10);
			// Check-in must come first, because its parse fills ParseMsg.PIK and MAK, which the
			// query needs.
			decode(0, post(run(2, new CheckinTask(ctx, handler), TERM, MERCH, key)));
			decode(1, post(run(8, new QueryTask(ctx, handler), "123456", ParseMsg.MAK, true, TERM, MERCH, ParseMsg.PIK,
					key, BindCardMethods.getShortCSN(1, null, 1))));
			// The query's parse sets ParseMsg.ACCOUNT, which the download and the redownload send.
			assertEquals("6222021001112223331", ParseMsg.ACCOUNT);
			String csn = BindCardMethods.getTmpCSN(1, 1);
			decode(2, post(run(11, new DownloadTask(ctx, handler), ParseMsg.ACCOUNT, TERM, MERCH, key, csn)));
			UPCard card = UPCard.getInstance(1);
			// Sends the three APDUs from the download's parse plus 00C0000002; the results come
			// back joined with ';'.
			String[] r = card.downloadExe(ParseMsg.APDU1, ParseMsg.APDU2, ParseMsg.APDU3, "00C0000002").split(";");
			// slots 2 and 5 are full; no slot holds the account
			assertEquals("b7ff9000 00009000", r[0] + " " + r[1]);
			// The redownload sends the two card results together with DOWNLOAD_60_PART3 from the
			// download's parse.
			decode(3, post(run(16, new RedownloadTask(ctx, handler), ParseMsg.ACCOUNT, TERM, MERCH,
					ParseMsg.DOWNLOAD_60_PART3, r[0], r[1], key, csn)));
			assertTrue(ParseMsg.APDU_BIND_CARD.startsWith("00DC012474"));
			assertEquals(2, card.bindCard("123456", ParseMsg.APDU_BIND_CARD));

			CardOperation cop = CardOperation.getInstance(ctx);
			// Clears the merged list so the poll below waits for the service's new listing.
			cop.BankCards = null;
			Robolectric.buildService(ReadDovilaCardService.class).create().startCommand(0, 1);
			// Polls up to about 10 s until the service has listed cards and stopped reading.
			for (int i = 0; i < 200 && (cop.BankCards == null || ReadDovilaCardService.reading); i++) {
				Thread.sleep(50);
			}
			BankCardInfo c = cop.BankCardsDovila.get(0);
			// The bound card is listed first, with card index 0 and the account from the query.
			assertEquals("工商银行 6222021001112223331 0", c.getCardName() + " " + c.getAccount() + " " + c.getCardIndex());
		}
		// Only DovilaAPI's flag is cleared here, and the exchange then reports 20 instead of 0;
		// tearDown resets both flags.
		DovilaAPI.isHeadsetPlugged = false;
		run(20, new ExchangeKeyTask(ctx, handler), 0);
	}
}
