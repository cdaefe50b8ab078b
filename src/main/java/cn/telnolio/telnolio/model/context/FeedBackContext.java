/*
 * Serializes a feedback entry into a JSON object string and returns "" on failure.
 */
package cn.telnolio.telnolio.model.context;

import org.json.JSONObject;

public class FeedBackContext {

	// 声明 变量
	private String UserId = null;
	private String FeedBackContent = null;
	private String ContactInformation = null;

	/**
	 * 功能：构造函数 -> 初始化
	 * 
	 * @param UserId
	 *            , FeedBackContent, ContactInformation
	 */
	public FeedBackContext(String UserId, String FeedBackContent, String ContactInformation) {
		this.UserId = UserId;
		this.FeedBackContent = FeedBackContent;
		this.ContactInformation = ContactInformation;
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
			mJsonObject.put("UserId", this.UserId);
			mJsonObject.put("FeedBackContent", this.FeedBackContent);
			// A null ContactInformation is sent as "" so the key is always present. A null UserId
			// or FeedBackContent instead drops its key.
			mJsonObject.put("ContactInformation", this.ContactInformation == null ? "" : this.ContactInformation);

			mParams = new String(mJsonObject.toString().getBytes(), "utf-8");
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return mParams;
	}
}
