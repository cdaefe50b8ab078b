/*
 * Wraps an order id in a JSON object string to query order status, and returns "" on failure.
 */
package cn.telnolio.telnolio.model.context;

import org.json.JSONObject;

public class GiftOrderStatusContext {

	// 声明 变量
	private String OrderId;

	/**
	 * 功能：构造函数 -> 初始化
	 * 
	 * @param OrderId
	 *            订单号
	 */
	public GiftOrderStatusContext(String OrderId) {
		this.OrderId = OrderId;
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
			// A null OrderId drops the key, giving "{}".
			mJsonObject.put("OrderId", this.OrderId);

			mParams = new String(mJsonObject.toString().getBytes(), "utf-8");
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return mParams;
	}
}
