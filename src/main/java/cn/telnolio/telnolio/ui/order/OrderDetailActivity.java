/*
 * Shows one order's details, fetched by the order id from the launching intent, and lets the user
 * cancel the order, open the merchant page or open a map of the merchant. onCreate registers a
 * broadcast receiver, binds views with the content and bottom bar hidden, attaches click
 * listeners, then reads the intent and starts the fetch task. The fetch callback fills the
 * merchant fields that the image and map listeners read later, so those listeners rely on a
 * successful load. Cancelling runs a delete task that, on success, broadcasts a tab action and
 * closes the screen.
 */
package cn.telnolio.telnolio.ui.order;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.telnolio.telnolio.R;
import cn.telnolio.telnolio.model.object.additional.Additional;
import cn.telnolio.telnolio.task.api.order.DeleteOrderByOrderIdTask;
import cn.telnolio.telnolio.task.api.order.GetOrderByIdTask;
import cn.telnolio.telnolio.task.common.AsyncTaskDelegate;
import cn.telnolio.telnolio.ui.common.base.BaseActivity;
import cn.telnolio.telnolio.ui.common.map.MapActivity;
import cn.telnolio.telnolio.ui.common.views.CommonTitleBar;
import cn.telnolio.telnolio.ui.common.views.OrderDetailItemStyle;
import cn.telnolio.telnolio.ui.home.MerchantDetailActivity;
import cn.telnolio.telnolio.util.common.UTIL;

import com.androidquery.AQuery;

import java.util.List;

public class OrderDetailActivity extends BaseActivity {

	private CommonTitleBar mTitlebar;
	private LinearLayout OrderDetailItemList, option_03_layout, common_loading_layout, masklayout;
	private ImageView mCancelOrderBtn, ivMerchantImage;
	/**
	 * Registered in onCreate and unregistered in onDestroy, so each screen instance holds exactly
	 * one registration.
	 */
	private CommonReceiver mCommonReceiver;
	private TextView tvCreateTime, tvMerchantName, tvOpenTime, tvStreetAddress, tvTotalPrice, tvOrderId;
	private RelativeLayout bottombar_layout, tab_content;
	/**
	 * OrderId comes from the intent; the merchant fields stay null until the fetch succeeds and
	 * assigns them.
	 */
	private String OrderId, MerchantId, MerchantName, Longitude, Latitude, Address;
	/**
	 * Read from the intent: 0 shows the cancel button after loading, 1 hides it, and any other
	 * value leaves the layout's own visibility.
	 */
	private int OrderStatus;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.order_order_detail);
		// mContext and AQ are set first because the listeners and task callbacks use them.
		mContext = this;
		AQ = new AQuery(mContext);
		mCommonReceiver = new CommonReceiver();
		mCommonReceiver.register();
		initUI();
		initListener();
		// Runs last because the task callbacks write to views bound in initUI.
		initData();
	}

	private void initUI(){
		mTitlebar = (CommonTitleBar) findViewById(R.id.order_detail_titlebar);
		mTitlebar.setTitlebarText(R.string.titlebar_order_detail);
		mCancelOrderBtn = (ImageView) findViewById(R.id.iv_cancel_order);
		option_03_layout = (LinearLayout) findViewById(R.id.option_03_layout);
		tab_content = (RelativeLayout) findViewById(R.id.tab_content);
		masklayout = (LinearLayout) findViewById(R.id.masklayout);
		common_loading_layout = (LinearLayout) findViewById(R.id.common_loading_layout);
		bottombar_layout = (RelativeLayout) findViewById(R.id.bottombar_layout);
		OrderDetailItemList = (LinearLayout) findViewById(R.id.OrderDetailItemList);
		ivMerchantImage = (ImageView) findViewById(R.id.ivMerchantImage);
		tvCreateTime = (TextView) findViewById(R.id.tvCreateTime);
		tvMerchantName = (TextView) findViewById(R.id.tvMerchantName);
		tvOpenTime = (TextView) findViewById(R.id.tvOpenTime);
		tvStreetAddress = (TextView) findViewById(R.id.tvStreetAddress);
		tvTotalPrice = (TextView) findViewById(R.id.tvTotalPrice);
		tvOrderId = (TextView) findViewById(R.id.tvOrderId);
	
		// These stay hidden until the fetch succeeds; the success branch makes the content and
		// bottom bar visible.
		bottombar_layout.setVisibility(View.GONE);
		tab_content.setVisibility(View.GONE);
		masklayout.setVisibility(View.GONE);
	}
	
	private void initData() {
		try{
			// An exception while reading falls back to an empty id; a missing extra instead yields
			// null.
			OrderId = this.getIntent().getStringExtra("OrderId");
		}catch(Exception ex){
			OrderId = "";
		}
		try{
			// The default 0 means a caller that omits the status gets the cancel button shown.
			OrderStatus = this.getIntent().getIntExtra("OrderStatus",0);
		}catch(Exception ex){
			OrderStatus = 0;
		}
		GetOrderByIdTask();
	}

	private void initListener() {
		mTitlebar.setBackLayoutOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				// Every exit path in this screen pairs finish with the right-out transition.
				activityRightOut();
			}
		});
		
		mCancelOrderBtn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				DeleteOrderByOrderIdTask();
			}
		});
		
		ivMerchantImage.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Opens the merchant detail only for a non-empty id.
				if(!MerchantId.equals("")){
					Intent intent = new Intent(OrderDetailActivity.this, MerchantDetailActivity.class);
					intent.putExtra("MerchantId", MerchantId);
					startActivity(intent);
					activityLeftIn();
				}
			}
		});
		
		option_03_layout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(OrderDetailActivity.this, MapActivity.class);
				intent.putExtra("Longitude", Longitude);
				intent.putExtra("Latitude", Latitude);
				// The map screen gets name and street address joined by a newline in a single
				// Address extra.
				intent.putExtra("Address", MerchantName+"\n"+Address);
				startActivity(intent);
				activityLeftIn();
			}
		});
	}
	
	/**
	 * The loading layout is shown while the delete runs and hidden on failure or after the success
	 * handling.
	 */
	private void DeleteOrderByOrderIdTask(){
		DeleteOrderByOrderIdTask deleteOrderTask = new DeleteOrderByOrderIdTask(new AsyncTaskDelegate<List<Additional>>() {
			@Override
			public void willStart(AsyncTask<?, ?, ?> task) {
				common_loading_layout.setVisibility(View.VISIBLE);
			}

			@Override
			public void onSuccess(AsyncTask<?, ?, ?> task, List<Additional> result) {
				try{
					// Only the first element's isSuccess decides the outcome; on success the tab
					// action is broadcast, this screen closes and a success toast is shown.
					if (result != null && result.size() != 0
							&& result.get(0).isSuccess) {
						mContext.sendBroadcast(new Intent("cn.telnolio.telnolio.action.GOTO_MAIN_TAB_03_ACTION"));
						finish();
						activityRightOut();
						UTIL.showToast(OrderDetailActivity.this, dmw, dmh, mContext.getResources().getString(R.string.order_cancel_success));
					}
					common_loading_layout.setVisibility(View.GONE);
				}catch(Exception ex){}
			}

			@Override
			public void onFailed(AsyncTask<?, ?, ?> task, Throwable error,
					String msg) {
				common_loading_layout.setVisibility(View.GONE);
			}
		});
		// The delete is sent for the same OrderId that was loaded.
		deleteOrderTask.start(mContext, OrderId);
	}
	
	private void GetOrderByIdTask(){
		GetOrderByIdTask listTask = new GetOrderByIdTask(new AsyncTaskDelegate<List<Additional>>() {
			@Override
			public void willStart(AsyncTask<?, ?, ?> task) {
				// The mask covers the screen while the order is loading.
				masklayout.setVisibility(View.VISIBLE);
			}
			
			@Override
			public void onSuccess(AsyncTask<?, ?, ?> task, List<Additional> result) {
				try {
					// A null or empty result gives the generic data error toast, while isSuccess
					// false shows the server's own message.
					if (result != null && result.size() != 0) {
						if (result.get(0).isSuccess) {
							// AQuery loads the merchant image with both memory and file caching
							// enabled.
							AQ.id(ivMerchantImage).image(result.get(0).OrderDetail.Merchant.MerchantImage, true, true);
							MerchantId = result.get(0).OrderDetail.Merchant.MerchantId;
							Longitude = result.get(0).OrderDetail.Merchant.Longitude;
							Latitude = result.get(0).OrderDetail.Merchant.Latitude;
							MerchantName = result.get(0).OrderDetail.Merchant.MerchantName;
							Address = result.get(0).OrderDetail.Merchant.StreetAddress;
							tvCreateTime.setText("下单时间:"+UTIL.getFormatMd_Hi(result.get(0).OrderDetail.CreateTime));
							// Status 1 hides the cancel button and 0 shows it; any other status
							// keeps the layout default.
							if(OrderStatus == 1){
								mCancelOrderBtn.setVisibility(View.GONE);
							}else if (OrderStatus == 0){
								mCancelOrderBtn.setVisibility(View.VISIBLE);
							}
							tvMerchantName.setText(MerchantName);
							tvOpenTime.setText("营业时间:"+result.get(0).OrderDetail.Merchant.OpenTime);
							tvStreetAddress.setText(Address);
							tvTotalPrice.setText("共计￥"+result.get(0).OrderDetail.TotalPrice);
							// The order id is shown after formatting by
							// getFormatNumberToQuaternion.
							tvOrderId.setText(UTIL.getFormatNumberToQuaternion(result.get(0).OrderDetail.OrderId));
							// Each line item becomes one OrderDetailItemStyle view appended to the
							// list, so an order with three lines adds three rows; existing
							// children are not removed first.
							for(int i = 0; i < result.get(0).OrderDetail.LineNums.size(); i++){
								OrderDetailItemStyle itemObj = new OrderDetailItemStyle(OrderDetailActivity.this, mContext, dmw, dmh, result.get(0).OrderDetail.LineNums.get(i),false);
								OrderDetailItemList.addView(itemObj.convertView);
							}
							
							// Content and bottom bar appear only in the full success branch.
							tab_content.setVisibility(View.VISIBLE);
							bottombar_layout.setVisibility(View.VISIBLE);
						} else {
							UTIL.showToast(OrderDetailActivity.this, dmw, dmh, result.get(0).message);
						}
					} else {
						UTIL.showToast(OrderDetailActivity.this, dmw, dmh, mContext.getString(R.string.err_get_data_failed));
					}
				}catch(Exception ex){
					UTIL.showToast(OrderDetailActivity.this, dmw, dmh, mContext.getString(R.string.err_get_data_failed));
				}
				// Hidden after every success path, including the catch; INVISIBLE rather than GONE
				// keeps the mask's layout space.
				masklayout.setVisibility(View.INVISIBLE);
			}
			
			@Override
			public void onFailed(AsyncTask<?, ?, ?> task, Throwable error,
					String msg) {
				// A transport failure hides the mask and shows the connection error toast instead
				// of a data error.
				masklayout.setVisibility(View.INVISIBLE);
				UTIL.showToast(OrderDetailActivity.this, dmw, dmh, mContext.getString(R.string.err_connect_server_failed));
			}
		});
		// The fetch task also receives mDB along with the context and order id.
		listTask.start(mDB, mContext, OrderId);
	}

	@Override
	public void onDestroy(){
		super.onDestroy();
		
		mCommonReceiver.unRegister();
		masklayout.setVisibility(View.INVISIBLE);
	}
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// The back key is always consumed: true is returned for both its down and up events, but
		// finish runs only on ACTION_DOWN, so one press closes the screen once.
		boolean result = true;
		if(event.getKeyCode()==KeyEvent.KEYCODE_BACK){
			if(event.getAction() == KeyEvent.ACTION_DOWN){
				finish();
				activityRightOut();
			}
		}else{
			// All other keys go to the default dispatch.
			result = super.dispatchKeyEvent(event);
		}
		
		return result;
	}
	
	/**
	 * Listens for the activity-close action on the activity's context.
	 */
	private class CommonReceiver extends BroadcastReceiver {

		public void register() {
			IntentFilter filter = new IntentFilter();
			filter.addAction("cn.telnolio.telnolio.action.ACTIVITY_CLOSE_ACTION");
			// The filter holds that single action only.
			registerReceiver(this, filter);
		}

		public void unRegister() {
			unregisterReceiver(this);
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("cn.telnolio.telnolio.action.ACTIVITY_CLOSE_ACTION")) {
			}
		}
	}
}
