package standin;

/**
 * Stand-in for the native library libacenc (EncodeUtils' natives, forwarded by
 * stubs/native/shim.c): encode and decode go through StandInCipher; type and length are not used.
 */
public class AcEnc {

	public static byte[] encode(byte[] data, int type, long length) throws Exception {
		return StandInCipher.encode(data);
	}

	public static byte[] decode(byte[] data, int type, long length) throws Exception {
		return StandInCipher.decode(data);
	}
}
