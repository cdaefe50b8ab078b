/*
 * Puts a user id and a shipping address id, both unchanged strings, into a JSON object string, and
 * returns "" on failure.
 */
package cn.telnolio.telnolio.model.context;

import org.json.JSONObject;

public class DefaultShippingAddressContext {

	// 声明 变量
	private String UserId = null;
	private String ShippId = null;

	/**
	 * 功能：构造函数 -> 初始化
	 * 
	 * @param UserId
	 *            , ShippId
	 */
	public DefaultShippingAddressContext(String UserId, String ShippId) {
		this.UserId = UserId;
		this.ShippId = ShippId;
	}

	/**
	 * 功能：组装参数
	 * 
	 * @return 参数 String
	 */
	public String getRpcParam() {
		String mParams = "";

		try {
			JSONObject mJsonObject = new JSONObject();
			// The ids stay strings here, with no integer parsing, and a null id drops its key.
			mJsonObject.put("UserId", this.UserId);
			mJsonObject.put("ShippId", this.ShippId);

			mParams = new String(mJsonObject.toString().getBytes(), "utf-8");
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return mParams;
	}
}
