/*
 * Runs NetUPCard over HTTP against the local test server, which is started on a free port before
 * each test. NetUpcardURL points at that server, and SecureElement is reloaded. ICDevice is
 * initialized so that ICDevice.SN names the card being served. The tests cover reads and crypto
 * calls, PIN retries and slot changes, and the failure values returned once the server is stopped.
 */
package com.cylalix.qd.pay.cardapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.media.AudioManager;

import com.cylalix.qd.pay.cardmanage.bindcard.ac.MacUtils;
import com.cylalix.qd.pay.common.ApplicationUrl;
import com.cylalix.qd.pay.devices.impl.ICDevice;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.SecureElement;
import standin.StandInServer;

/** NetUPCard against the stand-in net card service, for the swiper's card netcard-8810011200000035. */
@RunWith(RobolectricTestRunner.class)
public class NetUPCardTest {
	private static final String TS = "20240102030405", PWD = "246810";
	private final NetUPCard net = NetUPCard.getInstance();
	private StandInServer server;

	@Before
	public void setUp() throws Exception {
		// Port 0 lets the server choose a free port, and url() reports it.
		server = StandInServer.start(0);
		ApplicationUrl.NetUpcardURL = server.url() + "/netupcard";
		SecureElement.reload();
		Context ctx = RuntimeEnvironment.getApplication();
		// The headset is marked as plugged so ICDevice.init finds the swiper and sets SN. destroy
		// first drops any controller left over from an earlier test.
		ctx.getSystemService(AudioManager.class).setWiredHeadsetOn(true);
		ICDevice.getInstance().destroy();
		assertTrue(ICDevice.getInstance().init(ctx));
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** Undoes the card's 801A/80FA encryption under key.NN for the timestamp. */
	private static String decrypt(String keyNo, String cipher) {
		// Rebuilds the card's session key. key.NN from the card's properties ECB-encrypts TS plus
		// 80 and that string's hex-digit complement, where each digit d becomes 15-d, so 8 becomes
		// 7. The two results are joined into one key that decrypts the cipher in mode 1.
		String key = SecureElement.get("netcard-" + ICDevice.SN).prop("key." + keyNo), ts = TS + "80";
		StringBuilder inv = new StringBuilder();
		for (char c : ts.toCharArray()) {
			inv.append(Integer.toHexString(15 - Character.digit(c, 16)));
		}
		return MacUtils.desecb(MacUtils.desecb(key, ts, 0) + MacUtils.desecb(key, inv.toString(), 0), cipher, 1);
	}

	@Test
	public void readAndCryptoCalls() {
		// Each character is one slot's flag, starting at index 0; '0' marks a used slot and '1' a
		// free one, as the cancel and bind steps in passwordAndSlotCalls show.
		assertEquals("0011111111111111", new String(net.getBankCardFileEntry()));
		assertEquals("9000", net.verify(PWD));
		// 232 hex characters are 116 bytes, the same record size that bindCard writes in
		// passwordAndSlotCalls.
		assertEquals(232, net.getBankCardInfo(2, TS).length());
		assertEquals("农业银行", net.getCardName(2, TS));
		assertEquals("6228480012345678901", net.getCardNum(2, TS));
		// the cache is kept by timestamp alone
		assertEquals("农业银行", net.getCardName(1, TS));
		// A new timestamp forces a fresh read, so this returns slot 1's own track 2 data.
		assertTrue(net.getTrack2Data(1, "20240102030406").startsWith("6217001300012345D2708220F"));
		assertEquals(16, net.getDynamicKeyData(1, "20240102030407").length());
		// The same slot under two timestamps gives different key data, so the timestamp feeds into
		// the result.
		assertNotEquals(net.getDynamicKeyData(1, "20240102030406"), net.getDynamicKeyData(1, "20240102030407"));
		// getCardName counts slots from 1, and slot 3 maps to flag index 2, which is '1' (free),
		// so it gives null.
		assertNull(net.getCardName(3, "20240102030408"));
		assertTrue(net.getCardHolderInfo().startsWith("57106217001300012345D2708"));
		assertEquals("86980115000000778899", net.getCardSerialNumber());
		assertEquals("5B0F2C83494FB76F9CA2F374934DA344", net.getMainKey());
		// Decrypting with key.13 returns the hex of the card number's characters that were passed
		// in.
		assertEquals("36323137303031333030303132333435", decrypt("13", net.encryptMsg("6217001300012345", TS)));
		// Decrypting with key.14 returns a PIN block: the length 06, the PIN digits, then F fill
		// up to 16 hex characters.
		assertEquals("06246810FFFFFFFF", decrypt("14", net.encryptPIN(PWD, TS)));
		// The MAC is 8 upper-case hex characters and changes when a single input character
		// changes.
		String mac = net.calcMAC("20240102030405 ABCDEF", TS);
		assertTrue(mac.matches("[0-9A-F]{8}"));
		assertNotEquals(mac, net.calcMAC("20240102030405 ABCDEE", TS));
		assertTrue(net.hasBind("6228480012345678901"));
		assertFalse(net.hasBind("6228480012345678902"));
	}

	@Test
	public void passwordAndSlotCalls() {
		// Each wrong PIN counts down in the status word, first 63c2 and then 63c1. The third gives
		// 6983, and after that even cancelCard with the right PIN is refused.
		assertEquals("63c2", net.verify("111111"));
		assertEquals("63c1", net.verify("111111"));
		assertEquals("6983", net.verify("111111"));
		assertEquals("6983", net.cancelCard(PWD, 0));
		// An unlock code that is not the card's gives 0000. The right code gives 9000 and clears
		// the lock, so changePIN then succeeds.
		assertEquals("0000", net.unlock("0000000000000000"));
		assertEquals("9000", net.unlock("63A3F9CD45313A1D"));
		// The old PIN now fails with 63c2, counting down from a full retry counter.
		assertEquals("9000", net.changePIN(PWD, "135790"));
		assertEquals("63c2", net.changePIN(PWD, "135790"));
		// updateCardName takes a 0-based slot, so index 1 is read back by getCardName as slot 2.
		assertEquals("9000", net.updateCardName("135790", 1, "Salary"));
		assertEquals("Salary", net.getCardName(2, "20240102030409"));
		// Cancelling slot 0 flips the first flag to '1'.
		assertEquals("9000", net.cancelCard("135790", 0));
		assertEquals("1011111111111111", new String(net.getBankCardFileEntry()));
		assertEquals("63c2", net.bindCard("111111", "00DC012402AAAA"));
		// UPCard.bindCard's form: 00DC, slot, 24, 74 and the 116-byte record
		String rec = "54657374" + "0".repeat(32) + String.format("%-20s%-40s%-108s", "6212260000000001",
				"6212260000000001D3001", "").replace(' ', 'F') + "3001FFFF0102030405060708";
		// The record is 8+32+168+24 = 232 hex characters, which is 116 bytes, hence the length
		// byte 74 (0x74 = 116). Slot 01 is the one freed above, and its flag turns back to '0'.
		assertEquals("9000", net.bindCard("135790", "00DC012474" + rec));
		assertEquals("0011111111111111", new String(net.getBankCardFileEntry()));
		assertEquals("Test", net.getCardName(1, "20240102030410"));
		assertTrue(net.hasBind("6212260000000001"));
	}

	@Test
	public void serverDownGivesFailureValues() {
		// With the server down, reads give null, PIN and cancel calls give 0000, and hasBind gives
		// false.
		server.stop();
		assertNull(net.getBankCardFileEntry());
		assertNull(net.apduExe("80F2000102", 0));
		assertNull(net.getCardName(1, "20240102030411"));
		assertNull(net.getCardSerialNumber());
		assertNull(net.calcMAC("x", TS));
		assertEquals("0000", net.verify(PWD));
		assertEquals("0000", net.cancelCard(PWD, 0));
		assertFalse(net.hasBind("6228480012345678901"));
	}
}
