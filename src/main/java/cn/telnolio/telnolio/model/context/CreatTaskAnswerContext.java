/*
 * Builds the JSON body for an answer. It parses the id and point strings into integers, and
 * returns "" if any required parse fails.
 */
package cn.telnolio.telnolio.model.context;

import org.json.JSONObject;

/**
 * 功能：答题
 */
public class CreatTaskAnswerContext {

	// 声明 变量
	private String QuestionId = null;
	private String AnswerId = null;
	private String UserId = null;
	private String Integral = null;

	/**
	 * 功能：构造函数 -> 初始化
	 * 
	 * @param QuestionId
	 *            问题id
	 * @param AnswerId
	 *            答案id
	 * @param UserId
	 *            用户id
	 * @param Integral
	 *            积分
	 */
	public CreatTaskAnswerContext(String QuestionId, String AnswerId,
			String UserId, String Integral) {
		this.QuestionId = QuestionId;
		this.AnswerId = AnswerId;
		this.UserId = UserId;
		this.Integral = Integral;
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
			// QuestionId and AnswerId are required. A null or non-numeric value such as "q1" makes
			// parseInt throw, the catch below runs, and the method returns "".
			mJsonObject.put("QuestionId", Integer.parseInt(this.QuestionId));
			mJsonObject.put("AnswerId", Integer.parseInt(this.AnswerId));
			// UserId and Integral are optional. Null becomes the string "", so the server sees
			// "UserId":"" instead of a number such as "UserId":7.
			mJsonObject.put("UserId", this.UserId == null ? "" : Integer
					.parseInt(this.UserId));
			mJsonObject.put("Integral", this.Integral == null ? "" : Integer
					.parseInt(this.Integral));

			// Re-decoding as UTF-8 leaves the text unchanged on a UTF-8 platform.
			mParams = new String(mJsonObject.toString().getBytes(), "utf-8");
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return mParams;
	}
}
