/*
 * Exercises the main tabs and the screens they open against the test backend; most tests start the
 * app through startApp and follow started intents with click or next. Helpers shape the data:
 * addNotices fills the Notices table, and row binds list rows straight from an adapter.
 * installSigned and the JarSignedArchives shadow together let the update check compare a
 * downloaded APK's signer with the installed app's. The tests above the divider cover each
 * user-facing job; those after it pin down the rules those jobs rely on, such as version order,
 * message paging and the user field mapping.
 */
package cn.telnolio.telnolio.ui.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import backend.CommonApi;
import cn.telnolio.telnolio.AppTestBase;
import cn.telnolio.telnolio.R;
import cn.telnolio.telnolio.db.sp.DBSP;
import cn.telnolio.telnolio.db.sqlite.DBAdapter;
import cn.telnolio.telnolio.model.object.additional.Additional;
import cn.telnolio.telnolio.model.object.advert.Advert;
import cn.telnolio.telnolio.model.object.notice.Notice;
import cn.telnolio.telnolio.task.api.user.GetUserInfoTask;
import cn.telnolio.telnolio.task.common.AsyncTaskDelegate;
import cn.telnolio.telnolio.ui.common.views.xlistview.XListView;
import cn.telnolio.telnolio.ui.gift.GiftDetailActivity;
import cn.telnolio.telnolio.ui.gift.GiftTicketMyTicketOrderActivity;
import cn.telnolio.telnolio.ui.home.HotCityListActivity;
import cn.telnolio.telnolio.ui.home.MerchantDetailActivity;
import cn.telnolio.telnolio.ui.mine.favorite.FavoriteListActivity;
import cn.telnolio.telnolio.ui.mine.gift.GiftOrderListActivity;
import cn.telnolio.telnolio.ui.mine.help.StaticPageActivity;
import cn.telnolio.telnolio.ui.mine.message.MessageActivity;
import cn.telnolio.telnolio.ui.mine.setting.SettingActivity;
import cn.telnolio.telnolio.ui.mine.setting.feedback.FeedBackActivity;
import cn.telnolio.telnolio.ui.mine.user.LoginActivity;
import cn.telnolio.telnolio.ui.mine.user.UserInfoActivity;
import cn.telnolio.telnolio.util.common.CONFIG;
import cn.telnolio.telnolio.util.common.GLOBAL;

import java.io.File;
import java.io.InputStream;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;
import org.robolectric.shadows.ShadowToast;

/** The main tabs' jobs: home tab clicks, city choice, mine tab, messages, update check, log out, static pages, feedback. */
@Config(shadows = TabsTest.JarSignedArchives.class)
public class TabsTest extends AppTestBase {

	/**
	 * The host's part of reading an APK's signer, which Robolectric lacks (Android's native jar code):
	 * the archive is parsed by Android as usual, and its signer certificates are read and verified
	 * with the JDK's jar verifier.
	 */
	@Implements(className = "android.app.ApplicationPackageManager", isInAndroidSdk = false)
	public static class JarSignedArchives extends ShadowApplicationPackageManager {
		/**
		 * Robolectric cannot read signatures from an archive, so the framework is asked for the
		 * package info without them, and the signatures are filled in here only when the caller
		 * requested them.
		 */
		@Implementation
		protected PackageInfo getPackageArchiveInfo(String path, int flags) {
			PackageInfo info = super.getPackageArchiveInfo(path, flags & ~PackageManager.GET_SIGNATURES);
			if (info != null && (flags & PackageManager.GET_SIGNATURES) != 0) {
				// Opening the jar with verification on makes the JDK check each entry against its
				// signature as the entry is read.
				try (JarFile jar = new JarFile(path, true)) {
					JarEntry manifest = jar.getJarEntry("AndroidManifest.xml");
					try (InputStream in = jar.getInputStream(manifest)) {
						// An entry's certificates are known only after all its bytes have been
						// read, so the manifest is read through before getCertificates is called.
						in.readAllBytes();
					}
					Certificate[] certificates = manifest.getCertificates();
					// An unsigned manifest gives null certificates and so an empty signature
					// array.
					info.signatures = new Signature[certificates == null ? 0 : certificates.length];
					for (int i = 0; i < info.signatures.length; i++) info.signatures[i] = new Signature(certificates[i].getEncoded());
				} catch (Exception e) {
					// Any failure to open, read or verify the archive, including a missing
					// manifest entry, is reported as null, like an unreadable archive.
					return null;
				}
			}
			return info;
		}
	}

	/** The app as installed, signed with the project's key. */
	private void installSigned() throws Exception {
		// The project's X.509 certificate is read from the test resources and set as the installed
		// package's only signature, so a download signed with that key matches it.
		try (InputStream in = TabsTest.class.getResourceAsStream("/cn/telnolio/telnolio/telnolio_signing.pem")) {
			byte[] certificate = CertificateFactory.getInstance("X.509").generateCertificate(in).getEncoded();
			shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
					new Signature[] {new Signature(certificate)};
		}
	}

	/** Clicks the view and returns the class name of the activity that it started. */
	private static String click(android.app.Activity a, View v) {
		// getNextStartedActivity removes the intent it returns, so each click is judged only by
		// what it started; null means the click started nothing.
		v.performClick();
		Intent intent = shadowOf(a).getNextStartedActivity();
		return intent == null ? null : intent.getComponent().getClassName();
	}

	private static String click(android.app.Activity a, int id) {
		return click(a, a.findViewById(id));
	}

	/** The row of the list at that position, as its adapter binds it. */
	private static View row(ListView list, int position) {
		// Passing no convertView makes the adapter inflate and bind a fresh row on every call.
		return list.getAdapter().getView(position, null, list);
	}

	private void addNotices(int count) throws Exception {
		for (int i = 0; i < count; i++) {
			// Ids start at 100 and every notice is unread; notice i gets day i+1, so each notice
			// is newer than the one before and 通知22 is the newest of 23.
			backend.table("Notices").put(new JSONObject().put("Id", 100 + i).put("UserId", 1).put("Message", "通知" + i)
					.put("CreateTime", String.format("2026-02-%02dT09:00:00", i + 1)).put("IsSee", false));
		}
	}

	/**
	 * Every banner page's photo is clicked: an advert with an empty MerchantId opens the gift
	 * detail and any other opens the merchant detail, each with id 1; the count after the loop
	 * shows two pages were tried.
	 */
	@Test
	public void homeTabOpensAdvertsMerchantsCityListAndTheTaskBehindALogin() throws Exception {
		MainTabActivity main = startApp();
		ViewGroup banner = (ViewPager) main.findViewById(R.id.vp_tab01_banner);
		for (int i = 0; i < banner.getChildCount(); i++) {
			View photo = banner.getChildAt(i).findViewById(R.id.iv_photo);
			Advert advert = (Advert) photo.getTag();
			photo.performClick();
			Intent intent = shadowOf(main).getNextStartedActivity();
			if (advert.MerchantId.isEmpty()) {
				assertEquals(GiftDetailActivity.class.getName(), intent.getComponent().getClassName());
				assertEquals("1", intent.getStringExtra("GiftId"));
			} else {
				assertEquals(MerchantDetailActivity.class.getName(), intent.getComponent().getClassName());
				assertEquals("1", intent.getStringExtra("MerchantId"));
			}
		}
		assertEquals(2, banner.getChildCount());
		ViewGroup merchants = (ViewGroup) main.findViewById(R.id.PreferredMerchantListArea);
		assertEquals(MerchantDetailActivity.class.getName(), click(main, merchants.getChildAt(1).findViewById(R.id.iv_photo)));
		assertEquals(HotCityListActivity.class.getName(), click(main, R.id.tv_city_name));
		// Without a login, the task tile leads to the login screen.
		assertEquals(LoginActivity.class.getName(), click(main, R.id.iv_everyday_task));
	}

	@Test
	public void choosingACityOrTheLocationReloadsTheTabs() throws Exception {
		MainTabActivity main = startApp();
		main.findViewById(R.id.tv_city_name).performClick();
		HotCityListActivity cities = next(main, HotCityListActivity.class);
		settle();
		ListView list = (ListView) cities.findViewById(R.id.lv_hot_city);
		assertEquals(2, list.getAdapter().getCount());
		View shanghai = row(list, 1);
		assertEquals("上海市", text(shanghai, R.id.tv_CityName));
		shanghai.findViewById(R.id.layout_frame).performClick();
		assertTrue(cities.isFinishing());
		assertEquals("15", DBSP.loadCityIdSpData(app));
		assertFalse(DBSP.IsLocationModeSpData(app));
		settle();
		assertEquals("上海市", text(main, R.id.tv_city_name));

		// The location row: with both providers off it says so and opens the location settings.
		LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		// Permissions are granted but both providers are off, so the location row sends the user
		// to the location settings with a toast.
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		main.findViewById(R.id.tv_city_name).performClick();
		cities = next(main, HotCityListActivity.class);
		settle();
		cities.findViewById(R.id.location_layout).performClick();
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(cities).getNextStartedActivity().getAction());
		assertEquals(app.getString(R.string.txt_place_gps_wifi_open_notice), ShadowToast.getTextOfLatestToast());

		// With the network on, the fix's city and coordinates are saved and the tabs reload in location mode.
		locate(39.084, 117.201, "天津市");
		HotCityListActivity located = cities;
		located.findViewById(R.id.location_layout).performClick();
		// The list finishes once the fix arrives; location mode is then on, and the latitude is
		// saved as the string given.
		waitUntil("the location", located::isFinishing);
		assertTrue(DBSP.IsLocationModeSpData(app));
		assertEquals("39.084", DBSP.loadLatitudeSpData(app));
		settle();
		assertEquals("天津市", text(main, R.id.tv_city_name));
	}

	@Test
	public void bannersOfFourPagesTurnBackAndOnAgain() throws Exception {
		// Adverts 3 and 4 join the home banner and type 1 of the gifts banner, and two images join
		// gift 1's, so each banner has four pages to turn.
		for (int i = 3; i <= 4; i++) {
			backend.table("HomeAdverts").put(new JSONObject().put("Id", i).put("ImageUrl", "").put("GiftId", "").put("MerchantId", "1"));
			backend.table("GiftAdverts").put(new JSONObject().put("Id", 10 + i).put("Type", 1).put("ImageUrl", "").put("GiftId", "1").put("MerchantId", ""));
		}
		backend.find("Gifts", "GiftId", 1).getJSONArray("GiftImages").put(new JSONObject().put("Image", "")).put(new JSONObject().put("Image", ""));
		MainTabActivity main = startApp();
		turnBackAndOn((ViewPager) main.findViewById(R.id.vp_tab01_banner));
		main.findViewById(R.id.menu_new_layout).performClick();
		settle();
		ViewPager gifts = (ViewPager) main.findViewById(R.id.vp_tab02_banner);
		turnBackAndOn(gifts);
		gifts.getChildAt(0).findViewById(R.id.iv_photo).performClick();
		GiftDetailActivity detail = next(main, GiftDetailActivity.class);
		settle();
		turnBackAndOn((ViewPager) detail.findViewById(R.id.vp_banner));
	}

	@Test
	public void bannersOfTwoAdvertsKeepAViewOnThePagesBesideTheOneShown() throws Exception {
		MainTabActivity main = startApp();
		ViewPager home = (ViewPager) main.findViewById(R.id.vp_tab01_banner);
		home.setCurrentItem(1);
		assertEquals(3, home.getChildCount()); // pages 0, 1 and 2, each with its own view
		main.findViewById(R.id.menu_new_layout).performClick();
		settle();
		ViewPager gifts = (ViewPager) main.findViewById(R.id.vp_tab02_banner);
		gifts.setCurrentItem(1);
		assertEquals(3, gifts.getChildCount());
	}

	@Test
	public void theGiftsTabShowsAgainWhenItReloadsAdvertsThatFailedBefore() throws Exception {
		// Adverts of types 1 and 2 fail at first; the route reads the set on every request, so
		// removing a type lets that type's next request succeed.
		Set<String> failing = new HashSet<String>(Arrays.asList("1", "2"));
		backend.route("GET", "/api/GiftAdvert", r -> {
			if (failing.contains(r.param("type"))) throw new IllegalStateException("no network");
			return backend.rows("GiftAdverts", "Type", r.param("type"));
		});
		MainTabActivity main = startApp();
		View gifts = main.findViewById(R.id.tab02_content_layout);
		main.findViewById(R.id.menu_new_layout).performClick();
		settle();
		// Even with both types failing, the gifts tab shows.
		assertEquals(View.VISIBLE, gifts.getVisibility());
		// Each later visit reloads the banner (type 1), and the chain stops at a type already loaded.
		failing.remove("2");
		main.findViewById(R.id.menu_top_layout).performClick();
		main.findViewById(R.id.menu_new_layout).performClick();
		settle();
		assertEquals(View.VISIBLE, gifts.getVisibility());
		failing.clear();
		main.findViewById(R.id.menu_top_layout).performClick();
		main.findViewById(R.id.menu_new_layout).performClick();
		settle();
		assertEquals(View.VISIBLE, gifts.getVisibility());
		// Once every type loads, the banner's dot count matches the stored type-1 adverts.
		assertEquals(backend.rows("GiftAdverts", "Type", "1").length(), ((ViewGroup) main.findViewById(R.id.vp_tab02_banner_indexLayout)).getChildCount());
	}

	/** Swipes a banner of four pages on, back, and on again: each page keeps its one view in the pager. */
	private static void turnBackAndOn(ViewPager banner) {
		// Item 2's neighbour, 3, is built too, so pages 0 to 3 have all been created; exactly four
		// children means revisiting 1 and 0 added no duplicate views.
		for (int item : new int[] {1, 0, 1, 2}) banner.setCurrentItem(item);
		assertEquals(4, banner.getChildCount());
	}

	@Test
	public void aChosenCityKeepsItsNameWhenTheNextStartLocatesElsewhere() throws Exception {
		MainTabActivity main = startApp();
		main.findViewById(R.id.tv_city_name).performClick();
		HotCityListActivity cities = next(main, HotCityListActivity.class);
		settle();
		row((ListView) cities.findViewById(R.id.lv_hot_city), 1).findViewById(R.id.layout_frame).performClick();
		settle();
		locate(23.129, 113.264, "广州市");
		// This start triggers the location lookup; the next start is checked once the latitude is
		// stored.
		startApp();
		waitUntil("the location", () -> "23.129".equals(DBSP.loadLatitudeSpData(app)));
		main = startApp();
		assertEquals("上海市", text(main, R.id.tv_city_name));
		assertEquals("15", DBSP.loadCityIdSpData(app));
	}

	@Test
	public void mineTabAsksForALoginUntilOneThenShowsTheUserAndOpensTheEntries() throws Exception {
		MainTabActivity main = startApp();
		assertEquals(View.VISIBLE, main.findViewById(R.id.tv_login).getVisibility());
		// Without a login, the five user entries lead to the login screen, while settings opens
		// for anyone.
		for (int id : new int[] {R.id.user_photo_area_layout, R.id.option_02_layout, R.id.option_03_layout, R.id.option_04_layout, R.id.option_ticket_order_layout}) {
			assertEquals(LoginActivity.class.getName(), click(main, id));
		}
		assertEquals(SettingActivity.class.getName(), click(main, R.id.option_05_layout));

		login("1");
		// A distinct points value set after login, so the text below can only come from the
		// freshly fetched user record.
		backend.user("1").put("AvailableIntegral", 4321);
		main = startApp();
		assertEquals(View.INVISIBLE, main.findViewById(R.id.tv_login).getVisibility());
		assertEquals("13800000001", text(main, R.id.tv_user_phone));
		assertEquals("现可用4321米豆", text(main, R.id.tv_user_available_integral));
		assertEquals(UserInfoActivity.class.getName(), click(main, R.id.user_photo_area_layout));
		assertEquals(MessageActivity.class.getName(), click(main, R.id.option_02_layout));
		assertEquals(GiftOrderListActivity.class.getName(), click(main, R.id.option_03_layout));
		assertEquals(FavoriteListActivity.class.getName(), click(main, R.id.option_04_layout));
		assertEquals(GiftTicketMyTicketOrderActivity.class.getName(), click(main, R.id.option_ticket_order_layout));
		assertEquals(SettingActivity.class.getName(), click(main, R.id.option_05_layout));
	}

	@Test
	public void messagesPageNewestFirstAndReadingThemClearsTheBadge() throws Exception {
		login("1");
		// The 23 added notices plus one unread notice already stored for user 1 give a badge of
		// 24.
		addNotices(23);
		MainTabActivity main = startApp();
		assertEquals(View.VISIBLE, main.findViewById(R.id.iv_notice_unread_count).getVisibility());
		assertEquals("24", text(main, R.id.iv_notice_unread_count));

		main.findViewById(R.id.option_02_layout).performClick();
		MessageActivity messages = next(main, MessageActivity.class);
		settle();
		XListView list = (XListView) messages.findViewById(R.id.lv_list);
		ListAdapter adapter = list.getAdapter();
		// The first page holds 20 notices, newest first, between the list's header and footer
		// views.
		assertEquals(20 + list.getHeaderViewsCount() + list.getFooterViewsCount(), adapter.getCount());
		assertEquals("通知22", text(row(list, list.getHeaderViewsCount()), R.id.tv_Message));
		// The newest notice, 通知22, has day 23 and is shown as month-day and time.
		assertEquals("02-23 09:00", text(row(list, list.getHeaderViewsCount()), R.id.tv_CreateTime));
		assertEquals("load-more is on while pages are left", 1, list.getFooterViewsCount());

		messages.onLoadMore();
		settle();
		// The second page brings the total to 25, the 23 added plus two already stored, and ends
		// the list, so the footer goes.
		assertEquals(25 + list.getHeaderViewsCount(), list.getAdapter().getCount());
		assertEquals("您的礼品订单已发货。", ((Notice) list.getAdapter().getItem(list.getAdapter().getCount() - 1)).Message);
		assertEquals("load-more is off on the last page", 0, list.getFooterViewsCount());
		messages.onRefresh();
		settle();
		// A refresh reloads only the first 20 and puts the footer back.
		assertEquals(20 + list.getHeaderViewsCount() + 1, list.getAdapter().getCount());
		assertEquals("a refresh turns load-more on again", 1, list.getFooterViewsCount());

		main = startApp();
		// After the list has been read, the next start hides the badge.
		assertEquals(View.INVISIBLE, main.findViewById(R.id.iv_notice_unread_count).getVisibility());
	}

	@Test
	public void aNewerVersionIsDownloadedAndHandedToTheInstaller() throws Exception {
		// The installed app carries the project's signature, so the downloaded file's signer
		// matches and the installer is launched.
		installSigned();
		MainTabActivity main = startApp();
		main.findViewById(R.id.option_05_layout).performClick();
		SettingActivity setting = next(main, SettingActivity.class);
		setting.findViewById(R.id.option_03_layout).performClick();
		settle();
		assertEquals(View.VISIBLE, setting.findViewById(R.id.comfirm_msg_dialog_layout).getVisibility());
		setting.findViewById(R.id.iv_comfirm_msg_dialog_ok_btn).performClick();
		assertEquals(app.getString(R.string.txt_new_version_apk_downloading_wait), toast());
		// The download runs in the background; peek waits for the installer intent without
		// removing it.
		waitUntil("the installer", () -> shadowOf(setting).peekNextStartedActivity() != null);
		Intent install = shadowOf(setting).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		File apk = new File(CONFIG.UPDATE_APK_FILE_PATH, "TelnoLio_Update.apk");
		// The installer gets the file written under CONFIG.UPDATE_APK_FILE_PATH, and its bytes
		// must equal the APK the backend serves.
		assertEquals(apk.getAbsolutePath(), install.getData().getPath());
		try (InputStream served = CommonApi.class.getResourceAsStream("TelnoLio_Update.apk")) {
			assertTrue(Arrays.equals(served.readAllBytes(), java.nio.file.Files.readAllBytes(apk.toPath())));
		}
		// The downloading flag is cleared once the file has been handed over.
		assertFalse(GLOBAL.UPDATE_APK_DOWNLOADING);
	}

	@Test
	public void logOutClearsTheUserAndTheCacheAndResetsTheTabs() throws Exception {
		login("1");
		MainTabActivity main = startApp();
		String userUrl = "http://api.shop.example/api/User?userId=1";
		DBAdapter db = new DBAdapter(app);
		db.open();
		// Before logging out, user 1's record is found in the cache under its URL.
		assertTrue(db.GetCacheJsonWhenGetNullFromServer(userUrl, null) != null);
		main.findViewById(R.id.option_05_layout).performClick();
		SettingActivity setting = next(main, SettingActivity.class);
		setting.findViewById(R.id.option_05_layout).performClick();
		assertTrue(setting.isFinishing());
		// Log out stores user id 0, empties the cache and finishes settings; the mine tab then
		// asks for a login again.
		assertEquals("0", DBSP.loadUserIdSpData(app));
		assertNull(db.GetCacheJsonWhenGetNullFromServer(userUrl, null));
		assertEquals("退出账号!", toast());
		assertEquals(LoginActivity.class.getName(), click(main, R.id.option_02_layout));
	}

	@Test
	public void termsAndAboutShowTheStoredPages() throws Exception {
		MainTabActivity main = startApp();
		main.findViewById(R.id.option_05_layout).performClick();
		SettingActivity setting = next(main, SettingActivity.class);
		// Each pair is a settings option and the StaticPages type its page shows: option 2 with
		// type 2, option 4 with type 3.
		int[][] options = {{R.id.option_02_layout, 2}, {R.id.option_04_layout, 3}};
		for (int[] option : options) {
			setting.findViewById(option[0]).performClick();
			StaticPageActivity page = next(setting, StaticPageActivity.class);
			settle();
			JSONObject stored = backend.find("StaticPages", "Type", option[1]);
			assertEquals(stored.getString("Title"), text(page, R.id.tv_common_title_bar_text));
			assertEquals(stored.getString("Content"), text(page, R.id.tv_content));
		}
	}

	@Test
	public void feedbackNeedsALoginAndContentAndIsStored() throws Exception {
		MainTabActivity main = startApp();
		main.findViewById(R.id.option_05_layout).performClick();
		SettingActivity setting = next(main, SettingActivity.class);
		// Feedback without a login opens the login screen.
		assertEquals(LoginActivity.class.getName(), click(setting, R.id.option_01_layout));

		login("1");
		setting.findViewById(R.id.option_01_layout).performClick();
		FeedBackActivity feedback = next(setting, FeedBackActivity.class);
		View send = feedback.findViewById(R.id.tv_common_right);
		assertEquals(View.VISIBLE, send.getVisibility());
		((TextView) feedback.findViewById(R.id.et_content)).setText("   ");
		// Content of only spaces counts as empty: a toast asks for input and nothing is stored.
		send.performClick();
		settle();
		assertEquals("请输入反馈意见!", toast());
		assertEquals(0, backend.table("FeedBacks").length());

		((TextView) feedback.findViewById(R.id.et_content)).setText("希望多些电影票");
		((TextView) feedback.findViewById(R.id.et_phone)).setText("13800000009");
		send.performClick();
		settle();
		assertTrue(feedback.isFinishing());
		// A valid send stores one row with the user id as a string and finishes the screen.
		JSONObject stored = backend.table("FeedBacks").getJSONObject(0);
		assertEquals("1", stored.getString("UserId"));
		assertEquals("希望多些电影票", stored.getString("FeedBackContent"));
		assertEquals("13800000009", stored.getString("ContactInformation"));
	}

	// ---- the rules the jobs rest on ----

	@Test
	public void versionsCompareAsNumbersAndOnlyAFileSignedLikeTheAppIsInstalled() throws Exception {
		MainTabActivity main = startApp();
		main.findViewById(R.id.option_05_layout).performClick();
		SettingActivity setting = next(main, SettingActivity.class);
		View dialog = setting.findViewById(R.id.comfirm_msg_dialog_layout);
		// Each case pairs a served version with the expected outcome: 1.0 and 0.9 give the
		// latest-version toast, while 1.01 and 2 show the update dialog.
		String[][] cases = {{"1.0", "latest"}, {"0.9", "latest"}, {"1.01", "dialog"}, {"2", "dialog"}};
		for (String[] c : cases) {
			// One row is appended per case and removed afterwards, so served versions never pile
			// up between cases.
			backend.table("AppVersions").put(new JSONObject().put("Id", 9).put("VersionNum", c[0])
					.put("DownloadAddress", "http://api.shop.example/download/TelnoLio_Update.apk").put("CreateTime", "2027-01-01T00:00:00"));
			// The dialog is hidden before each check, so a visibility left over from the previous
			// case cannot pass the assertion.
			dialog.setVisibility(View.INVISIBLE);
			setting.findViewById(R.id.option_03_layout).performClick();
			settle();
			assertEquals(c[0], c[1].equals("dialog") ? View.VISIBLE : View.INVISIBLE, dialog.getVisibility());
			if (c[1].equals("latest")) assertEquals(app.getString(R.string.notice_last_version), toast());
			backend.table("AppVersions").remove(backend.table("AppVersions").length() - 1);
		}

		// The app here is not signed with the project's key: the download is left where it is.
		File apk = new File(CONFIG.UPDATE_APK_FILE_PATH, "TelnoLio_Update.apk");
		// Deleting the file first makes exists() below prove that this download wrote it.
		apk.delete();
		// The dialog is still open from the last case, version 2.
		setting.findViewById(R.id.iv_comfirm_msg_dialog_ok_btn).performClick();
		waitUntil("the download", () -> !GLOBAL.UPDATE_APK_DOWNLOADING);
		assertTrue(apk.exists());
		// No installer intent was queued.
		assertNull(shadowOf(setting).getNextStartedActivity());
	}

	@Test
	public void aSinglePageOfMessagesEndsLoadMoreAtOnce() throws Exception {
		login("1");
		// 18 added notices plus the two already stored for user 1 make exactly 20, one full page,
		// so load-more starts off.
		addNotices(18);
		MainTabActivity main = startApp();
		main.findViewById(R.id.option_02_layout).performClick();
		MessageActivity messages = next(main, MessageActivity.class);
		settle();
		XListView list = (XListView) messages.findViewById(R.id.lv_list);
		assertEquals(20 + list.getHeaderViewsCount(), list.getAdapter().getCount());
		assertEquals(0, list.getFooterViewsCount());
	}

	@Test
	public void userInfoKeepsEachFieldInItsOwnPlace() throws Exception {
		// Three distinct values, so swapping any two of these fields in the mapping would fail an
		// assertion.
		backend.user("1").put("ExchangeCount", 3).put("FreezeIntegral", 7).put("SumIntegral", 5010);
		// A one-element array lets the anonymous delegate hand its result back to the test; settle
		// runs before the result is read.
		Additional[] got = new Additional[1];
		DBAdapter db = new DBAdapter(app);
		db.open();
		new GetUserInfoTask(new AsyncTaskDelegate<List<Additional>>() {
			public void willStart(AsyncTask<?, ?, ?> task) {
			}

			public void onSuccess(AsyncTask<?, ?, ?> task, List<Additional> result) {
				got[0] = result.get(0);
			}

			public void onFailed(AsyncTask<?, ?, ?> task, Throwable t, String message) {
			}
		}).start(db, app, "1");
		settle();
		assertEquals("1", got[0].User.UserId);
		assertEquals("13800000001", got[0].User.UserName);
		assertEquals("13800000001", got[0].User.Telephone);
		assertEquals("3", got[0].User.ExchangeCount);
		assertEquals("7", got[0].User.FreezeIntegral);
		assertEquals("5010", got[0].User.SumIntegral);
	}
}
