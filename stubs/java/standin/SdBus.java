package standin;

import java.io.File;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Random;

/**
 * Stand-in for libqdpay, the SD card's SCIF frame exchange (class ad's natives, through the JNI
 * shim in stubs/native). The card is present while its file stubs/cards/sdcard.properties exists
 * (SecureElement "sdcard"); it answers through the connector file MPAY_SSD.SYS or MPAYSSD0.sys
 * under whatever mount path the caller checks. open/free stand for the library's buffers,
 * check(path) finds the connector, close() closes it and ends the session. transmit takes a frame
 * SSC(2) command(2) length(2) payload LRC and answers SSC status length payload LRC: CONNECT starts
 * a session and gives the starting SSC, ATR gives the card's ATR, APDU the card's reply, DISCONNECT
 * ends the session. Status 0001 for an unknown command, 0003 for a bad length or LRC, 0005 for ATR
 * or APDU outside a session, 0006 when the SSC is not the one after the last. Without open, a
 * found connector or the card, transmit fails (-1) as a card that does not answer.
 */
public class SdBus {
	private static final String CARD = "sdcard";
	private static final Random RANDOM = new SecureRandom();
	private static boolean opened, connected;
	private static String connector;
	private static int ssc;

	public static synchronized int open() {
		opened = true;
		return 0;
	}

	public static synchronized int free() {
		opened = false;
		return close();
	}

	public static synchronized int check(String path) {
		String name = new File(path).getName();
		if ((name.equalsIgnoreCase("MPAY_SSD.SYS") || name.equalsIgnoreCase("MPAYSSD0.sys"))
				&& SecureElement.get(CARD) != null) {
			connector = path;
			return 0;
		}
		return -1;
	}

	public static synchronized int close() {
		connector = null;
		connected = false;
		return 0;
	}

	public static synchronized short transmit(int cardType, byte[] in, short inLen, byte[] out, short[] outLen) {
		SecureElement se = SecureElement.get(CARD);
		if (!opened || connector == null || se == null || inLen < 7) {
			return -1;
		}
		int frameSsc = u16(in, 0), cmd = u16(in, 2), len = u16(in, 4);
		byte[] data = new byte[0];
		int status = 0;
		if (len != inLen - 7 || lrc(in, inLen - 1) != in[inLen - 1]) {
			status = 3;
		} else if (cmd == 0x0102) {
			connected = true;
			ssc = 1 + RANDOM.nextInt(0x0FFE);
			data = new byte[] { (byte) (ssc >> 8), (byte) ssc };
		} else if (cmd == 0x0101) {
			connected = false;
		} else if (cmd != 0x0103 && cmd != 0x0104) {
			status = 1;
		} else if (!connected) {
			status = 5;
		} else if (frameSsc != ((ssc & 0x0FFF) == 0x0FFF ? 1 : ssc + 1)) {
			status = 6;
		} else {
			ssc = frameSsc;
			data = cmd == 0x0103 ? se.atr() : se.transmit(Arrays.copyOfRange(in, 6, 6 + len));
		}
		int n = 7 + data.length;
		if (n > out.length) {
			return -1;
		}
		put16(out, 0, frameSsc);
		put16(out, 2, status);
		put16(out, 4, data.length);
		System.arraycopy(data, 0, out, 6, data.length);
		out[n - 1] = lrc(out, n - 1);
		outLen[0] = (short) n;
		return 0;
	}

	public static void setSleep(int count, long time) {
	}

	public static boolean setLog(boolean flag) {
		return flag;
	}

	private static int u16(byte[] b, int at) {
		return ((b[at] & 0xFF) << 8) | (b[at + 1] & 0xFF);
	}

	private static void put16(byte[] b, int at, int v) {
		b[at] = (byte) (v >> 8);
		b[at + 1] = (byte) v;
	}

	private static byte lrc(byte[] b, int n) {
		byte x = 0;
		for (int i = 0; i < n; i++) {
			x ^= b[i];
		}
		return x;
	}
}
