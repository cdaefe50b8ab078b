// Stand-in for the unavailable Baidu location SDK: LocationClient calls this with each fix.
package com.baidu.location;

public interface BDLocationListener {
	void onReceiveLocation(BDLocation location);
}
