package standin;

/**
 * Stand-in for libqdpay, the SD card's SCIF frame exchange (class ad's natives, through the JNI
 * shim in stubs/native). Skeleton: the SD card issue gives it its frames.
 */
public class SdBus {

	public static int open() {
		return 0;
	}

	public static int free() {
		return 0;
	}

	public static int check(String path) {
		return -1;
	}

	public static int close() {
		return 0;
	}

	public static short transmit(int cardType, byte[] in, short inLen, byte[] out, short[] outLen) {
		return -1;
	}

	public static void setSleep(int count, long time) {
	}

	public static boolean setLog(boolean flag) {
		return flag;
	}
}
