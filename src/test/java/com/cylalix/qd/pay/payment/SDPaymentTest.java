package com.cylalix.qd.pay.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.cylalix.qd.pay.cardapps.CUPPack;
import com.cylalix.qd.pay.cardapps.Tag55Maker;
import com.cylalix.qd.pay.cardmanage.bindcard.ac.MacUtils;
import com.cylalix.qd.pay.common.JsonOperation;
import com.cylalix.qd.pay.common.Utils;
import com.cylalix.qd.pay.devices.Device;
import com.cylalix.qd.pay.devices.DeviceManager;

import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.w3c.dom.Element;

import standin.SecureElement;

/** Payment requests built with the SD card (device 0). */
@RunWith(RobolectricTestRunner.class)
public class SDPaymentTest {
	private final Context ctx = RuntimeEnvironment.getApplication();
	private Message got;
	private final Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			got = Message.obtain(msg);
		}
	};

	@Before
	public void setUp() {
		SecureElement.reload();
		Device.headDeviceType = -1;
		// no dongle: its CSN would win over the SD card's in PBOC requests
		DeviceManager.DEVICES.get(1).CSN = null;
	}

	private Message run(AsyncTask task) throws Exception {
		got = null;
		task.execute();
		// get waits for the background work, but the handler's message is delivered only when the
		// looper is idled next.
		task.get(20, TimeUnit.SECONDS);
		shadowOf(Looper.getMainLooper()).idle();
		return got;
	}

	private Message pay(int payType, int cardType, String orderId) throws Exception {
		// Card index 0 on device 0 with pin 888888, amount 1500 in currency 156, payee account
		// 6225880137654321, and the given order id.
		return run(new PayPackMsgTask(ctx, handler, payType, "888888", 0, cardType, 0, "1500",
				"6225880137654321", null, null, "156", "shop", "156", null, orderId, null));
	}

	private static String field(String xml, String name) {
		// an element's text, or the id attribute of order
		Matcher m = Pattern.compile("<" + name + "(?: id=\"|[^>]*>)([^\"<]*)").matcher(xml);
		return m.find() ? m.group(1) : null;
	}

	/** Undoes the card's 801A 13 / 80FA encryption: 3DES under the session key of the submit time. */
	private static String decrypt(String cipher, String xml) {
		// The 14-digit submit time plus 80 makes 16 hex digits, one DES block of session-key
		// input.
		String key = SecureElement.get("sdcard").prop("key.13"), ts = field(xml, "submitTime") + "80";
		StringBuilder inv = new StringBuilder();
		for (char c : ts.toCharArray()) {
			// Each hex digit becomes 15 minus itself, the bitwise complement of the block; "20"
			// becomes "df".
			inv.append(Integer.toHexString(15 - Character.digit(c, 16)));
		}
		// DES-ECB in mode 0 of the block and of its complement under key.13 gives the two halves
		// of a 16-byte session key; mode 1 under that key then decrypts the cipher.
		String sk = MacUtils.desecb(key, ts, 0) + MacUtils.desecb(key, inv.toString(), 0);
		// The zero padding after the plain text is dropped by removing NUL characters.
		return new String(JsonOperation.hexToBytes(MacUtils.desecb(sk, cipher, 1))).replace("\0", "");
	}

	private void assertCardFields(String xml, String account) {
		assertEquals(account, decrypt(field(xml, "accountNumber1"), xml));
		assertEquals("86980115000000123456", field(xml, "cardSerialNumber"));
		// Only the form of the MAC is checked: eight hex digits.
		assertTrue(field(xml, "mac").matches("[0-9a-fA-F]{8}"));
	}

	@Test
	public void payRequestsWithSlotCard() throws Exception {
		// payType 0 to 3: the amount is encrypted for types 1 to 3, the order for type 1, and the
		// payee account for types 2 and 3.
		for (int payType = 0; payType < 4; payType++) {
			Message m = pay(payType, 0, "ORDER001");
			assertEquals(PayPackMsgTask.BUILD_XML_OK, m.what);
			String xml = (String) m.obj;
			assertCardFields(xml, "6222020200112233445");
			// Upper-cased so that a lower-case d separator after the account still matches.
			assertTrue(field(xml, "track2Data").toUpperCase().startsWith("6222020200112233445D4912"));
			assertTrue(field(xml, "track3Data").startsWith("996222020200112233445"));
			assertEquals(16, field(xml, "dynamicKeyData").length());
			if (payType > 0) {
				assertEquals("000000001500", decrypt(field(xml, "transAmount"), xml));
			}
			if (payType == 1) {
				assertEquals("ORDER001", decrypt(field(xml, "order"), xml));
			}
			if (payType > 1) {
				// repayment and transfer: the payee account, not the amount
				assertEquals("6225880137654321", decrypt(field(xml, "accountNumber2"), xml));
			}
		}
	}

	@Test
	public void slotWithoutTrack3SendsNoTrack3() throws Exception {
		// Card index 2 on the SD slot, a card with no track 3, and almost every other argument
		// null.
		Message m = run(new PayPackMsgTask(ctx, handler, 0, "888888", 2, 0, 0, null, null, null, null, null,
				null, null, null, null, null));
		assertEquals(PayPackMsgTask.BUILD_XML_OK, m.what);
		assertCardFields((String) m.obj, "6225880137654321");
		assertEquals(null, field((String) m.obj, "track3Data"));
	}

	@Test
	public void purchaseWithoutOrderIdIsWrong() throws Exception {
		// A purchase (payType 1) with an empty order id gives BUILD_XML_WRONG, with the exception
		// as obj.
		Message m = pay(1, 0, "");
		assertEquals(PayPackMsgTask.BUILD_XML_WRONG, m.what);
		assertTrue(m.obj instanceof Exception);
	}

	@Test
	public void pbocCardGivesAccountAndTag55() throws Exception {
		Message m = pay(0, 1, null);
		assertEquals(PayPackMsgTask.BUILD_XML_OK, m.what);
		String xml = (String) m.obj;
		assertCardFields(xml, "6222021001122334");
		assertEquals("001", field(xml, "ICNumber"));
		String dc = field(xml, "DCData");
		// The EMV tags 9F26 (8-byte cryptogram), 9F27, 9F10, 9F36, 9F37 (4-byte unpredictable
		// number), 95, 82 and 9F33 in this order; changing values are matched by pattern.
		assertTrue(dc, dc.matches("9F2608[0-9A-F]{16}9F2701809F1013"
				+ "07010103A000000A01000000000000123456789F3602[0-9A-F]{4}9F3704[0-9A-F]{8}9505.*8202"
				+ "7C009F3303A04000"));

		// a new unpredictable number each time
		String dc2 = field((String) pay(0, 1, null).obj, "DCData");
		// The 9F37 values of the two requests are cut out and must differ.
		assertNotEquals(dc.replaceAll(".*9F3704(.{8}).*", "$1"), dc2.replaceAll(".*9F3704(.{8}).*", "$1"));
	}

	@Test
	public void balanceGoesIntoItsElement() throws Exception {
		CUPPack pack = new CUPPack();
		pack.ele004_transaction_submittime = Utils.getSubmitTime();
		pack.ele017_transaction_pin = "888888";
		pack.ele003_transaction_type_name = "BalanceEnquiry";
		pack.ele003_transaction_type_direction = "APReq";
		pack.ele030_transaction_accountbalance = "000000010000";
		pack.ele031_transaction_accountbalance_currency = "156";
		pack.cardIndex = 0;
		pack.cardType = 0;
		pack.cardDevice = 0;
		// buildXML returns a DOM document; the currency of ele031 must appear as the
		// accountBalance element's attribute.
		Element balance = (Element) pack.buildXML().getElementsByTagName("accountBalance").item(0);
		assertEquals("156", balance.getAttribute("currency"));
	}

	@Test
	public void multiQueryAndCharge() throws Exception {
		Message m = run(new MultiQueryTask(ctx, handler, "PA080074#", "01"));
		assertEquals(MultiQueryTask.MULTI_QUERY_SUCCESS, m.what);
		String xml = (String) m.obj;
		assertTrue(xml.contains("BillEnquiry.APReq"));
		assertEquals("86980115000000123456", field(xml, "cardSerialNumber"));
		assertTrue(field(xml, "cardholderIdInfo").startsWith("5710622202100112233"));

		// Amount 1500, pin, the same bill code and card index 2; the decrypted account is that
		// card's.
		m = run(new MultiChargeTask(ctx, handler, "1500", "888888", "PA080074#", 2, 0, 0));
		assertEquals(MultiChargeTask.MULTI_CHARGE_SUCCESS, m.what);
		assertCardFields((String) m.obj, "6225880137654321");

		// charge types that drop the pin and the cardholder id
		m = run(new MultiQueryTask(ctx, handler, "PA080074#", "52"));
		assertEquals(MultiQueryTask.MULTI_QUERY_SUCCESS, m.what);
		assertTrue(m.obj.toString().contains("<cardSerialNumber>") && !m.obj.toString().contains("<pin>"));

		// Without the SD card's serial, the same query that succeeded before now fails.
		DeviceManager.DEVICES.get(0).CSN = null;
		assertEquals(MultiQueryTask.MULTI_QUERY_FAIL, run(new MultiQueryTask(ctx, handler, "PA080074#", "01")).what);
	}

	/** Issuer script command 04DA tag value + MAC (3DES CBC-MAC under the card's script key). */
	private static String script(String tag, String value) {
		// The command is 04DA, the tag, length 0A (6 value bytes plus a 4-byte MAC) and the value.
		// 80 and zeros then pad it to a multiple of 16 hex digits: "04DA9F790A000000005000" is 22
		// digits, 24 with 80, and 32 after padding.
		String cmd = "04DA" + tag + "0A" + value, data = cmd + "80";
		while (data.length() % 16 != 0) {
			data += "0";
		}
		String mac = "0000000000000000", key = SecureElement.get("sdcard").prop("pboc.key.mac");
		// CBC-MAC: each 8-byte block is XORed into the running MAC and encrypted with DES-ECB
		// under pboc.key.mac; the first 4 bytes are kept.
		for (int i = 0; i < data.length(); i += 16) {
			mac = MacUtils.desecb(key, Utils.hexEncode(Utils.xor(JsonOperation.hexToBytes(mac),
					JsonOperation.hexToBytes(data.substring(i, i + 16)))), 0);
		}
		// Tag 86 with length 0F: the 11 command bytes plus the 4 MAC bytes.
		return "860F" + cmd + mac.substring(0, 8);
	}

	@Test
	public void quancunRunsIssuerScripts() {
		// Tag 91 holds 10 bytes of issuer authentication data. The 71 script (0x18 bytes) is a
		// 9F18 script id plus one command; the 72 script (0x11 bytes) is one command.
		String cups = "910A11223344556677883030" + "7118" + "9F180400000001" + script("9F79", "000000005000")
				+ "7211" + script("9F6D", "000000080000");
		new Tag55Maker().quancun(cups, Utils.getSubmitTime(), 0);
		Device sd = DeviceManager.DEVICES.get(0);
		// GET DATA (80CA) reads each tag back with 9000, showing that both scripts were applied to
		// the card.
		assertEquals("9f7906000000005000" + "9000", sd.sendAPDU("80CA9F7900"));
		assertEquals("9f6d06000000080000" + "9000", sd.sendAPDU("80CA9F6D00"));
	}
}
