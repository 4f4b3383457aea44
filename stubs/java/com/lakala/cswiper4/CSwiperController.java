package com.lakala.cswiper4;

import android.content.Context;
import android.media.AudioManager;

import java.util.HexFormat;

import standin.SecureElement;

/**
 * Stand-in for the audio swiper's SDK (the swiper on the headset jack, ICDevice): the swiper is
 * plugged while the AudioManager reports a wired headset and its card file
 * stubs/cards/swiper.properties exists; that file gives its serial (ksn) and the IC card inserted
 * in it (standin.SecureElement), which answers the APDUs.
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

	private final Context context;
	private final CSwiperStateChangedListener listener;

	public CSwiperController(Context context, CSwiperStateChangedListener listener) {
		this.context = context;
		this.listener = listener;
	}

	/** The swiper's card while it is plugged, else null. */
	private SecureElement swiper() {
		AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		return am != null && am.isWiredHeadsetOn() ? SecureElement.get("swiper") : null;
	}

	/** True when a swiper answers on the jack; tells the listener either way. */
	public boolean isDevicePresent() {
		if (swiper() == null) {
			listener.onNoDeviceDetected();
			return false;
		}
		listener.onDevicePlugged();
		return true;
	}

	/** The swiper's serial. */
	public String getKSN() {
		SecureElement se = swiper();
		return se == null ? null : se.prop("ksn");
	}

	/** Resets the IC card in the swiper; its ATR as hex. */
	public String resetCard() {
		SecureElement se = swiper();
		return se == null ? null : HexFormat.of().formatHex(se.atr());
	}

	/** Sends an APDU to the IC card in the swiper; the reply as hex, null when none. */
	public String transmit(byte[] apdu) {
		SecureElement se = swiper();
		return se == null ? null : HexFormat.of().formatHex(se.transmit(apdu));
	}

	public void deleteCSwiper() {
	}
}
