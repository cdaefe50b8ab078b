/*
 * Serializes a gift order into a JSON object string. It converts the id and point strings to
 * integers and nests one line item plus the cinema details. Any failed parse or null nested model
 * makes getRpcParam return "".
 */
package cn.telnolio.telnolio.model.context;

import cn.telnolio.telnolio.model.object.gift_order.CreatGiftLineNumModel;
import cn.telnolio.telnolio.model.object.gift_order.MovieMessageModel;

import org.json.JSONObject;

public class GiftOrderContext {

	// 声明 变量
	private String OrderId;
	private String UserId;
	private String ProvinceId;
	private String CityId;
	private String CountyId;
	private String AreaAddress;
	private String ShippingAddress;
	private String ShippingName;
	private String Telephone1;
	private String TotalIntegral;
	private CreatGiftLineNumModel CreatGiftLineNumModel;
	private MovieMessageModel MovieMessageModel;

	/**
	 * 功能：构造函数 -> 初始化
	 * 
	 * @param OrderId
	 *            订单号
	 * @param UserId
	 *            用户ID
	 * @param ProvinceId
	 *            省ID
	 * @param CityId
	 *            市ID
	 * @param CountyId
	 *            县ID
	 * @param AreaAddress
	 *            区域地址
	 * @param ShippingAddress
	 *            收货地址
	 * @param ShippingName
	 *            收货人
	 * @param Telephone1
	 *            电话
	 * @param TotalIntegral
	 *            总积分
	 * @param CreatGiftLineNumModel
	 *            订单项
	 * @param movieMessageModel
	 *            电影信息
	 */
	public GiftOrderContext(String OrderId, String UserId, String ProvinceId,
			String CityId, String CountyId, String AreaAddress,
			String ShippingAddress, String ShippingName, String Telephone1,
			String TotalIntegral,
			CreatGiftLineNumModel CreatGiftLineNumModel, MovieMessageModel movieMessageModel) {
		this.OrderId = OrderId;
		this.UserId = UserId;
		this.ProvinceId = ProvinceId;
		this.CityId = CityId;
		this.CountyId = CountyId;
		this.AreaAddress = AreaAddress;
		this.ShippingAddress = ShippingAddress;
		this.ShippingName = ShippingName;
		this.Telephone1 = Telephone1;
		this.TotalIntegral = TotalIntegral;
		this.CreatGiftLineNumModel = CreatGiftLineNumModel;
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
			mJsonObject.put("OrderId", this.OrderId);
			// UserId, ProvinceId, CityId and CountyId must be integer text. A null or "12.0" makes
			// parseInt throw, and the whole result becomes "". OrderId, unlike these, stays a
			// string.
			mJsonObject.put("UserId", Integer.parseInt(this.UserId));
			mJsonObject.put("ProvinceId", Integer.parseInt(this.ProvinceId));
			mJsonObject.put("CityId", Integer.parseInt(this.CityId));
			mJsonObject.put("CountyId", Integer.parseInt(this.CountyId));
			mJsonObject.put("AreaAddress", this.AreaAddress);
			mJsonObject.put("ShippingAddress", this.ShippingAddress);
			mJsonObject.put("ShippingName", this.ShippingName);
			// The value is sent under the key "Telephone1", matching the field name.
			mJsonObject.put("Telephone1", this.Telephone1);
			// Going through float and then int truncates fractions, so "150.9" becomes 150 and
			// "1e3" becomes 1000. Values convert exactly only up to 16777216; for example,
			// "16777217" comes out as 16777216.
			mJsonObject.put("TotalIntegral",
					(int) Float.parseFloat(this.TotalIntegral));

			// Line item strings are parsed the same way as TotalIntegral. GiftId "3", Quantity "2"
			// and UnitIntegral "75.5" become 3, 2 and 75. A null CreatGiftLineNumModel throws and
			// yields "".
			JSONObject mCreatGiftLineNumModel = new JSONObject();
			mCreatGiftLineNumModel.put("GiftId",
					(int) Float.parseFloat(this.CreatGiftLineNumModel.GiftId));
			mCreatGiftLineNumModel.put("Quantity",
					(int) Float.parseFloat(this.CreatGiftLineNumModel.Quantity));
			mCreatGiftLineNumModel.put("UnitIntegral", (int) Float
					.parseFloat(this.CreatGiftLineNumModel.UnitIntegral));
			mJsonObject.put("CreatGiftLineNumModel", mCreatGiftLineNumModel);
			// Cinema details are nested as in GiftMovieOrderContext. A null MovieMessageModel
			// throws here, discarding the whole result.
			JSONObject mMovieMessageModel = new JSONObject();
			mMovieMessageModel.put("CinemaName", this.MovieMessageModel.CinemaName);
			mMovieMessageModel.put("CinemaImage", this.MovieMessageModel.CinemaImage);
			mMovieMessageModel.put("Description", this.MovieMessageModel.Description);
			mMovieMessageModel.put("Address", this.MovieMessageModel.Address);
			mMovieMessageModel.put("LatLng", this.MovieMessageModel.LatLng);
			mJsonObject.put("MovieMessageModel", mMovieMessageModel);
			mParams = new String(mJsonObject.toString().getBytes(), "utf-8");
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return mParams;
	}
}
