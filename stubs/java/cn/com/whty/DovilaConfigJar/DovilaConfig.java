package cn.com.whty.DovilaConfigJar;

/**
 * Stand-in for the dongle's audio configuration library. Skeleton: the SIM and dongle issue
 * gives it its answers.
 */
public class DovilaConfig {

	/** -1 the dongle does not answer, -2 the OEM table applies, else 0. */
	public static int autoConfig(int rate) {
		return -1;
	}
}
