// Stand-in for the unavailable Baidu map SDK: the drawable resource of a marker icon.
package com.baidu.mapapi.map;

public class BitmapDescriptor {
	public final int resourceId;
	public boolean recycled;

	BitmapDescriptor(int resourceId) {
		this.resourceId = resourceId;
	}

	public void recycle() {
		recycled = true;
	}
}
