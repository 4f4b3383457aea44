package cn.com.whty.DovilaConfigJar;

import com.cylalix.dovila.sdk.DovilaApi;

import standin.Dongle;

/**
 * Stand-in for the dongle's audio configuration library: asks the dongle for its versions (F0C1)
 * at the rate; its card file's audio=oem asks the host for the OEM table (raw config).
 */
public class DovilaConfig {

	/** -1 the dongle does not answer, -2 the OEM table applies, else 0. */
	public static int autoConfig(int rate) {
		byte[] cmd = { (byte) 0xF0, (byte) 0xC1, 0, 0, 0 };
		if (DovilaApi.transCommand(cmd, cmd.length, new byte[256], rate) <= 0) {
			return -1;
		}
		return "oem".equals(Dongle.get().prop("audio")) ? -2 : 0;
	}
}
