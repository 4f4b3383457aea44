package standin;

import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HexFormat;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the cipher inside the native libraries libkaixin (EncodeData) and libacenc
 * (EncodeUtils), shared with the stand-in server. 3DES ECB under the key in
 * stubs/server/cipher.properties over exactly the bytes given (a multiple of 8: the callers
 * 80-pad them); the ciphertext opens with a 16-byte header (MAGIC and the key's check value)
 * that decoding skips, so a later chunk with the first chunk's header in front decodes alone.
 */
public class StandInCipher {

	static final String KEY_FILE = "stubs/server/cipher.properties";
	private static final byte[] MAGIC = "SICIPHER".getBytes(StandardCharsets.US_ASCII);
	private static final HexFormat HEX = HexFormat.of().withUpperCase();
	private static SecretKeySpec key;

	private static synchronized Cipher cipher(int mode) throws Exception {
		if (key == null) {
			Properties p = new Properties();
			try (InputStream in = new FileInputStream(KEY_FILE)) {
				p.load(in);
			}
			key = new SecretKeySpec(HEX.parseHex(p.getProperty("key").trim()), "DESede");
		}
		Cipher c = Cipher.getInstance("DESede/ECB/NoPadding");
		c.init(mode, key);
		return c;
	}

	/** MAGIC, then the first 8 bytes of the key's encryption of a zero block. */
	private static byte[] header() throws Exception {
		byte[] h = new byte[16];
		System.arraycopy(MAGIC, 0, h, 0, 8);
		System.arraycopy(cipher(Cipher.ENCRYPT_MODE).doFinal(new byte[8]), 0, h, 8, 8);
		return h;
	}

	public static byte[] encode(byte[] data) throws Exception {
		byte[] body = cipher(Cipher.ENCRYPT_MODE).doFinal(data);
		byte[] out = new byte[16 + body.length];
		System.arraycopy(header(), 0, out, 0, 16);
		System.arraycopy(body, 0, out, 16, body.length);
		return out;
	}

	public static byte[] decode(byte[] data) throws Exception {
		return cipher(Cipher.DECRYPT_MODE).doFinal(data, 16, data.length - 16);
	}

	/** Whether a hex text opens with this cipher's header. */
	public static boolean opens(String hex) throws Exception {
		return hex.regionMatches(true, 0, HEX.formatHex(header()), 0, 32);
	}

	/** The servers' side of the client's framing: the UTF-8 text as hex, 80-padded, encoded. */
	public static String encodeText(String text) throws Exception {
		StringBuilder s = new StringBuilder(HEX.formatHex(text.getBytes(StandardCharsets.UTF_8))).append("80");
		while (s.length() % 16 != 0) {
			s.append("00");
		}
		return HEX.formatHex(encode(s.toString().getBytes(StandardCharsets.US_ASCII)));
	}

	/** Undoes encodeText (or the client's framing): decodes, drops the 80 padding, reads UTF-8. */
	public static String decodeText(String hex) throws Exception {
		String s = new String(decode(HEX.parseHex(hex)), StandardCharsets.US_ASCII);
		int end = s.length();
		while (end >= 2 && s.startsWith("00", end - 2)) {
			end -= 2;
		}
		if (end >= 2 && s.startsWith("80", end - 2)) {
			end -= 2;
		}
		return new String(HEX.parseHex(s, 0, end), StandardCharsets.UTF_8);
	}
}
