package standin;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.SecureRandom;
import java.security.spec.RSAPublicKeySpec;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;

/**
 * Stand-in for the Dovila dongle's firmware on the headset jack, in front of its secure element
 * (SecureElement "dongle", stubs/cards/dongle.properties). It answers its own commands: F0C2
 * reset (the card's ATR), F0C1 versions (TLV 30 HWVER, 31 BINVER), the security-pay select and
 * 8050000108 (SN) after it, F0A0 battery level, and with SE2 (the last number of BINVER above 812)
 * the wrappers F0A1 (P2 02: a cupMobile command), F0A2 (P2 02: 801A, then 01 Lc the block to
 * encrypt) and F0A3 (P2 02: the 3-byte password, then an optional command run once it verifies).
 * The bind commands (the bind server's key in bind.key, the swiped card in swiped.track2/3): F0D7
 * (8 random bytes, no SW), F0D1 (host random, DES of that random under the zero key: SK, RSA-encrypted
 * under bind.key, as tag 81), F0D4 (the PIN block with the swiped account, no SW), F0D5 (MAK), F0D6
 * (TPDU), F0D2 (A0 01, the mode, TLVs: 00 82 data: encrypted under SK, 80-padded; 01 80 P0 81 P1:
 * TPDU, P0, the swiped tracks (35, and 36 when P0's bitmap has it), P1 and the MAC under MAK, all
 * encrypted so; 02 83 data: decrypted), and with SE2 F0A1 P2 01 (80FA under SK: P1 00 encrypts, 01
 * decrypts).
 * Every other command goes to the secure element. A reply over 128 bytes goes out in packages of
 * at most 128 bytes, each with the bytes still left (2) and 88 81; F080 fetches the next one.
 * Another command: one more case in answer(); its keys go into the card file, read with prop().
 */
public class Dongle {
	private static final byte[] CUP_SELECT = SecureElement.hex("00A404000FA0000003334355502D4D4F42494C45");
	private static final String SECURITY_PAY = "73656375726974792D706179";
	private static final int PACKAGE = 128;
	private static final SecureRandom RANDOM = new SecureRandom();
	private static Dongle dongle;

	private final SecureElement se;
	private boolean securityPay;
	private byte[] rest, random, sk, mak, tpdu;

	private Dongle(SecureElement se) {
		this.se = se;
	}

	/** The dongle over the card of stubs/cards/dongle.properties; null when there is none. */
	public static synchronized Dongle get() {
		SecureElement se = SecureElement.get("dongle");
		if (se == null) {
			return null;
		}
		if (dongle == null || dongle.se != se) {
			dongle = new Dongle(se);
		}
		return dongle;
	}

	public String prop(String key) {
		return se.prop(key);
	}

	/** Whether the dongle talks at this baud rate (0 3675, 3 14700): one of the file's rates. */
	public boolean speaks(int rate) {
		return Arrays.asList(prop("rates").split("[ ,]+")).contains(String.valueOf(rate));
	}

	/** Whether the firmware has SE2: the last number of BINVER is above 812. */
	public boolean se2() {
		Matcher m = Pattern.compile("\\d+").matcher(prop("binver"));
		int ver = 0;
		while (m.find()) {
			ver = Integer.parseInt(m.group());
		}
		return ver > 812;
	}

	/** Answers one command: the reply (data and SW), or the first package of a long one. */
	public synchronized byte[] transmit(byte[] a) {
		if (a.length == 5 && (a[0] & 0xFF) == 0xF0 && (a[1] & 0xFF) == 0x80) {
			if (rest == null) {
				return SecureElement.sw(0x6985);
			}
			return pack(Math.min(a[4] & 0xFF, rest.length));
		}
		try {
			rest = answer(a);
		} catch (Exception e) {
			rest = SecureElement.sw(0x6F00);
		}
		return rest.length > PACKAGE ? pack(PACKAGE) : take(rest.length);
	}

	private byte[] answer(byte[] a) throws Exception {
		if (a.length < 4) {
			return SecureElement.sw(0x6700);
		}
		int cmd = (a[0] & 0xFF) << 8 | (a[1] & 0xFF), p2 = a[3] & 0xFF;
		byte[] in = a.length > 5 ? Arrays.copyOfRange(a, 5, a.length) : new byte[0];
		switch (cmd) {
		case 0xF0C2:
			securityPay = false;
			return SecureElement.cat(se.atr(), SecureElement.sw(0x9000));
		case 0xF0C1:
			return SecureElement.hex(tlv("30", prop("hwver")) + tlv("31", prop("binver")) + "9000");
		case 0xF0A0:
			return prop("battery").isEmpty() ? SecureElement.sw(0x9000)
					: new byte[] { (byte) Integer.parseInt(prop("battery")), (byte) 0x90, 0 };
		case 0x00A4:
			securityPay = SECURITY_PAY.equals(SecureElement.hex(in));
			if (securityPay) {
				return SecureElement.sw(0x9000);
			}
			break;
		case 0x8050:
			if (securityPay) {
				return SecureElement.cat(SecureElement.hex(prop("sn")), SecureElement.sw(0x9000));
			}
			break;
		case 0xF0D1:
		case 0xF0D2:
		case 0xF0D4:
		case 0xF0D5:
		case 0xF0D6:
		case 0xF0D7:
			return bind(cmd, in);
		case 0xF0A1:
		case 0xF0A2:
		case 0xF0A3:
			if (!se2()) {
				return SecureElement.sw(0x6D00);
			}
			if (cmd == 0xF0A1 && p2 == 0x01) {
				boolean ok = sk != null && in.length > 5 && (in[0] & 0xFF) == 0x80 && (in[1] & 0xFF) == 0xFA;
				return ok ? SecureElement.cat(BindService.des(sk, Arrays.copyOfRange(in, 5, in.length), in[2] == 0), SecureElement.sw(0x9000))
						: SecureElement.sw(0x6985);
			}
			if (p2 != 0x02) {
				return SecureElement.sw(0x6A86);
			}
			return cupMobile(cmd, in);
		}
		return se.transmit(a);
	}

	private byte[] bind(int cmd, byte[] in) throws Exception {
		switch (cmd) {
		case 0xF0D7:
			random = new byte[8];
			RANDOM.nextBytes(random);
			return random.clone();
		case 0xF0D1:
			byte[] r = random;
			random = null;
			if (r == null || in.length != 16
					|| !Arrays.equals(BindService.des(new byte[16], r, true), Arrays.copyOfRange(in, 8, 16))) {
				return SecureElement.sw(0x6982);
			}
			sk = new byte[8];
			RANDOM.nextBytes(sk);
			Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			c.init(Cipher.ENCRYPT_MODE, KeyFactory.getInstance("RSA").generatePublic(
					new RSAPublicKeySpec(new BigInteger(prop("bind.key")), BigInteger.valueOf(65537))));
			byte[] e = c.doFinal(sk);
			return SecureElement.cat(SecureElement.cat(new byte[] { (byte) 0x81, (byte) e.length }, e), SecureElement.sw(0x9000));
		case 0xF0D4:
			// 06 PIN FF.. xor 0000 and the 12 digits before the check digit of the swiped account
			String pan = prop("swiped.track2").split("D")[0];
			byte[] b = SecureElement.hex("0000" + pan.substring(pan.length() - 13, pan.length() - 1));
			for (int i = 0; i < 8; i++) {
				b[i] ^= in[i];
			}
			return b;
		case 0xF0D5:
			mak = Arrays.copyOf(in, 8);
			return SecureElement.sw(0x9000);
		case 0xF0D6:
			tpdu = in.clone();
			return SecureElement.sw(0x9000);
		}
		Map<Integer, byte[]> t = new HashMap<Integer, byte[]>();
		for (int i = 3; i + 1 < in.length; i += 2 + (in[i + 1] & 0xFF)) {
			t.put(in[i] & 0xFF, Arrays.copyOfRange(in, i + 2, i + 2 + (in[i + 1] & 0xFF)));
		}
		if (sk == null || in.length < 3 || in[2] == 1 && (mak == null || tpdu == null)) {
			return SecureElement.sw(0x6985);
		}
		if (in[2] == 2) {
			return SecureElement.cat(BindService.des(sk, t.get(0x83), false), SecureElement.sw(0x9000));
		}
		byte[] m = t.get(0x82);
		if (in[2] == 1) {
			String p0 = SecureElement.hex(t.get(0x80));
			String msg = p0 + track(prop("swiped.track2"), 2)
					+ ((Long.parseUnsignedLong(p0.substring(4, 20), 16) >>> 28 & 1) == 1
							? track(prop("swiped.track3"), 4) : "")
					+ SecureElement.hex(t.get(0x81));
			m = SecureElement.hex(SecureElement.hex(tpdu) + msg + BindService.mac(msg, mak));
		}
		return SecureElement.cat(BindService.des(sk, BindService.pad80(m), true), SecureElement.sw(0x9000));
	}

	/** A track as 8583 field 35 (w 2) or 36 (w 4): its BCD digit count, its digits 0-padded. */
	private static String track(String t, int w) {
		return String.format("%0" + w + "d", t.length()) + t + (t.length() % 2 == 0 ? "" : "0");
	}

	/** The SE2 wrappers of a cupMobile command; the application is selected first. */
	private byte[] cupMobile(int cmd, byte[] in) {
		se.transmit(CUP_SELECT);
		if (cmd == 0xF0A3) {
			if (in.length < 3) {
				return SecureElement.sw(0x6700);
			}
			byte[] r = se.transmit(SecureElement.cat(SecureElement.hex("0020000008"),
					SecureElement.cat(Arrays.copyOf(in, 3), SecureElement.hex("FFFFFFFFFF"))));
			return in.length == 3 || !ok(r) ? r : se.command(Arrays.copyOfRange(in, 3, in.length));
		}
		if (cmd == 0xF0A2) {
			int n = 5 + (in[4] & 0xFF);
			byte[] r = se.transmit(Arrays.copyOf(in, n));
			if (!ok(r)) {
				return r;
			}
			// 01, the length, the block
			in = Arrays.copyOfRange(in, n + 2, in.length);
			return se.command(SecureElement.cat(new byte[] { (byte) 0x80, (byte) 0xFA, 0, 0, (byte) in.length }, in));
		}
		return se.command(in);
	}

	/** The next n bytes of the reply, with the bytes left and 88 81. */
	private byte[] pack(int n) {
		byte[] out = take(n);
		int left = rest == null ? 0 : rest.length;
		return SecureElement.cat(out, new byte[] { (byte) (left >> 8), (byte) left, (byte) 0x88, (byte) 0x81 });
	}

	private byte[] take(int n) {
		byte[] out = Arrays.copyOf(rest, n);
		rest = n < rest.length ? Arrays.copyOfRange(rest, n, rest.length) : null;
		return out;
	}

	private static boolean ok(byte[] r) {
		return r.length >= 2 && r[r.length - 2] == (byte) 0x90 && r[r.length - 1] == 0;
	}

	private static String tlv(String tag, String text) {
		byte[] v = text.getBytes(StandardCharsets.US_ASCII);
		return tag + String.format("%02X", v.length) + SecureElement.hex(v);
	}

}
