package com.cylalix.qd.pay.cardmanage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.cylalix.qd.pay.cardapps.NetUPCard;
import com.cylalix.qd.pay.common.ApplicationUrl;
import com.cylalix.qd.pay.common.SharedPManager;
import com.cylalix.qd.pay.devices.DeviceManager;
import com.cylalix.qd.pay.info.BankCardInfo;
import com.cylalix.qd.pay.payment.PayPackMsgTask;

import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.SecureElement;
import standin.StandInServer;

/** The card jobs on the audio swiper (device 3): its cards kept by the net card service. */
@RunWith(RobolectricTestRunner.class)
public class NetCardJobsTest {
	/**
	 * The password the net card accepts for device 3; "111111" serves as the wrong one.
	 */
	private static final String PWD = "246810";
	private final Context ctx = RuntimeEnvironment.getApplication();
	private Message got;
	private final Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			// Copies the message, because Looper recycles it after handleMessage returns, which
			// would clear what and obj before run() reads them.
			got = Message.obtain(msg);
		}
	};
	private final CardOperation cop = CardOperation.getInstance(ctx);
	private StandInServer server;

	@Before
	public void setUp() throws Exception {
		server = StandInServer.start(0);
		ApplicationUrl.NetUpcardURL = server.url() + "/netupcard";
		SecureElement.reload();
		ctx.getSystemService(AudioManager.class).setWiredHeadsetOn(true);
		DeviceManager.DEVICES.get(3).destroy();
		assertTrue(DeviceManager.DEVICES.get(3).init(ctx));
		DeviceManager.DEVICES.get(3).chkState();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private Message run(AsyncTask task) throws Exception {
		got = null;
		task.execute();
		task.get(20, TimeUnit.SECONDS);
		// Delivers the handler's message; got stays null until the main looper is idled.
		shadowOf(Looper.getMainLooper()).idle();
		return got;
	}

	private int delete(String pswd) throws Exception {
		return run(new DeleteCardTask(ctx, handler, 3, pswd, 0)).what;
	}

	@Test
	public void cardListDeleteAndRename() throws Exception {
		cop.refreshCardList(3);
		// Device 3's cards are kept in BankCardsDovila as well and are also added to the merged
		// BankCards.
		assertEquals(2, cop.BankCardsDovila.size());
		BankCardInfo c = cop.BankCardsDovila.get(1);
		assertEquals("农业银行|6228480012345678901|1|3", c.getCardName() + "|" + c.getAccount() + "|"
				+ c.getCardIndex() + "|" + c.getDevice());
		assertTrue(cop.BankCards.contains(c));

		SharedPManager.setDevicePswd(ctx, 3, PWD);
		assertEquals(UpdateCardNameTask.UPDATE_OK, run(new UpdateCardNameTask(ctx, handler, 3, 1, "Salary")).what);
		// Rename has no password parameter, so the wrong password is stored instead.
		SharedPManager.setDevicePswd(ctx, 3, "111111");
		// NetUPCard's codes map to success or failure only
		assertEquals(UpdateCardNameTask.UPDATE_FAIL, run(new UpdateCardNameTask(ctx, handler, 3, 1, "X")).what);

		// Deleting card index 0 leaves one card, the renamed one, which moves to the head of the
		// list.
		assertEquals(DeleteCardTask.DELETE_CARD_OK, delete(PWD));
		cop.refreshCardList(3);
		assertEquals("Salary", cop.BankCardsDovila.get(0).getCardName());
		assertEquals(1, cop.BankCardsDovila.size());
		// Wrong passwords count down from PSWD_ERROR2 to PSWD_ERROR1 and then lock the device,
		// after which even PWD is refused.
		assertEquals(DeleteCardTask.PSWD_ERROR2, delete("111111"));
		assertEquals(DeleteCardTask.PSWD_ERROR1, delete("111111"));
		assertEquals(DeleteCardTask.DEVICE_LOCKED, delete("111111"));
		assertEquals(DeleteCardTask.DEVICE_LOCKED, delete(PWD));
	}

	private String pay(int payType, int cardType) throws Exception {
		// Pays 1500 in currency 156 for order ORDER001 with device 3; the request's account fields
		// hold the swiper's card number, not the 6225880137654321 string given here.
		Message m = run(new PayPackMsgTask(ctx, handler, payType, "888888", 0, cardType, 3, "1500",
				"6225880137654321", null, null, "156", "shop", "156", null, "ORDER001", null));
		assertEquals(PayPackMsgTask.BUILD_XML_OK, m.what);
		return (String) m.obj;
	}

	private static String field(String xml, String name) {
		// Finds the first tag whose name starts with name and returns either its id attribute or
		// its text, stopping at a quote or the next tag, so <mac>0A1B2C3D</mac> gives 0A1B2C3D;
		// returns null when no tag matches.
		Matcher m = Pattern.compile("<" + name + "(?: id=\"|[^>]*>)([^\"<]*)").matcher(xml);
		return m.find() ? m.group(1) : null;
	}

	/** The field holds the net card's encryption of the text under the request's submit time. */
	private static void assertEncrypted(String text, String xml, String name) {
		// Encrypts again with the request's own submitTime, so the two agree only if the task used
		// that same time as encryptMsg's second input.
		assertEquals(NetUPCard.getInstance().encryptMsg(text, field(xml, "submitTime")), field(xml, name));
	}

	@Test
	public void payRequestsThroughNetCardAndSwiper() throws Exception {
		for (int payType = 0; payType < 2; payType++) {
			String xml = pay(payType, 0);
			assertEncrypted("6217001300012345", xml, "accountNumber1");
			assertEquals("86980115000000778899", field(xml, "cardSerialNumber"));
			// Both the holder info and the track 2 data carry the swiped account 6217001300012345,
			// followed by the D separator and the swiper's data.
			assertTrue(field(xml, "cardholderIdInfo").startsWith("57106217001300012345D2708"));
			assertTrue(field(xml, "track2Data").startsWith("6217001300012345D2708220F"));
			assertTrue(field(xml, "mac").matches("[0-9A-F]{8}"));
			if (payType == 1) {
				// Pay type 1 also encrypts the amount, padded from 1500 to the twelve digits
				// 000000001500, and the order number.
				assertEncrypted("000000001500", xml, "transAmount");
				assertEncrypted("ORDER001", xml, "order");
			}
		}
		// Card type 1 with pay type 0 adds a DCData field next to the encrypted account.
		String xml = pay(0, 1);
		assertEncrypted("6217001300012345", xml, "accountNumber1");
		// The pattern fixes most of the field but accepts any 16 hex digits after 9F2608, any 4
		// after 9F3602 and anything after 9F37; the field itself is the failure message.
		assertTrue(field(xml, "DCData"), field(xml, "DCData").matches("9F2608[0-9A-F]{16}9F2701809F1013"
				+ "07010103A000000A01000000000000881001129F3602[0-9A-F]{4}9F37.*"));
	}
}
