/*
 * Packs a gift id and a user id, as given, into a JSON object string. If building the JSON throws,
 * getRpcParam returns "".
 */
package cn.telnolio.telnolio.model.context;

import org.json.JSONObject;

public class CreatGiftAttentionContext {

	// 声明 变量
	private String GiftId = null;
	private String UserId = null;

	/**
	 * 功能：构造函数 -> 初始化
	 * 
	 * @param GiftId
	 *            礼品id
	 * @param UserId
	 *            用户id
	 */
	public CreatGiftAttentionContext(String GiftId, String UserId) {
		this.GiftId = GiftId;
		this.UserId = UserId;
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
			mJsonObject.put("GiftId", this.GiftId);
			mJsonObject.put("UserId", this.UserId);

			// Turning the toString bytes back into a String as UTF-8 is a plain round trip when
			// the default charset is UTF-8, as on Android.
			mParams = new String(mJsonObject.toString().getBytes(), "utf-8");
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		// org.json drops a key whose put value is null, so a null id leaves that key out, e.g.
		// {"UserId":"5"}.
		return mParams;
	}
}
