/*
 * Drives the gift ticket screens through their real views under Robolectric, against the backend
 * that AppTestBase provides. The screens covered are the home list of films and cinemas with its
 * near and district filters, the all-films list, film and cinema detail, buying tickets with
 * points, the result message, and my ticket orders with their detail. Each test enters through the
 * gifts tab's tile and waits for the location to show. Screens are read through their fragments'
 * newInstance().getView(), and rows are built straight from the list adapters. The activity
 * controller is kept in a field so that leaveTickets() can take the screen down after each test.
 */
package cn.telnolio.telnolio.ui.gift;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import backend.BackendServer;
import cn.telnolio.telnolio.AppTestBase;
import cn.telnolio.telnolio.R;
import cn.telnolio.telnolio.ui.home.HotCityListActivity;
import cn.telnolio.telnolio.ui.main.MainTabActivity;
import cn.telnolio.telnolio.util.network.connect.ConnectServer;
import cn.telnolio.telnolio.util.others.TicketUtil;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class TicketTest extends AppTestBase {
	/** The ticket screen of the test, left at its end as the user leaves it, so that its shared fragments can serve the next. */
	private ActivityController<GiftTicketOnlineActivity> mTickets;

	/**
	 * Runs after every test. It takes the kept screen through pause, stop and destroy in that
	 * order, as leaving it would, and skips this when no screen was opened or the test already
	 * took it down.
	 */
	@After
	public void leaveTickets() {
		if (mTickets != null) mTickets.pause().stop().destroy();
	}

	@Test
	public void theTicketTileShowsTheCitysFilmsAndItsCinemasAllNearAndByDistrict() throws Exception {
		// Passing null skips the login, so this test sees the lists as a guest.
		GiftTicketOnlineActivity tickets = tickets(null);
		View home = tickets.findViewById(R.id.main_fragment_container);
		ViewGroup strip = (ViewGroup) ((ViewGroup) home.findViewById(R.id.horizontal_scrollview)).getChildAt(0);
		assertEquals(3, strip.getChildCount()); // the all-films tile and the two films showing in 北京市
		assertEquals("星际远航", text(strip.getChildAt(1), R.id.tv_film_name));
		ListView list = (ListView) home.findViewById(R.id.cinemas_listview);
		// Each row reads as name, price, address and distance. The full list is not in distance
		// order.
		assertEquals(Arrays.asList("朝阳影城 240 朝阳门外大街20号 4.2", "王府井影城 240 王府井大街100号 0.4", "东直门影院 280 东直门内大街8号 3.8"), cinemas(list));
		home.findViewById(R.id.tv_movie_near).performClick();
		// The near filter drops the 4.2 km cinema and keeps the 0.4 and 3.8 km ones, in their list
		// order.
		assertEquals(Arrays.asList("王府井影城 240 王府井大街100号 0.4", "东直门影院 280 东直门内大街8号 3.8"), cinemas(list));

		// The filter menu opened and closed again leaves the list shown, and a tap takes its cinema.
		home.findViewById(R.id.tv_movie_all).performClick();
		// Opening the filter menu and closing it again with a second tap must leave the cinema
		// list as it was before.
		home.findViewById(R.id.layout_movie_filter).performClick();
		home.findViewById(R.id.layout_movie_filter).performClick();
		// Item positions count the list's header rows, so position 3 is the second cinema shown;
		// the detail assertion expects that one.
		list.performItemClick(null, 3, 0);
		settle();
		assertEquals("王府井影城", text(GiftTicketCinemaDetailFragment.newInstance().getView(), R.id.tv_cinema_name));
		// Back leaves the cinema detail, so the home view and its list are current again.
		tickets.onBackPressed();
		home.findViewById(R.id.layout_movie_filter).performClick();
		// The district menu opens as a popup window, and its right-hand list holds the districts.
		ListView districts = (ListView) shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.right_listview);
		assertEquals("朝阳区", districts.getAdapter().getItem(0));
		// Picking the first district leaves only that district's cinema.
		districts.performItemClick(null, 0, 0);
		assertEquals(Arrays.asList("朝阳影城 240 朝阳门外大街20号 4.2"), cinemas(list));
	}

	@Test
	public void allFilmsOpenAFilmsDetailAndTheCinemasShowingItAndACinemaItsTicketsAndFilms() throws Exception {
		GiftTicketOnlineActivity tickets = tickets(null);
		tickets.findViewById(R.id.layout_all_films).performClick();
		settle();
		// The view is read through newInstance(), so the assertions rely on that call returning
		// the fragment now on screen.
		View all = GiftTicketAllFilmsFragment.newInstance().getView();
		ListView showing = (ListView) all.findViewById(R.id.showing_films_listview);
		assertEquals(Arrays.asList("星际远航", "城市之光"), texts(showing, R.id.tv_showing_film_name));
		assertEquals(Arrays.asList("春天的故事"), texts((ListView) all.findViewById(R.id.comming_films_listview), R.id.tv_comming_film_name));

		// Position 1 is the first film, because the showing list has one header row.
		showing.performItemClick(null, 1, 0);
		settle();
		View film = GiftTicketFilmDetailFragment.newInstance().getView();
		// The seven fields are joined with single spaces, so an empty field would leave a double
		// space.
		assertEquals("星际远航 8.7 陈远 王一,李二 128 国语 飞船穿过星海寻找新家园。", texts(film, R.id.tv_common_title_bar_text, R.id.film_score,
				R.id.film_director, R.id.film_actor, R.id.film_during, R.id.film_language, R.id.expandable_text));
		assertEquals(3, ((GridView) film.findViewById(R.id.film_still_gridview)).getAdapter().getCount());
		// The buy button opens the list of cinemas that show this film.
		film.findViewById(R.id.buy_ticket).performClick();
		settle();
		View cinemas = GiftTicketCinemasFragment.newInstance().getView();
		assertEquals(Arrays.asList("王府井影城 240 王府井大街100号 0.4", "东直门影院 280 东直门内大街8号 3.8"),
				cinemas((ListView) cinemas.findViewById(R.id.all_cinemas_listview)));
		// Tapping near before the two back presses checks that the near tab does not stop back
		// from returning to the all-films list.
		cinemas.findViewById(R.id.tv_cinemas_movie_near).performClick();
		tickets.onBackPressed();
		tickets.onBackPressed();
		settle();

		// The second film's button: its own cinemas, and its near ones.
		row(showing, 1).findViewById(R.id.btn_showing_film_exchange_ticket).performClick();
		// The exchange button on the second film's row leads to the cinemas for that film, not the
		// first film.
		settle();
		cinemas = GiftTicketCinemasFragment.newInstance().getView();
		ListView allCinemas = (ListView) cinemas.findViewById(R.id.all_cinemas_listview);
		assertEquals(Arrays.asList("朝阳影城 240 朝阳门外大街20号 4.2", "王府井影城 240 王府井大街100号 0.4"), cinemas(allCinemas));
		cinemas.findViewById(R.id.tv_cinemas_movie_near).performClick();
		// Only the 0.4 km cinema is within the near limit; the other one is 4.2 km away.
		assertEquals(Arrays.asList("王府井影城 240 王府井大街100号 0.4"), cinemas((ListView) cinemas.findViewById(R.id.near_cinemas_listview)));

		cinemas.findViewById(R.id.tv_cinemas_movie_all).performClick();
		// Going back to the all tab before tapping makes position 2 the second cinema of the all
		// list.
		allCinemas.performItemClick(null, 2, 0);
		settle();
		View cinema = GiftTicketCinemaDetailFragment.newInstance().getView();
		assertEquals("王府井影城 王府井大街100号", texts(cinema, R.id.tv_cinema_name, R.id.tv_cinema_address));
		ListView commonTickets = (ListView) cinema.findViewById(R.id.common_tickets_listview);
		assertEquals(1, commonTickets.getAdapter().getCount()); // its 2D ticket, not the 3D one
		assertEquals("2D电子兑换券 90天 240", texts(row(commonTickets, 0), R.id.tv_exchange_cinema, R.id.tv_exchange_term, R.id.tv_exchange_bean));
		// The being-released tab makes the film strip visible.
		cinema.findViewById(R.id.tv_being_released).performClick();
		ViewGroup films = (ViewGroup) cinema.findViewById(R.id.being_released_horizontal_scrollview);
		assertEquals(View.VISIBLE, films.getVisibility());
		assertEquals("城市之光", text(((ViewGroup) films.getChildAt(0)).getChildAt(1), R.id.tv_film_name));
	}

	@Test
	public void ticketsBoughtWithPointsAreStoredWithNumbersAndPasswordsThatMyTicketOrdersShow() throws Exception {
		// Logs in as user 1, so the purchase is charged to that user's points.
		GiftTicketOnlineActivity tickets = tickets("1");
		// Position 3 is the second cinema, the one at 0.4 km, and buy() takes that cinema's first
		// ticket.
		View buy = buy(tickets, 3);
		assertEquals("2D电子兑换券 全部2D影片 90天 1 240 每张券兑换一张2D影票", texts(buy, R.id.tv_exchange_ticket_kind, R.id.tv_exchange_cinema_scope,
				R.id.tv_exchange_ticket_deadline, R.id.tv_exchange_ticket_count, R.id.tv_exchange_ticket_exchange_bean, R.id.tv_exchange_description));
		// At the minimum count of 1, decline leaves the count at 1.
		buy.findViewById(R.id.btn_decline_bean).performClick();
		// Eleven adds from 1 stop at 10, which gives 10 × 240 = 2400.
		for (int i = 0; i < 11; i++) buy.findViewById(R.id.btn_add_bean).performClick();
		assertEquals("10 2400", texts(buy, R.id.tv_exchange_ticket_count, R.id.tv_exchange_ticket_exchange_bean));
		// Seven declines from 10 give 3, so 3 × 240 = 720.
		for (int i = 0; i < 7; i++) buy.findViewById(R.id.btn_decline_bean).performClick();
		assertEquals("3 720", texts(buy, R.id.tv_exchange_ticket_count, R.id.tv_exchange_ticket_exchange_bean));
		buy.findViewById(R.id.btn_exchange_right_now).performClick();
		settle();

		// The first row of the backend's order table is the order this purchase created.
		JSONObject order = backend.table("MovieOrders").getJSONObject(0);
		assertEquals("张三 720 王府井影城", order.getString("ShippingName") + " " + order.getInt("TotalIntegral") + " " + order.getString("CinemaName"));
		// The user's balance must drop by the 720 charged.
		assertEquals(4280, backend.user("1").getInt("AvailableIntegral"));
		View result = GiftTicketExchangeResultFragment.newInstance().getView();
		// The regex puts a space after every fourth digit that has another digit after it. For
		// example, 123456789012 becomes 1234 5678 9012, and a count of digits that is a multiple
		// of four leaves no trailing space.
		String number = order.getString("OrderId").replaceAll("(\\d{4})(?=\\d)", "$1 ");
		assertTrue(text(result, R.id.tv_order_success_info).startsWith("您的订单 " + number + " 已兑换成功"));
		result.findViewById(R.id.btn_see_ticket).performClick();
		// The see-ticket button opens my ticket orders.
		GiftTicketMyTicketOrderActivity orders = next(tickets, GiftTicketMyTicketOrderActivity.class);
		settle();
		ListView list = (ListView) orders.findViewById(R.id.my_ticket_order_list_listview);
		assertEquals("王府井影城 电影票 3 720米豆", texts(row(list, 0), R.id.tv_exchange_ticket_item_type, R.id.tv_exchange_ticket_item_count,
				R.id.tv_exchange_ticket_item_total_price));
		// Position 1 is the first order, because the list has one header row.
		list.performItemClick(null, 1, 0);
		GiftTicketMyTicketOrderDetailActivity detail = next(orders, GiftTicketMyTicketOrderDetailActivity.class);
		View page = detail.getWindow().getDecorView();
		// The distance fills in after the screen opens, so the test waits for it before reading
		// the row.
		waitUntil("the distance", () -> text(page, R.id.tv_exchange_ticket_distance).length() > 0);
		assertEquals("王府井影城 电影票 王府井大街100号 0.4公里 " + number, texts(page, R.id.tv_exchange_ticket, R.id.tv_exchange_ticket_address,
				R.id.tv_exchange_ticket_distance, R.id.tv_exchange_ticket_order_number));
		ListView ticketList = (ListView) detail.findViewById(R.id.my_tickets_listview);
		assertEquals(3, ticketList.getAdapter().getCount());
		// The third stored ticket must match the third row of the list.
		JSONObject ticket = order.getJSONArray("MovieTickets").getJSONObject(2);
		// The expected row groups the ticket number and password in fours, and cuts the ISO end
		// time to its date, hour and minute with a space in place of the T.
		assertEquals(ticket.getString("MovieTicket").replaceAll("(\\d{4})(?=\\d)", "$1 ") + " " + ticket.getString("PassWord").replaceAll("(\\d{4})(?=\\d)", "$1 ")
				+ " " + ticket.getString("ValidityEndTime").substring(0, 16).replace('T', ' '),
				texts(row(ticketList, 2), R.id.ticket_number, R.id.exchange_password, R.id.ticket_term));
	}

	@Test
	public void theResultColoursTheOrderNumberWhateverItsLengthAndTheTwoButtonNames() throws Exception {
		// The order endpoint is made to return an eight-digit number, which the regex above would
		// group as two blocks of four.
		backend.route("POST", "/api/GiftOrder/MovieOrder", r -> "20261218");
		buy(tickets("1"), 3).findViewById(R.id.btn_exchange_right_now).performClick();
		settle();
		Spanned info = (Spanned) ((TextView) GiftTicketExchangeResultFragment.newInstance().getView().findViewById(R.id.tv_order_success_info)).getText();
		List<String> coloured = new ArrayList<String>();
		// Collects the text under each colour span in span order, which must be the order number
		// followed by the two button names.
		for (ForegroundColorSpan span : info.getSpans(0, info.length(), ForegroundColorSpan.class)) {
			coloured.add(info.subSequence(info.getSpanStart(span), info.getSpanEnd(span)).toString());
		}
		assertEquals(Arrays.asList("2026 1218", "【查看影票】", "【我知道了】"), coloured);
	}

	@Test
	public void aFragmentSwitchedToWhileAnotherIsOpenTakesItsPlace() throws Exception {
		GiftTicketOnlineActivity tickets = tickets(null);
		((ListView) tickets.findViewById(R.id.cinemas_listview)).performItemClick(null, 3, 0);
		// This opens a cinema detail fragment and leaves it on screen.
		settle();
		tickets.switchFragment(GiftTicketAllFilmsFragment.newInstance());
		settle();
		assertEquals(Arrays.asList("星际远航", "城市之光"), texts(showingFilms(), R.id.tv_showing_film_name));
		// A single back stack entry shows that the switched-to fragment replaced the open detail
		// instead of stacking on top of it.
		assertEquals(1, tickets.getSupportFragmentManager().getBackStackEntryCount());
	}

	@Test
	public void aCinemaLeftBeforeItsTicketsFailToLoadStillSaysSo() throws Exception {
		GiftTicketOnlineActivity tickets = tickets(null);
		// The latch holds the ticket request until the test has left the cinema.
		CountDownLatch left = new CountDownLatch(1);
		backend.route("GET", "/External/Mobile/CinemaPlatWsThri.ashx", r -> {
			// The route waits for the latch and then fails, which gives a load error that arrives
			// only after the screen is gone.
			left.await();
			throw new IllegalStateException("no network");
		});
		((ListView) tickets.findViewById(R.id.cinemas_listview)).performItemClick(null, 3, 0);
		// Idling one second lets the request start before back is pressed.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		tickets.onBackPressed();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// Releasing the latch only after the back press makes the failure reach a cinema screen
		// that has already been left.
		left.countDown();
		settle();
		// The failure message must still be shown as a toast, even though its screen is gone.
		assertEquals("获取数据失败", toast());
	}

	@Test
	public void aTicketCosts240UpTo36AndElse280AndTooFewPointsBuyNone() throws Exception {
		// A price of exactly 36 stays at the 240 tier, while 36.5 moves the ticket to 280.
		backend.find("CinemaTickets", "ticketNo", "T01").put("price", 36);
		backend.find("CinemaTickets", "ticketNo", "T03").put("price", 36.5);
		// User 2's balance of 100 is below either tier.
		GiftTicketOnlineActivity tickets = tickets("2");
		ListView list = (ListView) tickets.findViewById(R.id.cinemas_listview);
		// The third cinema's ticket, at 36.5, is the one shown at 280.
		assertEquals(Arrays.asList("240", "240", "280"), texts(list, R.id.tv_cinema_ticket_price));
		// Position 4 is the third cinema.
		View buy = buy(tickets, 4);
		assertEquals("280", text(buy, R.id.tv_exchange_ticket_exchange_bean));
		buy.findViewById(R.id.btn_exchange_right_now).performClick();
		settle();
		// The purchase is refused with a toast before any order is posted.
		assertEquals("您的米豆不足！", ShadowToast.getTextOfLatestToast());
		assertEquals(0, backend.table("MovieOrders").length());
		// A refused purchase must leave the balance unchanged.
		assertEquals(100, backend.user("2").getInt("AvailableIntegral"));
	}

	@Test
	public void nearIsWithin4KmOnceTheDistanceIsRoundedToATenth() throws Exception {
		backend.find("Cinemas", "cinemaNo", "C002").put("latlng", "39.94651,116.4050"); // 4.06 km
		backend.find("Cinemas", "cinemaNo", "C003").put("latlng", "39.94633,116.4050"); // 4.04 km
		View home = tickets(null).findViewById(R.id.main_fragment_container);
		// Distances are rounded to one decimal before they are compared with 4 km, so 4.04 becomes
		// 4.0 and is kept, while 4.06 becomes 4.1 and is left out.
		home.findViewById(R.id.tv_movie_near).performClick();
		assertEquals(Arrays.asList("王府井影城 240 王府井大街100号 0.4", "朝阳影城 240 朝阳门外大街20号 4.0"), cinemas((ListView) home.findViewById(R.id.cinemas_listview)));
	}

	@Test
	public void thePlatformTakesOnlyTheValidCodeOfTheKeyAndAFailedAreaListOffersARetry() throws Exception {
		String url = TicketUtil.getAreaListUrl();
		// An unaltered request gets errCode 0.
		assertEquals("0", head(new ConnectServer().httpGet(url)).getString("errCode"));
		JSONObject param = new JSONObject(Uri.parse(url).getQueryParameter("param"));
		// Only the case of the validCode is changed, so the reply must show that the server
		// compares the code exactly.
		param.getJSONObject("head").put("validCode", param.getJSONObject("head").getString("validCode").toLowerCase());
		// Adding 6 to the index keeps the URL up to and including "param=", and the altered JSON
		// is encoded again after it.
		String forged = url.substring(0, url.indexOf("param=") + 6) + Uri.encode(param.toString());
		assertEquals("校验码错误", head(new ConnectServer().httpGet(forged)).getString("errMsg"));

		MainTabActivity main = startApp();
		// With the backend stopped before the screen opens, the first load fails and the retry
		// layout must show.
		BackendServer.stop();
		GiftTicketOnlineActivity tickets = open(main);
		View failed = tickets.findViewById(R.id.loading_failed_layout);
		assertEquals(View.VISIBLE, failed.getVisibility());
		// The field is set again so that later backend calls reach the new server.
		backend = BackendServer.start();
		failed.findViewById(R.id.bt_retry).performClick();
		settle();
		// The cinema list is read without its header wrapper, so the count is the three cinemas
		// that the retry loaded.
		assertEquals(3, ((HeaderViewListAdapter) ((ListView) tickets.findViewById(R.id.cinemas_listview)).getAdapter()).getWrappedAdapter().getCount());
	}

	@Test
	public void theTicketScreenOpenedAgainAfterTheCityChangesShowsThatCitysFilmsAndCinemasOnce() throws Exception {
		locate(39.9100, 116.4050, "北京市", "王府井大街");
		MainTabActivity main = startApp();
		main.findViewById(R.id.menu_new_layout).performClick();
		settle();
		open(main).findViewById(R.id.layout_all_films).performClick();
		settle();
		assertEquals(Arrays.asList("星际远航", "城市之光"), texts(showingFilms(), R.id.tv_showing_film_name));
		// The screen is taken down here and the field is cleared so that leaveTickets() does not
		// destroy it a second time.
		mTickets.pause().stop().destroy();
		mTickets = null;

		main.findViewById(R.id.tv_city_name).performClick();
		HotCityListActivity cities = next(main, HotCityListActivity.class);
		settle();
		// Picks the second hot city's row, which makes the next screen load that city.
		row((ListView) cities.findViewById(R.id.lv_hot_city), 1).findViewById(R.id.layout_frame).performClick();
		settle();
		View home = open(main).findViewById(R.id.main_fragment_container);
		ViewGroup strip = (ViewGroup) ((ViewGroup) home.findViewById(R.id.horizontal_scrollview)).getChildAt(0);
		assertEquals(2, strip.getChildCount()); // the all-films tile and the one film showing in 上海市
		// Only the new city's cinema is listed, so the earlier city's data has not been kept.
		assertEquals(Arrays.asList("人民广场影城"), texts((ListView) home.findViewById(R.id.cinemas_listview), R.id.tv_cinema_name));
		home.findViewById(R.id.layout_all_films).performClick();
		settle();
		// The all-films list must hold the new city's single film, not that film alongside the
		// earlier city's two.
		assertEquals(Arrays.asList("星际远航"), texts(showingFilms(), R.id.tv_showing_film_name));
	}

	@Test
	@Config(qualifiers = "de-rDE")
	public void inALocaleWithADecimalCommaTheNearCinemasAndATicketOrderShowTheirDistances() throws Exception {
		// The order and its ticket take their times from the backend's clock.
		String now = BackendServer.now();
		backend.table("MovieOrders").put(new JSONObject().put("OrderId", "202612170001").put("UserId", "1").put("ShippingName", "张三")
				.put("Telephone", "13800000001").put("TotalIntegral", 240).put("CreateTime", now).put("LastUpdateTime", now)
				.put("CinemaName", "王府井影城").put("CinemaImage", "").put("Description", "").put("Address", "王府井大街100号").put("LatLng", "39.9110,116.4100")
				.put("MovieTickets", new JSONArray().put(new JSONObject().put("Id", "2026121700011").put("MovieTicket", "123456789012")
						.put("PassWord", "12345678").put("ValidityStartTime", now).put("ValidityEndTime", now).put("CreateDate", now))));
		locate(39.9100, 116.4050, "北京市", "王府井大街");
		login("1");
		MainTabActivity main = startApp();
		main.findViewById(R.id.menu_new_layout).performClick();
		settle();
		View home = open(main).findViewById(R.id.main_fragment_container);
		// The location is waited for before near is tapped, because the near filter needs the
		// user's position.
		waitUntil("the location", () -> "王府井大街".equals(text(home, R.id.tv_current_location)));
		home.findViewById(R.id.tv_movie_near).performClick();
		// With German, decimal-comma qualifiers, the distances must still read with a dot.
		assertEquals(Arrays.asList("王府井影城 240 王府井大街100号 0.4", "东直门影院 280 东直门内大街8号 3.8"), cinemas((ListView) home.findViewById(R.id.cinemas_listview)));

		// Reaches my ticket orders from the local tab's menu this time, not from a purchase
		// result.
		main.findViewById(R.id.menu_local_layout).performClick();
		main.findViewById(R.id.option_ticket_order_layout).performClick();
		GiftTicketMyTicketOrderActivity orders = next(main, GiftTicketMyTicketOrderActivity.class);
		settle();
		((ListView) orders.findViewById(R.id.my_ticket_order_list_listview)).performItemClick(null, 1, 0);
		GiftTicketMyTicketOrderDetailActivity detail = next(orders, GiftTicketMyTicketOrderDetailActivity.class);
		// The order detail's distance must also use a dot, and it fills in asynchronously.
		waitUntil("the distance", () -> "0.4公里".equals(text(detail, R.id.tv_exchange_ticket_distance)));
	}

	/** The ticket home, opened from the gifts tab's tile with the user logged in (or none), at a fix by 王府井. */
	private GiftTicketOnlineActivity tickets(String userId) throws Exception {
		// Every test that uses this helper starts from the same fix and city, so the distances and
		// near lists it expects hold.
		locate(39.9100, 116.4050, "北京市", "王府井大街");
		if (userId != null) login(userId);
		MainTabActivity main = startApp();
		main.findViewById(R.id.menu_new_layout).performClick();
		settle();
		GiftTicketOnlineActivity tickets = open(main);
		// The location label is set asynchronously, so the method returns only once it shows the
		// expected street.
		waitUntil("the location", () -> "王府井大街".equals(text(tickets.findViewById(R.id.main_fragment_container), R.id.tv_current_location)));
		return tickets;
	}

	/** The ticket screen that the gifts tab's tile opens, as next() gives it, with its controller kept to leave it. */
	private GiftTicketOnlineActivity open(MainTabActivity main) {
		// Tapping the tile only records an intent under Robolectric, so the next lines build the
		// activity from that intent.
		main.findViewById(R.id.iv_tab02_image05).performClick();
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(GiftTicketOnlineActivity.class.getName(), intent.getComponent().getClassName());
		// Building the screen through a controller lets leaveTickets() finish its lifecycle later.
		mTickets = Robolectric.buildActivity(GiftTicketOnlineActivity.class, intent).setup();
		settle();
		return mTickets.get();
	}

	/** The showing films' list of the all-films screen shown. */
	private static ListView showingFilms() {
		return (ListView) GiftTicketAllFilmsFragment.newInstance().getView().findViewById(R.id.showing_films_listview);
	}

	/** The buy screen of the first ticket of the cinema at the position of the ticket home's list. */
	private View buy(GiftTicketOnlineActivity tickets, int position) {
		((ListView) tickets.findViewById(R.id.cinemas_listview)).performItemClick(null, position, 0);
		settle();
		((ListView) GiftTicketCinemaDetailFragment.newInstance().getView().findViewById(R.id.common_tickets_listview)).performItemClick(null, 0, 0);
		settle();
		// The buy screen is read through its fragment's newInstance(), as with the other screens.
		return GiftTicketBuyVoteAgainstFragment.newInstance().getView();
	}

	private static JSONObject head(String reply) throws Exception {
		return new JSONObject(reply).getJSONObject("head");
	}

	/** Each cinema row as "name price address distance". */
	private static List<String> cinemas(ListView list) {
		// Rows are built from the unwrapped adapter, so header rows are not counted.
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < items(list).getCount(); i++) {
			rows.add(texts(row(list, i), R.id.tv_cinema_name, R.id.tv_cinema_ticket_price, R.id.tv_cinema_address, R.id.tv_cinema_distance));
		}
		return rows;
	}

	private static List<String> texts(ListView list, int id) {
		List<String> texts = new ArrayList<>();
		for (int i = 0; i < items(list).getCount(); i++) texts.add(text(row(list, i), id));
		return texts;
	}

	private static Adapter items(ListView list) {
		// A ListView with header or footer rows wraps its data in a HeaderViewListAdapter, and
		// unwrapping it makes position 0 the first data row.
		return list.getAdapter() instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter() : list.getAdapter();
	}

	/** The row of the list's data at the position, as its adapter makes it. */
	private static View row(ListView list, int position) {
		// A null convertView makes the adapter build a fresh row, so the result does not depend on
		// which rows are on screen.
		return items(list).getView(position, null, list);
	}

	private static String texts(View view, int... ids) {
		StringBuilder sb = new StringBuilder();
		// A space goes before every field except the first, which gives single-space joins such as
		// "3 720".
		for (int id : ids) sb.append(sb.length() > 0 ? " " : "").append(text(view, id));
		return sb.toString();
	}
}
