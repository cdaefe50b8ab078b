/*
 * Wraps one phone number as a JSON number under TelePhone, parsed as a long so digit strings too
 * big for an int still fit. Non-numeric input gives an empty string.
 */
package cn.telnolio.telnolio.model.context;

import org.json.JSONObject;

public class TelephoneCaptchaContext {

	private String TelePhone;

	public TelephoneCaptchaContext(String TelePhone) {
		this.TelePhone = TelePhone;
	}

	public String getRpcParam() {
		String rpcParam = "";
		try {
			JSONObject params = new JSONObject();
			params.put("TelePhone", Long.parseLong(TelePhone));
			rpcParam = new String(params.toString().getBytes(), "utf-8");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return rpcParam;
	}

}
