/*
 * Shows GLOBAL.CITY_LIST as the city step of address picking. A tap writes the city into
 * GLOBAL.SHIPPING_ADDRESS and GLOBAL.SHIPPING_ADDRESS_OBJ, then fetches that city's districts with
 * GetAreaListByCityIdTask. Depending on the reply, it either copies the districts into
 * GLOBAL.AREA_LIST and opens AreaListActivity, or fills the county itself and closes after sending
 * ADDRESS_UPDATED_ACTION. initData clears GLOBAL.CITY_ACTIVITY_DESTROYED, and onDestroy sets it
 * and sends CLOSE_PROVICE_CITY_CHECK_ACTION, which is how AreaListActivity knows when to finish.
 */
package cn.telnolio.telnolio.ui.mine.user.shipping_address;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.telnolio.telnolio.R;
import cn.telnolio.telnolio.model.object.additional.Additional;
import cn.telnolio.telnolio.model.object.shipping_address.Area;
import cn.telnolio.telnolio.model.object.shipping_address.City;
import cn.telnolio.telnolio.task.api.shipping_address.GetAreaListByCityIdTask;
import cn.telnolio.telnolio.task.common.AsyncTaskDelegate;
import cn.telnolio.telnolio.ui.common.base.BaseActivity;
import cn.telnolio.telnolio.ui.common.views.CommonTitleBar;
import cn.telnolio.telnolio.util.common.GLOBAL;
import cn.telnolio.telnolio.util.common.UTIL;

import java.util.List;

public class CityListActivity extends BaseActivity{
	
	private CommonTitleBar mTitlebar;
	
	private LinearLayout masklayout;
	private ListView lv_hot_city;
	
	private ListViewAdapter mListViewAdapter;
	/**
	 * Registered in onCreate and unregistered in onDestroy, so it hears the close broadcast only
	 * while this screen exists.
	 */
	private CommonReceiver mCommonReceiver;
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.mine_user_shipping_address_city_list);
		
		mContext = CityListActivity.this;
		mCommonReceiver = new CommonReceiver();
		mCommonReceiver.register();
		
		initUI();
		initListener();
		initData();
	}
	
	private void initUI() {
		mTitlebar = (CommonTitleBar) findViewById(R.id.city_list_titlebar);
		mTitlebar.setTitlebarText(R.string.titlebar_city_list);
		
		masklayout = (LinearLayout) findViewById(R.id.masklayout);
		
		lv_hot_city = (ListView) findViewById(R.id.lv_hot_city);
		mListViewAdapter = new ListViewAdapter(this);
		lv_hot_city.setDivider(null);//去掉分割线
		lv_hot_city.setAdapter(mListViewAdapter);
		
	}
	
	private void initData() {
		
		// Cleared on each start because an earlier instance's onDestroy left it true, and
		// AreaListActivity's check needs it false while this screen is open.
		GLOBAL.CITY_ACTIVITY_DESTROYED = false;
	}
	private void initListener() {
		mTitlebar.setBackLayoutOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				activityRightOut();
			}
		});
	}
	
	/**
	 * CityName is kept only to compare against a single returned district. The mask is shown while
	 * the request runs and hidden on failure or after a reply is handled.
	 */
	private void GetAreaListByCityIdTask(final String CityId, final String CityName) {
		GetAreaListByCityIdTask getAreaListByCityIdTask = new GetAreaListByCityIdTask(new AsyncTaskDelegate<List<Additional>>() {
			@Override
			public void willStart(AsyncTask<?, ?, ?> task) {
				masklayout.setVisibility(View.VISIBLE);
			}
			@Override
			public void onSuccess(AsyncTask<?, ?, ?> task, List<Additional> result) {
				try {
					// A null or empty result changes nothing, so the user stays on this list once
					// the mask is hidden below.
					if(result != null && result.size() != 0) {
						// Only the first Additional is read. A failed reply, or one with no
						// districts, goes to the else branch, which keeps the chosen city and
						// closes as a completed address.
						if(result.get(0).isSuccess && result.get(0).AreaList.size() > 0) {
							// Cleared before refilling so AreaListActivity never shows districts
							// left from an earlier city.
							GLOBAL.AREA_LIST.clear();
							for(int i = 0; i < result.get(0).AreaList.size(); i++) {
								Area obj = result.get(0).AreaList.get(i);
								GLOBAL.AREA_LIST.add(obj);
							}
							// SHIPPING_ADDRESS is not extended in this case, because the matching
							// name was already appended as the city.
							if(GLOBAL.AREA_LIST.size() == 1 && GLOBAL.AREA_LIST.get(0).Name.equals(CityName)) {
								// 如果返回的地区只有一个，且地区和所选择的市级同意，则不显示地区列表
								
								GLOBAL.SHIPPING_ADDRESS_OBJ.CountyId = GLOBAL.AREA_LIST.get(0).Id;
								GLOBAL.SHIPPING_ADDRESS_OBJ.CountyName = GLOBAL.AREA_LIST.get(0).Name;
								
								// 不显示地区列表，则直接关闭省、市选择窗口
								Intent closeIntent = new Intent("cn.telnolio.telnolio.action.CLOSE_PROVICE_CITY_AREA_ACTION");
								sendBroadcast(closeIntent);
								
								// Sent from here because this path never opens AreaListActivity,
								// whose receiver would otherwise announce the update.
								sendBroadcast(new Intent("cn.telnolio.telnolio.action.ADDRESS_UPDATED_ACTION"));
								finish();
								activityRightOut();
								
							} else {
								// The mask is hidden right after the district screen starts; this
								// activity stays open beneath it until the close broadcast
								// arrives.
								Intent areaIntent = new Intent(CityListActivity.this, AreaListActivity.class);
								startActivity(areaIntent);
								activityLeftIn();
								masklayout.setVisibility(View.INVISIBLE);
							}
						}else{
							// 不显示地区列表，则直接关闭省、市选择窗口
							Intent closeIntent = new Intent("cn.telnolio.telnolio.action.CLOSE_PROVICE_CITY_AREA_ACTION");
							sendBroadcast(closeIntent);
							
							sendBroadcast(new Intent("cn.telnolio.telnolio.action.ADDRESS_UPDATED_ACTION"));
							finish();
							activityRightOut();
						}
					}
				} catch (Exception e) {
					UTIL.showToast(CityListActivity.this, dmw, dmh, mContext.getString(R.string.err_get_data_failed));
				}
				// Runs after every success path, including a caught exception, so the mask is
				// hidden either way.
				masklayout.setVisibility(View.INVISIBLE);
			}
			@Override
			public void onFailed(AsyncTask<?, ?, ?> task, Throwable t, String strMsg) {
				masklayout.setVisibility(View.INVISIBLE);
			}
		});
		// Starts the request for the given CityId; the result arrives through the delegate
		// callbacks above.
		getAreaListByCityIdTask.start(mDB, mContext, CityId);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		mCommonReceiver.unRegister();
		
		masklayout.setVisibility(View.INVISIBLE);
		// The flag is set before the check broadcast goes out, so AreaListActivity's receiver
		// already sees this screen as destroyed when it handles the check.
		GLOBAL.CITY_ACTIVITY_DESTROYED = true;
		// 关闭省、市，在onDestroy里面发送，判断两个页面是否都已destroy，都方可进行回传
		Intent closeIntent = new Intent("cn.telnolio.telnolio.action.CLOSE_PROVICE_CITY_CHECK_ACTION");
		sendBroadcast(closeIntent);
	}
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Back is consumed on both down and up, but the screen finishes only on the down event.
		if(event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			if(event.getAction() == KeyEvent.ACTION_DOWN) {
				finish();
				activityRightOut();
			}
			return true;
		}
		return super.dispatchKeyEvent(event);
	}
	
	private class CommonReceiver extends BroadcastReceiver {
		
		public void register() {
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction("cn.telnolio.telnolio.action.CLOSE_PROVICE_CITY_AREA_ACTION");
			registerReceiver(this, intentFilter);
		}
		
		public void unRegister() {
			unregisterReceiver(this);
		}
		
		@Override
		public void onReceive(Context context, Intent intent) {
			// This broadcast comes either from a district tap in AreaListActivity or from this
			// class's own shortcut paths. This screen finishes here without an exit animation.
			if(intent.getAction().equals("cn.telnolio.telnolio.action.CLOSE_PROVICE_CITY_AREA_ACTION")) {
				finish();
			}
		}
	}
	
	public final class ListData {
		public LinearLayout layout_frame;
		public TextView tv_CityName;
	}
	
	public class ListViewAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		public ListViewAdapter(Context context) {
			this.mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return GLOBAL.CITY_LIST.size();
		}

		@Override
		public Object getItem(int position) {
			return GLOBAL.CITY_LIST.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, final ViewGroup parent) {
			ListData holder = null;
			// A new row is inflated once and its child views are cached in the tag; recycled rows
			// reuse the cached holder.
			if(convertView == null) {
				holder = new ListData();
				convertView = mInflater.inflate(R.layout.home_hot_city_list_item, null);
				holder.layout_frame = (LinearLayout) convertView.findViewById(R.id.layout_frame);
				holder.tv_CityName = (TextView) convertView.findViewById(R.id.tv_CityName);
				convertView.setTag(holder);
			} else {
				holder = (ListData) convertView.getTag();
			}
			
			try {
				City obj = GLOBAL.CITY_LIST.get(position);
				holder.tv_CityName.setText(obj.Name);
				
				holder.layout_frame.setTag(obj);
				// The listener takes the City from the view tag set just above, so a recycled row
				// always acts on the city it currently shows.
				holder.layout_frame.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						
						City obj = (City) v.getTag();
						// Appends unless the address already equals this exact name. For example,
						// "Hebei" plus "Shijiazhuang" gives "HebeiShijiazhuang", while an address
						// of "Beijing" with the city "Beijing" stays "Beijing".
						if(!GLOBAL.SHIPPING_ADDRESS.equals(obj.Name))
							GLOBAL.SHIPPING_ADDRESS += obj.Name;
						
						GLOBAL.SHIPPING_ADDRESS_OBJ.CityId = obj.Id;
						GLOBAL.SHIPPING_ADDRESS_OBJ.CityName = obj.Name;
						
						// 获取并显示地区列表
						GetAreaListByCityIdTask(obj.Id, obj.Name);
					}
				});
			} catch (Exception e) { }
			return convertView;
		}
	}
}
