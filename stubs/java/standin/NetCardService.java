package standin;

import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * Stand-in for the net card service at NetUpcardURL (NetUPCard): the cards of an audio swiper are
 * kept on the server, one cupMobile card per swiper serial in stubs/cards/netcard-SN.properties
 * (standin.SecureElement). Each action becomes that card's APDUs; ACTION_INFO comes and goes
 * encoded by StandInCipher (libacenc's cipher). Status words map to the codes NetUPCard reads:
 * 9000 000000, 63C1 100042, other 63Cx 100041, 6983 or 63C0 100043, anything else 100002; an
 * unknown serial gets 100001.
 */
public class NetCardService implements StandInServer.Service {

	private static final String SELECT = "00A404000FA0000003334355502D4D4F42494C45";

	public byte[] handle(byte[] body) throws Exception {
		JSONObject req = new JSONObject(new String(body, StandardCharsets.UTF_8));
		JSONObject in = new JSONObject(StandInCipher.decodeText(req.getString("ACTION_INFO")));
		String sn = in.optString("SN");
		SecureElement se = sn.matches("\\w+") ? SecureElement.get("netcard-" + sn) : null;
		JSONObject out = new JSONObject();
		if (se == null) {
			out.put("ACTION_RETURN_CODE", "100001");
			out.put("ACTION_RETURN_TIPS", "unknown SN " + sn);
			return out.toString().getBytes(StandardCharsets.UTF_8);
		}
		JSONObject info = new JSONObject();
		String r;
		synchronized (se) {
			se.atr();
			x(se, SELECT);
			r = act(se, req.getString("ACTION_NAME"), in, info);
		}
		String sw = r.substring(r.length() - 4);
		out.put("ACTION_RETURN_CODE", code(sw));
		if (!"9000".equals(sw)) {
			out.put("ACTION_RETURN_TIPS", "card answered " + sw);
		} else if (info.length() > 0) {
			out.put("ACTION_INFO", StandInCipher.encodeText(info.toString()));
		}
		return out.toString().getBytes(StandardCharsets.UTF_8);
	}

	/** Runs one action on the card: the last reply (data and status word); values go into info. */
	private static String act(SecureElement se, String action, JSONObject in, JSONObject info) throws Exception {
		String ts = in.optString("TIMESTAMP"), r;
		switch (action) {
		case "ENCRYPTPIN":
			return value(crypt(se, "14", ts, "06" + in.getString("PIN") + "FFFFFFFF", false), "PINVALUE", info);
		case "ENCRYPTDATA":
			return value(crypt(se, "13", ts, pad(hex(in.getString("DATA")), ""), false), "DATAVALUE", info);
		case "CALCMAC":
			return value(crypt(se, "15", ts, pad("0000000000000000" + hex(in.getString("MSG")), "80"), true),
					"MACVALUE", info);
		case "CARDHOLDERINFO":
			return value(x(se, "00B0810040"), "CARDHOLDERINFO", info);
		case "CARDCSN":
			return value(x(se, "00B0820010"), "CSN", info);
		case "CARDMK":
			info.put("MAINKEY", se.prop("mainkey"));
			return "9000";
		case "CARDPOS":
			return value(x(se, "80F2000102"), "POSSTR", info);
		case "CARDINFOBYINDEX":
			r = record(se, in.getInt("CARDINDEX"), ts);
			if (r.length() == 236) {
				// name 20, account 10, track 2 20, track 3 54, date 2, rfu 2, key 8 bytes
				info.put("ALLDATA", r.substring(0, 232));
				info.put("CARDNAME", new String(SecureElement.hex(r.substring(0, 40)), StandardCharsets.UTF_8)
						.replace("\0", ""));
				info.put("CARDNO", account(r));
				info.put("TRACK2", r.substring(60, 100));
				info.put("TRACK3", r.substring(100, 208));
				info.put("DYMKEY", r.substring(216, 232));
			}
			return r;
		case "VALIDBIND":
			// CADFLAG 0: a slot already holds the card number
			String bits = x(se, "80F2000102"), no = in.getString("CARDNO");
			int entry = Integer.parseInt(bits.substring(0, 4), 16), flag = 1;
			for (int i = 0; i < 16; i++) {
				if ((entry & (0x8000 >> i)) == 0 && account(record(se, i + 1, "00000000000000")).equals(no)) {
					flag = 0;
				}
			}
			info.put("CADFLAG", flag + "");
			return "9000";
		case "VERIFY":
			return verify(se, in);
		case "CHANGEPIN":
			return x(se, "805E010007" + in.getString("OLDPWD") + "FF" + in.getString("NEWPWD"));
		case "UNLOCK":
			return x(se, "002C0000" + hex2(in.getString("KEY").length() / 2) + in.getString("KEY"));
		}
		// the slot commands: the password first
		r = verify(se, in);
		if (!r.endsWith("9000")) {
			return r;
		}
		String slot = hex2(in.getInt("SAVEINDEX"));
		switch (action) {
		case "UPDATECARDNAME":
			return x(se, "80D4" + slot + "2414" + in.getString("CARDNAME"));
		case "BINDCARD":
			String data = in.getString("TRACKDATA");
			return x(se, "00DC" + slot + "24" + hex2(data.length() / 2) + data);
		case "CANCELCARD":
			return x(se, "00DC" + slot + "2474" + "FF".repeat(116));
		}
		return "6D00";
	}

	private static String verify(SecureElement se, JSONObject in) throws Exception {
		return x(se, "0020000008" + in.getString("PASSWD") + "FFFFFFFFFF");
	}

	/** 80F8: the record of a slot, its key under the timestamp. */
	private static String record(SecureElement se, int slot, String ts) {
		return x(se, "80F802" + hex2(slot) + "08" + ts + "80");
	}

	/** The account of a record, without its F padding. */
	private static String account(String record) {
		return record.substring(40, 60).replaceAll("F+$", "");
	}

	/** 801A, then the data through 80FA in blocks of up to 200 bytes (flags first, more, MAC). */
	private static String crypt(SecureElement se, String type, String ts, String data, boolean mac) {
		String r = x(se, "801A" + type + "0108" + ts + "80");
		for (int i = 0; r.equals("9000") && i < data.length(); i += 400) {
			String block = data.substring(i, Math.min(i + 400, data.length()));
			int flags = (mac ? 1 : 0) | (i == 0 ? 4 : 0) | (i + 400 < data.length() ? 2 : 0);
			r = x(se, "80FA" + hex2(flags) + "00" + hex2(block.length() / 2) + block);
		}
		return r;
	}

	/** The reply's data under tag when the card answered 9000. */
	private static String value(String r, String tag, JSONObject info) throws Exception {
		if (r.endsWith("9000")) {
			info.put(tag, r.substring(0, r.length() - 4));
		}
		return r;
	}

	private static String code(String sw) {
		if (sw.equals("9000")) {
			return "000000";
		}
		if (sw.equals("6983") || sw.equals("63C0")) {
			return "100043";
		}
		if (sw.equals("63C1")) {
			return "100042";
		}
		return sw.startsWith("63C") ? "100041" : "100002";
	}

	private static String x(SecureElement se, String apdu) {
		return SecureElement.hex(se.command(SecureElement.hex(apdu)));
	}

	/** Hex of the text's UTF-8 bytes. */
	private static String hex(String text) {
		return SecureElement.hex(text.getBytes(StandardCharsets.UTF_8));
	}

	/** Appends the tail, then zeros up to whole 8-byte blocks. */
	private static String pad(String h, String tail) {
		StringBuilder s = new StringBuilder(h).append(tail);
		while (s.length() % 16 != 0) {
			s.append('0');
		}
		return s.toString();
	}

	private static String hex2(int n) {
		return String.format("%02X", n);
	}
}
