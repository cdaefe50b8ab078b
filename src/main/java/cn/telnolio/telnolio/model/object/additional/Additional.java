/*
 * One serializable container for everything a server response can carry: success flag, message and
 * code, paging counters, a location, and one object or list per kind of content. Every list and
 * object field starts out non-null and empty, so a caller can read or iterate any member without a
 * null check, even when a response filled only a few of them.
 */
package cn.telnolio.telnolio.model.object.additional;

import cn.telnolio.telnolio.model.object.advert.Advert;
import cn.telnolio.telnolio.model.object.brand.Brand;
import cn.telnolio.telnolio.model.object.gift.GiftDetail;
import cn.telnolio.telnolio.model.object.gift.GiftFilter;
import cn.telnolio.telnolio.model.object.gift_order.GiftMovieOrder;
import cn.telnolio.telnolio.model.object.gift_order.GiftOrder;
import cn.telnolio.telnolio.model.object.integral_serial.IntegralSerial;
import cn.telnolio.telnolio.model.object.merchant.HotCity;
import cn.telnolio.telnolio.model.object.merchant.Merchant;
import cn.telnolio.telnolio.model.object.merchant.MerchantCategory;
import cn.telnolio.telnolio.model.object.merchant.MerchantFilter;
import cn.telnolio.telnolio.model.object.merchant.MerchantProduct;
import cn.telnolio.telnolio.model.object.notice.Notice;
import cn.telnolio.telnolio.model.object.order.OrderDetail;
import cn.telnolio.telnolio.model.object.shipping_address.Area;
import cn.telnolio.telnolio.model.object.shipping_address.City;
import cn.telnolio.telnolio.model.object.shipping_address.Provice;
import cn.telnolio.telnolio.model.object.shipping_address.ShippingAddressItem;
import cn.telnolio.telnolio.model.object.static_page.StaticPage;
import cn.telnolio.telnolio.model.object.task.Task;
import cn.telnolio.telnolio.model.object.user.AppVersion;
import cn.telnolio.telnolio.model.object.user.TelephoneCaptcha;
import cn.telnolio.telnolio.model.object.user.User;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Serializing an instance also needs every element type held in a filled list or object field to
 * be serializable. serialVersionUID is fixed at 1L.
 */
public class Additional implements Serializable {

	private static final long serialVersionUID = 1L;

	public int Distribution;
	public String AdditionalObject;
	public List<HotCity> HotCityList = new ArrayList<HotCity>();
	/** SERVER **/
	public boolean isSuccess;
	public String message;
	public int code;
	/**
	 * PAGE INDEX
	 */
	public int TotalCount;
	/**
	 * Paging counters start at 0 until a response sets them. A paging call would compare PageIndex
	 * with TotalPages to tell whether pages remain.
	 */
	public int PageIndex;
	public int PageSize;
	public int TotalPages;
	/** USER **/
	public double longitude, latitude;
	/** AD **/
	public List<Advert> AdvertList = new ArrayList<Advert>();
	/** APPVERSION **/
	public AppVersion AppVersion = new AppVersion();
	/** USER **/
	public User User = new User();
	/** TELEPHONECAPTCHA **/
	public TelephoneCaptcha TelephoneCaptcha = new TelephoneCaptcha();
	/** INTRODUCE **/
	public StaticPage StaticPage = new StaticPage();
	/** MerchantFilter **/
	public List<MerchantFilter> MerchantFilterList = new ArrayList<MerchantFilter>();
	/** GiftFilter **/
	public List<GiftFilter> GiftFilterList = new ArrayList<GiftFilter>();
	/** TASK **/
	public Task Task = new Task();
	/** BRANDLIST **/
	public List<Brand> BrandItemList = new ArrayList<Brand>();
	/** MERCHANT DETAIL WITH CATEGORY **/
	public Merchant Merchant = new Merchant();
	/**
	 * These two lists sit with the Merchant object above under the merchant detail heading and
	 * start empty like it.
	 */
	public List<MerchantCategory> MerchantCategorylList = new ArrayList<MerchantCategory>();
	public List<MerchantProduct> MerchantProductlList = new ArrayList<MerchantProduct>();
	/** MERCHANT LIST **/
	public List<Merchant> MerchantlList = new ArrayList<Merchant>();
	/** GIFT TICKET ITEM **/
	public GiftDetail GiftDetail = new GiftDetail();
	/**
	 * The single GiftDetail and this list are independent fields. A response may fill either one,
	 * so a reader must check the one its call fills.
	 */
	public List<GiftDetail> GiftDetailList = new ArrayList<GiftDetail>();
	/** ORDER ITEM **/
	public OrderDetail OrderDetail = new OrderDetail();
	/**
	 * As with gifts, the single OrderDetail and this list are separate, and both exist empty from
	 * the start.
	 */
	public List<OrderDetail> OrderDetailList = new ArrayList<OrderDetail>();
	/** MALL ITEM **/
	public List<IntegralSerial> IntegralSerialList = new ArrayList<IntegralSerial>();
	/** SHIPPING ADDRESS **/
	public List<ShippingAddressItem> ShippingAddressItemList = new ArrayList<ShippingAddressItem>();
	/** NOTICE **/
	public List<Notice> NoticeList = new ArrayList<Notice>();
	/** GIFTORDER LIST **/
	public List<GiftOrder> GiftOrderList = new ArrayList<GiftOrder>();
	/** GIFTMOVIE LIST **/
	public List<GiftMovieOrder> GiftMovieOrderList = new ArrayList<GiftMovieOrder>();
	/** ADDRESS CHANGE **/
	public List<Provice> ProviceList = new ArrayList<Provice>();
	/**
	 * ProviceList, CityList and AreaList are three flat lists with no link between them here.
	 * Matching a city to its province is left to the data the items carry.
	 */
	public List<City> CityList = new ArrayList<City>();
	public List<Area> AreaList = new ArrayList<Area>();
	
}
