/*
 * Shows one geographic point on a Baidu map. onCreate registers a receiver that finishes the
 * activity on a close broadcast, builds the title bar and its back action, then reads the
 * Longitude, Latitude and Address string extras. Without usable coordinates the map area is hidden
 * and a toast is shown. Otherwise the map is zoomed, a marker is placed at the point, and an info
 * window shows the address above it. MapView follows the activity's resume, pause and destroy, and
 * the back key or title-bar back closes the activity with a slide-out transition.
 */
package cn.telnolio.telnolio.ui.common.map;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.telnolio.telnolio.R;
import cn.telnolio.telnolio.ui.common.base.BaseActivity;
import cn.telnolio.telnolio.ui.common.views.CommonTitleBar;
import cn.telnolio.telnolio.util.common.UTIL;

import com.androidquery.AQuery;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.InfoWindow;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.model.LatLng;

/**
 * 查看地理位置
 */
public class MapActivity extends BaseActivity {

	private MapView mMapView = null;

	private LinearLayout masklayout;
	private FrameLayout tab_content;
	private CommonTitleBar mTitleBar;

	private BaiduMap mBaiduMap;

	private CommonReceiver mCommonReceiver;

	private String Address;
	private String Longitude;
	private String Latitude;

	private InfoWindow mInfoWindow;

	/**
	 * Created when the activity object is constructed, before onCreate, and recycled in onDestroy.
	 */
	BitmapDescriptor bdA = BitmapDescriptorFactory
			.fromResource(R.drawable.locations_red);

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.common_map);
		// BaseActivity leaves mContext and AQ unset, so they are assigned here before any use.
		mContext = this;
		AQ = new AQuery(mContext);

		mCommonReceiver = new CommonReceiver();
		mCommonReceiver.register();

		// initListener needs mTitleBar from initUI, and initData needs those views plus the screen
		// width set by BaseActivity.
		initUI();
		initListener();
		initData();
	}

	private void initUI() {

		mTitleBar = (CommonTitleBar) findViewById(R.id.map_titlebar);
		mTitleBar.setTitlebarText(R.string.titlebar_check_geo_position);

		tab_content = (FrameLayout) findViewById(R.id.tab_content);
		masklayout = (LinearLayout) findViewById(R.id.masklayout);
		// 获取地图控件引用
		mMapView = (MapView) findViewById(R.id.bmapView);

		masklayout.setVisibility(View.GONE);
	}

	private void initData() {
		try {
			Longitude = getIntent().getStringExtra("Longitude");
			if (Longitude == null)
				Longitude = "";
		} catch (Exception e) {
			Longitude = "";
		}

		try {
			Latitude = getIntent().getStringExtra("Latitude");
			if (Latitude == null)
				Latitude = "";
		} catch (Exception e) {
			Latitude = "";
		}

		try {
			Address = getIntent().getStringExtra("Address");
		} catch (Exception e) {
			Address = "";
		}

		// The check compares text, so only the exact pair "0.0", "0.0" counts as no location; "0",
		// "0", for example, passes and places a marker at 0,0.
		if (Longitude.equals("") || Latitude.equals("")
				|| (Longitude.equals("0.0") && Latitude.equals("0.0"))) {
			tab_content.setVisibility(View.GONE);
			UTIL.showToast(MapActivity.this, dmw, dmh,
					mContext.getString(R.string.err_no_data_failed));
		} else {
			tab_content.setVisibility(View.VISIBLE);

			mBaiduMap = mMapView.getMap();
			// 设置缩放级别
			MapStatusUpdate msu = MapStatusUpdateFactory.zoomTo(14.0F);
			mBaiduMap.setMapStatus(msu);
			initOverlay();
		}
	}

	/**
	 * 添加、显示点、线、面等图形
	 */
	public void initOverlay() {
		// LatLng takes latitude first. A non-numeric extra makes parseDouble throw
		// NumberFormatException here.
		LatLng llA = new LatLng(Double.parseDouble(Latitude),
				Double.parseDouble(Longitude));
		OverlayOptions ooA = new MarkerOptions().position(llA).icon(bdA)
				.zIndex(9);

		mBaiduMap.addOverlay(ooA);
		MapStatusUpdate u = MapStatusUpdateFactory.newLatLng(llA);
		mBaiduMap.setMapStatus(u);

		MapStatusUpdate zu = MapStatusUpdateFactory.zoomTo(18.0F);
		mBaiduMap.animateMapStatus(zu);

		// 创建InfoWindow展示的view
		TextView popTitle = new TextView(getApplicationContext());
		popTitle.setTextColor(getResources().getColor(R.color.white));
		// Leaves a thirtieth of the screen width as margin; for example, a width of 1080 px gives
		// 1080 - 36 = 1044 px.
		popTitle.setMaxWidth(dmw - dmw / 30);
		popTitle.setText(Address);
		popTitle.setBackgroundResource(R.drawable.corner_gray_bg);
		// 定义用于显示该InfoWindow的坐标点
		// 创建InfoWindow , 传入 view， 地理坐标， y 轴偏移量
		mInfoWindow = new InfoWindow(popTitle, llA, -150);
		mBaiduMap.showInfoWindow(mInfoWindow);
	}

	private void initListener() {
		mTitleBar.setBackLayoutOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				MapActivity.this.finish();
				MapActivity.this.activityRightOut();
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		mMapView.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		mMapView.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Pairs with register in onCreate; unregistering a receiver that is not registered throws
		// IllegalArgumentException.
		mCommonReceiver.unRegister();
		mMapView.onDestroy();
		bdA.recycle();

		masklayout.setVisibility(View.INVISIBLE);
	}

	/**
	 * handle the back button
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean flag = false;
		// Both down and up back events are consumed, so neither reaches the default handling.
		// Finishing happens only on the down event, so it runs once per press.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			if (event.getAction() == KeyEvent.ACTION_DOWN) {
				MapActivity.this.finish();
				MapActivity.this.activityRightOut();
			}
			flag = true;
		} else {
			flag = super.dispatchKeyEvent(event);
		}
		return flag;
	}

	/**
	 * 关闭页面广播
	 */
	private class CommonReceiver extends BroadcastReceiver {

		public void register() {
			IntentFilter filter = new IntentFilter();
			filter.addAction("cn.telnolio.telnolio.action.ACTIVITY_CLOSE_ACTION");
			registerReceiver(this, filter);
		}

		public void unRegister() {
			unregisterReceiver(this);
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			// The filter admits only this action, so the check matches every delivered broadcast.
			if (intent.getAction().equals("cn.telnolio.telnolio.action.ACTIVITY_CLOSE_ACTION")) {
				MapActivity.this.finish();
			}
		}
	}

}
