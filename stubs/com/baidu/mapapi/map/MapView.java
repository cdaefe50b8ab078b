// Stand-in for the unavailable Baidu map SDK: a plain FrameLayout that draws nothing of a map. Its BaiduMap keeps what the
// code adds (overlays, map status) and shows the info window's view inside this layout.
package com.baidu.mapapi.map;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {
	private final BaiduMap mMap = new BaiduMap(this);

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public BaiduMap getMap() {
		return mMap;
	}

	// 无地图引擎，生命周期调用无事可做
	public void onResume() {
	}

	public void onPause() {
	}

	public void onDestroy() {
	}
}
