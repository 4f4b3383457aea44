package standin;

import java.security.MessageDigest;

/**
 * Stand-in for the native library libkaixin (EncodeData's natives, forwarded by
 * stubs/native/shim.c): init keeps the bytes, sign is their SHA-1 digest, encode and decode go
 * through StandInCipher. Key index, sizes and offsets are not used.
 */
public class Kaixin {

	private static byte[] initData = new byte[0];

	public static void init(byte[] key) {
		initData = key.clone();
	}

	public static byte[] sign(int index, long size, long offset) throws Exception {
		return MessageDigest.getInstance("SHA-1").digest(initData);
	}

	public static byte[] encode(int index, long size, long offset, byte[] data) throws Exception {
		return StandInCipher.encode(data);
	}

	public static byte[] decode(int index, long size, long offset, byte[] data) throws Exception {
		return StandInCipher.decode(data);
	}
}
