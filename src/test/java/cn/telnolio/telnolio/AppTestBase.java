package cn.telnolio.telnolio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import backend.BackendServer;
import cn.telnolio.telnolio.db.sp.DBSP;
import cn.telnolio.telnolio.ui.common.base.BaseApplication;
import cn.telnolio.telnolio.ui.main.MainTabActivity;

import java.util.Collections;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/**
 * Base of the tests (and of the start): the backend stand-in with a fresh store for each test, and
 * the app launched, followed and waited on the way Android runs it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	protected BackendServer backend;
	protected Application app;
	/** AsyncTasks whose background work has not finished yet. */
	private final AtomicInteger mRunning = new AtomicInteger();

	@Before
	public void startBackend() throws Exception {
		backend = BackendServer.start();
		app = RuntimeEnvironment.getApplication();
		// The tasks still run one after another on Android's own executor; this only counts them.
		ShadowPausedAsyncTask.overrideExecutor(r -> {
			mRunning.incrementAndGet();
			AsyncTask.SERIAL_EXECUTOR.execute(() -> {
				try {
					r.run();
				} finally {
					mRunning.decrementAndGet();
				}
			});
		});
	}

	@After
	public void stopBackend() {
		BackendServer.stop();
	}

	/** Launches the manifest's launcher intent as Android does; what it starts is up to the app. */
	protected Activity launch() throws Exception {
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		assertNotNull("the manifest names a launcher", intent);
		Class<? extends Activity> launcher = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		return Robolectric.buildActivity(launcher, intent).setup().get();
	}

	/** A start that is not the first: the launcher, followed to the main tabs once their first loads are back. */
	protected MainTabActivity startApp() throws Exception {
		DBSP.saveIsFirstEnterAppSpData(app, false);
		MainTabActivity main = next(launch(), MainTabActivity.class);
		settle();
		return main;
	}

	/** Saves the user as logged in, as LoginActivity's login and user-info tasks leave it. Call before startApp. */
	protected void login(String userId) throws Exception {
		JSONObject user = backend.user(userId);
		DBSP.saveUserIdSpData(app, userId);
		DBSP.saveUserNameSpData(app, user.optString("UserName"));
		DBSP.saveUserHeadImageSpData(app, user.optString("UserHeadImage"));
		DBSP.saveUserAvailableIntegralSpData(app, user.optInt("AvailableIntegral"));
	}

	/** The next activity started from {@code from}, of the expected class, created and resumed with that intent. */
	protected <T extends Activity> T next(Activity from, Class<T> expected) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertNotNull("no activity started from " + from.getClass().getSimpleName(), intent);
		assertEquals(expected.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(expected, intent).setup().get();
	}

	/** Idles the main looper with short sleeps until the condition holds; fails after about 10 s. */
	protected void waitUntil(String what, BooleanSupplier condition) {
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; ) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) return;
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		fail("timed out waiting for " + what);
	}

	/** Waits until every AsyncTask has come back and what their results started has come back too. */
	protected void settle() {
		waitUntil("the tasks to come back", () -> {
			if (mRunning.get() > 0) return false;
			shadowOf(Looper.getMainLooper()).idle();
			return mRunning.get() == 0;
		});
	}

	/** Gives the app a network fix at the coordinates, as the last known location, and the city (or none) and address lines that the geocoder names there. */
	protected void locate(double latitude, double longitude, String city, String... addressLines) {
		LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		Location fix = new Location(LocationManager.NETWORK_PROVIDER);
		fix.setLatitude(latitude);
		fix.setLongitude(longitude);
		fix.setTime(System.currentTimeMillis());
		shadowOf(manager).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix);
		Address address = new Address(Locale.CHINA);
		address.setLocality(city);
		for (int i = 0; i < addressLines.length; i++) address.setAddressLine(i, addressLines[i]);
		shadowOf(((BaseApplication) app).mLocationClient.geocoder).setFromLocation(Collections.singletonList(address));
	}

	/** The text of the TextView with that id under the view. */
	protected static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	/** The text of the TextView with that id on the activity's screen. */
	protected static String text(Activity activity, int id) {
		return text(activity.getWindow().getDecorView(), id);
	}

	/** Idles the main looper and returns the text of the latest toast, or null when none was shown. */
	protected static String toast() {
		shadowOf(Looper.getMainLooper()).idle();
		return ShadowToast.getLatestToast() == null ? null
				: ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.tvForToast)).getText().toString();
	}
}
