/*
 * Robolectric tests that drive the app's account screens by clicking and typing, then check the
 * outcome in both the `backend` object's tables and the preferences read through DBSP. The flows
 * covered are log-in, register, password reset, head-photo change, points history and form
 * refusals. The private helpers walk the shared steps and idle the main looper before touching
 * views. Asynchronous replies are awaited with `waitUntil`. One-time codes are read back from the
 * backend's Captchas table rather than guessed, so each flow must request a code before it types
 * one.
 */
package cn.telnolio.telnolio.ui.mine.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Instrumentation;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;

import cn.telnolio.telnolio.AppTestBase;
import cn.telnolio.telnolio.R;
import cn.telnolio.telnolio.db.sp.DBSP;
import cn.telnolio.telnolio.ui.common.views.xlistview.XListView;
import cn.telnolio.telnolio.ui.main.MainTabActivity;
import cn.telnolio.telnolio.ui.mine.user.photo.PhotoMoveAndScaleActivity;
import cn.telnolio.telnolio.ui.mine.user.shipping_address.ShippingAddressListActivity;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

public class AccountTest extends AppTestBase {

	@Test
	public void logInFromTheMineTab() throws Exception {
		MainTabActivity main = startApp();
		LoginActivity login = openFromMineTab(main, LoginActivity.class);
		logIn(login, "13800000001", "123456");
		waitUntil("the login screen to close", login::isFinishing);
		// Phone 13800000001 belongs to user "1", whose preloaded points balance is 5000.
		assertEquals("1", DBSP.loadUserIdSpData(app));
		assertEquals(5000, DBSP.loadUserAvailableIntegralSpData(app));
		waitUntil("the main tabs to greet the user", () -> "登陆成功!".equals(toast()));
	}

	@Test
	public void aUserWithNoHeadImageLogsInWithTheirPoints() throws Exception {
		// Dropping the head image field checks that a user without one still logs in and still
		// gets the points label filled.
		backend.user("1").remove("UserHeadImage");
		MainTabActivity main = startApp();
		LoginActivity login = openFromMineTab(main, LoginActivity.class);
		logIn(login, "13800000001", "123456");
		waitUntil("the login screen to close", login::isFinishing);
		assertEquals(5000, DBSP.loadUserAvailableIntegralSpData(app));
		// The tab is resumed by hand so it re-reads the saved user data written by the log-in.
		main.onResume();
		settle();
		assertEquals("现可用5000米豆", text(main, R.id.tv_user_available_integral));
	}

	@Test
	public void registerWithTheCodeSentToThePhone() throws Exception {
		register("13900000003", "abc123");
		assertEquals(backend.find("Users", "Telephone", "13900000003").optString("UserId"), DBSP.loadUserIdSpData(app));
		assertEquals("abc123", backend.find("Users", "Telephone", "13900000003").optString("PassWord"));
	}

	@Test
	public void spacesAroundThePhoneAndPasswordAreDroppedAlikeOnRegisterAndLogIn() throws Exception {
		// The padded values must reach the backend trimmed, because the lookup by "13900000005" on
		// the next line finds the new user.
		register(" 13900000005 ", "abc123 ");
		String userId = backend.find("Users", "Telephone", "13900000005").optString("UserId");
		assertEquals(userId, DBSP.loadUserIdSpData(app));

		// Logged out, the same typed values log in again.
		DBSP.clearSpData(app);
		LoginActivity again = openFromMineTab(startApp(), LoginActivity.class);
		logIn(again, " 13900000005 ", "abc123 ");
		waitUntil("the login screen to close", again::isFinishing);
		assertEquals(userId, DBSP.loadUserIdSpData(app));
	}

	@Test
	public void resetThePasswordThenLogInWithIt() throws Exception {
		LoginActivity login = openFromMineTab(startApp(), LoginActivity.class);
		ResetPasswordActivity reset = resetPassword(login, "13800000002", "n3wpass");
		waitUntil("the reset screen to close", reset::isFinishing);
		// The reset screen is torn down before the log-in screen, which sat beneath it, is used
		// again.
		destroy(reset);
		logIn(login, "13800000002", "n3wpass");
		waitUntil("the login screen to close", login::isFinishing);
		assertEquals("2", DBSP.loadUserIdSpData(app));
	}

	@Test
	public void leavingTheResetScreenWhileTheNewPasswordIsSentStillChangesIt() throws Exception {
		LoginActivity login = openFromMineTab(startApp(), LoginActivity.class);
		ResetPasswordActivity reset = resetPassword(login, "13800000002", "n3wpass");
		// The screen is finished and destroyed right after the new password is sent, so the reply
		// arrives with no screen left.
		reset.finish();
		destroy(reset);
		settle();
		// The backend still holds the new password, so the change does not depend on the screen
		// outliving the request.
		assertEquals("n3wpass", backend.user("2").optString("PassWord"));
	}

	@Test
	public void userInfoOpensItsEntriesAndChangesTheHeadPhoto() throws Exception {
		login("1");
		MainTabActivity main = startApp();
		UserInfoActivity info = openFromMineTab(main, UserInfoActivity.class);
		assertEquals("13800000001", text(info, R.id.tv_phone));
		assertEquals("5000", text(info, R.id.tv_midou_total));
		info.findViewById(R.id.shipping_address_layout).performClick();
		Intent addresses = shadowOf(info).getNextStartedActivity();
		assertEquals(ShippingAddressListActivity.class.getName(), addresses.getComponent().getClassName());
		assertEquals("MANAGE", addresses.getStringExtra("LIST_MODE"));
		info.findViewById(R.id.change_password_layout).performClick();
		assertEquals(ResetPasswordActivity.class.getName(), shadowOf(info).getNextStartedActivity().getComponent().getClassName());

		// From the album: the picked photo comes back cropped.
		choosePhotoSource(info, 0);
		Intent pick = shadowOf(info).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		// This reply plays the gallery's answer; the screen must then ask for a crop of that image
		// rather than use it directly.
		shadowOf(info).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
		Intent crop = shadowOf(info).getNextStartedActivity();
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		shadowOf(info).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", photo()));
		// After the album upload, one image row is expected in UserImages.
		String albumImage = headImageAfterUpload(1);

		// From the camera: the shot is moved and scaled in the app, then cut.
		choosePhotoSource(info, 1);
		Intent capture = shadowOf(info).getNextStartedActivity();
		Uri shot = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// The test writes a real JPEG to the file the capture intent named, as a camera app would,
		// and then replies with null data.
		try (FileOutputStream out = new FileOutputStream(shot.getPath())) {
			photo().compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		shadowOf(info).receiveResult(capture, Activity.RESULT_OK, null);
		PhotoMoveAndScaleActivity move = next(info, PhotoMoveAndScaleActivity.class);
		// The mask hiding marks the shot as loaded, so OK is only pressed after loading finishes.
		waitUntil("the shot to load", () -> move.findViewById(R.id.masklayout).getVisibility() != View.VISIBLE);
		move.onWindowFocusChanged(true);
		move.findViewById(R.id.okbutton).performClick();
		assertTrue(move.isFinishing());
		String cameraImage = headImageAfterUpload(2);
		// Two uploads of the same pixels must still give two distinct image URLs.
		assertNotEquals(albumImage, cameraImage);
		waitUntil("the mine tab to reload the avatar", () -> "头像更换成功!".equals(toast()));
		// The uploaded image is fetched back, and its first two bytes must be the JPEG
		// start-of-image marker FF D8.
		try (InputStream in = new URL(cameraImage).openStream()) {
			assertEquals(0xFF, in.read());
			assertEquals(0xD8, in.read());
		}
	}

	@Test
	public void aCameraShotComesBackToAScreenRecreatedMeanwhile() throws Exception {
		login("1");
		MainTabActivity main = startApp();
		main.findViewById(R.id.menu_local_layout).performClick();
		main.findViewById(R.id.user_photo_area_layout).performClick();
		// A controller is kept, not just the activity, so the same screen can be recreated later
		// in the test.
		ActivityController<UserInfoActivity> screen = Robolectric.buildActivity(UserInfoActivity.class, shadowOf(main).getNextStartedActivity()).setup();
		choosePhotoSource(screen.get(), 1);
		// The request code is captured here because the result is delivered to the recreated
		// instance, not the one that asked.
		ShadowActivity.IntentForResult capture = shadowOf(screen.get()).getNextStartedActivityForResult();
		Uri shot = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// The system ends the app while the camera is open and rebuilds the screen from its saved state.
		screen.recreate();
		UserInfoActivity info = screen.get();
		shadowOf(info).callOnActivityResult(capture.requestCode, Activity.RESULT_OK, null);
		Intent move = shadowOf(info).getNextStartedActivity();
		assertEquals(PhotoMoveAndScaleActivity.class.getName(), move.getComponent().getClassName());
		// The PATH extra matching the original output file shows the screen kept the camera path
		// across recreation.
		assertEquals(shot.getPath(), move.getStringExtra("PATH"));
	}

	@Test
	public void pointsHistoryPagesNewestFirstAndLeadsToTheGifts() throws Exception {
		// These are 25 deductions of 1 to 25 points, 325 in all, so 5000 becomes 4675, and the
		// last one added, "兑换 25", must head the list.
		for (int i = 1; i <= 25; i++) backend.movePoints(backend.user("1"), -i, "兑换 " + i);
		login("1");
		MainTabActivity main = startApp();
		UserInfoActivity info = openFromMineTab(main, UserInfoActivity.class);
		info.findViewById(R.id.iv_exchange_history_layout).performClick();
		ExchangeHistoryActivity history = next(info, ExchangeHistoryActivity.class);
		XListView list = (XListView) history.findViewById(R.id.lv_list);
		waitUntil("the first page", () -> list.getAdapter().getCount() > 2);
		assertEquals("现可用米豆 4675", text(history, R.id.tv_user_available_integral));
		assertEquals("兑换 25", row(list, 0, R.id.tv_IntegralDetails));
		// A move of -25 is shown as 25.
		assertEquals("25", row(list, 0, R.id.tv_Integral));
		assertEquals("2", row(list, 0, R.id.tv_SerialType));
		// Header and footer views are excluded from the count, which leaves 20 data rows on the
		// first page.
		assertEquals(20, list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount());
		ListAdapter adapter = list.getAdapter();
		// The last adapter position is the footer; clicking its content asks for the next page.
		adapter.getView(adapter.getCount() - 1, null, list).findViewById(R.id.xlistview_footer_content).performClick();
		// The 25 added entries plus the two already held for user "1" make 27 rows.
		waitUntil("the second page", () -> list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount() == 27);
		// The oldest entry, the registration bonus, must be last.
		assertEquals("新用户注册赠送", row(list, 26, R.id.tv_IntegralDetails));

		history.findViewById(R.id.tv_goto_exchange).performClick();
		waitUntil("the user info screen to close", info::isFinishing);
		destroy(info);
		waitUntil("the history screen to close", history::isFinishing);
		waitUntil("the gifts tab", () -> main.findViewById(R.id.tab02_content_layout).getVisibility() == View.VISIBLE);
	}

	@Test
	public void formsRefuseEmptyFieldsWrongPasswordsAndWrongCodes() throws Exception {
		LoginActivity login = openFromMineTab(startApp(), LoginActivity.class);
		login.findViewById(R.id.iv_login_btn).performClick();
		// Empty-field toasts are asserted without waiting, so these checks run before any request
		// is sent.
		assertEquals("请输入手机号!", toast());
		type(login, R.id.et_phone, "13800000001");
		login.findViewById(R.id.iv_login_btn).performClick();
		assertEquals("请输入密码!", toast());
		logIn(login, "13800000001", "wrong");
		waitUntil("the login to be refused", () -> "登陆失败!".equals(toast()));
		// After a refused log-in the saved user id stays "0", as it is when nobody is logged in.
		assertEquals("0", DBSP.loadUserIdSpData(app));
		assertTrue(!login.isFinishing());

		login.findViewById(R.id.iv_register_btn).performClick();
		RegisterActivity register = next(login, RegisterActivity.class);
		register.findViewById(R.id.iv_yanzhengma).performClick();
		assertEquals("请输入手机号!", toast());
		type(register, R.id.et_phone, "13900000004");
		type(register, R.id.et_yanzhengma, "000000");
		type(register, R.id.et_password, "abc123");
		type(register, R.id.et_password2, "abc124");
		register.findViewById(R.id.iv_register_btn).performClick();
		// Mismatched passwords are refused at once, before any code has been requested.
		assertEquals("两次输入的密码不一致！", toast());
		register.findViewById(R.id.iv_yanzhengma).performClick();
		String code = codeSentTo("13900000004");
		// This picks whichever of 000000 and 000001 differs from the sent code, so the typed code
		// is sure to be wrong.
		type(register, R.id.et_yanzhengma, code.equals("000000") ? "000001" : "000000");
		type(register, R.id.et_password2, "abc123");
		register.findViewById(R.id.iv_register_btn).performClick();
		waitUntil("the wrong code to be refused", () -> "验证码错误".equals(toast()));
		// A wrong code leaves no Users row for the phone.
		assertNull(backend.find("Users", "Telephone", "13900000004"));

		login.findViewById(R.id.tv_forget_password).performClick();
		ResetPasswordActivity reset = next(login, ResetPasswordActivity.class);
		type(reset, R.id.et_phone_number, "13800000002");
		reset.findViewById(R.id.iv_yanzhengma).performClick();
		code = codeSentTo("13800000002");
		rightText(reset, R.id.user_reset_titlebar).performClick();
		assertEquals("请输入验证码!", toast());
		type(reset, R.id.et_identifying_code, code.equals("000000") ? "000001" : "000000");
		// The wrong code passes the first step; it is refused only once the new password is sent
		// below.
		rightText(reset, R.id.user_reset_titlebar).performClick();
		type(reset, R.id.et_set_new_password, "n3wpass");
		type(reset, R.id.et_repeat_password, "n3wpass");
		rightText(reset, R.id.user_reset_confirm_titlebar).performClick();
		waitUntil("the wrong code to be refused", () -> "验证码错误".equals(toast()));
		// User "2"'s stored password is unchanged.
		assertEquals("654321", backend.user("2").optString("PassWord"));

		// Leaving while the code buttons count down: their countdowns end with their screens.
		reset.finish();
		destroy(reset);
		register.finish();
		destroy(register);
		// Advancing the clock 61 seconds runs any countdown ticks still pending, after both
		// screens are destroyed.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
	}

	/** The mine tab's user entry: the login screen, or once logged in the user info screen. */
	private <T extends Activity> T openFromMineTab(MainTabActivity main, Class<T> expected) {
		// This opens the mine tab, then taps its user area; `next` returns the started screen if
		// it is of the expected class.
		main.findViewById(R.id.menu_local_layout).performClick();
		main.findViewById(R.id.user_photo_area_layout).performClick();
		return next(main, expected);
	}

	/** Registers from the mine tab's login screen with the code sent to the phone, and waits for the login screen to close. */
	private void register(String phone, String password) throws Exception {
		LoginActivity login = openFromMineTab(startApp(), LoginActivity.class);
		login.findViewById(R.id.iv_register_btn).performClick();
		RegisterActivity register = next(login, RegisterActivity.class);
		type(register, R.id.et_phone, phone);
		register.findViewById(R.id.iv_yanzhengma).performClick();
		// The code is looked up by the trimmed phone, because the backend stores the Captchas row
		// under the trimmed number.
		type(register, R.id.et_yanzhengma, codeSentTo(phone.trim()));
		type(register, R.id.et_password, password);
		type(register, R.id.et_password2, password);
		register.findViewById(R.id.iv_register_btn).performClick();
		waitUntil("the login screen to close", login::isFinishing);
	}

	/** Resets the password from the login screen with the code sent to the phone, and sends the new one. */
	private ResetPasswordActivity resetPassword(LoginActivity login, String phone, String password) {
		login.findViewById(R.id.tv_forget_password).performClick();
		ResetPasswordActivity reset = next(login, ResetPasswordActivity.class);
		type(reset, R.id.et_phone_number, phone);
		reset.findViewById(R.id.iv_yanzhengma).performClick();
		type(reset, R.id.et_identifying_code, codeSentTo(phone));
		rightText(reset, R.id.user_reset_titlebar).performClick();
		type(reset, R.id.et_set_new_password, password);
		type(reset, R.id.et_repeat_password, password);
		rightText(reset, R.id.user_reset_confirm_titlebar).performClick();
		// The method returns without waiting for the reply, so callers choose whether to wait for
		// the screen to close or to leave early.
		return reset;
	}

	private void logIn(LoginActivity login, String phone, String password) {
		type(login, R.id.et_phone, phone);
		type(login, R.id.et_password, password);
		login.findViewById(R.id.iv_login_btn).performClick();
	}

	private void type(Activity activity, int id, String text) {
		// Idling first lets posted work, such as a fragment or a newly started screen finishing
		// its setup, run before the field is looked up.
		shadowOf(Looper.getMainLooper()).idle();
		((EditText) activity.findViewById(id)).setText(text);
	}

	/** The right-hand text of a fragment's title bar. */
	private View rightText(Activity activity, int titlebar) {
		// Idling first lets a pending fragment commit attach the title bar before it is searched
		// for.
		shadowOf(Looper.getMainLooper()).idle();
		return activity.findViewById(titlebar).findViewById(R.id.tv_common_right);
	}

	/** The code the stand-in sent to the phone, read as the phone would receive it. */
	private String codeSentTo(String phone) {
		// The code request is asynchronous, so this waits until its Captchas row exists.
		waitUntil("a code sent to " + phone, () -> backend.find("Captchas", "Telephone", phone) != null);
		return backend.find("Captchas", "Telephone", phone).optString("Code");
	}

	private void choosePhotoSource(UserInfoActivity info, int which) {
		info.findViewById(R.id.user_photo_layout).performClick();
		// The photo-source dialog is the newest alert dialog; in it, item 0 is the album and item
		// 1 is the camera.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(dialog).clickOnItem(which);
	}

	/** The user's head image URL once the upload and the user-info reload are back. */
	private String headImageAfterUpload(int images) {
		// Both conditions are needed: the image row count shows the upload landed, and the
		// matching head image shows the user info was reloaded after it.
		waitUntil("the upload", () -> backend.table("UserImages").length() == images
				&& DBSP.loadUserHeadImageSpData(app).equals(backend.find("Users", "UserId", "1").optString("UserHeadImage")));
		return DBSP.loadUserHeadImageSpData(app);
	}

	private static Bitmap photo() {
		// This makes a 64 by 48 solid-colour bitmap, used as both the crop result and the camera
		// shot.
		Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(0xFF3366CC);
		return bitmap;
	}

	private static String row(XListView list, int index, int id) {
		// The header count is added so that index 0 is the first data row.
		View row = list.getAdapter().getView(list.getHeaderViewsCount() + index, null, list);
		return text(row, id);
	}

	/** Destroys a finished screen, as Android does once it is gone. */
	private static void destroy(Activity activity) {
		// Instrumentation delivers onDestroy, and the idle that follows runs whatever the teardown
		// posted.
		new Instrumentation().callActivityOnDestroy(activity);
		shadowOf(Looper.getMainLooper()).idle();
	}
}
