package cn.telnolio.telnolio.ui.mine.user.shipping_address;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import cn.telnolio.telnolio.AppTestBase;
import cn.telnolio.telnolio.R;
import cn.telnolio.telnolio.db.sp.DBSP;
import cn.telnolio.telnolio.model.object.shipping_address.ShippingAddressItem;
import cn.telnolio.telnolio.ui.main.MainTabActivity;
import cn.telnolio.telnolio.ui.mine.user.UserInfoActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowInstrumentation;

public class AddressTest extends AppTestBase {

	/** The screens opened so far, so that those that finish can be destroyed as Android does. */
	private final List<Activity> mScreens = new ArrayList<>();

	@Test
	public void theListShowsTheUsersAddressesAndTheCheckMakesOneTheDefault() throws Exception {
		ShippingAddressListActivity list = openList();
		// User 1 starts with two addresses: address 1 (张三, the saved default) in row 0 and address
		// 2 in row 1.
		assertEquals(2, list(list).getCount());
		assertEquals("张三", text(row(list, 0), R.id.tv_ShippingName));
		assertEquals("天河路2号", text(row(list, 1), R.id.tv_Address));
		assertEquals("1", DBSP.loadDefaultShippingAddressSpData(app).ShippingAddressId);

		// Checking row 1 must move the default: the store clears it on address 1 and sets it on
		// address 2, and the adapter item and the DBSP default follow.
		row(list, 1).findViewById(R.id.iv_check_flag).performClick();
		settle();
		assertFalse(address(1).getBoolean("Default"));
		assertTrue(address(2).getBoolean("Default"));
		assertTrue(((ShippingAddressItem) list(list).getAdapter().getItem(1)).Default);
		assertEquals("2", DBSP.loadDefaultShippingAddressSpData(app).ShippingAddressId);
	}

	@Test
	public void addAnAddressWithTheRegionPickedThroughProvinceCityAndArea() throws Exception {
		ShippingAddressListActivity list = openList();
		list.findViewById(R.id.layout_add_common_shipping_address).performClick();
		ShippingAddressEditActivity edit = open(list, ShippingAddressEditActivity.class);
		// Province row 1, city row 0 and area row 0 give 广东 / 广州 / 天河区, which the store holds as
		// CountyId 20101.
		pickRegion(edit, 1, 0, 0);
		assertEquals("广东广州天河区", text(edit, R.id.tv_provice));
		save(edit, "王五", "13900000005", "体育西路5号");
		assertTrue(edit.isFinishing());
		JSONObject added = address(3);
		assertEquals("王五", added.getString("ShippingName"));
		// The UserId is not typed on the screen; it comes from the login("1") done by openList.
		assertEquals(1, added.getInt("UserId"));
		assertEquals(20101, added.getInt("CountyId"));
		assertEquals("天河区", added.getString("CountyName"));
		assertEquals(3, list(list).getCount());
		assertEquals("体育西路5号", text(row(list, 2), R.id.tv_Address));
	}

	@Test
	public void editAnAddress() throws Exception {
		ShippingAddressListActivity list = openList();
		row(list, 0).findViewById(R.id.btn_shipping_address_edit).performClick();
		ShippingAddressEditActivity edit = open(list, ShippingAddressEditActivity.class);
		// The edit screen opens filled from address 1, with the region text joined as province
		// then area.
		assertEquals("北京东城区", text(edit, R.id.tv_provice));
		assertEquals("王府井大街1号", text(edit, R.id.et_shipping_address_detail));
		save(edit, "张三", "13800000001", "王府井大街9号");
		assertEquals("王府井大街9号", address(1).getString("DetailAddress"));
		assertEquals("王府井大街9号", text(row(list, 0), R.id.tv_Address));
	}

	@Test
	public void deleteTheDefaultAddressAndItIsNoLongerSavedAsTheDefault() throws Exception {
		ShippingAddressListActivity list = openList();
		row(list, 0).findViewById(R.id.btn_shipping_address_edit).performClick();
		ShippingAddressEditActivity edit = open(list, ShippingAddressEditActivity.class);
		// Deleting the default address must also clear the saved default, leaving an empty id and
		// Default false.
		edit.findViewById(R.id.delete_btn_layout).performClick();
		settle();
		assertTrue(edit.isFinishing());
		assertNull(address(1));
		assertEquals(1, list(list).getCount());
		assertEquals("李四", text(row(list, 0), R.id.tv_ShippingName));
		assertEquals("", DBSP.loadDefaultShippingAddressSpData(app).ShippingAddressId);
		assertFalse(DBSP.loadDefaultShippingAddressSpData(app).Default);
	}

	@Test
	public void thePickerEndsEarlyWhereARegionHasOneSameNamedCityOrNoAreas() throws Exception {
		ShippingAddressListActivity list = openList();
		row(list, 1).findViewById(R.id.btn_shipping_address_edit).performClick();
		ShippingAddressEditActivity edit = open(list, ShippingAddressEditActivity.class);
		// 北京 has one city of its own name: the city screen is skipped.
		pickRegion(edit, 0, -1, 1);
		assertEquals("北京海淀区", text(edit, R.id.tv_provice));
		// 东莞 has no areas: the pick ends at the city.
		pickRegion(edit, 1, 1, -1);
		assertEquals("广东东莞", text(edit, R.id.tv_provice));
		// A region pick leaves the edited address's id in place for saving and deleting.
		save(edit, "李四", "13800000011", "东城大道8号");
		assertEquals("东莞", address(2).getString("CityName"));
		assertEquals(0, address(2).getInt("CountyId"));
		row(list, 1).findViewById(R.id.btn_shipping_address_edit).performClick();
		edit = open(list, ShippingAddressEditActivity.class);
		// After a fresh region pick, the delete must still reach address 2 and not another one.
		pickRegion(edit, 0, -1, 0);
		edit.findViewById(R.id.delete_btn_layout).performClick();
		settle();
		assertNull(address(2));
		assertEquals(1, list(list).getCount());
	}

	@Test
	public void anAddAfterOpeningAnotherAddressStartsFromAnEmptyOne() throws Exception {
		ShippingAddressListActivity list = openList();
		row(list, 0).findViewById(R.id.btn_shipping_address_edit).performClick();
		// Leaving through the title bar's back button must not carry address 1 into the next add
		// screen.
		open(list, ShippingAddressEditActivity.class).findViewById(R.id.mine_user_shipping_address_edit_titlebar)
				.findViewById(R.id.layout_common_back).performClick();
		list.findViewById(R.id.layout_add_common_shipping_address).performClick();
		save(open(list, ShippingAddressEditActivity.class), "赵六", "13900000006", "某路6号");
		assertEquals("王府井大街1号", address(1).getString("DetailAddress"));
		assertEquals("张三", address(1).getString("ShippingName"));
		assertEquals("赵六", address(3).getString("ShippingName"));
		// An add starts empty, so the new address has no province and is not the default.
		assertEquals("", address(3).getString("ProvinceName"));
		assertFalse(address(3).getBoolean("Default"));
		assertEquals(3, list(list).getCount());
	}

	// ---- helpers ----

	/** Logged in as user 1: mine tab, user info, then the address list in MANAGE mode. */
	private ShippingAddressListActivity openList() throws Exception {
		// The user has to be saved in DBSP before startApp, because the screens read the login
		// from there as they open.
		login("1");
		MainTabActivity main = startApp();
		main.findViewById(R.id.menu_local_layout).performClick();
		main.findViewById(R.id.user_photo_area_layout).performClick();
		UserInfoActivity info = open(main, UserInfoActivity.class);
		// Each settle waits for the load tasks of the screen just opened before its views are
		// used.
		settle();
		info.findViewById(R.id.shipping_address_layout).performClick();
		ShippingAddressListActivity list = open(info, ShippingAddressListActivity.class);
		settle();
		return list;
	}

	/** Picks the province, city (-1: none shown) and area (-1: none shown) by row, then waits for the pickers to close. */
	private void pickRegion(ShippingAddressEditActivity edit, int province, int city, int area) {
		edit.findViewById(R.id.et_provice_layout).performClick();
		Activity at = open(edit, ProviceListActivity.class);
		settle();
		row(at, province).performClick();
		settle();
		// A pick of -1 skips opening that screen, because next() would fail when no activity was
		// started.
		if (city >= 0) {
			at = open(at, CityListActivity.class);
			row(at, city).performClick();
			settle();
		}
		// There is no settle after the area click; the looper idling inside closeFinished lets
		// that last step run.
		if (area >= 0) {
			at = open(at, AreaListActivity.class);
			row(at, area).performClick();
		}
		// Once the finished screens are destroyed, none of the three pickers may still be tracked,
		// so each one must have finished.
		closeFinished();
		for (Activity screen : mScreens) {
			assertFalse(screen.getClass().getSimpleName() + " left open", screen instanceof ProviceListActivity
					|| screen instanceof CityListActivity || screen instanceof AreaListActivity);
		}
	}

	private void save(ShippingAddressEditActivity edit, String name, String phone, String detail) {
		((EditText) edit.findViewById(R.id.et_shipping_address_username)).setText(name);
		((EditText) edit.findViewById(R.id.et_shipping_address_phone)).setText(phone);
		((EditText) edit.findViewById(R.id.et_shipping_address_detail)).setText(detail);
		// The title bar's right text is the save button; its task is settled before the edit
		// screen is destroyed.
		edit.findViewById(R.id.mine_user_shipping_address_edit_titlebar).findViewById(R.id.tv_common_right).performClick();
		settle();
		closeFinished();
	}

	private <T extends Activity> T open(Activity from, Class<T> expected) {
		T screen = next(from, expected);
		// Only screens opened here are tracked, so only these can later be destroyed by
		// closeFinished.
		mScreens.add(screen);
		return screen;
	}

	/** Destroys the screens that have finished, as Android does once they are gone, until none is left. */
	private void closeFinished() {
		// A destroy can post work that finishes another screen, so passes repeat until one of them
		// destroys nothing.
		for (boolean any = true; any; ) {
			any = false;
			shadowOf(Looper.getMainLooper()).idle();
			// The loop walks a copy, because screens are removed from mScreens while it runs.
			for (Activity screen : new ArrayList<>(mScreens)) {
				if (screen.isFinishing()) {
					ShadowInstrumentation.getInstrumentation().callActivityOnDestroy(screen);
					mScreens.remove(screen);
					any = true;
				}
			}
		}
	}

	private JSONObject address(int id) {
		// Returns null once the address is gone from the store, which is what the delete tests
		// check for.
		return backend.find("ShippingAddresses", "ShippingAddressId", id);
	}

	private static ListView list(Activity screen) {
		// The region pickers use the lv_hot_city list id; only the address list uses
		// addressListView.
		return (ListView) screen.findViewById(screen instanceof ShippingAddressListActivity ? R.id.addressListView : R.id.lv_hot_city);
	}

	/** The row's clickable frame. */
	private static View row(Activity screen, int index) {
		ListView list = list(screen);
		// Asks the adapter for a fresh row view at that index, not one laid out on screen; clicks
		// on its frame still reach the row's listeners.
		return list.getAdapter().getView(index, null, list).findViewById(R.id.layout_frame);
	}
}
