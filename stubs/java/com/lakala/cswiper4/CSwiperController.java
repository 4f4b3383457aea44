package com.lakala.cswiper4;

import android.content.Context;

/**
 * Stand-in for the audio swiper's SDK. Skeleton: the net card issue gives it the swiper.
 */
public class CSwiperController {

	public interface CSwiperStateChangedListener {
		void onCardSwipeDetected();

		void onDecodeCompleted(String formatID, String ksn, String encTracks, int track1Length,
				int track2Length, int track3Length, String randomNumber, String maskedPAN,
				String expiryDate, String cardHolderName);

		void onDecodeError(DecodeResult decodeResult);

		void onDecodingStart();

		void onDevicePlugged();

		void onDeviceUnplugged();

		void onError(int error, String msg);

		void onInterrupted();

		void onNoDeviceDetected();

		void onTimeout();

		void onWaitingForCardSwipe();

		void onWaitingForDevice();
	}

	public enum DecodeResult {
		DECODE_SWIPE_FAIL, DECODE_CRC_ERROR, DECODE_COMM_ERROR, DECODE_UNKNOWN_ERROR
	}

	private final CSwiperStateChangedListener listener;

	public CSwiperController(Context context, CSwiperStateChangedListener listener) {
		this.listener = listener;
	}

	/** True when a swiper answers on the jack; tells the listener either way. */
	public boolean isDevicePresent() {
		listener.onNoDeviceDetected();
		return false;
	}

	/** The swiper's serial. */
	public String getKSN() {
		return null;
	}

	/** Resets the IC card in the swiper; its ATR as hex. */
	public String resetCard() {
		return null;
	}

	/** Sends an APDU to the IC card in the swiper; the reply as hex, null when none. */
	public String transmit(byte[] apdu) {
		return null;
	}

	public void deleteCSwiper() {
	}
}
