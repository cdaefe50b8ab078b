/*
 * Shows the district list held in GLOBAL.AREA_LIST as the last step of address picking. A tap on a
 * row writes the district into the shared GLOBAL.SHIPPING_ADDRESS text and
 * GLOBAL.SHIPPING_ADDRESS_OBJ, then broadcasts CLOSE_PROVICE_CITY_AREA_ACTION so the picker
 * screens close. This screen does not listen for that broadcast itself. Instead its receiver waits
 * for CLOSE_PROVICE_CITY_CHECK_ACTION and finishes only when both destroyed flags in GLOBAL are
 * true, sending ADDRESS_UPDATED_ACTION first. The adapter reads GLOBAL.AREA_LIST directly, so the
 * list must be filled before the screen starts, as CityListActivity does.
 */
package cn.telnolio.telnolio.ui.mine.user.shipping_address;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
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
import cn.telnolio.telnolio.model.object.shipping_address.Area;
import cn.telnolio.telnolio.ui.common.base.BaseActivity;
import cn.telnolio.telnolio.ui.common.views.CommonTitleBar;
import cn.telnolio.telnolio.util.common.GLOBAL;

public class AreaListActivity extends BaseActivity {
	
	private CommonTitleBar mTitlebar;
	
	private LinearLayout masklayout;
	private ListView lv_hot_city;
	
	private ListViewAdapter mListViewAdapter;
	/**
	 * Registered in onCreate and unregistered in onDestroy, so it hears broadcasts only while this
	 * activity exists.
	 */
	private CommonReceiver mCommonReceiver;
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.mine_user_shipping_address_area_list);
		
		mContext = AreaListActivity.this;
		mCommonReceiver = new CommonReceiver();
		mCommonReceiver.register();
		
		initUI();
		initListener();
		initData();
	}
	
	private void initUI() {
		mTitlebar = (CommonTitleBar) findViewById(R.id.area_list_titlebar);
		mTitlebar.setTitlebarText(R.string.titlebar_area_list);
		
		masklayout = (LinearLayout) findViewById(R.id.masklayout);
		
		lv_hot_city = (ListView) findViewById(R.id.lv_hot_city);
		mListViewAdapter = new ListViewAdapter(this);
		lv_hot_city.setDivider(null);//去掉分割线
		lv_hot_city.setAdapter(mListViewAdapter);
		
	}
	
	/**
	 * Empty because the rows come straight from GLOBAL.AREA_LIST, which is filled before this
	 * screen is opened.
	 */
	private void initData() {}
	private void initListener() {
		mTitlebar.setBackLayoutOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				activityRightOut();
			}
		});
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		mCommonReceiver.unRegister();
		
		// Hides the mask that a row tap shows; nothing else in this class clears it.
		masklayout.setVisibility(View.INVISIBLE);
	}
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Back is consumed for both the down and up events, but the screen finishes only on the
		// down event, so finish and the exit animation run once per press.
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
			intentFilter.addAction("cn.telnolio.telnolio.action.CLOSE_PROVICE_CITY_CHECK_ACTION");
			registerReceiver(this, intentFilter);
		}
		
		public void unRegister() {
			unregisterReceiver(this);
		}
		
		@Override
		public void onReceive(Context context, Intent intent) {
			// Both flags must be true. A check that arrives while either screen is still alive is
			// ignored, and a later check is evaluated again. The city screen sets its flag in
			// onDestroy just before it sends this check.
			if(intent.getAction().equals("cn.telnolio.telnolio.action.CLOSE_PROVICE_CITY_CHECK_ACTION")) {
				if(GLOBAL.PROVICE_ACTIVITY_DESTROYED && GLOBAL.CITY_ACTIVITY_DESTROYED) {
					sendBroadcast(new Intent("cn.telnolio.telnolio.action.ADDRESS_UPDATED_ACTION"));
					finish();
					activityLeftIn();
				}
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
			return GLOBAL.AREA_LIST.size();
		}

		@Override
		public Object getItem(int position) {
			return GLOBAL.AREA_LIST.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Ids are just row positions; the rows carry no stable id.
			return position;
		}

		@Override
		public View getView(int position, View convertView, final ViewGroup parent) {
			ListData holder = null;
			// A new row is inflated once and its child views are cached in the tag, so recycled
			// rows skip the findViewById lookups.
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
				Area obj = GLOBAL.AREA_LIST.get(position);
				holder.tv_CityName.setText(obj.Name);
				
				// The listener reads the Area from the view tag, and both are reset on every bind,
				// so a recycled row acts on the item it now shows.
				holder.layout_frame.setTag(obj);
				holder.layout_frame.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The mask blocks further taps while the close broadcasts take effect; it
						// is hidden again only in onDestroy.
						masklayout.setVisibility(View.VISIBLE);
						
						Area obj = (Area) v.getTag();
						// Appends with no separator, so an address of "HebeiShijiazhuang" plus a
						// district "Changan" becomes "HebeiShijiazhuangChangan".
						GLOBAL.SHIPPING_ADDRESS += obj.Name;
						
						GLOBAL.SHIPPING_ADDRESS_OBJ.CountyId = obj.Id;
						GLOBAL.SHIPPING_ADDRESS_OBJ.CountyName = obj.Name;
						
						// 关闭省、市选择窗口
						Intent closeIntent = new Intent("cn.telnolio.telnolio.action.CLOSE_PROVICE_CITY_AREA_ACTION");
						sendBroadcast(closeIntent);
					}
				});
			} catch (Exception e) { }
			
			return convertView;
		}
	}
}
