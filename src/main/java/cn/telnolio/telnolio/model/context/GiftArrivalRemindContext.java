package cn.telnolio.telnolio.model.context;

import org.json.JSONObject;

/**
 * Builds the JSON body from UserId and GiftId, both sent as strings.
 */
public class GiftArrivalRemindContext {

	// 声明 变量
	private String UserId = null;
	private String GiftId = null;
	

	/**
	 * 功能：构造函数 -> 初始化
	 * 
	 * @param UserId
	 *            用户 ID
	 * @param GiftId
	 *            礼品 ID
	 */
	public GiftArrivalRemindContext(String UserId, String GiftId) {
		this.UserId = UserId;
		this.GiftId = GiftId;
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
			// A null value removes its key from the body.
			mJsonObject.put("UserId", this.UserId);
			mJsonObject.put("GiftId", this.GiftId);

			mParams = new String(mJsonObject.toString().getBytes(), "utf-8");
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return mParams;
	}
}
