package standin;

import com.cylalix.qd.pay.common.SecurityUtil;

import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import org.json.JSONObject;

/**
 * Stand-in for the order service at MPIURL (CheckOrder): FIND_ORDER answers an order of
 * stubs/server/orders.properties, its ACTION_INFO encoded as the request's was (StandInCipher,
 * or the project's SecurityUtil for a static-keyed request); VALID_TRANS answers the risk of
 * paying an order with a card. An unknown order gets a non-zero code and ACTION_RETURN_TIPS.
 */
public class OrderService implements StandInServer.Service {

	static final String ORDERS = "stubs/server/orders.properties";

	public byte[] handle(byte[] body) throws Exception {
		JSONObject req = new JSONObject(new String(body, StandardCharsets.UTF_8));
		String info = req.getString("ACTION_INFO");
		boolean staticKey = !StandInCipher.opens(info);
		JSONObject in = new JSONObject(decodeInfo(info));
		Properties orders = new Properties();
		try (Reader r = new InputStreamReader(new FileInputStream(ORDERS), StandardCharsets.UTF_8)) {
			orders.load(r);
		}
		String id = in.optString("ORDER_ID");
		String status = orders.getProperty(id + ".STATUS");
		JSONObject out = new JSONObject();
		if (status == null) {
			out.put("ACTION_RETURN_CODE", "300001");
			out.put("ACTION_RETURN_TIPS", "订单不存在");
		} else if ("FIND_ORDER".equals(req.getString("ACTION_NAME"))) {
			JSONObject order = new JSONObject();
			order.put("ORDER_ID", id);
			for (String name : orders.stringPropertyNames()) {
				if (name.startsWith(id + ".")) {
					order.put(name.substring(id.length() + 1), orders.getProperty(name));
				}
			}
			String text = order.toString();
			out.put("ACTION_RETURN_CODE", "000000");
			out.put("ACTION_INFO", staticKey ? SecurityUtil.encode(text) : StandInCipher.encodeText(text));
		} else {
			// VALID_TRANS: CheckOrder reads its ACTION_INFO as plain JSON
			long amount = Long.parseLong(orders.getProperty(id + ".AMOUNT", "0"));
			long limit = Long.parseLong(orders.getProperty("risk.limit"));
			JSONObject risk = new JSONObject();
			if (!luhn(in.optString("CARD_NO"))) {
				risk.put("RISK_LEVEL", "2").put("RISK_MESSAGE", "卡号校验失败");
			} else if (!"0".equals(status) && !"1".equals(status)) {
				risk.put("RISK_LEVEL", "2").put("RISK_MESSAGE", "订单不可支付");
			} else if (amount > limit) {
				risk.put("RISK_LEVEL", "1").put("RISK_MESSAGE", "金额超过单笔限额，需加强验证");
			} else {
				risk.put("RISK_LEVEL", "0").put("RISK_MESSAGE", "交易正常");
			}
			out.put("ACTION_RETURN_CODE", "000000");
			out.put("ACTION_INFO", risk);
		}
		return out.toString().getBytes(StandardCharsets.UTF_8);
	}

	/** ACTION_INFO's text: StandInCipher's when it opens with its header, else SecurityUtil's. */
	static String decodeInfo(String info) throws Exception {
		return StandInCipher.opens(info) ? StandInCipher.decodeText(info) : SecurityUtil.decode(info);
	}

	private static boolean luhn(String card) {
		if (!card.matches("\\d{13,19}")) {
			return false;
		}
		int sum = 0;
		for (int i = 0; i < card.length(); i++) {
			int d = card.charAt(card.length() - 1 - i) - '0';
			sum += i % 2 == 0 ? d : (d * 2 > 9 ? d * 2 - 9 : d * 2);
		}
		return sum % 10 == 0;
	}
}
