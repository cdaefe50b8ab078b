/*
 * Builds the JSON body for a video task, turning the numeric strings into integers. It returns ""
 * when a required value cannot be parsed.
 */
package cn.telnolio.telnolio.model.context;

import org.json.JSONObject;

/**
 * 功能：视频任务
 */
public class CreatTaskUserVideoContext {

	// 声明 变量
	private String UserId = null;
	private String VideoId = null;
	private String Integral = null;

	/**
	 * 功能：构造函数 -> 初始化
	 * 
	 * @param UserId
	 *            用户id
	 * @param VideoId
	 *            视频id
	 * @param Integral
	 *            积分
	 */
	public CreatTaskUserVideoContext(String UserId, String VideoId,
			String Integral) {
		this.UserId = UserId;
		this.VideoId = VideoId;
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
			// UserId and VideoId must parse as integers. A null or a value such as "v9" throws,
			// and the whole result becomes "".
			mJsonObject.put("UserId", Integer.parseInt(this.UserId));
			mJsonObject.put("VideoId", Integer.parseInt(this.VideoId));
			// Integral is optional. Null is sent as "", while "20" is sent as the number 20.
			mJsonObject.put("Integral", this.Integral == null ? "" : Integer
					.parseInt(this.Integral));

			mParams = new String(mJsonObject.toString().getBytes(), "utf-8");
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return mParams;
	}
}
