// Stand-in for the unavailable Baidu map SDK: keeps the overlays, the info window, the zoom and the centre the code sets, in
// public fields a test reads back; the info window's view is shown inside the MapView.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public class BaiduMap {
	public final List<OverlayOptions> overlays = new ArrayList<OverlayOptions>();
	public InfoWindow infoWindow;
	public float zoom;
	public LatLng target;
	private final MapView mView;

	BaiduMap(MapView view) {
		mView = view;
	}

	public void setMapStatus(MapStatusUpdate update) {
		if (update.zoom != null) {
			zoom = update.zoom;
		}
		if (update.target != null) {
			target = update.target;
		}
	}

	/** No animation without a map: ends where setMapStatus does. */
	public void animateMapStatus(MapStatusUpdate update) {
		setMapStatus(update);
	}

	public void addOverlay(OverlayOptions options) {
		overlays.add(options);
	}

	public void showInfoWindow(InfoWindow window) {
		if (infoWindow != null) {
			mView.removeView(infoWindow.view);
		}
		infoWindow = window;
		mView.addView(window.view);
	}
}
