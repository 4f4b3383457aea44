package standin;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.SecureRandom;
import java.security.spec.RSAPrivateKeySpec;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the bind server at UpayBindURL (BindCardUtil's UPReq chain, and the messages of the
 * Dovila bind tasks), keys in stubs/server/bind.properties. A request is the frame 02, F2 (the
 * exchange key), F3 (F4's length, 8 digits), F4, LRC, 03, and so is the answer.
 * F2 00000000: F4 is SK under the server's RSA key; the answer's F2 is a new exchange key and its F4
 * the response code (00, or A7 when SK does not decrypt, as under the real server's key). Else F4 is
 * an 8583 message under that exchange key's SK (DES ECB, 80-padded), and so is the answer:
 * - 0800 check-in: 62 PIK (16 bytes) and MAK (8) under the terminal master key, with check values;
 * - 0200 query: checks the MAC (64, under the MAK: else A0) and the card's bank (else 15), keeps the
 *   account and tracks (35, 36) and answers the account (2);
 * - 9004 download of a queried account (else 25): 60 ends with a download number, 61 holds the APDUs
 *   select cupMobile, read the file entry, and 80F4 (which slot holds the account);
 * - 9004 with 62 (the answers to the file entry and to 80F4) and the download number: 61 writes the
 *   card's record into the first empty slot (94 when the card is bound, 96 when no slot is empty).
 */
public class BindService implements StandInServer.Service {
	static final String FILE = "stubs/server/bind.properties";
	static final HexFormat HEX = HexFormat.of().withUpperCase();
	private static final String CUP_SELECT = "00A404000FA0000003334355502D4D4F42494C45";
	private static final SecureRandom RANDOM = new SecureRandom();

	private final Properties p = new Properties();
	/** exchange key: SK, PIK, MAK */
	private final Map<String, byte[][]> sessions = new HashMap<String, byte[][]>();
	/** queried account: track 2, track 3 */
	private final Map<String, String[]> cards = new HashMap<String, String[]>();
	/** download number: account */
	private final Map<String, String> downloads = new HashMap<String, String>();

	public BindService() throws IOException {
		try (Reader r = new InputStreamReader(new FileInputStream(FILE), StandardCharsets.UTF_8)) {
			p.load(r);
		}
	}

	public synchronized byte[] handle(byte[] body) throws Exception {
		String f = HEX.formatHex(body);
		int n = f.length();
		if (n < 22 || !f.startsWith("02") || !f.endsWith("03") || Integer.parseInt(f.substring(10, 18)) * 2 != n - 22
				|| lrc(f.substring(0, n - 4)) != Integer.parseInt(f.substring(n - 4, n - 2), 16)) {
			throw new IllegalArgumentException("not a frame");
		}
		String key = f.substring(2, 10), f4 = f.substring(18, n - 4);
		if ("00000000".equals(key)) {
			return exchange(f4);
		}
		byte[][] s = sessions.get(key);
		if (s == null) {
			throw new IllegalArgumentException("unknown exchange key " + key);
		}
		String m = HEX.formatHex(des(s[0], HEX.parseHex(f4), false));
		String out = m.startsWith("9004") ? download(m) : m.startsWith("0800", 26) ? checkIn(s, m) : query(s, m);
		return frame(key, HEX.formatHex(des(s[0], pad80(HEX.parseHex(out)), true)));
	}

	private byte[] exchange(String f4) {
		byte[] sk = null;
		try {
			Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			c.init(Cipher.DECRYPT_MODE, KeyFactory.getInstance("RSA").generatePrivate(new RSAPrivateKeySpec(
					new BigInteger(p.getProperty("rsa.modulus")), new BigInteger(p.getProperty("rsa.private")))));
			sk = c.doFinal(HEX.parseHex(f4));
		} catch (GeneralSecurityException e) {
			// not under this server's key
		}
		if (sk == null || sk.length != 8) {
			return frame("00000000", ascii("A7"));
		}
		String key;
		do {
			key = HEX.formatHex(random(4));
		} while (sessions.containsKey(key) || "00000000".equals(key));
		sessions.put(key, new byte[][] { sk, null, null });
		return frame(key, ascii("00"));
	}

	private String checkIn(byte[][] s, String m) throws Exception {
		Map<Integer, String> q = parse(m, 26, false);
		byte[] tmk = HEX.parseHex(p.getProperty("tmk"));
		s[1] = random(16);
		s[2] = random(8);
		q.put(62, "0040" + HEX.formatHex(des(tmk, s[1], true)) + check(s[1]) + HEX.formatHex(des(tmk, s[2], true))
				+ "0000000000000000" + check(s[2]));
		return header(m, reply("0810", q, "00", 11, 41, 42, 60, 62));
	}

	private String query(byte[][] s, String m) throws Exception {
		Map<Integer, String> q = parse(m, 26, false);
		String t2 = digits(q.get(35), 2), t3 = q.containsKey(36) ? digits(q.get(36), 4) : "";
		String account = t2.substring(0, t2.indexOf('D')), code = "00";
		if (s[2] == null || !mac(q.get(0), s[2]).equals(q.get(64))) {
			code = "A0";
		} else if (bank(account) == null) {
			code = "15";
		} else {
			cards.put(account, new String[] { t2, t3 });
		}
		q.put(2, String.format("%02d", account.length()) + account + (account.length() % 2 == 0 ? "" : "0"));
		return header(m, reply("0210", q, code, 2, 3, 11, 41, 42, 60));
	}

	private String download(String m) throws Exception {
		Map<Integer, String> q = parse(m, 0, true);
		String code = "00";
		if (!q.containsKey(62)) {
			String account = text(q.get(2).substring(4));
			if (!cards.containsKey(account)) {
				code = "25";
			} else {
				String no = ascii(String.format("%08d", RANDOM.nextInt(100000000)));
				downloads.put(no, account);
				q.put(60, "0019" + ascii("upmobile101") + no);
				q.put(61, "0047030014" + CUP_SELECT + "000580F2000102000F80F400000A" + padF(account, 20));
			}
		} else {
			String account = downloads.get(q.get(60).substring(26));
			// 0004, the file entry and its SW, 0004, 80F4's answer and its SW
			String t = text(q.get(62).substring(4));
			int entry = Integer.parseInt(t.substring(4, 8), 16), slot = 1;
			while (slot <= 16 && (entry & 0x8000 >> (slot - 1)) == 0) {
				slot++;
			}
			if (account == null) {
				code = "25";
			} else if (!t.startsWith("0000", 16)) {
				code = "94";
			} else if (slot > 16) {
				code = "96";
			} else {
				q.put(61, "012201" + String.format("00DC%02X2474", slot) + record(account, cards.get(account)));
			}
		}
		return reply("9014", q, code, 2, 3, 41, 42, 60, 61);
	}

	/** Name 20 (UTF-8, 00 padded), account 10, track 2 20, track 3 54, date 2, rfu 2, key 8. */
	private String record(String account, String[] t) throws Exception {
		int d = t[0].indexOf('D');
		String last16 = ("0000000000000000" + account).substring(account.length());
		return HEX.formatHex(Arrays.copyOf(bank(account).getBytes(StandardCharsets.UTF_8), 20)) + padF(account, 20)
				+ padF(t[0], 40) + padF(t[1], 108) + t[0].substring(d + 1, d + 5) + "FFFF"
				+ HEX.formatHex(des(HEX.parseHex(p.getProperty("card.key")), HEX.parseHex(last16), true));
	}

	/** The bank of the longest prefix of the account in the file; null when none. */
	private String bank(String account) {
		String name = null;
		for (int i = 1; i <= account.length(); i++) {
			name = p.getProperty("bank." + account.substring(0, i), name);
		}
		return name;
	}

	/**
	 * The fields of the message whose type is at position at, each with its length; 0: the text that
	 * the MAC (64) covers. Lengths are BCD: of digits for 35, 36 and in 0800/0200 for 2 and 60; else of
	 * bytes.
	 */
	private static Map<Integer, String> parse(String m, int at, boolean download) {
		Map<Integer, String> f = new HashMap<Integer, String>();
		long bits = Long.parseUnsignedLong(m.substring(at + 4, at + 20), 16);
		int i = at + 20;
		for (int n = 2; n <= 64; n++) {
			if ((bits >>> (64 - n) & 1) == 0) {
				continue;
			}
			int len;
			if (n == 35 || n == 2 && !download) {
				len = 2 + (Integer.parseInt(m.substring(i, i + 2)) + 1) / 2 * 2;
			} else if (n == 36 || n == 60 && !download) {
				len = 4 + (Integer.parseInt(m.substring(i, i + 4)) + 1) / 2 * 2;
			} else if (n == 2 || n >= 60 && n < 64) {
				len = 4 + Integer.parseInt(m.substring(i, i + 4)) * 2;
			} else {
				len = fixed(n) * 2;
				if (n == 64) {
					f.put(0, m.substring(at, i));
				}
			}
			f.put(n, m.substring(i, i + len));
			i += len;
		}
		return f;
	}

	private static int fixed(int n) {
		switch (n) {
		case 25:
		case 26:
			return 1;
		case 22:
		case 39:
			return 2;
		case 3:
		case 11:
		case 49:
			return 3;
		case 41:
		case 52:
		case 53:
		case 64:
			return 8;
		case 42:
			return 15;
		case 56:
			return 20;
		}
		throw new IllegalArgumentException("field " + n);
	}

	/** A message: type, bitmap, the listed fields of q that it has, and 39 the response code. */
	private static String reply(String type, Map<Integer, String> q, String code, int... fields) {
		TreeMap<Integer, String> f = new TreeMap<Integer, String>();
		for (int n : fields) {
			if (q.containsKey(n)) {
				f.put(n, q.get(n));
			}
		}
		f.put(39, ascii(code));
		long bits = 0;
		StringBuilder b = new StringBuilder();
		for (Map.Entry<Integer, String> e : f.entrySet()) {
			bits |= 1L << (64 - e.getKey());
			b.append(e.getValue());
		}
		return type + String.format("%016X", bits) + b;
	}

	/** The length, the request's TPDU with its addresses swapped and its header, then the message. */
	private static String header(String m, String body) {
		String h = "60" + m.substring(10, 14) + m.substring(6, 10) + m.substring(14, 26) + body;
		return String.format("%04X", h.length() / 2) + h;
	}

	private static byte[] frame(String key, String f4) {
		String f = "02" + key + String.format("%08d", f4.length() / 2) + f4;
		return HEX.parseHex(f + String.format("%02X", lrc(f)) + "03");
	}

	private static int lrc(String hex) {
		int x = 0;
		for (byte b : HEX.parseHex(hex)) {
			x ^= b;
		}
		return x & 0xFF;
	}

	/** The digits of an LL or LLL (width w) field of digits. */
	private static String digits(String field, int w) {
		return field.substring(w, w + Integer.parseInt(field.substring(0, w)));
	}

	/** The first 4 bytes of the key's encryption of zeros, as long as the key. */
	private static String check(byte[] key) throws GeneralSecurityException {
		return HEX.formatHex(des(key, new byte[key.length], true)).substring(0, 8);
	}

	/**
	 * The message's MAC as the bind server checks it: XOR of the 8-byte blocks (the hex 0-padded),
	 * its hex in ASCII, the first half encrypted, XOR the second half, encrypted; the ASCII of the
	 * first 8 hex digits.
	 */
	static String mac(String hex, byte[] key) throws GeneralSecurityException {
		byte[] d = HEX.parseHex(hex + "000000000000000".substring(0, (16 - hex.length() % 16) % 16)), x = new byte[8];
		for (int i = 0; i < d.length; i++) {
			x[i % 8] ^= d[i];
		}
		byte[] a = HEX.formatHex(x).getBytes(StandardCharsets.US_ASCII), b = des(key, Arrays.copyOf(a, 8), true);
		for (int i = 0; i < 8; i++) {
			b[i] ^= a[8 + i];
		}
		return ascii(HEX.formatHex(des(key, b, true)).substring(0, 8));
	}

	/** DES (8-byte key) or 3DES (16 or 24) ECB over whole blocks. */
	static byte[] des(byte[] key, byte[] d, boolean encrypt) throws GeneralSecurityException {
		boolean single = key.length == 8;
		byte[] k = key;
		if (key.length == 16) {
			k = Arrays.copyOf(key, 24);
			System.arraycopy(key, 0, k, 16, 8);
		}
		Cipher c = Cipher.getInstance(single ? "DES/ECB/NoPadding" : "DESede/ECB/NoPadding");
		c.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, new SecretKeySpec(k, single ? "DES" : "DESede"));
		return c.doFinal(d);
	}

	/** 80, then zeros to whole 8-byte blocks. */
	static byte[] pad80(byte[] d) {
		byte[] r = Arrays.copyOf(d, (d.length / 8 + 1) * 8);
		r[d.length] = (byte) 0x80;
		return r;
	}

	static String padF(String s, int digits) {
		StringBuilder b = new StringBuilder(s);
		while (b.length() < digits) {
			b.append('F');
		}
		return b.toString();
	}

	private static String ascii(String text) {
		return HEX.formatHex(text.getBytes(StandardCharsets.US_ASCII));
	}

	private static String text(String hex) {
		return new String(HEX.parseHex(hex), StandardCharsets.US_ASCII);
	}

	private static byte[] random(int n) {
		byte[] b = new byte[n];
		RANDOM.nextBytes(b);
		return b;
	}
}
