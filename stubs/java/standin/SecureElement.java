package standin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the secure element inside a card device (the SD card, and under their own wrappers
 * the SWP SIM, the Dovila dongle, the audio swiper's IC card and the net card service's card).
 * It holds the cupMobile application (holder data, CSN, the bank card slots, the device password,
 * DES/3DES session crypto) and optionally the PBOC application (FCI with PDOL, GPO, records,
 * GENERATE AC, issuer authentication, issuer script PUT DATA, GET DATA). Its state comes from
 * stubs/cards/NAME.properties (directory: system property standin.cards); changes that the jobs
 * make live in memory until reload().
 */
public class SecureElement {
	private static final Map<String, SecureElement> CARDS = new HashMap<String, SecureElement>();
	private static final String CUP_AID = "A0000003334355502D4D4F42494C45";
	private static final int REC_LEN = 116, KEY_AT = 108;
	private static final String CUP = "cupMobile", PBOC = "pboc";

	private final Properties p = new Properties();
	private final byte[][] slots;
	private final Map<String, String> data = new HashMap<String, String>();
	private final int maxTries;
	private String password;
	private int tries, atc;

	// session state, cleared by atr()
	private String app;
	private boolean verified, gpoDone;
	private byte[] pending, sessionKey, lastAc;
	private int sessionType;
	private final ByteArrayOutputStream chain = new ByteArrayOutputStream();

	/** The card of stubs/cards/NAME.properties, loaded on first use; null when there is no such file. */
	public static synchronized SecureElement get(String name) {
		SecureElement se = CARDS.get(name);
		if (se == null) {
			File f = new File(System.getProperty("standin.cards", "stubs/cards"), name + ".properties");
			if (!f.isFile()) {
				return null;
			}
			se = new SecureElement(f);
			CARDS.put(name, se);
		}
		return se;
	}

	/** Answers one command with its 61xx answers fetched by GET RESPONSE: the data and the last SW. */
	public synchronized byte[] command(byte[] a) {
		byte[] r = transmit(a);
		byte[] data = new byte[0];
		while (r.length >= 2 && r[r.length - 2] == 0x61) {
			data = cat(data, Arrays.copyOf(r, r.length - 2));
			r = transmit(new byte[] { 0, (byte) 0xC0, 0, 0, r[r.length - 1] });
		}
		return cat(data, r);
	}

	/** Drops every card, so the next get reads its file again. */
	public static synchronized void reload() {
		CARDS.clear();
	}

	private SecureElement(File f) {
		try (Reader r = new InputStreamReader(new FileInputStream(f), StandardCharsets.UTF_8)) {
			p.load(r);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		password = prop("password");
		maxTries = Integer.parseInt(prop("password.tries"));
		tries = maxTries;
		slots = new byte[Integer.parseInt(prop("slots"))][];
		for (int i = 1; i <= slots.length; i++) {
			if (prop("slot." + i + ".account") != null) {
				slots[i - 1] = record(i);
			}
		}
		atc = prop("pboc.atc") == null ? 0 : Integer.parseInt(prop("pboc.atc"), 16);
		for (String k : p.stringPropertyNames()) {
			if (k.startsWith("pboc.data.")) {
				data.put(k.substring(10).toUpperCase(), prop(k));
			}
		}
	}

	/** Another value of the card's file, trimmed; null when absent. */
	public String prop(String key) {
		String v = p.getProperty(key);
		return v == null ? null : v.trim();
	}

	/** Resets the card (selection, password state, crypto session) and returns its ATR. */
	public synchronized byte[] atr() {
		app = null;
		verified = gpoDone = false;
		pending = sessionKey = lastAc = null;
		chain.reset();
		return hex(prop("atr"));
	}

	/** Answers one command APDU: the reply data followed by SW1 SW2. */
	public synchronized byte[] transmit(byte[] apdu) {
		try {
			return process(apdu);
		} catch (Exception e) {
			return sw(0x6F00);
		}
	}

	private byte[] process(byte[] a) throws Exception {
		if (a == null || a.length < 4) {
			return sw(0x6700);
		}
		int cla = a[0] & 0xFF, ins = a[1] & 0xFF, p1 = a[2] & 0xFF, p2 = a[3] & 0xFF;
		byte[] in = new byte[0];
		int le = -1;
		if (a.length == 5) {
			le = a[4] & 0xFF;
		} else if (a.length > 5) {
			int lc = a[4] & 0xFF;
			if (a.length > 6 + lc) {
				return sw(0x6700);
			}
			// data shorter than Lc reads as the bytes received followed by 00 up to Lc
			in = Arrays.copyOfRange(a, 5, 5 + lc);
			if (a.length == 6 + lc) {
				le = a[5 + lc] & 0xFF;
			}
		}
		int cmd = (cla << 8) | ins;
		if (cmd == 0x00C0) {
			return getResponse(le);
		}
		pending = null;
		switch (cmd) {
		case 0x00A4:
			return select(in);
		case 0x801A:
			return initSession(p1, in);
		case 0x80FA:
			return crypt(p1, in);
		}
		if (cmd == 0x00B0 || cmd == 0x80F2 || cmd == 0x80F8 || cmd == 0x0020 || cmd == 0x80D4
				|| cmd == 0x00DC || cmd == 0x805E || cmd == 0x002C || cmd == 0x80F4) {
			return CUP.equals(app) ? cupMobile(cmd, p1, p2, le, in) : sw(0x6985);
		}
		if (cmd == 0x80A8 || cmd == 0x00B2 || cmd == 0x80AE || cmd == 0x0082 || cmd == 0x04DA
				|| cmd == 0x80CA) {
			return PBOC.equals(app) ? pboc(a, cmd, p1, p2, le, in) : sw(0x6985);
		}
		return sw(cla == 0x00 || cla == 0x80 || cla == 0x04 ? 0x6D00 : 0x6E00);
	}

	private byte[] select(byte[] aid) {
		app = null;
		verified = gpoDone = false;
		lastAc = null;
		String h = hex(aid);
		if (CUP_AID.equals(h)) {
			app = CUP;
			return sw(0x9000);
		}
		// The PBOC application is also found by the first bytes of its AID (partial selection).
		String aidP = prop("pboc.aid");
		if (aidP != null && h.length() >= 10 && aidP.startsWith(h)) {
			app = PBOC;
			String label = hex(prop("pboc.label").getBytes(StandardCharsets.US_ASCII));
			return more(tlv("6F", tlv("84", aidP) + tlv("A5", tlv("50", label) + tlv("9F38", prop("pboc.pdol")))));
		}
		return sw(0x6A82);
	}

	private byte[] getResponse(int le) {
		if (pending == null) {
			return sw(0x6985);
		}
		int n = le <= 0 ? Math.min(pending.length, 256) : le;
		if (n > pending.length) {
			return sw(0x6C00 | pending.length);
		}
		byte[] out = Arrays.copyOf(pending, n);
		pending = n < pending.length ? Arrays.copyOfRange(pending, n, pending.length) : null;
		return cat(out, sw(pending == null ? 0x9000 : 0x6100 | Math.min(pending.length, 255)));
	}

	/** 801A: P1 13 data, 14 PIN, 15 MAC; the data is the 7-byte timestamp and 80. */
	private byte[] initSession(int type, byte[] in) throws Exception {
		String key = prop("key." + Integer.toHexString(type));
		if (key == null) {
			return sw(0x6A86);
		}
		if (in.length != 8) {
			return sw(0x6700);
		}
		byte[] inv = new byte[8];
		for (int i = 0; i < 8; i++) {
			inv[i] = (byte) ~in[i];
		}
		sessionKey = cat(des(hex(key), in), des(hex(key), inv));
		sessionType = type;
		chain.reset();
		return sw(0x9000);
	}

	/** 80FA: P1 (UPCard's "P2") bit 1 MAC, bit 2 more blocks follow, bit 4 first block. */
	private byte[] crypt(int flags, byte[] in) throws Exception {
		boolean mac = (flags & 0x01) != 0;
		if (sessionKey == null || mac != (sessionType == 0x15)) {
			return sw(0x6985);
		}
		if ((flags & 0x04) != 0) {
			chain.reset();
		}
		chain.write(in);
		if ((flags & 0x02) != 0) {
			return sw(0x9000);
		}
		byte[] d = chain.toByteArray();
		chain.reset();
		if (d.length == 0 || d.length % 8 != 0) {
			return sw(0x6700);
		}
		return more(hex(mac ? Arrays.copyOf(mac(sessionKey, d), 4) : des(sessionKey, d)));
	}

	private byte[] cupMobile(int cmd, int p1, int p2, int le, byte[] in) throws Exception {
		switch (cmd) {
		case 0x00B0: {
			// P1 81: the holder TLV, 82: the CSN
			String f = p1 == 0x81 ? prop("holder") : p1 == 0x82 ? prop("csn") : null;
			if (f == null) {
				return sw(0x6A82);
			}
			byte[] d = hex(f);
			return cat(le > 0 && le < d.length ? Arrays.copyOf(d, le) : d, sw(0x9000));
		}
		case 0x80F2: {
			// file entry: bit i (from the top) set while slot i+1 is empty
			int bits = 0xFFFF;
			for (int i = 0; i < slots.length && i < 16; i++) {
				if (slots[i] != null) {
					bits &= ~(0x8000 >> i);
				}
			}
			return new byte[] { (byte) (bits >> 8), (byte) bits, (byte) 0x90, 0 };
		}
		case 0x80F8: {
			// the record of slot P2; its key field becomes DES(slot key, timestamp 80)
			byte[] r = slot(p2);
			if (r == null) {
				return sw(0x6A83);
			}
			if (in.length != 8) {
				return sw(0x6700);
			}
			byte[] out = r.clone();
			System.arraycopy(des(Arrays.copyOfRange(r, KEY_AT, REC_LEN), in), 0, out, KEY_AT, 8);
			return more(hex(out));
		}
		case 0x0020:
			if (tries == 0) {
				return sw(0x6983);
			}
			if (Arrays.equals(in, hex(password + "FFFFFFFFFF"))) {
				tries = maxTries;
				verified = true;
				return sw(0x9000);
			}
			verified = false;
			tries--;
			return sw(0x63C0 | tries);
		case 0x805E:
			// old password, FF, new password
			if (in.length != 7) {
				return sw(0x6700);
			}
			if (tries == 0) {
				return sw(0x6983);
			}
			if (!hex(Arrays.copyOf(in, 3)).equals(password.toUpperCase())) {
				tries--;
				return sw(0x63C0 | tries);
			}
			password = hex(Arrays.copyOfRange(in, 4, 7));
			tries = maxTries;
			return sw(0x9000);
		case 0x80F4: {
			// the slot (2 bytes) whose account is the data (10 bytes), 0000 when none
			int n = 0;
			for (int i = slots.length; i > 0; i--) {
				if (slots[i - 1] != null && Arrays.equals(in, Arrays.copyOfRange(slots[i - 1], 20, 30))) {
					n = i;
				}
			}
			return in.length == 10 ? more(String.format("%04X", n)) : sw(0x6700);
		}
		case 0x002C:
			// RESET RETRY COUNTER under the file's unblocking key
			if (prop("unblock.key") == null || !hex(in).equals(prop("unblock.key").toUpperCase())) {
				return sw(0x6982);
			}
			tries = maxTries;
			return sw(0x9000);
		}
		// 80D4 (rename) and 00DC (write) need the password verified since the last select
		if (!verified) {
			return sw(0x6982);
		}
		if (p1 < 1 || p1 > slots.length) {
			return sw(0x6A83);
		}
		if (cmd == 0x80D4) {
			if (slots[p1 - 1] == null) {
				return sw(0x6A83);
			}
			if (in.length != 20) {
				return sw(0x6700);
			}
			System.arraycopy(in, 0, slots[p1 - 1], 0, 20);
			return sw(0x9000);
		}
		if (p2 != 0x24) {
			return sw(0x6A86);
		}
		boolean empty = in.length > 0;
		for (byte b : in) {
			empty &= b == (byte) 0xFF;
		}
		if (empty) {
			slots[p1 - 1] = null;
		} else if (in.length == REC_LEN) {
			slots[p1 - 1] = in.clone();
		} else {
			return sw(0x6700);
		}
		return sw(0x9000);
	}

	private byte[] pboc(byte[] a, int cmd, int p1, int p2, int le, byte[] in) throws Exception {
		byte[] aip = hex(prop("pboc.aip"));
		switch (cmd) {
		case 0x80A8: {
			// GPO: tag 83 with the values of the PDOL's tags
			int need = 0;
			for (String[] t : tags(prop("pboc.pdol"))) {
				need += Integer.parseInt(t[1], 16);
			}
			if (in.length != need + 2 || in[0] != (byte) 0x83 || (in[1] & 0xFF) != need) {
				return sw(0x6700);
			}
			atc++;
			gpoDone = true;
			return more(tlv("80", hex(aip) + prop("pboc.afl")));
		}
		case 0x00B2: {
			if ((p2 & 0x07) != 0x04) {
				return sw(0x6A86);
			}
			String r = prop("pboc.record." + (p2 >> 3) + "." + p1);
			if (r == null) {
				return sw(0x6A83);
			}
			byte[] rec = hex(r);
			return le == rec.length ? cat(rec, sw(0x9000)) : sw(0x6C00 | rec.length);
		}
		case 0x80AE: {
			// GENERATE AC: the card always goes online (ARQC) unless an AAC is asked for
			if (!gpoDone) {
				return sw(0x6985);
			}
			int cid = (p1 & 0xC0) == 0 ? 0x00 : 0x80;
			byte[] atcB = { (byte) (atc >> 8), (byte) atc };
			lastAc = mac(hex(prop("pboc.key.ac")), pad80(cat(cat(in, aip), atcB)));
			return more(tlv("80", String.format("%02X", cid) + hex(atcB) + hex(lastAc) + prop("pboc.iad")));
		}
		case 0x0082: {
			// EXTERNAL AUTHENTICATE: ARPC = 3DES(AC xor ARC 000000000000), then the ARC
			if (lastAc == null) {
				return sw(0x6985);
			}
			if (in.length != 10) {
				return sw(0x6700);
			}
			byte[] x = lastAc.clone();
			x[0] ^= in[8];
			x[1] ^= in[9];
			return sw(Arrays.equals(des(hex(prop("pboc.key.ac")), x), Arrays.copyOf(in, 8)) ? 0x9000 : 0x6300);
		}
		case 0x04DA: {
			// issuer script PUT DATA: the value, then a 4-byte MAC over the header and the value
			if (in.length < 5) {
				return sw(0x6700);
			}
			byte[] value = Arrays.copyOf(in, in.length - 4);
			byte[] m = mac(hex(prop("pboc.key.mac")), pad80(cat(Arrays.copyOf(a, 5), value)));
			if (!Arrays.equals(Arrays.copyOf(m, 4), Arrays.copyOfRange(in, in.length - 4, in.length))) {
				return sw(0x6988);
			}
			data.put(String.format("%02X%02X", p1, p2), hex(value));
			return sw(0x9000);
		}
		default: {
			String tag = String.format("%02X%02X", p1, p2);
			String v = data.get(tag);
			return v == null ? sw(0x6A88) : cat(hex(tlv(tag, v)), sw(0x9000));
		}
		}
	}

	private byte[] slot(int n) {
		return n < 1 || n > slots.length ? null : slots[n - 1];
	}

	/** A slot of the file: name 20 (UTF-8), account 10, track 2 20, track 3 54, date 2, rfu 2, key 8. */
	private byte[] record(int i) {
		String k = "slot." + i + ".";
		byte[] name = p.getProperty(k + "name", "").trim().getBytes(StandardCharsets.UTF_8);
		String h = hex(Arrays.copyOf(name, 20)) + padF(prop(k + "account"), 10) + padF(prop(k + "track2"), 20)
				+ padF(prop(k + "track3"), 54) + prop(k + "date") + "FFFF" + prop(k + "key");
		byte[] r = hex(h);
		if (r.length != REC_LEN) {
			throw new IllegalArgumentException(k + "*: the record is " + r.length + " bytes, not " + REC_LEN);
		}
		return r;
	}

	private static String padF(String s, int bytes) {
		StringBuilder b = new StringBuilder(s == null ? "" : s);
		while (b.length() < bytes * 2) {
			b.append('F');
		}
		return b.toString();
	}

	/** The tag/length pairs of a DOL. */
	private static List<String[]> tags(String dol) {
		List<String[]> l = new ArrayList<String[]>();
		for (int i = 0; i < dol.length();) {
			int t = (Integer.parseInt(dol.substring(i, i + 2), 16) & 0x1F) == 0x1F ? 4 : 2;
			l.add(new String[] { dol.substring(i, i + t), dol.substring(i + t, i + t + 2) });
			i += t + 2;
		}
		return l;
	}

	private byte[] more(String h) {
		pending = hex(h);
		return sw(0x6100 | Math.min(pending.length, 255));
	}

	private static String tlv(String tag, String value) {
		return tag + String.format("%02X", value.length() / 2) + value;
	}

	private static byte[] des(byte[] key, byte[] d) throws Exception {
		boolean single = key.length == 8;
		Cipher c = Cipher.getInstance(single ? "DES/ECB/NoPadding" : "DESede/ECB/NoPadding");
		c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(single ? key : cat(key, Arrays.copyOf(key, 8)),
				single ? "DES" : "DESede"));
		return c.doFinal(d);
	}

	/** CBC-MAC with a zero IV over whole 8-byte blocks: the last block. */
	private static byte[] mac(byte[] key, byte[] d) throws Exception {
		byte[] b = new byte[8];
		for (int i = 0; i < d.length; i += 8) {
			for (int j = 0; j < 8; j++) {
				b[j] ^= d[i + j];
			}
			b = des(key, b);
		}
		return b;
	}

	private static byte[] pad80(byte[] d) {
		byte[] r = Arrays.copyOf(d, (d.length / 8 + 1) * 8);
		r[d.length] = (byte) 0x80;
		return r;
	}

	static byte[] sw(int sw) {
		return new byte[] { (byte) (sw >> 8), (byte) sw };
	}

	static byte[] cat(byte[] a, byte[] b) {
		byte[] r = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, r, a.length, b.length);
		return r;
	}

	static byte[] hex(String s) {
		byte[] r = new byte[s.length() / 2];
		for (int i = 0; i < r.length; i++) {
			r[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
		}
		return r;
	}

	static String hex(byte[] b) {
		StringBuilder s = new StringBuilder();
		for (byte x : b) {
			s.append(String.format("%02X", x & 0xFF));
		}
		return s.toString();
	}
}
