package com.cylalix.dovila.sdk;

/**
 * Stand-in for the Dovila headset dongle's SDK. Skeleton: the SIM and dongle issue gives it the
 * dongle's secure element.
 */
public class DovilaApi {

	public static void initSDK(int rate) {
	}

	public static void initAudio() {
	}

	public static void uninitAudio() {
	}

	public static void setCmdPrefix(boolean prefix) {
	}

	public static String getSdkVersion() {
		return "standin";
	}

	public static void setMaxAmplitude(int amplitude) {
	}

	public static void setMinAvailableAmplitude(int amplitude) {
	}

	public static void setInitBufferArgs(int buffer) {
	}

	public static void setTimeOut(int timeout) {
	}

	public static void changeBaudrate(int rate) {
	}

	/** Returns the reply length, the reply in out; -1 when the dongle does not answer. */
	public static int transCommand(byte[] cmd, int len, byte[] out) {
		return -1;
	}

	public static int transCommand(byte[] cmd, int len, byte[] out, int rate) {
		return -1;
	}
}
