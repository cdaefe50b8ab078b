// Stand-in for the unavailable Baidu location SDK: one fix from Android's LocationManager, with the city and
// address Android's Geocoder gave for it (null when it gave none).
package com.baidu.location;

public class BDLocation {
	private final double mLatitude, mLongitude;
	private final String mCity, mAddrStr;

	BDLocation(double latitude, double longitude, String city, String addrStr) {
		mLatitude = latitude;
		mLongitude = longitude;
		mCity = city;
		mAddrStr = addrStr;
	}

	public double getLatitude() {
		return mLatitude;
	}

	public double getLongitude() {
		return mLongitude;
	}

	public String getCity() {
		return mCity;
	}

	public String getAddrStr() {
		return mAddrStr;
	}
}
