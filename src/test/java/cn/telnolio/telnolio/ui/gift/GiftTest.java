/*
 * End-to-end tests of the gift screens, driving the real activities against the backend that
 * AppTestBase starts for each test and checking both views and the backend's tables. Most tests
 * start through tab, open a screen by clicking, take the started activity with next and call
 * settle so its AsyncTasks and what they set off have finished before asserting. Helpers copy or
 * edit table rows before the app loads them. row forces a tall layout so the wanted list row
 * exists as a child view.
 */
package cn.telnolio.telnolio.ui.gift;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import backend.BackendServer;
import cn.telnolio.telnolio.AppTestBase;
import cn.telnolio.telnolio.R;
import cn.telnolio.telnolio.model.context.GiftOrderContext;
import cn.telnolio.telnolio.model.object.advert.Advert;
import cn.telnolio.telnolio.model.object.gift_order.CreatGiftLineNumModel;
import cn.telnolio.telnolio.model.object.gift_order.GiftOrder;
import cn.telnolio.telnolio.model.object.gift_order.MovieMessageModel;
import cn.telnolio.telnolio.ui.common.views.xlistview.XListView;
import cn.telnolio.telnolio.ui.main.MainTabActivity;
import cn.telnolio.telnolio.ui.mine.favorite.FavoriteListActivity;
import cn.telnolio.telnolio.ui.mine.gift.GiftOrderListActivity;
import cn.telnolio.telnolio.ui.mine.user.shipping_address.ShippingAddressListActivity;
import cn.telnolio.telnolio.util.network.connect.ConnectServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class GiftTest extends AppTestBase {

	@Test
	public void theGiftsTabTilesOpenTodaysGiftsPagedACategoryTwoToARowAndTheBrands() throws Exception {
		// Adds 20 copies of gift 3, making the 25 gifts today's list shows below.
		copyGift(3, 20);
		MainTabActivity main = tab(R.id.menu_new_layout);
		GiftListActivity today = todaysGifts(main);
		XListView list = (XListView) today.findViewById(R.id.lv_list);
		// Today's gifts arrive 20 at a time: the first page holds 20, load-more adds the last 5,
		// and that short page removes the footer.
		assertEquals(20, count(list));
		loadMore(list);
		assertEquals(25, count(list));
		assertEquals(0, list.getFooterViewsCount());

		main.findViewById(R.id.iv_tab02_image02).performClick();
		GiftListActivity category = next(main, GiftListActivity.class);
		settle();
		list = (XListView) category.findViewById(R.id.lv_list);
		// count is of adapter rows; here each row holds up to two gifts, and row 0's second column
		// is gift 2.
		assertEquals(2, count(list));
		View row = row(list, 0);
		assertEquals("蓝牙耳机 无线降噪", text(row, R.id.tv_ShortTitle_02));
		assertEquals("1200米豆", text(row, R.id.tv_MemberPrice_02));
		row.findViewById(R.id.item_layout_02).performClick();
		assertEquals("2", next(category, GiftDetailActivity.class).getIntent().getStringExtra("GiftId"));

		main.findViewById(R.id.iv_tab02_image06).performClick();
		GiftListActivity brands = next(main, GiftListActivity.class);
		settle();
		// The brand list shows one row per entry of the Brands table.
		assertEquals(backend.table("Brands").length(), count((XListView) brands.findViewById(R.id.lv_list)));
	}

	@Test
	public void searchByFiltersListsEverySubFilterAndShowsTheMatchingGifts() throws Exception {
		GiftSearchActivity search = search();
		ViewGroup filters = (ViewGroup) search.findViewById(R.id.gift_search_filter_list);
		assertEquals(View.VISIBLE, filters.getVisibility());
		// Two headers, the three price filters in two rows, the two categories in one.
		assertEquals(5, filters.getChildCount());
		assertNotNull(find(filters, "1000以上"));
		find(filters, "精选礼品").performClick();
		settle();
		// Picking a filter hides the filter list and shows the matching gifts instead.
		assertEquals(View.GONE, filters.getVisibility());
		XListView list = (XListView) search.findViewById(R.id.lv_list);
		// Two rows of two columns each, read through the _01 and _02 views.
		assertEquals(2, count(list));
		assertEquals("不锈钢保温杯", text(row(list, 0), R.id.tv_ShortTitle_01));
		assertEquals("蓝牙耳机", text(row(list, 0), R.id.tv_ShortTitle_02));
		assertEquals("90米豆", text(row(list, 1), R.id.tv_MemberPrice_02));
	}

	@Test
	public void offlineAFilterSearchShowsNoGiftsOfAnotherFilterSearchedBefore() throws Exception {
		MainTabActivity main = tab(R.id.menu_new_layout);
		main.findViewById(R.id.iv_search_btn).performClick();
		GiftSearchActivity search = next(main, GiftSearchActivity.class);
		settle();
		find(search.findViewById(R.id.gift_search_filter_list), "精选礼品").performClick();
		settle();
		assertEquals(2, count((XListView) search.findViewById(R.id.lv_list)));
		// From here every request fails, so the second search can only draw on what the app kept
		// from the first one.
		BackendServer.stop();
		main.findViewById(R.id.iv_search_btn).performClick();
		search = next(main, GiftSearchActivity.class);
		settle();
		find(search.findViewById(R.id.gift_search_filter_list), "1000以上").performClick();
		settle();
		// The earlier filter's two results must not appear; the list is empty and the no-data
		// toast shows.
		assertEquals(0, count((XListView) search.findViewById(R.id.lv_list)));
		assertEquals("没有搜索到相关数据", toast());
	}

	@Test
	public void searchByKeywordShowsTheGiftsWhoseNameHoldsItAndSaysWhenNoneIsFound() throws Exception {
		GiftSearchActivity search = search();
		XListView list = (XListView) search.findViewById(R.id.lv_list);
		keyword(search, "便携");
		assertEquals(1, count(list));
		assertEquals("折叠雨伞", text(row(list, 0), R.id.tv_ShortTitle_02));
		keyword(search, "耳机");
		assertEquals(1, count(list));
		assertEquals("蓝牙耳机", text(row(list, 0), R.id.tv_ShortTitle_01));
		// With a single match only the first column is filled; the second is INVISIBLE.
		assertEquals(View.INVISIBLE, row(list, 0).findViewById(R.id.item_layout_02).getVisibility());
		keyword(search, "钢琴");
		assertEquals("没有搜索到相关数据", toast());
		// A keyword with no match brings the filter list back.
		assertEquals(View.VISIBLE, search.findViewById(R.id.gift_search_filter_list).getVisibility());
	}

	@Test
	public void theBannerOpensAGiftsDetailWithPriceStockAndExchangedCount() throws Exception {
		MainTabActivity main = tab(R.id.menu_new_layout);
		ViewGroup banner = (ViewGroup) main.findViewById(R.id.vp_tab02_banner);
		for (int i = 0; i < banner.getChildCount(); i++) {
			View page = banner.getChildAt(i).findViewById(R.id.iv_photo);
			// Each banner page carries its Advert as its tag; only the page whose advert names
			// gift 1 is clicked.
			if ("1".equals(((Advert) page.getTag()).GiftId)) page.performClick();
		}
		GiftDetailActivity detail = next(main, GiftDetailActivity.class);
		settle();
		assertEquals("1", detail.getIntent().getStringExtra("GiftId"));
		assertEquals("保温杯 便携长效保温", text(detail, R.id.tv_title));
		assertEquals("米豆:300", text(detail, R.id.tv_price));
		assertEquals("还剩10件", text(detail, R.id.tv_surplus));
		assertEquals("已兑换40件", text(detail, R.id.tv_buy_count));
		assertTrue(text(detail, R.id.tv_describe).contains("304不锈钢"));
		// The index layout has one child per banner image, two for gift 1.
		assertEquals(2, ((ViewGroup) detail.findViewById(R.id.vp_banner_indexLayout)).getChildCount());
		assertEquals(View.VISIBLE, detail.findViewById(R.id.exchange_button_layout).getVisibility());
		// Gift 1 is in stock, so exchange is offered and the arrival reminder is hidden; gift 3
		// below shows the reverse.
		assertEquals(View.GONE, detail.findViewById(R.id.gift_arrival_remind_layout).getVisibility());
	}

	@Test
	public void aBannerOfTwoImagesKeepsAViewOnThePagesBesideTheOneShown() throws Exception {
		// detail(1) opens gift 1, whose banner has two images.
		ViewPager banner = (ViewPager) detail(1).findViewById(R.id.vp_banner);
		banner.setCurrentItem(1);
		assertEquals(3, banner.getChildCount()); // pages 0, 1 and 2, each with its own view
	}

	@Test
	public void aLoggedInUserFavouritesAndUnfavouritesAGift() throws Exception {
		login("1");
		GiftDetailActivity detail = detail(1);
		ImageView favourite = (ImageView) detail.findViewById(R.id.iv_favorite);
		favourite.performClick();
		settle();
		// The icon is checked by the resource it was created from, and the GiftAttentions table
		// confirms each toggle on the server side.
		assertEquals(R.drawable.ic_cinema_favorite_press, shadowOf(favourite.getDrawable()).getCreatedFromResId());
		assertEquals(1, backend.table("GiftAttentions").length());
		favourite.performClick();
		settle();
		assertEquals(R.drawable.ic_cinema_favorite_normal, shadowOf(favourite.getDrawable()).getCreatedFromResId());
		assertEquals(0, backend.table("GiftAttentions").length());
	}

	@Test
	public void aGiftOutOfStockTakesAnArrivalReminderAndTheButtonDisables() throws Exception {
		login("1");
		GiftDetailActivity detail = detail(3);
		// Gift 3 has no stock, so the exchange button is hidden; after the tap the reminder is
		// stored once and the button stays disabled.
		assertEquals(View.GONE, detail.findViewById(R.id.exchange_button_layout).getVisibility());
		View remind = detail.findViewById(R.id.tv_arrival_remind_btn);
		remind.performClick();
		settle();
		assertEquals("到货后将第一时间提醒您", toast());
		assertFalse(remind.isEnabled());
		assertEquals(1, backend.table("GiftArrivalReminds").length());
	}

	@Test
	public void exchangingAGiftStoresTheOrderSpendsThePointsAndLowersTheStock() throws Exception {
		login("1");
		GiftDetailActivity detail = detail(1);
		detail.findViewById(R.id.exchange_button_layout).performClick();
		GiftExchangeConfirmActivity confirm = next(detail, GiftExchangeConfirmActivity.class);
		assertEquals("你目前拥有米豆:5000", text(confirm, R.id.tv_left_midou));
		pickAddress(confirm);
		// One tap on the plus raises the quantity from 1 to 2, so the order costs 2 × 300 = 600:
		// 5000 − 600 leaves 4400, and stock 10 − 2 leaves 8.
		confirm.findViewById(R.id.MerchantProductList).findViewById(R.id.iv_add).performClick();
		// Runs the UI work posted by the tap before the order is submitted.
		shadowOf(Looper.getMainLooper()).idle();
		confirm.findViewById(R.id.bottombar_layout).performClick();
		settle();
		GiftExchangeSuccessActivity success = next(confirm, GiftExchangeSuccessActivity.class);
		JSONObject order = backend.table("GiftOrders").getJSONObject(0);
		assertEquals(order.getString("OrderId"), success.getIntent().getStringExtra("OrderId"));
		assertEquals("600", order.getString("TotalIntegral"));
		assertEquals("张三", order.getString("ShippingName"));
		assertEquals(4400, backend.user("1").getInt("AvailableIntegral"));
		assertEquals(8, backend.table("Gifts").getJSONObject(0).getInt("SurplusTotalNumber"));
		// A successful exchange finishes both the detail and the confirm screens.
		assertTrue(detail.isFinishing() && confirm.isFinishing());

		success.findViewById(R.id.ok_btn_layout).performClick();
		GiftExchangeDetailActivity exchange = next(success, GiftExchangeDetailActivity.class);
		assertEquals("消费米豆:600", text(exchange, R.id.tv_cost_midou));
		assertEquals("还剩米豆:4400", text(exchange, R.id.tv_left_midou));
		assertEquals("×2", text(exchange, R.id.tv_MarketCount));
		// A fresh order offers the confirm-receipt action.
		assertEquals("确认收货", text(exchange, R.id.tv_ok_btn_title));
	}

	@Test
	public void confirmingReceiptShowsTheOrderReceivedAndTheOrderListFollows() throws Exception {
		login("1");
		// The order is posted straight to the backend, so it reaches the list without going
		// through the confirm screen.
		order("1", 1);
		GiftOrderListActivity orders = orders();
		XListView list = (XListView) orders.findViewById(R.id.lv_list);
		View row = row(list, 0).findViewById(R.id.layout_frame);
		row.performClick();
		GiftExchangeDetailActivity exchange = next(orders, GiftExchangeDetailActivity.class);
		assertEquals("王五", text(exchange, R.id.tv_user_name));
		exchange.findViewById(R.id.tv_ok_btn_title).performClick();
		settle();
		assertEquals("已收货", text(exchange, R.id.tv_ok_btn_title));
		// The backend now stores status 2, and the row's tagged GiftOrder shows it too without the
		// list being reopened.
		assertEquals("2", backend.table("GiftOrders").getJSONObject(0).getJSONObject("GiftOrderStatu").getString("Status"));
		assertEquals("2", ((GiftOrder) row.getTag()).GiftOrderStatu.Status);
	}

	@Test
	public void myGiftOrdersListTheUsersOrdersPagedAndARowOpensItsDetail() throws Exception {
		login("1");
		// Raising gift 5's stock to 21 lets all 21 orders succeed; they list as a page of 20 and a
		// page of 1.
		backend.find("Gifts", "GiftId", 5).put("SurplusTotalNumber", 21);
		for (int i = 0; i < 21; i++) order("1", 5);
		GiftOrderListActivity orders = orders();
		XListView list = (XListView) orders.findViewById(R.id.lv_list);
		assertEquals(20, count(list));
		loadMore(list);
		assertEquals(21, count(list));
		View row = row(list, 0);
		assertEquals("折叠雨伞", text(row, R.id.tv_GiftName));
		assertEquals("米豆90", text(row, R.id.tv_MarketPrice));
		row.findViewById(R.id.layout_frame).performClick();
		GiftExchangeDetailActivity exchange = next(orders, GiftExchangeDetailActivity.class);
		// Row 0 is the newest order, the last one stored, at index 20.
		assertEquals(backend.table("GiftOrders").getJSONObject(20).getString("OrderId"), exchange.getIntent().getStringExtra("OrderId"));
		assertEquals("消费米豆:90", text(exchange, R.id.tv_cost_midou));
	}

	@Test
	public void myFavouritesListTheMarkedGiftsPagedAndOneOpensTheGift() throws Exception {
		login("1");
		// With 20 copies of gift 5 added, every gift in the store is marked as a favourite of user
		// 1.
		copyGift(5, 20);
		JSONArray gifts = backend.table("Gifts");
		for (int i = 0; i < gifts.length(); i++) {
			backend.table("GiftAttentions").put(new JSONObject().put("UserId", "1").put("GiftId", gifts.getJSONObject(i).getString("GiftId")));
		}
		MainTabActivity main = tab(R.id.menu_local_layout);
		main.findViewById(R.id.option_04_layout).performClick();
		FavoriteListActivity favourites = next(main, FavoriteListActivity.class);
		settle();
		XListView list = (XListView) favourites.findViewById(R.id.lv_list);
		// Favourite rows also hold two gifts: 10 rows carry the first page, and load-more brings
		// the count to 13.
		assertEquals(10, count(list));
		loadMore(list);
		assertEquals(13, count(list));
		row(list, 0).findViewById(R.id.item_layout_01).performClick();
		// Row 0's first column is the gift added last to the table.
		assertEquals(gifts.getJSONObject(gifts.length() - 1).getString("GiftId"),
				next(favourites, GiftDetailActivity.class).getIntent().getStringExtra("GiftId"));
	}

	@Test
	public void aGiftPricedInWholePointsShowsItsPriceInTheListsTheSearchAndTheFavourites() throws Exception {
		// Gift 2's price becomes the whole-number string 1200, and it is marked as a favourite
		// before the app starts, so each of the four screens below must print it the same way.
		backend.find("Gifts", "GiftId", 2).put("MemberPrice", "1200");
		backend.table("GiftAttentions").put(new JSONObject().put("UserId", "1").put("GiftId", "2"));
		login("1");
		MainTabActivity main = tab(R.id.menu_new_layout);
		GiftListActivity today = todaysGifts(main);
		// Today's list shows one gift a row, so gift 2 is row 1.
		View row = row((XListView) today.findViewById(R.id.lv_list), 1);
		assertEquals("1200米豆", text(row, R.id.tv_price));
		row.findViewById(R.id.layout_frame).performClick();
		assertEquals("2", next(today, GiftDetailActivity.class).getIntent().getStringExtra("GiftId"));

		main.findViewById(R.id.iv_tab02_image02).performClick();
		GiftListActivity category = next(main, GiftListActivity.class);
		settle();
		row = row((XListView) category.findViewById(R.id.lv_list), 0);
		// In the two-column category list gift 2 sits in row 0's second column, which must be
		// shown.
		assertEquals(View.VISIBLE, row.findViewById(R.id.item_layout_02).getVisibility());
		assertEquals("1200米豆", text(row, R.id.tv_MemberPrice_02));

		main.findViewById(R.id.iv_search_btn).performClick();
		GiftSearchActivity search = next(main, GiftSearchActivity.class);
		settle();
		keyword(search, "耳机");
		assertEquals("1200米豆", text(row((XListView) search.findViewById(R.id.lv_list), 0), R.id.tv_MemberPrice_01));

		// Back on the main tabs, the other tab is opened to reach the favourites.
		main.findViewById(R.id.menu_local_layout).performClick();
		settle();
		main.findViewById(R.id.option_04_layout).performClick();
		FavoriteListActivity favourites = next(main, FavoriteListActivity.class);
		settle();
		assertEquals("1200米豆", text(row((XListView) favourites.findViewById(R.id.lv_list), 0), R.id.tv_MemberPrice_01));
	}

	@Test
	public void todaysGiftsReloadOnAPullAndAPageThatFailedToLoadIsLoadedNext() throws Exception {
		// Adds 40 copies, so today's list has 45 gifts: two full pages and a page of 5.
		copyGift(3, 40);
		MainTabActivity main = tab(R.id.menu_new_layout);
		GiftListActivity today = todaysGifts(main);
		XListView list = (XListView) today.findViewById(R.id.lv_list);
		assertEquals(20, count(list));
		// Lays the list out at 480 × 800 so the touch events below land on real rows.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
		// The list is scrolled while the pulled reload is on its way.
		today.onRefresh();
		long now = SystemClock.uptimeMillis();
		// A drag from y 700 to 100 scrolls the list while the pulled reload is on its way;
		// afterwards the list must still hold exactly the first 20.
		list.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 240, 700, 0));
		list.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 240, 100, 0));
		list.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 240, 100, 0));
		settle();
		assertEquals(20, count(list));

		// With the server down, load-more fails and the count stays at 20. The restart brings a
		// fresh store, so the copies are added again. The next load-more then fetches the page
		// that failed, 21 to 40, before the last 5.
		BackendServer.stop();
		loadMore(list);
		assertEquals(20, count(list));
		backend = BackendServer.start();
		copyGift(3, 40);
		loadMore(list);
		assertEquals(40, count(list));
		loadMore(list);
		assertEquals(45, count(list));
	}

	@Test
	public void anExchangeIsCappedAtTheStockAndRefusedWithTooFewPointsOrNoAddress() throws Exception {
		// User 1 gets only 100 points, too few for even one of gift 2 at 1200.
		backend.user("1").put("AvailableIntegral", 100);
		login("1");
		GiftDetailActivity detail = detail(2);
		detail.findViewById(R.id.exchange_button_layout).performClick();
		GiftExchangeConfirmActivity confirm = next(detail, GiftExchangeConfirmActivity.class);
		// Submitting before an address is picked is refused with the address toast.
		confirm.findViewById(R.id.bottombar_layout).performClick();
		assertEquals("请设置收货人信息", toast());
		View add = confirm.findViewById(R.id.MerchantProductList).findViewById(R.id.iv_add);
		add.performClick();
		// Two taps would make 3, but gift 2 has 2 left, so the second tap is refused with a stock
		// toast and the quantity stays 2: 2 × 1200 = 2400.
		add.performClick();
		assertEquals("库存只剩2件", ShadowToast.getTextOfLatestToast());
		assertEquals("2", text(confirm, R.id.tv_cash_total));
		assertEquals("2400米豆", text(confirm, R.id.tv_MarketPrice));
		pickAddress(confirm);
		confirm.findViewById(R.id.bottombar_layout).performClick();
		settle();
		assertEquals("米豆不足", toast());
		// The refusal leaves no order and the user's points untouched.
		assertEquals(0, backend.table("GiftOrders").length());
		assertEquals(100, backend.user("1").getInt("AvailableIntegral"));
	}

	/** The main tabs with the given tab opened. */
	private MainTabActivity tab(int menu) throws Exception {
		// startApp already waits for the main tabs' first loads; switching tabs then waits again
		// for that tab's own loads.
		MainTabActivity main = startApp();
		main.findViewById(menu).performClick();
		settle();
		return main;
	}

	private GiftListActivity todaysGifts(MainTabActivity main) {
		main.findViewById(R.id.iv_tab02_image01).performClick();
		GiftListActivity today = next(main, GiftListActivity.class);
		settle();
		return today;
	}

	private GiftSearchActivity search() throws Exception {
		MainTabActivity main = tab(R.id.menu_new_layout);
		main.findViewById(R.id.iv_search_btn).performClick();
		GiftSearchActivity search = next(main, GiftSearchActivity.class);
		settle();
		return search;
	}

	private void keyword(GiftSearchActivity search, String keyword) {
		((EditText) search.findViewById(R.id.et_input)).setText(keyword);
		search.findViewById(R.id.tv_search).performClick();
		settle();
	}

	/** The gift's detail, opened from today's gifts, one a row in the store's order. */
	private GiftDetailActivity detail(int giftId) throws Exception {
		MainTabActivity main = tab(R.id.menu_new_layout);
		GiftListActivity today = todaysGifts(main);
		// Relies on today's list showing gift n at row n − 1.
		row((XListView) today.findViewById(R.id.lv_list), giftId - 1).findViewById(R.id.layout_frame).performClick();
		GiftDetailActivity detail = next(today, GiftDetailActivity.class);
		settle();
		return detail;
	}

	/** Picks the user's first address from the address list, opened in SELECT mode from the confirm screen. */
	private void pickAddress(GiftExchangeConfirmActivity confirm) {
		confirm.findViewById(R.id.add_address_layout).performClick();
		ShippingAddressListActivity addresses = next(confirm, ShippingAddressListActivity.class);
		settle();
		row((ListView) addresses.findViewById(R.id.addressListView), 0).findViewById(R.id.layout_frame).performClick();
		// Idles so the chosen address reaches the confirm screen before the checks.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(addresses.isFinishing());
		assertEquals("张三", text(confirm, R.id.tv_address_name));
	}

	private GiftOrderListActivity orders() throws Exception {
		MainTabActivity main = tab(R.id.menu_local_layout);
		main.findViewById(R.id.option_03_layout).performClick();
		GiftOrderListActivity orders = next(main, GiftOrderListActivity.class);
		settle();
		return orders;
	}

	/** Stores an order of one gift for the user, posted as the confirm screen posts it. */
	private void order(String userId, int giftId) throws Exception {
		CreatGiftLineNumModel line = new CreatGiftLineNumModel();
		line.GiftId = String.valueOf(giftId);
		line.Quantity = "1";
		line.UnitIntegral = "0";
		// Goes through ConnectServer like the app's own requests, so rewriteUrl applies the server
		// property to this URL too.
		String reply = new ConnectServer().httpPost("http://api.example/api/GiftOrder", new GiftOrderContext("0", userId, "1", "1", "1", "1",
				"王府井大街1号", "王五", "13800000003", "0", line, new MovieMessageModel()).getRpcParam());
		// The raw reply doubles as the assertion message.
		assertTrue(reply, new JSONObject(reply).getBoolean("IsSuccess"));
	}

	/** Adds copies of a gift of the store under new ids. */
	private void copyGift(int giftId, int copies) throws Exception {
		JSONArray gifts = backend.table("Gifts");
		for (int i = 0; i < copies; i++) {
			// The toString round trip makes each copy a separate JSONObject; only GiftId differs,
			// taken from nextId, so find still returns the original on later passes.
			gifts.put(new JSONObject(backend.find("Gifts", "GiftId", giftId).toString()).put("GiftId", backend.nextId("Gifts", "GiftId")));
		}
	}

	/** Taps the footer of the list, which loads the next page, and waits for it. */
	private void loadMore(XListView list) {
		// Fails at once if the footer is gone, which happens once the last page has loaded.
		assertEquals("load-more is on", 1, list.getFooterViewsCount());
		HeaderViewListAdapter adapter = (HeaderViewListAdapter) list.getAdapter();
		// Builds the footer view through the adapter and clicks its content, the view the user
		// would tap.
		adapter.getView(adapter.getCount() - 1, null, list).findViewById(R.id.xlistview_footer_content).performClick();
		settle();
	}

	private static int count(ListView list) {
		// Counts through the wrapped adapter, so header and footer rows are left out.
		return ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount();
	}

	/** The shown row at the position, after the list has laid out its rows. */
	private static View row(ListView list, int position) {
		// A 4000 px tall layout lets many rows exist at once as children.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 4000);
		// The child index adds the header count and subtracts the first visible position.
		View row = list.getChildAt(position + list.getHeaderViewsCount() - list.getFirstVisiblePosition());
		assertNotNull(row);
		return row;
	}

	/** The shown text view under the view with the text, or null. */
	private static View find(View view, String text) {
		// Depth-first: returns the first visible TextView with exactly this text, yet still
		// searches inside hidden groups.
		if (view instanceof TextView && view.getVisibility() == View.VISIBLE && text.equals(((TextView) view).getText().toString())) return view;
		View found = null;
		for (int i = 0; found == null && view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			found = find(((ViewGroup) view).getChildAt(i), text);
		}
		return found;
	}
}
