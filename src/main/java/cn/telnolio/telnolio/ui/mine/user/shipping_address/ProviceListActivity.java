/*
 * Lets the user pick a province while building a shipping address, as the first step of a
 * province, city and area selection. The list comes from GetProviceListTask and is shown through
 * ListViewAdapter. Tapping a row resets the shared GLOBAL.SHIPPING_ADDRESS and
 * GLOBAL.SHIPPING_ADDRESS_OBJ with that province, then loads its cities into GLOBAL.CITY_LIST. The
 * next step is CityListActivity, AreaListActivity, or finishing the screen. Broadcasts tie this
 * screen to the others: it closes itself on the CLOSE_PROVICE_CITY_AREA action and sends the
 * ADDRESS_UPDATED and CLOSE_PROVICE_CITY_CHECK actions.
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
import cn.telnolio.telnolio.db.sp.DBSP;
import cn.telnolio.telnolio.model.object.additional.Additional;
import cn.telnolio.telnolio.model.object.shipping_address.Area;
import cn.telnolio.telnolio.model.object.shipping_address.City;
import cn.telnolio.telnolio.model.object.shipping_address.Provice;
import cn.telnolio.telnolio.model.object.shipping_address.ShippingAddressItem;
import cn.telnolio.telnolio.task.api.shipping_address.GetAreaListByCityIdTask;
import cn.telnolio.telnolio.task.api.shipping_address.GetCityListByProviceIdTask;
import cn.telnolio.telnolio.task.api.shipping_address.GetProviceListTask;
import cn.telnolio.telnolio.task.common.AsyncTaskDelegate;
import cn.telnolio.telnolio.ui.common.base.BaseActivity;
import cn.telnolio.telnolio.ui.common.views.CommonTitleBar;
import cn.telnolio.telnolio.util.common.GLOBAL;
import cn.telnolio.telnolio.util.common.UTIL;

import java.util.ArrayList;
import java.util.List;

public class ProviceListActivity extends BaseActivity {

	private CommonTitleBar mTitlebar;
	/**
	 * Registered in onCreate and unregistered in onDestroy, so it listens for exactly the
	 * activity's lifetime.
	 */
	private CommonReceiver mCommonReceiver;
	
	/**
	 * This mask is shown during the province and area loads, while mCommonLoadingLayout is used
	 * only for the city load.
	 */
	private LinearLayout masklayout;
	private LinearLayout mCommonLoadingLayout;
	
	private ListView lv_hot_city;
	
	/**
	 * Backs ListViewAdapter, and only the province task's success path adds to it.
	 */
	private List<Provice> mProviceList = new ArrayList<Provice>();
	
	private ListViewAdapter mListViewAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mine_user_shipping_address_provice_list);
		// Set before the receiver, UI and tasks run, because the task callbacks and the click
		// handler read mContext.
		mContext = this;
		mCommonReceiver = new CommonReceiver();
		mCommonReceiver.register();
		initUI();// 初始化界面对象
		initListener();// 初始化事件监听
		initData();// 初始化数据
	}
	
	private void initUI() {
		mTitlebar = (CommonTitleBar) findViewById(R.id.province_list_titlebar);
		mTitlebar.setTitlebarText(R.string.titlebar_province_list);
		
		masklayout = (LinearLayout) findViewById(R.id.masklayout);
		mCommonLoadingLayout = (LinearLayout) findViewById(R.id.common_loading_layout);
		
		lv_hot_city = (ListView) findViewById(R.id.lv_hot_city);
		mListViewAdapter = new ListViewAdapter(this);
		lv_hot_city.setDivider(null);
		lv_hot_city.setAdapter(mListViewAdapter);
	}

	private void initData() {
		// Cleared here and set to true in onDestroy, so the flag reads false exactly while this
		// screen is alive.
		GLOBAL.PROVICE_ACTIVITY_DESTROYED = false;
		// Emptying the list first keeps a reload from appending provinces after the old ones.
		mProviceList.clear();
		GetProviceListTask();
	}
	
	private void initListener() {
		mTitlebar.setBackLayoutOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ProviceListActivity.this.finish();
				ProviceListActivity.this.activityRightOut();
			}
		});
	}
	
	/**
	 * 获取省份列表
	 */
	private void GetProviceListTask() {
		GetProviceListTask listTask = new GetProviceListTask(
				new AsyncTaskDelegate<List<Additional>>() {

					@Override
					public void willStart(AsyncTask<?, ?, ?> asyncTask) {
						masklayout.setVisibility(View.VISIBLE);
					}

					@Override
					public void onSuccess(AsyncTask<?, ?, ?> asyncTask,
							List<Additional> result) {
						try {
							// A null or empty result is ignored without a toast, but the mask
							// below is still hidden.
							if (result != null && result.size() != 0) {
								if (result.get(0).isSuccess) {
									// Only the first Additional is read, and its provinces are
									// appended to the list in server order.
									for (int i = 0; i < result.get(0).ProviceList.size(); i++) {
										Provice obj = result.get(0).ProviceList.get(i);
										mProviceList.add(obj);
									}
									mListViewAdapter.notifyDataSetChanged();
								} else {
									UTIL.showToast(ProviceListActivity.this, dmw,
											dmh, result.get(0).message);
								}
							}
						} catch (Exception ex) {
							// This also catches failures inside the parsing, such as a missing
							// ProviceList, and reports them as a generic load error.
							UTIL.showToast(ProviceListActivity.this, dmw, dmh, mContext.getString(R.string.err_get_data_failed));
						}
						// Runs after both the success path and the catch, so the mask never stays
						// up once a response arrives.
						masklayout.setVisibility(View.GONE);
					}

					@Override
					public void onFailed(AsyncTask<?, ?, ?> asyncTask,
							Throwable t, String errMsg) {
						masklayout.setVisibility(View.GONE);
						UTIL.showToast(ProviceListActivity.this, dmw, dmh, mContext.getString(R.string.err_get_data_failed));
					}
				});
		listTask.start(mDB, mContext);
	}
	
	/**
	 * 加载城市列表
	 */
	private void GetCityListByProviceIdTask(String ProviceId, final String ProviceName){
		GetCityListByProviceIdTask listTask = new GetCityListByProviceIdTask(
				new AsyncTaskDelegate<List<Additional>>() {

					@Override
					public void willStart(AsyncTask<?, ?, ?> asyncTask) {
						mCommonLoadingLayout.setVisibility(View.VISIBLE);
					}

					@Override
					public void onSuccess(AsyncTask<?, ?, ?> asyncTask,
							List<Additional> result) {
						try {
							if (result != null && result.size() != 0) {
								// A failed response or an empty city list both take the else
								// branch, which finishes selection with only the province filled
								// in.
								if (result.get(0).isSuccess && result.get(0).CityList.size() > 0) {
									GLOBAL.CITY_LIST.clear();
									for (int i = 0; i < result.get(0).CityList.size(); i++) {
										City obj = result.get(0).CityList.get(i);
										GLOBAL.CITY_LIST.add(obj);
									}
									// 只有一个与省份同名的城市时直接加载区域列表
									if(GLOBAL.CITY_LIST.size() == 1 && GLOBAL.CITY_LIST.get(0).Name.equals(ProviceName)){
										GLOBAL.SHIPPING_ADDRESS_OBJ.CityId = GLOBAL.CITY_LIST.get(0).Id;
										GLOBAL.SHIPPING_ADDRESS_OBJ.CityName = GLOBAL.CITY_LIST.get(0).Name;
										GetAreaListByCityIdTask(GLOBAL.CITY_LIST.get(0).Id);
									}else{
										Intent intent = new Intent(ProviceListActivity.this, CityListActivity.class);
										startActivity(intent);
										activityLeftIn();
									}
								} else {
									// Tells listeners the address changed before this screen
									// closes itself.
									sendBroadcast(new Intent("cn.telnolio.telnolio.action.ADDRESS_UPDATED_ACTION"));
									ProviceListActivity.this.finish();
									ProviceListActivity.this.activityRightOut();
								}
							}
						} catch (Exception ex) {
							UTIL.showToast(ProviceListActivity.this, dmw, dmh, mContext.getString(R.string.err_get_data_failed));
						}
						mCommonLoadingLayout.setVisibility(View.GONE);
					}

					@Override
					public void onFailed(AsyncTask<?, ?, ?> asyncTask,
							Throwable t, String errMsg) {
						// Unlike the province load, a failed city load shows no toast and leaves
						// the user on this list.
						mCommonLoadingLayout.setVisibility(View.GONE);
					}
				});
		listTask.start(mDB, mContext, ProviceId);
	}
	
	/**
	 * 加载区域列表
	 * @param CityId
	 */
	private void GetAreaListByCityIdTask(String CityId){
		GetAreaListByCityIdTask listTask = new GetAreaListByCityIdTask(
				new AsyncTaskDelegate<List<Additional>>() {

					@Override
					public void willStart(AsyncTask<?, ?, ?> asyncTask) {
						masklayout.setVisibility(View.VISIBLE);
					}

					@Override
					public void onSuccess(AsyncTask<?, ?, ?> asyncTask,
							List<Additional> result) {
						try {
							if (result != null && result.size() != 0) {
								// Any success opens AreaListActivity, even when AreaList is empty;
								// only a failure flag ends the flow here.
								if (result.get(0).isSuccess) {
									GLOBAL.AREA_LIST.clear();
									for (int i = 0; i < result.get(0).AreaList.size(); i++) {
										Area obj = result.get(0).AreaList.get(i);
										GLOBAL.AREA_LIST.add(obj);
									}
									Intent intent = new Intent(ProviceListActivity.this, AreaListActivity.class);
									startActivity(intent);
									activityLeftIn();
								} else {
									// Both the close and update broadcasts go out, so any screen
									// listening for the check action closes along with this one.
									sendBroadcast(new Intent("cn.telnolio.telnolio.action.CLOSE_PROVICE_CITY_CHECK_ACTION"));
									sendBroadcast(new Intent("cn.telnolio.telnolio.action.ADDRESS_UPDATED_ACTION"));
									ProviceListActivity.this.finish();
									ProviceListActivity.this.activityRightOut();
								}
							}
						} catch (Exception ex) {
							UTIL.showToast(ProviceListActivity.this, dmw, dmh, mContext.getString(R.string.err_get_data_failed));
						}
						masklayout.setVisibility(View.GONE);
					}

					@Override
					public void onFailed(AsyncTask<?, ?, ?> asyncTask,
							Throwable t, String errMsg) {
						masklayout.setVisibility(View.GONE);
					}
				});
		listTask.start(mDB, mContext, CityId);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		mCommonReceiver.unRegister();
		// The mask is hidden so that a load still running when the screen closes doesn't leave it
		// visible.
		masklayout.setVisibility(View.GONE);
		GLOBAL.PROVICE_ACTIVITY_DESTROYED = true;
		// This is sent on every destroy, including back presses, so dependent screens are told the
		// province step is gone.
		sendBroadcast(new Intent("cn.telnolio.telnolio.action.CLOSE_PROVICE_CITY_CHECK_ACTION"));
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean ret = false;
		int keyCode = event.getKeyCode();
		// Back is consumed on both down and up so BaseActivity never handles it, and the finish
		// with its exit animation runs once, on down.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (event.getAction() == KeyEvent.ACTION_DOWN) {
				ProviceListActivity.this.finish();
				ProviceListActivity.this.activityRightOut();
			}
			ret = true;
		} else {
			ret = super.dispatchKeyEvent(event);
		}
		return ret;
	}

	/**
	 * 自定义广播接收器
	 * 
	 */
	private class CommonReceiver extends BroadcastReceiver {

		public void register() {
			IntentFilter filter = new IntentFilter();
			// Only the AREA variant is filtered here, so the CHECK action this activity sends does
			// not reach its own receiver.
			filter.addAction("cn.telnolio.telnolio.action.CLOSE_PROVICE_CITY_AREA_ACTION");
			ProviceListActivity.this.registerReceiver(this, filter);
		}

		public void unRegister() {
			ProviceListActivity.this.unregisterReceiver(this);
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(
					"cn.telnolio.telnolio.action.CLOSE_PROVICE_CITY_AREA_ACTION")) {
				// This closes the screen without activityRightOut, unlike the back paths.
				ProviceListActivity.this.finish();
			}
		}

	}
	
	/**
	 * 自定义适配器
	 */
	public class ListViewAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		public ListViewAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return mProviceList.size();
		}

		@Override
		public Object getItem(int position) {
			return mProviceList.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The position doubles as the id because provinces have no numeric key here.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ListData holder = null;
			// A recycled row reuses its holder from the tag and skips the inflate and lookups.
			if (convertView == null) {
				holder = new ListData();
				convertView = mInflater.inflate(R.layout.home_hot_city_list_item, null);

				holder.layout_frame = (LinearLayout) convertView.findViewById(R.id.layout_frame);
				holder.tv_CityName = (TextView) convertView.findViewById(R.id.tv_CityName);
				convertView.setTag(holder);
			} else {
				holder = (ListData) convertView.getTag();
			}
			try{
				
				final Provice obj = mProviceList.get(position);
				
				holder.tv_CityName.setText(obj.Name);
				
				// The province rides on the row's tag because the listener below is rebound on
				// each getView and reads the tag at click time.
				holder.layout_frame.setTag(obj);
				holder.layout_frame.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Provice obj = (Provice) v.getTag();
						
						// The address string restarts from the province name on every tap,
						// discarding any earlier selection.
						GLOBAL.SHIPPING_ADDRESS = "";
						GLOBAL.SHIPPING_ADDRESS += obj.Name;
						
						// A fresh item replaces the previous one, so the city and area fields from
						// an earlier pick are cleared.
						GLOBAL.SHIPPING_ADDRESS_OBJ = new ShippingAddressItem();
				        GLOBAL.SHIPPING_ADDRESS_OBJ.UserId = DBSP.loadUserIdSpData(mContext);
				        GLOBAL.SHIPPING_ADDRESS_OBJ.ProvinceId = obj.Id;
				        GLOBAL.SHIPPING_ADDRESS_OBJ.ProvinceName = obj.Name;
				        
				        GetCityListByProviceIdTask(obj.Id, obj.Name);
					}
				});
			}catch(Exception ex){}

			return convertView;
		}
	}

	/**
	 * Row view holder stored in each row's tag so getView skips repeated findViewById calls.
	 */
	public final class ListData {
		
		public TextView tv_CityName;
		public LinearLayout layout_frame;
	}
	
}
