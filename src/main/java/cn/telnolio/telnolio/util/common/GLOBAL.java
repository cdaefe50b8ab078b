package cn.telnolio.telnolio.util.common;

import android.widget.Toast;

import cn.telnolio.telnolio.model.object.additional.Additional;
import cn.telnolio.telnolio.model.object.shipping_address.Area;
import cn.telnolio.telnolio.model.object.shipping_address.City;
import cn.telnolio.telnolio.model.object.shipping_address.ShippingAddressItem;

import java.util.ArrayList;

/**
 * 全局变量<br/>
 * Values the screens hand to each other. A screen that was never opened counts as destroyed.
 */
public class GLOBAL {

	// 全局toast, made in BaseApplication
	public static Toast TOAST;

	// 收货地址编辑: the address being edited, its picked text and the city/area lists of the picker
	public static ShippingAddressItem SHIPPING_ADDRESS_OBJ = new ShippingAddressItem();
	public static String SHIPPING_ADDRESS = "";
	public static ArrayList<City> CITY_LIST = new ArrayList<City>();
	public static ArrayList<Area> AREA_LIST = new ArrayList<Area>();

	// 米豆详情 and 米豆订单 lists
	public static ArrayList<Additional> GIFT_ADDITIONAL_LIST = new ArrayList<Additional>();
	public static ArrayList<Additional> GIFT_ORDER_ADDITIONAL_LIST = new ArrayList<Additional>();
	public static String GIFT_EXCHANGE_RECEIVED_STATUS = "0";

	public static boolean UPDATE_APK_DOWNLOADING = false;

	// 页面销毁标记
	public static boolean LOGIN_ACTIVITY_DESTROYED = true;
	public static boolean USER_INFO_ACTIVITY_DESTROYED = true;
	public static boolean PROVICE_ACTIVITY_DESTROYED = true;
	public static boolean CITY_ACTIVITY_DESTROYED = true;
	public static boolean HOT_CITY_ACTIVITY_DESTROYED = true;
	public static boolean GIFT_DETAIL_ACTIVITY_DESTROYED = true;
	public static boolean GIFT_EXCHANGE_CONFIRM_ACTIVITY_DESTROYED = true;
	public static boolean MERCHANT_DETAIL_ACTIVITY_DESTROYED = true;
	public static boolean MERCHANT_LIST_ACTIVITY_DESTROYED = true;
	public static boolean MERCHANT_ORDER_ACTIVITY_DESTROYED = true;
}
