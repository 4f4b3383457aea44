/*
 * Builds request packets for a bill enquiry and a purchase as XML strings. Each method fills a
 * CUPPack, has it build a DOM Document and serializes that with a default JAXP Transformer. Both
 * methods return "" on any exception, and MultiQueryTask and MultiChargeTask treat that value as
 * failure.
 */
package com.cylalix.qd.pay.payment;

import android.text.TextUtils;

import com.cylalix.qd.pay.cardapps.CUPPack;
import com.cylalix.qd.pay.common.Log;
import com.cylalix.qd.pay.common.Utils;
import com.cylalix.qd.pay.devices.Device;
import com.cylalix.qd.pay.devices.DeviceManager;

import java.io.StringWriter;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;

public class MultiChannelPacketsUtil {

	private static String TAG = "MultiChannelPacketsUtil";

	/**
	 * Unlike charge, the card device and serial number are picked here from Device.headDeviceType
	 * instead of being passed in.
	 */
	public static String qeury(String seviceInfo) {
		CUPPack cpack = new CUPPack();
		cpack.ele003_transaction_type_name = CUPPack.VAL003_TRANSACTION_TYPE_NAME_BILLENQUIRY;
		cpack.ele003_transaction_type_direction = CUPPack.VAL003_TRANSACTION_TYPE_DIRECTION_APREQ;
		cpack.ele004_transaction_submittime = Utils.getSubmitTime();

		String CSN = "";
		int device = -1;
		// headDeviceType -1 uses entry 0, with device -1 when its serial is empty; 0 uses entry 3;
		// any other value uses entry 1, so for example 2 gives device 1.
		if (Device.headDeviceType == -1) {
			device = 0;
			CSN = DeviceManager.DEVICES.get(0).CSN;
			if (TextUtils.isEmpty(CSN)) {
				device = -1;
			}
		} else {
			if (Device.headDeviceType == 0) {
				device = 3;
				CSN = DeviceManager.DEVICES.get(3).CSN;
			} else {
				device = 1;
				CSN = DeviceManager.DEVICES.get(1).CSN;
			}
		}

		// The serial may be empty, which happens exactly when device is -1 in the first branch.
		cpack.ele028_transaction_cardserialnumber = CSN;
		Log.e(TAG, "seviceInfo: " + seviceInfo);
		cpack.ele035_transaction_serviceinfo = seviceInfo;
		cpack.ele037_securitychiptp = CUPPack.VAL037_SECURITYCHIPTP;
		cpack.ele038_transaction_spid = CUPPack.VAL038_TRANSACTION_SPID;

		cpack.cardDevice = device;
		try {
			Document doc = cpack.buildXML();
			DOMSource domSource = new DOMSource(doc);
			StringWriter writer = new StringWriter();
			StreamResult result = new StreamResult(writer);
			TransformerFactory tf = TransformerFactory.newInstance();
			Transformer transformer = tf.newTransformer();

			transformer.transform(domSource, result);

			Log.e(TAG, writer.toString());
			return writer.toString();
		} catch (Exception e1) {
			e1.printStackTrace();
			return "";
		}
	}

	/**
	 * The card index, type and device come from the caller; no card serial number is set on this
	 * packet.
	 */
	public static String charge(String payNumStr, String pswstr,
			String seviceInfo, int apduCardIndex, int cardType, int cardDevice) {

		CUPPack cpack = new CUPPack();
		cpack.ele003_transaction_type_name = CUPPack.VAL003_TRANSACTION_TYPE_NAME_PURCHASE;
		cpack.ele003_transaction_type_direction = CUPPack.VAL003_TRANSACTION_TYPE_DIRECTION_APREQ;
		cpack.ele004_transaction_submittime = Utils.getSubmitTime();

		// Merchant id, merchant name, terminal id and order id are fixed literals; the amount, PIN
		// and service info come from the arguments.
		cpack.ele005_transaction_merchant_id = "898420173920186";
		cpack.ele006_transaction_merchant_name = "123456";
		cpack.ele008_transaction_terminal_id = "67109918";
		cpack.ele009_transaction_order_id = "12345678";
		cpack.ele011_transaction_transamout = payNumStr;
		cpack.ele017_transaction_pin = pswstr;

		cpack.ele035_transaction_serviceinfo = seviceInfo;
		cpack.ele037_securitychiptp = CUPPack.VAL037_SECURITYCHIPTP;
		cpack.ele038_transaction_spid = CUPPack.VAL038_TRANSACTION_SPID;
		cpack.cardIndex = apduCardIndex;
		cpack.cardType = cardType;
		cpack.cardDevice = cardDevice;
		try {
			Document doc = cpack.buildXML();
			DOMSource domSource = new DOMSource(doc);
			StringWriter writer = new StringWriter();
			StreamResult result = new StreamResult(writer);
			TransformerFactory tf = TransformerFactory.newInstance();
			Transformer transformer = tf.newTransformer();

			transformer.transform(domSource, result);

			Log.e(TAG, writer.toString());
			return writer.toString();
		} catch (Exception e1) {
			e1.printStackTrace();

			return "";
		}
	}

}
