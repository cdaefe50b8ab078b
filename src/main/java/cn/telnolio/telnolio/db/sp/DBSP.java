/*
 * Persists the app's small local settings in Android SharedPreferences: the first-launch flag,
 * user fields, chosen city and area, merchant count and category, location mode, coordinates and
 * one default shipping address. Most values live alone in their own private preferences file,
 * named by one of the constants, and each has a load method and a save method. Every load method
 * first checks its key and, when the key is absent, wipes that file, writes a default and commits,
 * so the value it returns matches the value it stores. All methods are static and synchronized on
 * the class, so calls from different threads in one process run one at a time. Each write uses
 * commit(), which blocks until the change is written. clearSpData resets the user, city, location
 * and address values through the save methods.
 */
package cn.telnolio.telnolio.db.sp;

import android.content.Context;
import android.content.SharedPreferences;

import cn.telnolio.telnolio.model.object.shipping_address.ShippingAddressItem;

/**
 * 访问本地缓存数据
 */
public class DBSP {

	/**
	 * Name of the preferences file that holds only the isFirstEnterApp flag; each constant below
	 * names a separate file.
	 */
	public static final String TELNOLIO_SP_DATA = "TELNOLIO_SP_DATA";

	public static final String USER_ID_SP_DATA = "USER_ID_SP_DATA";

	public static final String USER_NAME_SP_DATA = "USER_NAME_SP_DATA";

	public static final String USER_HEAD_IMAGE_SP_DATA = "USER_HEAD_IMAGE_SP_DATA";

	public static final String USER_HEAD_IMAGE_DATA_SP_DATA = "USER_HEAD_IMAGE_DATA_SP_DATA";

	public static final String USER_AVAILABLE_INTEGRAL_SP_DATA = "USER_AVAILABLE_INTEGRAL_SP_DATA";

	public static final String CITY_ID_SP_DATA = "CITY_ID_SP_DATA";

	public static final String CITY_NAME_SP_DATA = "CITY_NAME_SP_DATA";

    public static final String AREANO_SP_DATA = "AREANO_SP_DATA";

	public static final String MERCHANT_COUNT_SP_DATA = "MERCHANT_COUNT_SP_DATA";

	/**
	 * This file holds only the merchant_category key, which loadMerchantCategorySpData and
	 * saveMerchantCategorySpData read and write.
	 */
	public static final String MERCHANT_INFO_SP_DATA = "MERCHANT_INFO_SP_DATA";
	
	/**
	 * File for the location_mode flag, read by IsLocationModeSpData and written by
	 * setLocationModeSpData.
	 */
	public static final String GPS_LOCATION_SP_DATA = "GPS_LOCATION_SP_DATA";

	public static final String LONGITUDE_SP_DATA = "LONGITUDE_SP_DATA";

	public static final String LATITUDE_SP_DATA = "LATITUDE_SP_DATA";

	/**
	 * Unlike the other files, this one holds thirteen keys: the twelve string fields of a
	 * ShippingAddressItem plus the Default flag.
	 */
	public static final String DEFAULT_SHIPPING_ADDRESS_SP_DATA = "DEFAULT_SHIPPING_ADDRESS_SP_DATA";

	/**
	 * Returns true until saveIsFirstEnterAppSpData stores false, because a missing key is seeded
	 * as true before it is read.
	 */
	public static synchronized boolean loadIsFirstEnterAppSpData(Context context) {
		SharedPreferences sp = context.getSharedPreferences(TELNOLIO_SP_DATA, Context.MODE_PRIVATE); // 私有数据
		SharedPreferences.Editor editor = sp.edit();// 获取编辑器

		if (!sp.contains("isFirstEnterApp")) {
			// clear() empties the whole preferences file, not just this key. It loses nothing here
			// only because this file holds a single key. A second key added to TELNOLIO_SP_DATA
			// would be erased whenever isFirstEnterApp is missing.
			editor.clear();
			editor.putBoolean("isFirstEnterApp", true);
			editor.commit();
		}

		return sp.getBoolean("isFirstEnterApp", true);
	}

	/**
	 * Once false is written, every later load returns false. clearSpData does not touch this flag,
	 * so only another call here can change it.
	 */
	public static synchronized void saveIsFirstEnterAppSpData(Context context, boolean isFirstEnterApp) {
		SharedPreferences sp = context.getSharedPreferences(TELNOLIO_SP_DATA, Context.MODE_PRIVATE); // 私有数据
		SharedPreferences.Editor editor = sp.edit();// 获取编辑器

		editor.putBoolean("isFirstEnterApp", isFirstEnterApp);
		editor.commit();
	}

	/**
	 * Restores the user and location values to the same defaults that the load methods seed,
	 * calling each save method in turn. Each call commits its own file separately. The
	 * first-launch flag, areaNo and merchant category are not reset. Values are written rather
	 * than removed, so the keys stay present and later loads skip their seeding step.
	 */
	public static synchronized void clearSpData(Context context) {
		saveUserIdSpData(context, "0");
		saveUserNameSpData(context, "");
		saveUserHeadImageSpData(context, "");
		saveUserAvailableIntegralSpData(context, 0);
		saveCityIdSpData(context, "14");//北京的id是14
		saveCityNameSpData(context, "北京市");
		saveMerchantCountSpData(context, 0);
		saveLongitudeSpData(context, "");
		saveLatitudeSpData(context, "");
		saveUserHeadImageDataSpData(context, "");
		// false selects the manually chosen location mode, the same default that
		// IsLocationModeSpData seeds.
		setLocationModeSpData(context, false);
        // Passing null takes the else branch of saveDefaultShippingAddressSpData, which blanks
        // every address field and sets Default to false.
        saveDefaultShippingAddressSpData(context, null);
	}

	/**
	 * Returns "0" when no user id has been stored, which is the same value clearSpData writes, so
	 * a fresh install and a cleared session both read back "0".
	 */
	public static synchronized String loadUserIdSpData(Context context) {
		SharedPreferences sp = context.getSharedPreferences(USER_ID_SP_DATA, Context.MODE_PRIVATE); // 私有数据
		SharedPreferences.Editor editor = sp.edit();// 获取编辑器

		// Uses the same seed-then-read pattern as loadIsFirstEnterAppSpData, and each load method
		// below repeats it on its own file.
		if (!sp.contains("user_id")) {
			editor.clear();
			editor.putString("user_id", "0");
			editor.commit();
		}

		return sp.getString("user_id", "0");
	}

	/**
	 * A null user_id makes putString remove the key, so the next load seeds the key again and
	 * returns "0".
	 */
	public static synchronized void saveUserIdSpData(Context context, String user_id) {
		SharedPreferences sp = context.getSharedPreferences(USER_ID_SP_DATA, Context.MODE_PRIVATE); // 私有数据
		SharedPreferences.Editor editor = sp.edit();// 获取编辑器

		editor.putString("user_id", user_id);
		editor.commit();
	}

	public static synchronized String loadUserNameSpData(Context context) {
		SharedPreferences sp = context.getSharedPreferences(USER_NAME_SP_DATA, Context.MODE_PRIVATE); // 私有数据
		SharedPreferences.Editor editor = sp.edit();// 获取编辑器

		if (!sp.contains("user_name")) {
			editor.clear();
			editor.putString("user_name", "");
			editor.commit();
		}

		return sp.getString("user_name", "");
	}

	public static synchronized void saveUserNameSpData(Context context, String user_name) {
		SharedPreferences sp = context.getSharedPreferences(USER_NAME_SP_DATA, Context.MODE_PRIVATE); // 私有数据
		SharedPreferences.Editor editor = sp.edit();// 获取编辑器

		editor.putString("user_name", user_name);
		editor.commit();
	}

	public static synchronized String loadUserHeadImageSpData(Context context) {
		SharedPreferences sp = context.getSharedPreferences(USER_HEAD_IMAGE_SP_DATA, Context.MODE_PRIVATE); // 私有数据
		SharedPreferences.Editor editor = sp.edit();// 获取编辑器

		if (!sp.contains("user_head_image")) {
			editor.clear();
			editor.putString("user_head_image", "");
			editor.commit();
		}

		return sp.getString("user_head_image", "");
	}

	public static synchronized void saveUserHeadImageSpData(Context context, String user_head_image) {
		SharedPreferences sp = context.getSharedPreferences(USER_HEAD_IMAGE_SP_DATA, Context.MODE_PRIVATE); // 私有数据
		SharedPreferences.Editor editor = sp.edit();// 获取编辑器

		editor.putString("user_head_image", user_head_image);
		editor.commit();
	}

	/**
	 * Stored in its own file, separate from the user_head_image value. Both default to an empty
	 * string, and clearSpData blanks both.
	 */
	public static synchronized String loadUserHeadImageDataSpData(Context context) {
		SharedPreferences sp = context.getSharedPreferences(USER_HEAD_IMAGE_DATA_SP_DATA, Context.MODE_PRIVATE); // 私有数据
		SharedPreferences.Editor editor = sp.edit();// 获取编辑器

		if (!sp.contains("user_head_image_data")) {
			editor.clear();
			editor.putString("user_head_image_data", "");
			editor.commit();
		}

		return sp.getString("user_head_image_data", "");
	}

	public static synchronized void saveUserHeadImageDataSpData(Context context, String user_head_image_data) {
		SharedPreferences sp = context.getSharedPreferences(USER_HEAD_IMAGE_DATA_SP_DATA, Context.MODE_PRIVATE); // 私有数据
		SharedPreferences.Editor editor = sp.edit();// 获取编辑器

		editor.putString("user_head_image_data", user_head_image_data);
		editor.commit();
	}

	/**
	 * Seeds 0 on first read, the same value clearSpData writes. The count is stored as an int, so
	 * it cannot hold values outside int range.
	 */
	public static synchronized int loadUserAvailableIntegralSpData(Context context) {
		SharedPreferences sp = context.getSharedPreferences(USER_AVAILABLE_INTEGRAL_SP_DATA, Context.MODE_PRIVATE); // 私有数据
		SharedPreferences.Editor editor = sp.edit();// 获取编辑器

		if (!sp.contains("available_integral")) {
			editor.clear();
			editor.putInt("available_integral", 0);
			editor.commit();
		}

		return sp.getInt("available_integral", 0);
	}

	public static synchronized void saveUserAvailableIntegralSpData(Context context, int available_integral) {
		SharedPreferences sp = context.getSharedPreferences(USER_AVAILABLE_INTEGRAL_SP_DATA, Context.MODE_PRIVATE); // 私有数据
		SharedPreferences.Editor editor = sp.edit();// 获取编辑器

		editor.putInt("available_integral", available_integral);
		editor.commit();
	}

	/**
	 * The seeded value and the getString fallback are both "14", so a missing or removed key
	 * yields the same id that clearSpData writes. loadCityNameSpData seeds the matching name
	 * separately, and the two values are never checked against each other.
	 */
	public static synchronized String loadCityIdSpData(Context context) {
		SharedPreferences sp = context.getSharedPreferences(CITY_ID_SP_DATA, Context.MODE_PRIVATE); // 私有数据
		SharedPreferences.Editor editor = sp.edit();// 获取编辑器

		if (!sp.contains("city_id")) {
			editor.clear();
			editor.putString("city_id", "14");//北京的id是14
			editor.commit();
		}

		return sp.getString("city_id", "14");//北京的id是14
	}

	public static synchronized void saveCityIdSpData(Context context, String city_id) {
		SharedPreferences sp = context.getSharedPreferences(CITY_ID_SP_DATA, Context.MODE_PRIVATE); // 私有数据
		SharedPreferences.Editor editor = sp.edit();// 获取编辑器

		editor.putString("city_id", city_id);
		editor.commit();
	}

	public static synchronized String loadCityNameSpData(Context context) {
		SharedPreferences sp = context.getSharedPreferences(CITY_NAME_SP_DATA, Context.MODE_PRIVATE); // 私有数据
		SharedPreferences.Editor editor = sp.edit();// 获取编辑器

		if (!sp.contains("city_name")) {
			editor.clear();
			editor.putString("city_name", "北京市");
			editor.commit();
		}

		return sp.getString("city_name", "北京市");
	}

	public static synchronized void saveCityNameSpData(Context context, String city_name) {
		SharedPreferences sp = context.getSharedPreferences(CITY_NAME_SP_DATA, Context.MODE_PRIVATE); // 私有数据
		SharedPreferences.Editor editor = sp.edit();// 获取编辑器

		editor.putString("city_name", city_name);
		editor.commit();
	}

    /**
     * Seeded with "110100" when missing. Unlike the city values, clearSpData does not reset it, so
     * the last saved value survives a reset.
     */
    public static synchronized String loadAreaNoSpData(Context context) {
        SharedPreferences sp = context.getSharedPreferences(AREANO_SP_DATA, Context.MODE_PRIVATE); // 私有数据
        SharedPreferences.Editor editor = sp.edit();// 获取编辑器

        if (!sp.contains("areaNo")) {
            editor.clear();
            editor.putString("areaNo", "110100");
            editor.commit();
        }

        return sp.getString("areaNo", "110100");
    }

    public static synchronized void saveAreaNoSpData(Context context, String areaNo) {
        SharedPreferences sp = context.getSharedPreferences(AREANO_SP_DATA, Context.MODE_PRIVATE); // 私有数据
        SharedPreferences.Editor editor = sp.edit();// 获取编辑器

        editor.putString("areaNo", areaNo);
        editor.commit();
    }

	/**
	 * Defaults to 0, both on first read and after clearSpData.
	 */
	public static synchronized int loadMerchantCountSpData(Context context) {
		SharedPreferences sp = context.getSharedPreferences(MERCHANT_COUNT_SP_DATA, Context.MODE_PRIVATE); // 私有数据
		SharedPreferences.Editor editor = sp.edit();// 获取编辑器

		if (!sp.contains("merchant_count")) {
			editor.clear();
			editor.putInt("merchant_count", 0);
			editor.commit();
		}

		return sp.getInt("merchant_count", 0);
	}

	public static synchronized void saveMerchantCountSpData(Context context, int merchant_count) {
		SharedPreferences sp = context.getSharedPreferences(MERCHANT_COUNT_SP_DATA, Context.MODE_PRIVATE); // 私有数据
		SharedPreferences.Editor editor = sp.edit();// 获取编辑器

		editor.putInt("merchant_count", merchant_count);
		editor.commit();
	}

	/**
	 * Seeds category 1 on first read. clearSpData leaves this value alone, so the last saved
	 * category survives a reset.
	 */
	public static synchronized int loadMerchantCategorySpData(Context context) {
		SharedPreferences sp = context.getSharedPreferences(MERCHANT_INFO_SP_DATA, Context.MODE_PRIVATE); // 私有数据
		SharedPreferences.Editor editor = sp.edit();// 获取编辑器

		if (!sp.contains("merchant_category")) {
			editor.clear();
			editor.putInt("merchant_category", 1);
			editor.commit();
		}

		return sp.getInt("merchant_category", 1);
	}

	/**
	 * The parameter is stored under the merchant_category key that loadMerchantCategorySpData
	 * reads.
	 */
	public static synchronized void saveMerchantCategorySpData(Context context, int merchant_category_filter) {
		SharedPreferences sp = context.getSharedPreferences(MERCHANT_INFO_SP_DATA, Context.MODE_PRIVATE); // 私有数据
		SharedPreferences.Editor editor = sp.edit();// 获取编辑器

		editor.putInt("merchant_category", merchant_category_filter);
		editor.commit();
	}

	/**
	 * true  GPS定位
	 * false  用户手动选择定位
	 */
	public static synchronized boolean IsLocationModeSpData(Context context) {
		// Seeds false (manual selection) on first read, so GPS mode stays off until
		// setLocationModeSpData(true) is called.
		SharedPreferences sp = context.getSharedPreferences(GPS_LOCATION_SP_DATA, Context.MODE_PRIVATE); // 私有数据
		SharedPreferences.Editor editor = sp.edit();// 获取编辑器

		if (!sp.contains("location_mode")) {
			editor.clear();
			editor.putBoolean("location_mode", false);
			editor.commit();
		}

		return sp.getBoolean("location_mode", false);
	}

	/**
	 * true  GPS定位
	 * false  用户手动选择定位
	 */
	public static synchronized void setLocationModeSpData(Context context, boolean location_mode) {
		SharedPreferences sp = context.getSharedPreferences(GPS_LOCATION_SP_DATA, Context.MODE_PRIVATE); // 私有数据
		SharedPreferences.Editor editor = sp.edit();// 获取编辑器

		editor.putBoolean("location_mode", location_mode);
		editor.commit();
	}

	/**
	 * Coordinates are stored as strings. An empty string comes back until one is saved and again
	 * after clearSpData, so any caller that parses a number has to handle the empty case first.
	 */
	public static synchronized String loadLongitudeSpData(Context context) {
		SharedPreferences sp = context.getSharedPreferences(LONGITUDE_SP_DATA, Context.MODE_PRIVATE); // 私有数据
		SharedPreferences.Editor editor = sp.edit();// 获取编辑器

		if (!sp.contains("Longitude")) {
			editor.clear();
			editor.putString("Longitude", "");
			editor.commit();
		}

		return sp.getString("Longitude", "");
	}

	public static synchronized void saveLongitudeSpData(Context context, String Longitude) {
		SharedPreferences sp = context.getSharedPreferences(LONGITUDE_SP_DATA, Context.MODE_PRIVATE); // 私有数据
		SharedPreferences.Editor editor = sp.edit();// 获取编辑器

		editor.putString("Longitude", Longitude);
		editor.commit();
	}

	/**
	 * Kept in a file separate from the longitude, with its own commit, so saving one coordinate
	 * does not update the other.
	 */
	public static synchronized String loadLatitudeSpData(Context context) {
		SharedPreferences sp = context.getSharedPreferences(LATITUDE_SP_DATA, Context.MODE_PRIVATE); // 私有数据
		SharedPreferences.Editor editor = sp.edit();// 获取编辑器

		if (!sp.contains("Latitude")) {
			editor.clear();
			editor.putString("Latitude", "");
			editor.commit();
		}

		return sp.getString("Latitude", "");
	}

	public static synchronized void saveLatitudeSpData(Context context, String Latitude) {
		SharedPreferences sp = context.getSharedPreferences(LATITUDE_SP_DATA, Context.MODE_PRIVATE); // 私有数据
		SharedPreferences.Editor editor = sp.edit();// 获取编辑器

		editor.putString("Latitude", Latitude);
		editor.commit();
	}

	/**
	 * Builds a new ShippingAddressItem from the stored fields on every call and never returns
	 * null. With nothing saved, every string field is empty and Default is false.
	 */
	public static synchronized ShippingAddressItem loadDefaultShippingAddressSpData(Context context) {
		SharedPreferences sp = context.getSharedPreferences(DEFAULT_SHIPPING_ADDRESS_SP_DATA, Context.MODE_PRIVATE); // 私有数据
		SharedPreferences.Editor editor = sp.edit();// 获取编辑器

		// Only the Default key is checked as the marker that an address exists. Both branches of
		// the save method write it, so it is present after any save.
		if (!sp.contains("Default")) {
			editor.clear();
			editor.putString("ShippingAddressId", "");
			editor.putString("ShippingName", "");
			editor.putString("UserId", "");
			editor.putString("ProvinceId", "");
			editor.putString("CityId", "");
			editor.putString("CountyId", "");
			editor.putString("DetailAddress", "");
			editor.putString("ZipCode", "");
			editor.putString("Telephone", "");
			editor.putString("ProvinceName", "");
			editor.putString("CityName", "");
			editor.putString("CountyName", "");
			editor.putBoolean("Default", false);
			editor.commit();
		}

		// The fallbacks cover fields whose key was removed by a null value in
		// saveDefaultShippingAddressSpData, so those fields read back as empty strings rather than
		// null.
		ShippingAddressItem obj = new ShippingAddressItem();
		obj.ShippingAddressId = sp.getString("ShippingAddressId", "");
		obj.ShippingName = sp.getString("ShippingName", "");
		obj.UserId = sp.getString("UserId", "");
		obj.ProvinceId = sp.getString("ProvinceId", "");
		obj.CityId = sp.getString("CityId", "");
		obj.CountyId = sp.getString("CountyId", "");
		obj.DetailAddress = sp.getString("DetailAddress", "");
		obj.ZipCode = sp.getString("ZipCode", "");
		obj.Telephone = sp.getString("Telephone", "");
		obj.ProvinceName = sp.getString("ProvinceName", "");
		obj.CityName = sp.getString("CityName", "");
		obj.CountyName = sp.getString("CountyName", "");
		obj.Default = sp.getBoolean("Default", false);
		return obj;
	}

	/**
	 * Writes all thirteen keys through one editor and one commit, so the fields of one address are
	 * stored together. A null string field removes that key instead of storing it.
	 */
	public static synchronized void saveDefaultShippingAddressSpData(Context context, ShippingAddressItem obj) {
		SharedPreferences sp = context.getSharedPreferences(DEFAULT_SHIPPING_ADDRESS_SP_DATA, Context.MODE_PRIVATE); // 私有数据
		SharedPreferences.Editor editor = sp.edit();// 获取编辑器
		if (obj != null) {
			editor.putString("ShippingAddressId", obj.ShippingAddressId);
			editor.putString("ShippingName", obj.ShippingName);
			editor.putString("UserId", obj.UserId);
			editor.putString("ProvinceId", obj.ProvinceId);
			editor.putString("CityId", obj.CityId);
			editor.putString("CountyId", obj.CountyId);
			editor.putString("DetailAddress", obj.DetailAddress);
			editor.putString("ZipCode", obj.ZipCode);
			editor.putString("Telephone", obj.Telephone);
			editor.putString("ProvinceName", obj.ProvinceName);
			editor.putString("CityName", obj.CityName);
			editor.putString("CountyName", obj.CountyName);
			editor.putBoolean("Default", obj.Default);
			editor.commit();
		}else {
			editor.putString("ShippingAddressId", "");
			editor.putString("ShippingName", "");
			editor.putString("UserId", "");
			editor.putString("ProvinceId", "");
			editor.putString("CityId", "");
			editor.putString("CountyId", "");
			editor.putString("DetailAddress", "");
			editor.putString("ZipCode", "");
			editor.putString("Telephone", "");
			editor.putString("ProvinceName", "");
			editor.putString("CityName", "");
			editor.putString("CountyName", "");
			editor.putBoolean("Default", false);
			editor.commit();
		}
	}

}
