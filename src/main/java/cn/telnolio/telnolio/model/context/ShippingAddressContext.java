/*
 * Builds the JSON parameter text for a shipping address from GLOBAL.SHIPPING_ADDRESS_OBJ, whose
 * fields are copied when an instance is created. getRpcParam turns the id fields into JSON
 * integers and passes names, address, zip code, telephone and the Default flag through as they
 * are. An exception outside the per-field fallbacks makes it return an empty string.
 */
package cn.telnolio.telnolio.model.context;

import cn.telnolio.telnolio.util.common.GLOBAL;

import org.json.JSONObject;

public class ShippingAddressContext {

	/**
	 * These initializers run once, when the object is constructed. Fields later reassigned on the
	 * shared object are not seen by an instance that already exists.
	 */
	private String ShippingAddressId = GLOBAL.SHIPPING_ADDRESS_OBJ.ShippingAddressId;
	private String ShippingName = GLOBAL.SHIPPING_ADDRESS_OBJ.ShippingName;
	private String UserId = GLOBAL.SHIPPING_ADDRESS_OBJ.UserId;
	private String ProvinceId = GLOBAL.SHIPPING_ADDRESS_OBJ.ProvinceId;
	private String CityId = GLOBAL.SHIPPING_ADDRESS_OBJ.CityId;
	private String CountyId = GLOBAL.SHIPPING_ADDRESS_OBJ.CountyId;
	private String DetailAddress = GLOBAL.SHIPPING_ADDRESS_OBJ.DetailAddress;
	private String ZipCode = GLOBAL.SHIPPING_ADDRESS_OBJ.ZipCode;
	private String Telephone = GLOBAL.SHIPPING_ADDRESS_OBJ.Telephone;
	private String ProvinceName = GLOBAL.SHIPPING_ADDRESS_OBJ.ProvinceName;
	private String CityName = GLOBAL.SHIPPING_ADDRESS_OBJ.CityName;
	private String CountyName = GLOBAL.SHIPPING_ADDRESS_OBJ.CountyName;
	private boolean Default = GLOBAL.SHIPPING_ADDRESS_OBJ.Default;

	public String getRpcParam() {
		String rpcParam = "";
		try {
			JSONObject params = new JSONObject();
			// The id key is left out entirely when it is null or empty. Any other value that is
			// not an integer throws here and makes the whole result an empty string.
			if (ShippingAddressId != null && !ShippingAddressId.equals("")) {
				params.put("ShippingAddressId", Integer.parseInt(ShippingAddressId));
			}
			params.put("ShippingName", ShippingName);
			// Each of these four ids falls back to 0 when it is missing or not numeric. For
			// example, null or "abc" becomes 0 instead of aborting the whole call.
			try {
				params.put("UserId", Integer.parseInt(UserId));
			} catch (Exception e) {
				params.put("UserId", 0);
			}
			try {
				params.put("ProvinceId", Integer.parseInt(ProvinceId));
			} catch (Exception e) {
				params.put("ProvinceId", 0);
			}
			try {
				params.put("CityId", Integer.parseInt(CityId));
			} catch (Exception e) {
				params.put("CityId", 0);
			}
			try {
				params.put("CountyId", Integer.parseInt(CountyId));
			} catch (Exception e) {
				params.put("CountyId", 0);
			}
			params.put("DetailAddress", DetailAddress);
			params.put("ZipCode", ZipCode);
			params.put("Telephone", Telephone);
			params.put("ProvinceName", ProvinceName);
			params.put("CityName", CityName);
			params.put("CountyName", CountyName);
			params.put("Default", Default);
			rpcParam = new String(params.toString().getBytes(), "utf-8");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return rpcParam;
	}

}
