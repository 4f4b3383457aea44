package standin;

import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * Stand-in for the business service at BusinessURL (ErrorReporter): prints each report it gets
 * (the action name and ACTION_INFO's decoded text), one line each, and answers 000000.
 */
public class BusinessService implements StandInServer.Service {

	public byte[] handle(byte[] body) throws Exception {
		JSONObject req = new JSONObject(new String(body, StandardCharsets.UTF_8));
		System.out.println(req.getString("ACTION_NAME") + " "
				+ OrderService.decodeInfo(req.getString("ACTION_INFO")));
		return new JSONObject().put("ACTION_RETURN_CODE", "000000").toString()
				.getBytes(StandardCharsets.UTF_8);
	}
}
