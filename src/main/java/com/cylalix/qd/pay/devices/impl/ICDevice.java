package com.cylalix.qd.pay.devices.impl;

import android.content.Context;

import com.cylalix.qd.pay.cardapps.NetUPCard;
import com.cylalix.qd.pay.common.JsonOperation;
import com.cylalix.qd.pay.devices.Device;
import com.cylalix.qd.pay.devices.impl.hardware.ac.ACStateChangedListener;
import com.lakala.cswiper4.CSwiperController;

/**
 * The audio swiper on the headset jack. Its bank cards are kept by the net card service
 * (NetUPCard), keyed by the swiper's serial SN; APDUs go to the IC card in the swiper.
 */
public class ICDevice extends Device {
	/**
	 * 刷卡器序列号
	 */
	public static String SN = null;

	private static ICDevice icDevice = null;

	public static ICDevice getInstance() {
		if (icDevice == null) {
			icDevice = new ICDevice();
		}
		return icDevice;
	}

	private CSwiperController controller = null;

	@Override
	public void updataRight(int right) {

	}

	/**
	 * Fails when no swiper answers on the jack. On success the jack holds the IC device.
	 */
	@Override
	public boolean init(Context ctx) {
		if (controller == null) {
			controller = new CSwiperController(ctx, new ACStateChangedListener());
		}
		if (!controller.isDevicePresent()) {
			return false;
		}
		SN = controller.getKSN();
		headDeviceType = 0;
		return true;
	}

	@Override
	public void registerReceiver(Context ctx) {

	}

	@Override
	public void unregister(Context ctx) {

	}

	@Override
	public String ATR() {
		return controller.resetCard();
	}

	@Override
	public String sendAPDU(byte[] apdu) {
		return controller.transmit(apdu);
	}

	@Override
	public String sendAPDU(String apdu) {
		return controller.transmit(JsonOperation.hexToBytes(apdu));
	}

	/**
	 * 0 when the net card service gives the CSN for SN, else 1.
	 */
	@Override
	public int chkState() {
		CSN = NetUPCard.getInstance().getCardSerialNumber();
		STATE = CSN == null ? 1 : 0;
		return STATE;
	}

	@Override
	public boolean destroy() {
		if (controller != null) {
			controller.deleteCSwiper();
			controller = null;
		}
		return true;
	}
}
