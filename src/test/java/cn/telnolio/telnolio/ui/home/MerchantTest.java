/*
 * Drives the merchant and ordering screens through their real views under Robolectric, checking
 * both what they show and the rows the backend stores. The tests cover listing merchants with
 * category and sort menus, keyword search, paging and pull-to-refresh, detail with dialling and
 * the map, and building an order from the product list through confirmation and address picking.
 * They also cover order detail and cancelling. Private helpers open screens by clicking the views
 * a user would, and they read rows straight from the unwrapped list adapters. settle() follows
 * each step that loads data. Two tests hold AsyncTask's serial executor with a latch to force a
 * race between a load and a user choice.
 */
package cn.telnolio.telnolio.ui.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.telnolio.telnolio.AppTestBase;
import cn.telnolio.telnolio.R;
import cn.telnolio.telnolio.ui.common.map.MapActivity;
import cn.telnolio.telnolio.ui.common.views.xlistview.XListView;
import cn.telnolio.telnolio.ui.main.MainTabActivity;
import cn.telnolio.telnolio.ui.mine.user.shipping_address.ShippingAddressListActivity;
import cn.telnolio.telnolio.ui.order.OrderDetailActivity;
import cn.telnolio.telnolio.util.network.connect.ConnectServer;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MarkerOptions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class MerchantTest extends AppTestBase {

	@Test
	public void merchantListShowsTheCitysMerchantsWithTheirDistanceAndTheFilterHeaders() throws Exception {
		// Without a login, the list shows the city's merchants in the default order.
		MerchantListActivity list = merchantList(start(null));
		assertEquals("全部分类", text(list, R.id.tv_submenu_01));
		assertEquals("默认排序", text(list, R.id.tv_submenu_02));
		assertEquals(Arrays.asList("老城涮肉", "胡同面馆", "海淀咖啡", "tiaoshi火锅到家"), names(list));
		View first = row(list, R.id.mMerchantListView, 0);
		assertEquals("人均:￥80/人", text(first, R.id.tv_PerCapitaConsumption));
		assertEquals("火锅", text(first, R.id.tv_MerchantCategory));
		// The first row's distance is shown in km with one decimal.
		assertEquals("1.4km", text(first, R.id.tv_JuLi));
	}

	@Test
	public void pickingASortOrderThenACategoryReloadsTheListWithBoth() throws Exception {
		MerchantListActivity list = merchantList(start(null));
		// Picking the second sort item renames the header and reorders the list.
		pick(list, R.id.sub_menu_sort_type_layout, 1);
		assertEquals("人均最低", text(list, R.id.tv_submenu_02));
		assertEquals(Arrays.asList("胡同面馆", "海淀咖啡", "老城涮肉", "tiaoshi火锅到家"), names(list));
		pick(list, R.id.sub_menu_category_layout, 1);
		assertEquals("火锅", text(list, R.id.tv_submenu_01));
		// The category pick keeps the sort picked before it, so the list keeps that order and is
		// narrowed to the category.
		assertEquals(Arrays.asList("老城涮肉", "tiaoshi火锅到家"), names(list));
	}

	@Test
	public void keywordSearchReloadsTheListWithTheMerchantsWhoseNameHoldsIt() throws Exception {
		MerchantListActivity list = merchantList(start(null));
		// The right title-bar icon opens the search screen.
		list.findViewById(R.id.iv_common_right).performClick();
		MerchantSearchActivity search = next(list, MerchantSearchActivity.class);
		((EditText) search.findViewById(R.id.et_input)).setText("面馆");
		search.findViewById(R.id.tv_search).performClick();
		// The search screen finishes as soon as it searches, and the list behind it reloads with
		// the keyword.
		assertTrue(search.isFinishing());
		settle();
		assertEquals(Arrays.asList("胡同面馆"), names(list));
	}

	@Test
	public void hotPotTileListsTheHotPotMerchants() throws Exception {
		MainTabActivity main = start(null);
		// The hot-pot tile opens the merchant list already filtered, with its own title and
		// header.
		main.findViewById(R.id.iv_hot_pot).performClick();
		MerchantListActivity list = next(main, MerchantListActivity.class);
		settle();
		assertEquals("火锅到家", text(list, R.id.tv_common_title_bar_text));
		assertEquals(View.VISIBLE, list.findViewById(R.id.tiaoshi_header_layout).getVisibility());
		assertEquals(Arrays.asList("tiaoshi火锅到家"), names(list));
	}

	@Test
	public void merchantDetailDialsAndShowsTheMerchantOnTheMap() throws Exception {
		MainTabActivity main = start(null);
		((LinearLayout) main.findViewById(R.id.PreferredMerchantListArea)).getChildAt(0).findViewById(R.id.iv_photo).performClick();
		MerchantDetailActivity detail = next(main, MerchantDetailActivity.class);
		settle();
		assertEquals("老城涮肉", text(detail, R.id.tvMerchantName));
		assertEquals("人均:￥80", text(detail, R.id.tvPerCapitaConsumption));
		assertEquals("1.4km", text(detail, R.id.tvJuLi));
		assertEquals("王府井大街1号", text(detail, R.id.tvStreetAddress));
		assertEquals("营业时间: 10:00-22:00", text(detail, R.id.tvOpenTime));
		assertEquals(View.VISIBLE, detail.findViewById(R.id.bottombar_layout).getVisibility());

		// The right title-bar icon dials the merchant straight away with ACTION_CALL and a tel:
		// URI.
		detail.findViewById(R.id.iv_common_right).performClick();
		Intent call = shadowOf(detail).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:010-65000001", call.getDataString());

		// The second option opens the map at the merchant's coordinates.
		detail.findViewById(R.id.option_02_layout).performClick();
		MapActivity map = next(detail, MapActivity.class);
		BaiduMap baidu = ((MapView) map.findViewById(R.id.bmapView)).getMap();
		// The map's first overlay is the merchant's marker, and its info window holds the name and
		// address on two lines.
		MarkerOptions marker = (MarkerOptions) baidu.overlays.get(0);
		assertEquals(39.9140, marker.position.latitude, 1e-9);
		assertEquals(116.4170, marker.position.longitude, 1e-9);
		assertEquals("老城涮肉\n王府井大街1号", ((TextView) baidu.infoWindow.view).getText().toString());
	}

	@Test
	public void mapWithoutCoordinatesSaysSoAndHidesTheMap() throws Exception {
		start(null);
		// An empty Longitude extra counts as having no coordinates.
		Intent intent = new Intent(app, MapActivity.class).putExtra("Longitude", "").putExtra("Address", "某店");
		MapActivity map = Robolectric.buildActivity(MapActivity.class, intent).setup().get();
		// With no coordinates, the map area is hidden and a toast says so.
		assertEquals(View.GONE, map.findViewById(R.id.tab_content).getVisibility());
		assertEquals("暂无数据", toast());
	}

	@Test
	public void orderBuiltFromTheListIsConfirmedStoredAndShownInTheOrdersTab() throws Exception {
		// A logged-in user is needed to confirm the order.
		MainTabActivity main = start("1");
		MerchantListActivity list = merchantList(main);
		row(list, R.id.mMerchantListView, 0).findViewById(R.id.root_layout_frame).performClick();
		MerchantOrderActivity order = next(list, MerchantOrderActivity.class);
		settle();
		assertEquals("老城涮肉", text(order, R.id.tv_common_title_bar_text));
		assertEquals("手切羊肉", text(row(order, R.id.product_listview, 0), R.id.tv_MerchantName));
		row(order, R.id.product_listview, 0).findViewById(R.id.iv_add).performClick();
		row(order, R.id.product_listview, 0).findViewById(R.id.iv_add).performClick();
		// The category badge counts both units added from that category.
		assertEquals("2", text(row(order, R.id.category_menu_listview, 0), R.id.tv_total_count));
		// Tapping the second category loads its products into the same list.
		row(order, R.id.category_menu_listview, 1).performClick();
		settle();
		assertEquals("酸梅汤", text(row(order, R.id.product_listview, 0), R.id.tv_MerchantName));
		row(order, R.id.product_listview, 0).findViewById(R.id.iv_add).performClick();
		// Idling the main looper lets the posted total update reach the bottom bar.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("3", text(order.findViewById(R.id.bottombar_layout), R.id.tv_total_count));
		// The total is two units of the first product and one of the second, shown to two
		// decimals.
		assertEquals("¥109.00", text(order, R.id.tv_total_cash));

		order.findViewById(R.id.ok_btn_layout).performClick();
		MerchantOrderConfirmActivity confirm = next(order, MerchantOrderConfirmActivity.class);
		// The confirm list has one line per product, not one per unit, so there are two lines.
		assertEquals(2, ((ListView) confirm.findViewById(R.id.product_order_listview)).getAdapter().getCount());
		pickAddress(confirm, "王府井大街1号");
		assertEquals(View.VISIBLE, confirm.findViewById(R.id.address_info_layout).getVisibility());
		((EditText) confirm.findViewById(R.id.tv_other_info)).setText("少辣");
		confirm.findViewById(R.id.ok_btn_layout).performClick();
		settle();

		JSONObject stored = backend.table("Orders").getJSONObject(0);
		assertEquals(109.0, stored.getDouble("TotalPrice"), 1e-9);
		assertEquals("少辣", stored.getString("Remark"));
		assertEquals(2, stored.getJSONArray("LineNums").length());
		// A confirmed order finishes the confirm, order and list screens together.
		assertTrue(confirm.isFinishing() && order.isFinishing() && list.isFinishing());
		// The app returns to the main screen with its third tab showing the new order and the
		// points it earns.
		assertEquals(View.VISIBLE, main.findViewById(R.id.tab03_content_layout).getVisibility());
		View shown = row(main, R.id.lv_list, 0);
		assertEquals("老城涮肉", text(shown, R.id.tv_MerchantName));
		assertEquals("+109米豆", text(shown, R.id.tv_Integral));
	}

	@Test
	public void orderDetailShowsTheLinesAndCancellingRemovesTheOrderFromTheTab() throws Exception {
		// The order is stored before the app starts, so the orders tab lists it on first load.
		placeOrder(2);
		MainTabActivity main = start("1");
		OrderDetailActivity detail = firstOrderDetail(main);
		assertEquals("老城涮肉", text(detail, R.id.tvMerchantName));
		// The total is shown as a whole number with no decimals.
		assertEquals("共计￥97", text(detail, R.id.tvTotalPrice));
		View line = ((LinearLayout) detail.findViewById(R.id.OrderDetailItemList)).getChildAt(0);
		assertEquals("手切羊肉", text(line, R.id.tv_name));
		assertEquals("×2", text(line, R.id.tv_count));
		assertEquals(View.VISIBLE, detail.findViewById(R.id.iv_cancel_order).getVisibility());

		// Cancelling deletes the order from the backend, closes the detail and empties the tab's
		// list.
		detail.findViewById(R.id.iv_cancel_order).performClick();
		settle();
		assertEquals(0, backend.table("Orders").length());
		assertTrue(detail.isFinishing());
		assertEquals(0, adapter(main, R.id.lv_list).getCount());
	}

	@Test
	public void orderDetailShowsTheOtherLinesWhenOneLineComesWithoutItsProduct() throws Exception {
		// LineNums is posted as a JSON string inside the body.
		new ConnectServer().httpPost("http://api.example/api/Order",
				"{MerchantId:1,UserId:1,OrderType:1,TotalPrice:0,LineNums:'[{ProductId:1,UnitPrice:48.5,Quantity:2},{ProductId:3,UnitPrice:12,Quantity:1}]'}");
		// Removing the nested Product from the first line gives an order line that has no product.
		backend.table("Orders").getJSONObject(0).getJSONArray("LineNums").getJSONObject(0).remove("Product");
		MainTabActivity main = start("1");
		OrderDetailActivity detail = firstOrderDetail(main);
		LinearLayout lines = detail.findViewById(R.id.OrderDetailItemList);
		// The line without a product is skipped, and the other line still shows.
		assertEquals(1, lines.getChildCount());
		assertEquals("酸梅汤", text(lines.getChildAt(0), R.id.tv_name));
	}

	@Test
	public void listsPageTwentyAtATimeUntilTheLastPageAndPullingDownReloadsTheFirst() throws Exception {
		JSONArray merchants = backend.table("Merchants");
		for (int i = 0; i < 21; i++) {
			// Each copy is the merchant at table index 1 under a new id, so there are 21 more
			// merchants and 25 in all.
			merchants.put(new JSONObject(merchants.getJSONObject(1).toString()).put("MerchantId", 100 + i));
		}
		for (int i = 0; i < 21; i++) placeOrder(1);
		MainTabActivity main = start("1");
		MerchantListActivity list = merchantList(main);
		// A page holds 20 rows; loading more adds the last 5 and removes the footer.
		assertEquals(20, adapter(list, R.id.mMerchantListView).getCount());
		loadMore(list, R.id.mMerchantListView);
		assertEquals(25, adapter(list, R.id.mMerchantListView).getCount());
		assertEquals(0, ((XListView) list.findViewById(R.id.mMerchantListView)).getFooterViewsCount());
		// Pulling down reloads only the first page, which brings the count back to 20.
		pullDown(list, R.id.mMerchantListView);
		assertEquals(20, adapter(list, R.id.mMerchantListView).getCount());

		main.findViewById(R.id.menu_search_layout).performClick();
		settle();
		// The orders tab pages in the same way: 21 orders show as 20 and then 21.
		assertEquals(20, adapter(main, R.id.lv_list).getCount());
		loadMore(main, R.id.lv_list);
		assertEquals(21, adapter(main, R.id.lv_list).getCount());
		assertEquals(0, ((XListView) main.findViewById(R.id.lv_list)).getFooterViewsCount());
	}

	@Test
	public void aMenuPickOrAKeywordSearchAfterTheLastPageTurnsLoadMoreOnAgain() throws Exception {
		MerchantListActivity list = merchantListOfTwoPages();
		XListView view = (XListView) list.findViewById(R.id.mMerchantListView);
		// After the last page the footer is gone.
		loadMore(list, R.id.mMerchantListView);
		assertEquals(0, view.getFooterViewsCount());
		pick(list, R.id.sub_menu_sort_type_layout, 1);
		// A new menu pick restarts paging, so the footer comes back and a further load reaches all
		// 26 merchants.
		assertEquals(1, view.getFooterViewsCount());
		loadMore(list, R.id.mMerchantListView);
		assertEquals(26, adapter(list, R.id.mMerchantListView).getCount());
		assertEquals(0, view.getFooterViewsCount());

		list.findViewById(R.id.iv_common_right).performClick();
		MerchantSearchActivity search = next(list, MerchantSearchActivity.class);
		((EditText) search.findViewById(R.id.et_input)).setText("面馆");
		search.findViewById(R.id.tv_search).performClick();
		settle();
		// A new search also brings the footer back.
		assertEquals(1, view.getFooterViewsCount());
		loadMore(list, R.id.mMerchantListView);
		// The 22 copies plus the original match the keyword, so the search finds 23.
		assertEquals(23, adapter(list, R.id.mMerchantListView).getCount());
	}

	@Test
	public void aMenuPickWhileTheNextPageIsLoadingListsOnlyThePickedMerchants() throws Exception {
		MerchantListActivity list = merchantListOfTwoPages();
		// The next page comes back only once the pick has been broadcast.
		CountDownLatch picked = new CountDownLatch(1);
		// The receiver counts the latch down when the list broadcasts a menu filter change.
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				picked.countDown();
			}
		}, new IntentFilter("cn.telnolio.telnolio.action.MERCHANT_LIST_MENU_FILTER_CHANGE_ACTION"));
		// The blocking task sits ahead of the next page's load on the serial executor, so that
		// page can only finish after the pick is broadcast.
		AsyncTask.SERIAL_EXECUTOR.execute(() -> {
			try {
				picked.await(5, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		});
		XListView view = (XListView) list.findViewById(R.id.mMerchantListView);
		// Tapping the footer starts loading the second page.
		view.getAdapter().getView(view.getAdapter().getCount() - 1, null, view).findViewById(R.id.xlistview_footer_content).performClick();
		pick(list, R.id.sub_menu_sort_type_layout, 1);
		// The late page must not be added to the freshly picked list, which keeps exactly one page
		// of 20.
		assertEquals(20, adapter(list, R.id.mMerchantListView).getCount());
	}

	@Test
	public void aMerchantWithoutAnAverageSpendShowsAndOpensItsOwnRow() throws Exception {
		// An empty average spend must show as empty text.
		backend.find("Merchants", "MerchantId", 2).put("PerCapitaConsumption", "");
		MerchantListActivity list = merchantList(start("1"));
		ListAdapter merchants = adapter(list, R.id.mMerchantListView);
		ListView view = (ListView) list.findViewById(R.id.mMerchantListView);
		// The first merchant's row is reused for the second, as scrolling does.
		View row = merchants.getView(1, merchants.getView(0, null, view), view);
		assertEquals("胡同面馆", text(row, R.id.tv_MerchantName));
		// The recycled row must not keep the first merchant's spend text.
		assertEquals("", text(row, R.id.tv_PerCapitaConsumption));
		assertEquals("面馆", text(row, R.id.tv_MerchantCategory));
		row.findViewById(R.id.root_layout_frame).performClick();
		// A tap on the recycled row must open merchant 2, the row's current merchant.
		assertEquals("2", shadowOf(list).getNextStartedActivity().getStringExtra("MerchantId"));
	}

	@Test
	public void okWithNothingChosenSaysSoAndGoesNowhere() throws Exception {
		MerchantListActivity list = merchantList(start("1"));
		row(list, R.id.mMerchantListView, 0).findViewById(R.id.root_layout_frame).performClick();
		MerchantOrderActivity order = next(list, MerchantOrderActivity.class);
		settle();
		// With nothing chosen, OK only shows a toast.
		order.findViewById(R.id.ok_btn_layout).performClick();
		assertEquals("请先选择商品", toast());
		row(order, R.id.product_listview, 0).findViewById(R.id.iv_add).performClick();
		// Adding one unit and then removing it returns the order to nothing chosen.
		row(order, R.id.product_listview, 0).findViewById(R.id.iv_decline).performClick();
		// Clearing the toasts makes sure the next assertion sees a new toast, not the earlier one.
		ShadowToast.reset();
		order.findViewById(R.id.ok_btn_layout).performClick();
		assertEquals("请先选择商品", toast());
		// No screen is opened after either refusal.
		assertNull(shadowOf(order).getNextStartedActivity());
	}

	@Test
	public void hotPotOrderNeedsAnAddressTheMerchantDeliversTo() throws Exception {
		MerchantOrderActivity order = hotPotOrder();
		order.findViewById(R.id.ok_btn_layout).performClick();
		MerchantOrderConfirmActivity confirm = next(order, MerchantOrderConfirmActivity.class);
		// Confirming without an address is refused with a toast.
		confirm.findViewById(R.id.ok_btn_layout).performClick();
		assertEquals("请设置收货人信息", toast());

		// An address the merchant does not deliver to is rejected, and the shown address stays
		// empty.
		pickAddress(confirm, "天河路2号");
		assertEquals("该地址不在配送范围内", toast());
		assertEquals("", text(confirm, R.id.tv_shipping_address));
		pickAddress(confirm, "王府井大街1号");
		assertEquals("王府井大街1号", text(confirm, R.id.tv_shipping_address));
		confirm.finish(); // back to the order: a confirm screen opened again shows the default the address list saved
		order.findViewById(R.id.ok_btn_layout).performClick();
		confirm = next(order, MerchantOrderConfirmActivity.class);
		// The reopened confirm screen fills in the name, phone and address by itself.
		assertEquals("张三 13800000001 王府井大街1号", text(confirm, R.id.tv_shipping_user) + " " + text(confirm, R.id.tv_address_phone) + " " + text(confirm, R.id.tv_shipping_address));
		Thread.sleep(900); // a second tap within 800 ms is taken for a double tap
		confirm.findViewById(R.id.ok_btn_layout).performClick();
		settle();
		// The stored order belongs to the hot-pot merchant that was opened.
		assertEquals("5", backend.table("Orders").getJSONObject(0).getString("MerchantId"));
	}

	@Test
	public void aCategoryPickedWhileTheFirstProductsLoadShowsOnlyItsOwnProducts() throws Exception {
		MerchantListActivity list = merchantList(start("1"));
		row(list, R.id.mMerchantListView, 0).findViewById(R.id.root_layout_frame).performClick();
		MerchantOrderActivity order = next(list, MerchantOrderActivity.class);
		// The tasks run one after another, so this holds the first category's products until the second is picked.
		CountDownLatch picked = new CountDownLatch(1);
		// The task waits at most 10 seconds, so a missed count-down cannot hang the test.
		AsyncTask.SERIAL_EXECUTOR.execute(() -> {
			try {
				picked.await(10, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
			}
		});
		// Waits for both categories to arrive before picking the second one.
		waitUntil("the categories", () -> adapter(order, R.id.category_menu_listview).getCount() == 2);
		row(order, R.id.category_menu_listview, 1).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Releasing the latch lets the first category's products load after the pick.
		picked.countDown();
		settle();
		assertEquals("饮品", text(order, R.id.tv_category_item));
		// Only the picked category's one product is listed, and the loading mask is hidden.
		assertEquals(1, adapter(order, R.id.product_listview).getCount());
		assertEquals("酸梅汤", text(row(order, R.id.product_listview, 0), R.id.tv_MerchantName));
		assertEquals(View.GONE, order.findViewById(R.id.masklayout).getVisibility());
	}

	@Test
	public void amountsShowToTheCentAndConfirmWithNoAddressShownPostsNothing() throws Exception {
		// A price with cents checks that totals are not rounded.
		backend.table("MerchantProducts").getJSONObject(0).put("MarketPrice", "48.25");
		MerchantListActivity list = merchantList(start("1"));
		row(list, R.id.mMerchantListView, 0).findViewById(R.id.root_layout_frame).performClick();
		MerchantOrderActivity order = next(list, MerchantOrderActivity.class);
		settle();
		row(order, R.id.product_listview, 0).findViewById(R.id.iv_add).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("¥48.25", text(order, R.id.tv_total_cash));
		order.findViewById(R.id.ok_btn_layout).performClick();
		MerchantOrderConfirmActivity confirm = next(order, MerchantOrderConfirmActivity.class);
		// The confirm line's total shows the same two decimals.
		assertEquals("¥48.25", text(row(confirm, R.id.product_order_listview, 0), R.id.tv_CurrentProductTotalPrice));
		confirm.findViewById(R.id.ok_btn_layout).performClick();
		assertEquals("请设置收货人信息", toast());
		settle();
		// A refused confirm posts no order.
		assertEquals(0, backend.table("Orders").length());
	}

	@Test
	public void hotPotOrderIsNotPostedToAnAddressTheMerchantTurnedDown() throws Exception {
		MerchantOrderActivity order = hotPotOrder();
		order.findViewById(R.id.ok_btn_layout).performClick();
		MerchantOrderConfirmActivity confirm = next(order, MerchantOrderConfirmActivity.class);
		pickAddress(confirm, "王府井大街1号");
		assertEquals("王府井大街1号", text(confirm, R.id.tv_shipping_address));
		// Picking a rejected address after a valid one must clear the valid one.
		pickAddress(confirm, "天河路2号");
		assertEquals("该地址不在配送范围内", toast());
		assertEquals("", text(confirm, R.id.tv_shipping_address));
		// With the shown address cleared, confirm must refuse, and no order is stored.
		confirm.findViewById(R.id.ok_btn_layout).performClick();
		assertEquals("请设置收货人信息", toast());
		settle();
		assertEquals(0, backend.table("Orders").length());
	}

	/** Starts the app with a location fix near Tian'anmen, logged in as the user when one is given. */
	private MainTabActivity start(String userId) throws Exception {
		// The login must come first, so that the app starts as that user.
		if (userId != null) login(userId);
		// The city is passed as null, so the merchant lists depend on the fix alone.
		locate(39.9042, 116.4074, null);
		return startApp();
	}

	/** Logged in, opens the first hot-pot merchant's order screen and adds one product. */
	private MerchantOrderActivity hotPotOrder() throws Exception {
		MainTabActivity main = start("1");
		main.findViewById(R.id.iv_hot_pot).performClick();
		MerchantListActivity list = next(main, MerchantListActivity.class);
		settle();
		// The first row of the hot-pot list is the first hot-pot merchant.
		row(list, R.id.mMerchantListView, 0).findViewById(R.id.root_layout_frame).performClick();
		MerchantOrderActivity order = next(list, MerchantOrderActivity.class);
		settle();
		row(order, R.id.product_listview, 0).findViewById(R.id.iv_add).performClick();
		// Idling lets the added product's totals settle before the caller taps OK.
		shadowOf(Looper.getMainLooper()).idle();
		return order;
	}

	/** The merchant list with 22 copies of a merchant added, 26 in the city in all: two pages. */
	private MerchantListActivity merchantListOfTwoPages() throws Exception {
		JSONArray merchants = backend.table("Merchants");
		// The four merchants already present plus 22 copies give 26: a first page of 20 and a
		// second page of 6.
		for (int i = 0; i < 22; i++) {
			merchants.put(new JSONObject(merchants.getJSONObject(1).toString()).put("MerchantId", 100 + i));
		}
		return merchantList(start(null));
	}

	/** Opens the orders tab and the detail of its first order. */
	private OrderDetailActivity firstOrderDetail(MainTabActivity main) {
		main.findViewById(R.id.menu_search_layout).performClick();
		settle();
		// Opens the detail of the first order row.
		row(main, R.id.lv_list, 0).findViewById(R.id.layout_frame).performClick();
		OrderDetailActivity detail = next(main, OrderDetailActivity.class);
		settle();
		return detail;
	}

	private MerchantListActivity merchantList(MainTabActivity main) {
		// This tile opens the full merchant list, with no category preset.
		main.findViewById(R.id.iv_order_get_bean).performClick();
		MerchantListActivity list = next(main, MerchantListActivity.class);
		settle();
		return list;
	}

	/** Places an order of the first product of merchant 1 for user 1 through the backend's own path. */
	private void placeOrder(int quantity) {
		// TotalPrice is posted as 0, and the quantity is spliced into the LineNums string.
		new ConnectServer().httpPost("http://api.example/api/Order",
				"{MerchantId:1,UserId:1,OrderType:1,TotalPrice:0,LineNums:'[{ProductId:1,UnitPrice:48,Quantity:" + quantity + "}]'}");
	}

	/** Picks the address from the address list that the confirm screen opens in SELECT mode. */
	private void pickAddress(MerchantOrderConfirmActivity confirm, String detail) {
		// Opening the address list from the confirm screen makes a pick come back to that screen.
		confirm.findViewById(R.id.add_address_layout).performClick();
		ShippingAddressListActivity addresses = next(confirm, ShippingAddressListActivity.class);
		settle();
		for (int i = 0; i < adapter(addresses, R.id.addressListView).getCount(); i++) {
			View address = row(addresses, R.id.addressListView, i);
			// Every row whose address matches is tapped, so the address data should hold only one
			// match.
			if (text(address, R.id.tv_Address).equals(detail)) address.findViewById(R.id.layout_frame).performClick();
		}
		settle();
	}

	/** Opens a filter menu from its header and picks one of its items. */
	private void pick(MerchantListActivity list, int header, int item) {
		list.findViewById(header).performClick();
		// The menu is the latest popup window that the app has shown.
		PopupWindow menu = shadowOf(app).getLatestPopupWindow();
		ListView items = (ListView) menu.getContentView().findViewById(R.id.menu_listview);
		// A row built fresh from the menu's adapter is clicked, which works whether or not that
		// row is on screen.
		items.getAdapter().getView(item, null, items).findViewById(R.id.layout_merchant_menu_item).performClick();
		settle();
		// A pick must also close the menu.
		assertTrue(!menu.isShowing());
	}

	private void loadMore(Activity activity, int listId) {
		XListView list = (XListView) activity.findViewById(listId);
		// The footer is the last row of the wrapped adapter, so this adapter is not unwrapped
		// here.
		View footer = list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
		footer.findViewById(R.id.xlistview_footer_content).performClick();
		settle();
	}

	private void pullDown(Activity activity, int listId) {
		XListView list = (XListView) activity.findViewById(listId);
		// Down, a 1000-pixel move down and up, all at the same time, form a drag long enough to
		// start a refresh.
		long now = SystemClock.uptimeMillis();
		list.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 0, 0));
		list.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 0, 1000, 0));
		list.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 0, 1000, 0));
		settle();
	}

	/** The list's own adapter, without XListView's header and footer. */
	private static ListAdapter adapter(Activity activity, int listId) {
		ListAdapter adapter = ((ListView) activity.findViewById(listId)).getAdapter();
		// Unwrapping makes positions and counts refer to data rows only.
		return adapter instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) adapter).getWrappedAdapter() : adapter;
	}

	private static View row(Activity activity, int listId, int position) {
		// A null convertView makes each row fresh, so the result does not depend on recycling.
		return adapter(activity, listId).getView(position, null, (ListView) activity.findViewById(listId));
	}

	private static List<String> names(MerchantListActivity list) {
		List<String> names = new ArrayList<String>();
		// Names are read in adapter order, which is the order the list shows.
		for (int i = 0; i < adapter(list, R.id.mMerchantListView).getCount(); i++) {
			names.add(text(row(list, R.id.mMerchantListView, i), R.id.tv_MerchantName));
		}
		return names;
	}
}
