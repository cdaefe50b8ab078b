// Stand-in for the unavailable Baidu location SDK: hands on to Android's LocationManager and
// Geocoder. Each start() takes the newest last known location of the enabled providers (GPS when
// the option opens it, and the network provider), or else asks them for a single update, and calls
// the registered listeners on the main thread with that fix and, when the option asks for the
// address, the city and address line that the Geocoder gives for it. With no provider enabled or
// no location permission no fix comes.
package com.baidu.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

public class LocationClient {
	/** The Geocoder asked for city and address; a host feeds it (Robolectric: its ShadowGeocoder). */
	public final Geocoder geocoder;
	private final LocationManager mManager;
	private final Handler mMainHandler = new Handler(Looper.getMainLooper());
	private final List<BDLocationListener> mListeners = new CopyOnWriteArrayList<BDLocationListener>();
	private LocationClientOption mOption = new LocationClientOption();
	private volatile boolean mStarted;
	private final LocationListener mUpdateListener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			mManager.removeUpdates(this);
			deliver(location);
		}
	};

	public LocationClient(Context context) {
		mManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		geocoder = new Geocoder(context, Locale.CHINA);
	}

	public void setLocOption(LocationClientOption option) {
		mOption = option;
	}

	public void registerLocationListener(BDLocationListener listener) {
		if (!mListeners.contains(listener)) {
			mListeners.add(listener);
		}
	}

	public void unRegisterLocationListener(BDLocationListener listener) {
		mListeners.remove(listener);
	}

	public boolean isStarted() {
		return mStarted;
	}

	public void start() {
		mStarted = true;
		List<String> providers = new ArrayList<String>();
		if (mOption.openGps && mManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			providers.add(LocationManager.GPS_PROVIDER);
		}
		if (mManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
			providers.add(LocationManager.NETWORK_PROVIDER);
		}
		try {
			Location last = null;
			for (String provider : providers) {
				Location location = mManager.getLastKnownLocation(provider);
				if (location != null && (last == null || location.getTime() > last.getTime())) {
					last = location;
				}
			}
			if (last != null) {
				deliver(last);
				return;
			}
			for (String provider : providers) {
				mManager.requestSingleUpdate(provider, mUpdateListener, Looper.getMainLooper());
			}
		} catch (SecurityException e) {
			// 没有定位权限：不给结果
		}
	}

	public void stop() {
		mStarted = false;
		mManager.removeUpdates(mUpdateListener);
	}

	private void deliver(Location location) {
		String city = null, address = null;
		if (mOption.needAddress) {
			try {
				List<Address> list = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
				if (list != null && !list.isEmpty()) {
					Address a = list.get(0);
					city = a.getLocality() != null ? a.getLocality() : a.getAdminArea();
					address = a.getMaxAddressLineIndex() >= 0 ? a.getAddressLine(0) : null;
				}
			} catch (IOException e) {
				// 地理编码不可用：城市和地址为空
			}
		}
		final BDLocation fix = new BDLocation(location.getLatitude(), location.getLongitude(), city, address);
		mMainHandler.post(new Runnable() {
			@Override
			public void run() {
				if (mStarted) {
					for (BDLocationListener listener : mListeners) {
						listener.onReceiveLocation(fix);
					}
				}
			}
		});
	}
}
