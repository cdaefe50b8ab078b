/*
 * Loads one merchant's details by the id passed in the launching intent and fills the detail views
 * with them. onCreate registers a receiver, binds views, sets listeners, then initData reads the
 * extras and starts GetMerchantByMerchantIdTask with the stored coordinates. The success callback
 * fills PhoneNum, MerchantName, Address, Longitude and Latitude, which the call button, the map
 * option and the order bar read later. The order bar appears only for a preferred merchant and
 * leads to login when the stored user id is "0". Close or order-success broadcasts finish the
 * screen, and onDestroy unregisters the receiver, closes mDB and sets the destroyed flag.
 */
package cn.telnolio.telnolio.ui.home;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.telnolio.telnolio.R;
import cn.telnolio.telnolio.db.sp.DBSP;
import cn.telnolio.telnolio.model.object.additional.Additional;
import cn.telnolio.telnolio.model.object.merchant.Merchant;
import cn.telnolio.telnolio.task.api.merchant.GetMerchantByMerchantIdTask;
import cn.telnolio.telnolio.task.common.AsyncTaskDelegate;
import cn.telnolio.telnolio.ui.common.base.BaseActivity;
import cn.telnolio.telnolio.ui.common.map.MapActivity;
import cn.telnolio.telnolio.ui.common.views.CommonTitleBar;
import cn.telnolio.telnolio.ui.mine.user.LoginActivity;
import cn.telnolio.telnolio.util.common.GLOBAL;
import cn.telnolio.telnolio.util.common.UTIL;
import cn.telnolio.telnolio.util.others.Logger;

import com.androidquery.AQuery;

import java.util.List;

public class MerchantDetailActivity extends BaseActivity
{
	protected static final String TAG = "MerchantDetailActivity";
	
	private LinearLayout bottombar_layout, option_02_layout, masklayout;
	private RelativeLayout tab_content;
	private CommonTitleBar mTitlebar;
	private CommonReceiver mCommonReceiver;
	private ImageView iv_merchant_detail_photo;
	private TextView tvMerchantName, tvPerCapitaConsumption, tvJuLi, tvStreetAddress, tvOpenTime, tvCash;
	/**
	 * PhoneNum stays null until the task succeeds; the call button checks it before dialing.
	 */
	private String MerchantId, PhoneNum;
	private String MerchantName;
	private String Longitude;
	/**
	 * Latitude starts empty while Longitude starts null; both are replaced on success, so opening
	 * the map earlier sends these initial values.
	 */
	private String Latitude = "";
	private String Address;
	/**
	 * Read from the "isPreferedMerchant" extra, false when absent; decides whether the order bar
	 * is shown.
	 */
	private boolean mbPreferedMerchant;
	
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.home_merchant_detail);
		mContext = this;
		GLOBAL.MERCHANT_DETAIL_ACTIVITY_DESTROYED = false;
		AQ = new AQuery(mContext);
		mCommonReceiver = new CommonReceiver();
		mCommonReceiver.register();
		initUI();
		initListener();
		initData();
	}

	private void initUI()
	{
		mTitlebar = (CommonTitleBar)findViewById(R.id.merchant_detail_titlebar);
		mTitlebar.setTitlebarText(R.string.titlebar_merchant_detail);
		bottombar_layout  = (LinearLayout)findViewById(R.id.bottombar_layout);
		tab_content = (RelativeLayout)findViewById(R.id.tab_content);
		option_02_layout = (LinearLayout)findViewById(R.id.option_02_layout);
		masklayout = (LinearLayout)findViewById(R.id.masklayout);
		iv_merchant_detail_photo = (ImageView)findViewById(R.id.iv_merchant_detail_photo);
		tvMerchantName = (TextView)findViewById(R.id.tvMerchantName);
		tvPerCapitaConsumption = (TextView)findViewById(R.id.tvPerCapitaConsumption);
		tvJuLi = (TextView)findViewById(R.id.tvJuLi);
		tvStreetAddress = (TextView)findViewById(R.id.tvStreetAddress);
		tvOpenTime = (TextView)findViewById(R.id.tvOpenTime);
		tvCash = (TextView)findViewById(R.id.tvCash);
		// Bar and content stay hidden until the merchant data has been filled in.
		bottombar_layout.setVisibility(View.GONE);
		tab_content.setVisibility(View.GONE);
	}

	private void initData()
	{
		try
		{
			// A missing extra yields null here; the catch only sets an empty id if reading the
			// intent throws.
			MerchantId = getIntent().getStringExtra("MerchantId");
			mbPreferedMerchant = getIntent().getBooleanExtra("isPreferedMerchant", false);
		}
		catch(Exception e)
		{
			MerchantId = "";
		}
		GetMerchantByMerchantIdTask();
	}

	private void initListener()
	{
		mTitlebar.setBackLayoutOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				finish();
				activityRightOut();
			}
		});
		mTitlebar.setRightBtnOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Calls only when the number is non-blank; the CALL action with a "tel:" URI
				// places the call instead of opening the dialer.
				if(PhoneNum != null && PhoneNum.trim().length() != 0)
				{
					Intent phoneIntent = new Intent("android.intent.action.CALL", Uri.parse("tel:" + PhoneNum));
					startActivity(phoneIntent);
				}
			}
		});
		option_02_layout.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent(MerchantDetailActivity.this, MapActivity.class);
				intent.putExtra("Longitude", Longitude);
				intent.putExtra("Latitude",Latitude);
				// The map's Address extra joins the merchant name and street address with a
				// newline.
				intent.putExtra("Address", MerchantName+"\n"+Address);
				startActivity(intent);
				activityLeftIn();
			}
		});
		
		bottombar_layout.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent intent;
				// A stored user id of "0" is treated as not logged in and opens LoginActivity;
				// otherwise the order screen gets the merchant id and name.
				if(DBSP.loadUserIdSpData(mContext).equals("0"))
				{
					intent = new Intent(MerchantDetailActivity.this, LoginActivity.class);
				}
				else
				{
					intent = new Intent(MerchantDetailActivity.this, MerchantOrderActivity.class);
					intent.putExtra("MerchantId", MerchantId);
					intent.putExtra("MerchantName", MerchantName);
				}
				startActivity(intent);
				activityLeftIn();
			}
		});
		
	}
	
	private void GetMerchantByMerchantIdTask()
	{			
		GetMerchantByMerchantIdTask listTask = new GetMerchantByMerchantIdTask(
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
					if(_list == null || _list.size() == 0)
					{
						
					}
					else
					{
						if(_list.get(0).isSuccess)
						{
							Merchant merchant = _list.get(0).Merchant;
							// AQuery loads the image with memory and file caching, a target width
							// of 110 and no fallback resource.
							AQ.id(iv_merchant_detail_photo).image(merchant.MerchantImage, true, true, 110, 0);
							PhoneNum = merchant.Phone;
							MerchantName = merchant.MerchantName;
							tvMerchantName.setText(MerchantName);
							tvPerCapitaConsumption.setText("人均:￥"+merchant.PerCapitaConsumption);
							// JuLi is parsed as metres: "1534.7" truncates to 1534, which exceeds
							// 1000, so 1.5347 prints as "1.5km"; "1000" stays "1000m" and "850.9"
							// shows "850m". A parse failure jumps to the catch and leaves the
							// content hidden.
							double distanceDouble = Double.parseDouble(merchant.JuLi);
							long distanceLong = (long)distanceDouble;
							if(distanceLong > 1000)
							{
								distanceDouble = distanceDouble/1000;
								String distanceStr = String.format("%.1f", distanceDouble);
								tvJuLi.setText(distanceStr+"km");
							}
							else
							{
								tvJuLi.setText(distanceLong+"m"); 
							}
							Address = merchant.StreetAddress;
							// Category 10 shows the no-location text in place of the address, but
							// Address is still kept for the map.
							if(DBSP.loadMerchantCategorySpData(mContext) == 10)
							{
								tvStreetAddress.setText(mContext.getResources().getString(R.string.no_location_info));
							}
							else
							{
								tvStreetAddress.setText(Address);
							}
							tvOpenTime.setText("营业时间: "+ merchant.OpenTime);
							tvCash.setText("消费金额&米豆兑换比例: 1:1");
							Longitude = merchant.Longitude;
							Latitude = merchant.Latitude;
							Logger.d(TAG, "Longitude="+Longitude+", Latitude="+Latitude);
							if(mbPreferedMerchant)
							{
								bottombar_layout.setVisibility(View.VISIBLE);
							}
							tab_content.setVisibility(View.VISIBLE);
						}
						else
						{
							UTIL.showToast(MerchantDetailActivity.this, dmw, dmh, _list.get(0).message);
						}
					}
				}
				catch(Exception e)
				{
					// Any exception while filling views shows the generic error; content remains
					// hidden if it was thrown before tab_content is made visible.
					UTIL.showToast(MerchantDetailActivity.this, dmw, dmh, mContext.getString(R.string.err_get_data_failed));
				}
				// Hidden in every onSuccess path, after either the filled content or a toast.
				masklayout.setVisibility(View.INVISIBLE);
			}

			@Override
			public void onFailed(AsyncTask<?,?,?> asyncTask, Throwable t, String errMsg)
			{
				masklayout.setVisibility(View.INVISIBLE);
				UTIL.showToast(MerchantDetailActivity.this, dmw, dmh, mContext.getString(R.string.err_get_data_failed));
			}
		});
		// Sends the merchant id together with the longitude and latitude stored in DBSP.
		listTask.start(mDB, mContext, MerchantId, DBSP.loadLongitudeSpData(mContext), DBSP.loadLatitudeSpData(mContext));
	}

	private class CommonReceiver extends BroadcastReceiver
	{
		public void register()
		{
			IntentFilter filter = new IntentFilter();
			filter.addAction("cn.telnolio.telnolio.action.ACTIVITY_CLOSE_ACTION");
			filter.addAction("cn.telnolio.telnolio.action.MERCHANT_ORDER_SUCCESS_ACTION");
			registerReceiver(this, filter);
		}

		public void unRegister()
		{
			unregisterReceiver(this);
		}

		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Either broadcast action finishes the screen.
			if(intent.getAction().equals("cn.telnolio.telnolio.action.ACTIVITY_CLOSE_ACTION"))
			{
				finish();
			}
			if(intent.getAction().equals("cn.telnolio.telnolio.action.MERCHANT_ORDER_SUCCESS_ACTION"))
			{
				finish();
			}
		};
	};
	
	public void onDestroy()
	{
		super.onDestroy();
		System.gc();
		mCommonReceiver.unRegister();
		masklayout.setVisibility(View.INVISIBLE);
		// mDB is closed only when present, after the receiver has been unregistered.
		if(mDB != null)
		{
			mDB.close();
		}
		GLOBAL.MERCHANT_DETAIL_ACTIVITY_DESTROYED = true;
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event)
	{
		// Back mirrors the title-bar back button with the right-out transition, and true is
		// returned for every back event so the default handling is skipped.
		if(event.getKeyCode() == KeyEvent.KEYCODE_BACK)
		{
			if(event.getAction() == KeyEvent.ACTION_DOWN)
			{
				finish();
				activityRightOut();
			}
			return true;
		}
		return super.dispatchKeyEvent(event);
	}
}
