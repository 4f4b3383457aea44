package com.cylalix.dovila.sdk;

import com.cylalix.qd.pay.devices.impl.HeadSetDevice;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.Dongle;

/**
 * Stand-in for the Dovila headset dongle's SDK: the audio link to the dongle (standin.Dongle).
 * A command is answered while the headset is plugged (HeadSetDevice.isHeadsetPlugged, which
 * HeadsetReceiver sets), the audio is open (initSDK and initAudio open it, uninitAudio closes it)
 * and the dongle talks at the baud rate; else transCommand gives -1. The settings the host makes
 * are kept in public fields.
 */
public class DovilaApi {
	public static int baudrate = -1, maxAmplitude, minAvailableAmplitude, initBufferArgs, timeOut;
	public static boolean cmdPrefix, audio;
	/** initAudio and uninitAudio calls. */
	public static int audioStarts, audioStops;
	/** The rates of changeBaudrate, in order. */
	public static final List<Integer> rateChanges = new ArrayList<Integer>();

	public static void initSDK(int rate) {
		baudrate = rate;
		audio = true;
	}

	public static void initAudio() {
		audio = true;
		audioStarts++;
	}

	public static void uninitAudio() {
		audio = false;
		audioStops++;
	}

	public static void setCmdPrefix(boolean prefix) {
		cmdPrefix = prefix;
	}

	public static String getSdkVersion() {
		return "standin";
	}

	public static void setMaxAmplitude(int amplitude) {
		maxAmplitude = amplitude;
	}

	public static void setMinAvailableAmplitude(int amplitude) {
		minAvailableAmplitude = amplitude;
	}

	public static void setInitBufferArgs(int buffer) {
		initBufferArgs = buffer;
	}

	public static void setTimeOut(int timeout) {
		timeOut = timeout;
	}

	public static void changeBaudrate(int rate) {
		baudrate = rate;
		rateChanges.add(rate);
	}

	/** Returns the reply length, the reply in out; -1 when the dongle does not answer. */
	public static int transCommand(byte[] cmd, int len, byte[] out) {
		return transCommand(cmd, len, out, baudrate);
	}

	public static int transCommand(byte[] cmd, int len, byte[] out, int rate) {
		Dongle dongle = Dongle.get();
		if (!HeadSetDevice.isHeadsetPlugged || !audio || dongle == null || !dongle.speaks(rate)) {
			return -1;
		}
		byte[] r = dongle.transmit(Arrays.copyOf(cmd, len));
		System.arraycopy(r, 0, out, 0, r.length);
		return r.length;
	}
}
