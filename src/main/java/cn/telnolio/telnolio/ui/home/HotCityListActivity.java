/*
 * Shows a list of hot cities fetched in the background and lets the user either pick one or use
 * the device's current location. onCreate registers a receiver, binds views, sets listeners and
 * starts the fetch; the task delegate masks the screen, appends the returned cities into
 * mHotCityList and refreshes the adapter, which reads the same list. Picking a row broadcasts the
 * city, saves it through DBSP with location mode off and closes the screen. The location option
 * asks the application to locate with mHandler, whose callback saves the current city and
 * coordinates with location mode on, broadcasts and closes. GLOBAL.HOT_CITY_ACTIVITY_DESTROYED is
 * cleared in onCreate and set in onDestroy, so a location result that arrives after the screen is
 * gone is ignored.
 */
package cn.telnolio.telnolio.ui.home;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.telnolio.telnolio.R;
import cn.telnolio.telnolio.db.sp.DBSP;
import cn.telnolio.telnolio.model.object.additional.Additional;
import cn.telnolio.telnolio.model.object.merchant.HotCity;
import cn.telnolio.telnolio.task.api.merchant.GetHotCityListTask;
import cn.telnolio.telnolio.task.common.AsyncTaskDelegate;
import cn.telnolio.telnolio.ui.common.base.BaseActivity;
import cn.telnolio.telnolio.ui.common.base.BaseApplication;
import cn.telnolio.telnolio.ui.common.views.CommonTitleBar;
import cn.telnolio.telnolio.util.common.GLOBAL;
import cn.telnolio.telnolio.util.common.UTIL;

import java.util.ArrayList;
import java.util.List;

public class HotCityListActivity extends BaseActivity
{
	protected static final String TAG = "HotCityListActivity";
	
	private CommonTitleBar mTitleBar;
	private RelativeLayout tab_content;
	private LinearLayout masklayout;
	private LinearLayout location_layout;
	private ListView lv_hot_city;
	private ListViewAdapter mListViewAdapter;
	/**
	 * Shared by the task callback, which appends to it, and the adapter, which reads it on every
	 * getCount and getView, so each change must be followed by notifyDataSetChanged.
	 */
	private List<HotCity> mHotCityList = new ArrayList<HotCity>();
	private CommonReceiver mCommonReceiver;
	private BaseApplication mApp;

	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.home_hot_city_list);
		mContext = this;
		mApp = (BaseApplication) getApplication();
		// Cleared here and set in onDestroy; mHandler checks it before acting on a location
		// result.
		GLOBAL.HOT_CITY_ACTIVITY_DESTROYED = false;
		mCommonReceiver = new CommonReceiver();
		// Registered here and unregistered in onDestroy, so the two calls stay paired for the
		// activity's lifetime.
		mCommonReceiver.register();
		initUI();
		initListener();
		initData();
	}

	private void initUI()
	{
		mTitleBar = (CommonTitleBar)findViewById(R.id.titlebar_layout);
		tab_content = (RelativeLayout)findViewById(R.id.tab_content);
		masklayout = (LinearLayout)findViewById(R.id.masklayout);
		location_layout = (LinearLayout)findViewById(R.id.location_layout);
		lv_hot_city = (ListView)findViewById(R.id.lv_hot_city);
		// Content and mask start hidden; willStart shows the mask, and the task callbacks show the
		// content once a response arrives.
		tab_content.setVisibility(View.GONE);
		masklayout.setVisibility(View.GONE);
		mListViewAdapter = new ListViewAdapter(this);
		lv_hot_city.setDivider(null);
		lv_hot_city.setAdapter(mListViewAdapter);
	}

	private void initData()
	{
		// onSuccess appends rather than replaces, so the list is emptied first to hold only this
		// fetch's cities.
		mHotCityList.clear();
		GetHotCityListTask();
	}

	private void initListener()
	{
		mTitleBar.setBackLayoutOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				finish();
				activityLeftIn();
			}
		});
		mTitleBar.setTitlebarText(R.string.titlebar_hot_city_text);
		location_layout.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				getLocation();
			}
		});
		// Swallows clicks so the loading mask blocks the views beneath it
		masklayout.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				
			}
		});
	}
	
	/**
	 * Builds a GetHotCityListTask with a delegate and starts it with mDB and mContext; the
	 * delegate's three callbacks drive the mask, the content and the list.
	 */
	private void GetHotCityListTask()
	{			
		GetHotCityListTask listTask = new GetHotCityListTask(
		new AsyncTaskDelegate<List<Additional>>()
		{
			@Override
			public void willStart(AsyncTask<?,?,?> asyncTask)
			{
				masklayout.setVisibility(View.VISIBLE);
			}

			@Override
			public void onSuccess(AsyncTask<?,?,?> asyncTask, List<Additional> _list)
			{
				try
				{
					// On a null or empty result no city is added, but the code after the try still
					// reveals the content and hides the mask.
					if(_list == null || _list.size() == 0)
					{
						
					}
					else
					{
						// Only the first Additional is read: when isSuccess is true its
						// HotCityList is appended in order, otherwise its message is shown as a
						// toast.
						if(_list.get(0).isSuccess)
						{
							for(int i=0 ; i<_list.get(0).HotCityList.size() ; i++)
							{
								HotCity obj = _list.get(0).HotCityList.get(i);
								mHotCityList.add(obj);
							}
							mListViewAdapter.notifyDataSetChanged();
						}
						else
						{
							UTIL.showToast(HotCityListActivity.this, dmw, dmh, _list.get(0).message);
						}
					}
				}
				catch(Exception e)
				{
					
				}
				// Reached in every branch of onSuccess, including a caught exception, so the
				// screen is unmasked after any successful response.
				tab_content.setVisibility(View.VISIBLE);
				masklayout.setVisibility(View.INVISIBLE);
			}

			@Override
			public void onFailed(AsyncTask<?,?,?> asyncTask, Throwable t, String errMsg)
			{
				tab_content.setVisibility(View.VISIBLE);
				masklayout.setVisibility(View.INVISIBLE);
				UTIL.showToast(HotCityListActivity.this, dmw, dmh, mContext.getString(R.string.err_connect_server_failed));
			}
		});
		listTask.start(mDB, mContext);
	}

	/**
	 * Backed directly by mHotCityList; getItemId returns the position, so ids are not stable
	 * across refreshes.
	 */
	public class ListViewAdapter extends BaseAdapter
	{
		private LayoutInflater mInflater;

		public ListViewAdapter(Context c)
		{
			mInflater = LayoutInflater.from(c);
		}

		@Override
		public int getCount()
		{
			return mHotCityList.size();
		}

		@Override
		public Object getItem(int position)
		{
			return mHotCityList.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			ListData holder;
			// Holder pattern: a new row is inflated once and its ListData kept in the view tag, so
			// recycled rows skip findViewById.
			if(convertView == null)
			{
				holder = new ListData();
				convertView = mInflater.inflate(R.layout.home_hot_city_list_item, null);
				holder.layout_frame = (LinearLayout)convertView.findViewById(R.id.layout_frame);
				holder.tv_CityName = (TextView)convertView.findViewById(R.id.tv_CityName);
				convertView.setTag(holder);
			}
			else
			{
				holder = (ListData)convertView.getTag();
			}
			try
			{
				HotCity obj = mHotCityList.get(position);
				holder.tv_CityName.setText(obj.CityName);
				// The row's HotCity is put on the frame's tag and re-set on every getView, so the
				// click handler reads the item now shown rather than the one the recycled row
				// first held.
				holder.layout_frame.setTag(obj);
				holder.layout_frame.setOnClickListener(new OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						HotCity obj = (HotCity) v.getTag();
						Intent intent = new Intent("cn.telnolio.telnolio.action.CHANGE_HOT_CITY_ACTION");
						intent.putExtra("CityId", obj.CityId);
						intent.putExtra("CityName", obj.CityName);
						sendBroadcast(intent);
						// Location mode is turned off because the city was chosen by hand; the
						// location handler turns it back on.
						DBSP.setLocationModeSpData(mContext, false);
						DBSP.saveCityIdSpData(mContext, obj.CityId);
						DBSP.saveCityNameSpData(mContext, obj.CityName);
						finish();
						activityLeftIn();
					}
				});
			}
			catch(Exception e)
			{
			
			}
			return convertView;
		}
	}

	public final class ListData
	{
		public LinearLayout layout_frame;
		public TextView tv_CityName;
	}

	private class CommonReceiver extends BroadcastReceiver
	{
		public void register()
		{
			IntentFilter filter = new IntentFilter();
			filter.addAction("cn.telnolio.telnolio.action.TASK_ANSWER_SELECTED_ACTION");
			registerReceiver(this, filter);
		}

		public void unRegister()
		{
			unregisterReceiver(this);
		}

		@Override
		public void onReceive(Context context, Intent intent)
		{
			if(intent.getAction().equals("cn.telnolio.telnolio.action.TASK_ANSWER_SELECTED_ACTION"))
			{
				
			}
		};
	};

	public void onDestroy()
	{
		super.onDestroy();
		GLOBAL.HOT_CITY_ACTIVITY_DESTROYED = true;
		mCommonReceiver.unRegister();
		masklayout.setVisibility(View.INVISIBLE);
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event)
	{
		// Back is handled on ACTION_DOWN with the same finish and transition as the title bar, and
		// true is returned for every back event so the default back handling never runs.
		if(event.getKeyCode() == KeyEvent.KEYCODE_BACK)
		{
			if(event.getAction() == KeyEvent.ACTION_DOWN)
			{
				finish();
				activityLeftIn();
			}
			return true;
		}
		return super.dispatchKeyEvent(event);
	}
	
	/**
	 * Passed to mApp.startLocation; only MSG_UPDATE_CURRENT_LOCATION is acted on, reading the city
	 * and coordinates the application holds.
	 */
	private Handler mHandler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			switch(msg.what)
			{
				case BaseApplication.MSG_UPDATE_CURRENT_LOCATION:
					if(!GLOBAL.HOT_CITY_ACTIVITY_DESTROYED)
					{
						DBSP.saveCityNameSpData(mContext, mApp.mCurrentCity);
						// Coordinates are stored as strings by concatenating the values with an
						// empty string.
						DBSP.saveLatitudeSpData(mContext, mApp.mCurrentLatitude+"");
						DBSP.saveLongitudeSpData(mContext, mApp.mCurrentLongitude+"");
						DBSP.setLocationModeSpData(mContext, true);
						mContext.sendBroadcast(new Intent("cn.telnolio.telnolio.action.LOCATION_HOT_CITY_ACTION"));
						finish();
						activityLeftIn();
					}
					break;
			}
		}
	};
	
	public void getLocation()
	{
		LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        boolean is_canuse = true;
        // Locating proceeds if either GPS or network provider is enabled; only when both are off
        // is a toast shown and the system location settings opened instead.
        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) && !locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
        {
            is_canuse = false;
            Toast.makeText(this, getString(R.string.txt_place_gps_wifi_open_notice), Toast.LENGTH_SHORT).show();
        }
        if (!is_canuse)
        {
            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            startActivity(intent);
        }
        else
        {
        	mApp.startLocation(mHandler);
        }
	}
}
