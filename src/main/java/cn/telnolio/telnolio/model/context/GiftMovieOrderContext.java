/*
 * Serializes a movie gift order into a JSON object string that nests the cinema details from
 * MovieMessageModel. It returns "" on failure.
 */
package cn.telnolio.telnolio.model.context;

import cn.telnolio.telnolio.model.object.gift_order.MovieMessageModel;

import org.json.JSONObject;

public class GiftMovieOrderContext {

	// 声明 变量
	private long OrderId;
	private int UserId;
	private String ShippingName;
	private String Telephone;
	private int MovieId;
	private int Quantity;
	/**
	 * The field has the same name as its type, so this.MovieMessageModel is needed to reach the
	 * instance fields below.
	 */
	private MovieMessageModel MovieMessageModel;

	/**
	 * 功能：构造函数 -> 初始化
	 * 
	 * @param OrderId
	 *            订单号
	 * @param UserId
	 *            用户ID
	 * @param ShippingName
	 *            收货人
	 * @param Telephone
	 *            电话
	 * @param MovieId
	 *            订单项ID
	 * @param Quantity
	 *            数量
	 * @param movieMessageModel
	 *            电影信息
	 */
	public GiftMovieOrderContext(long OrderId, int UserId, String ShippingName,
			String Telephone, int MovieId, int Quantity,
			MovieMessageModel movieMessageModel) {
		this.OrderId = OrderId;
		this.UserId = UserId;
		this.ShippingName = ShippingName;
		this.Telephone = Telephone;
		this.MovieId = MovieId;
		this.Quantity = Quantity;
		this.MovieMessageModel = movieMessageModel;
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
			// The numeric fields are primitives, so they always appear. A null ShippingName or
			// Telephone drops that key.
			mJsonObject.put("OrderId", this.OrderId);
			mJsonObject.put("UserId", this.UserId);
			mJsonObject.put("ShippingName", this.ShippingName);
			mJsonObject.put("Telephone", this.Telephone);
			mJsonObject.put("MovieId", this.MovieId);
			mJsonObject.put("Quantity", this.Quantity);
			// The cinema details become a nested object, e.g.
			// "MovieMessageModel":{"CinemaName":...,"LatLng":...}. A null model throws here, and
			// the method returns "".
			JSONObject mMovieMessageModel = new JSONObject();
			mMovieMessageModel.put("CinemaName", this.MovieMessageModel.CinemaName);
			mMovieMessageModel.put("CinemaImage", this.MovieMessageModel.CinemaImage);
			mMovieMessageModel.put("Description", this.MovieMessageModel.Description);
			mMovieMessageModel.put("Address", this.MovieMessageModel.Address);
			// LatLng is copied as given, with no parsing.
			mMovieMessageModel.put("LatLng", this.MovieMessageModel.LatLng);
			mJsonObject.put("MovieMessageModel", mMovieMessageModel);
			mParams = new String(mJsonObject.toString().getBytes(), "utf-8");
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return mParams;
	}
}
