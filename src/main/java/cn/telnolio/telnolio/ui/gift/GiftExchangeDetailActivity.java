/*
 * Shows one gift exchange order: shipping name, phone and address, remaining and spent integral, a
 * row for the gift, and a button that confirms receipt. onCreate registers the close receiver,
 * then binds views, then listeners, then data, in that order because initData writes into views
 * that initUI looks up. When opened from GiftExchangeSuccessActivity, the order details come from
 * intent extras plus GLOBAL.SHIPPING_ADDRESS_OBJ; otherwise they come from the matching entry in
 * GLOBAL.GIFT_ORDER_ADDITIONAL_LIST. Confirming receipt runs PutGiftOrderStatusTask behind a mask,
 * then stores status "2" in GLOBAL.GIFT_EXCHANGE_RECEIVED_STATUS and broadcasts the update.
 */
package cn.telnolio.telnolio.ui.gift;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.telnolio.telnolio.R;
import cn.telnolio.telnolio.db.sp.DBSP;
import cn.telnolio.telnolio.model.object.additional.Additional;
import cn.telnolio.telnolio.model.object.gift_order.GiftOrder;
import cn.telnolio.telnolio.model.object.order.LineNum;
import cn.telnolio.telnolio.task.api.gift_order.PutGiftOrderStatusTask;
import cn.telnolio.telnolio.task.common.AsyncTaskDelegate;
import cn.telnolio.telnolio.ui.common.base.BaseActivity;
import cn.telnolio.telnolio.ui.common.views.CommonTitleBar;
import cn.telnolio.telnolio.ui.common.views.GiftExchangeDetailItemStyle;
import cn.telnolio.telnolio.util.common.GLOBAL;
import cn.telnolio.telnolio.util.common.UI;
import cn.telnolio.telnolio.util.common.UTIL;

import com.androidquery.AQuery;

import java.util.ArrayList;
import java.util.List;

public class GiftExchangeDetailActivity extends BaseActivity{
	private CommonTitleBar mTitleBar;
	private CommonReceiver mCommonReceiver;

	private LinearLayout  masklayout;
	private LinearLayout  ExchangeGiftList;	
	private LinearLayout  ok_btn_layout; 

	private TextView  tv_ok_btn_title;
	private TextView  tv_user_name;
	private TextView  tv_user_phone;
	private TextView  tv_user_place_info;
	private TextView  tv_left_midou;
	private TextView  tv_cost_midou;
	

	private List<LineNum> LineNums = new ArrayList<LineNum>();
	/**
	 * Order status as a string: "0" means receipt is not yet confirmed and "2" means received;
	 * these are the two values that setConfirmBtnStatus and the button's click handler act on.
	 */
	private String Status;
	private String OrderId;
	private String FromActivity;
	private String TotalIntegral;
	private String GiftImage,GiftName,Quantity;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gift_exchange_detail);
		this.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		mContext = this;
		AQ = new AQuery(mContext);
		mCommonReceiver = new CommonReceiver();
		// Registered here and unregistered in onDestroy, so each instance pairs one register with
		// one unregister.
		mCommonReceiver.register();
		initUI();
		initListener();
		initData();

	}

	private void initUI() {
		mTitleBar = (CommonTitleBar) findViewById(R.id.gift_exchange_detail_titlebar);
		mTitleBar.setTitlebarText(R.string.titlebar_exchange_detail);

		
		masklayout = (LinearLayout) findViewById(R.id.masklayout);	
		ExchangeGiftList = (LinearLayout) findViewById(R.id.ExchangeGiftList);
		ok_btn_layout = (LinearLayout) findViewById(R.id.ok_btn_layout);	

		tv_user_name = (TextView) findViewById(R.id.tv_user_name);
		tv_user_phone = (TextView) findViewById(R.id.tv_user_phone);
		tv_user_place_info = (TextView) findViewById(R.id.tv_user_place_info);
		tv_left_midou = (TextView) findViewById(R.id.tv_left_midou);
		tv_cost_midou = (TextView) findViewById(R.id.tv_cost_midou);
		tv_ok_btn_title = (TextView) findViewById(R.id.tv_ok_btn_title);
		tv_ok_btn_title.setLayoutParams(UI.getLinearLayoutPararmWH(dmw, dmh, 180, 50));
				
		// The mask starts hidden and is shown only while the status request is running.
		masklayout.setVisibility(View.GONE);	
	}
	
	private void initData() {
		try {
			Status = getIntent().getStringExtra("Status");
			// A missing extra yields null rather than an exception, so null is mapped to "0" here,
			// which lets the button show the confirm label and accept taps.
			if (Status == null) Status = "0";
		} catch (Exception e) {
			Status =  "0";
		}	
		try {
			OrderId = getIntent().getStringExtra("OrderId");
		} catch (Exception e) {
			OrderId =  "";
		}	
		try {
			FromActivity = getIntent().getStringExtra("FromActivity");
		} catch (Exception e) {
			FromActivity =  "";
		}			
		try {
			TotalIntegral = getIntent().getStringExtra("TotalIntegral");
		} catch (Exception e) {
			TotalIntegral =  "";
		}
		try {
			GiftImage = getIntent().getStringExtra("GiftImage");
		} catch (Exception e) {
			GiftImage =  "";
		}
		try {
			GiftName = getIntent().getStringExtra("GiftName");
		} catch (Exception e) {
			GiftName =  "";
		}	
		try {
			Quantity = getIntent().getStringExtra("Quantity");
		} catch (Exception e) {
			Quantity =  "";
		}

		// An empty status string is shown in the unconfirmed style, the same as "0".
		setConfirmBtnStatus(Status.equals("") ? "0" : Status);
		
		
		// Coming from the success screen, the order is not looked up: the shipping data comes from
		// the global address object, and the gift row is built from the extras that screen passed.
		if(FromActivity!=null && FromActivity.equals("GiftExchangeSuccessActivity")) {
			tv_user_name.setText(GLOBAL.SHIPPING_ADDRESS_OBJ.ShippingName);
			tv_user_phone.setText(GLOBAL.SHIPPING_ADDRESS_OBJ.Telephone);
			tv_user_place_info.setText(GLOBAL.SHIPPING_ADDRESS_OBJ.DetailAddress);
			tv_left_midou.setText("还剩米豆:" + DBSP.loadUserAvailableIntegralSpData(mContext));
			tv_cost_midou.setText("消费米豆:" + TotalIntegral);

			// A fresh GiftOrder carries the extras into the same item view that is used for listed
			// orders.
			GiftOrder obj =new GiftOrder();
			obj.GiftLineNum.Gift.GiftImage =  GiftImage;
			obj.TotalIntegral = TotalIntegral;
			obj.GiftLineNum.Quantity = Quantity;
			obj.GiftLineNum.Gift.GiftName = GiftName;
			
			GiftExchangeDetailItemStyle cell_view = new GiftExchangeDetailItemStyle(this, mContext, dmw,dmh,obj);	
			ExchangeGiftList.addView(cell_view.convertView);

		}else {
			// Otherwise the first entry of the global order list is scanned for the order whose id
			// matches OrderId. The first match fills the views and adds one gift row, and the
			// break stops the scan. With no match, no row is added and the text views keep their
			// layout defaults.
			for(int i=0;i< GLOBAL.GIFT_ORDER_ADDITIONAL_LIST.get(0).GiftOrderList.size();i++){
				GiftOrder obj = GLOBAL.GIFT_ORDER_ADDITIONAL_LIST.get(0).GiftOrderList.get(i);
				if(OrderId.equals(obj.OrderId)){
					tv_user_name.setText(obj.ShippingName);
					tv_user_phone.setText(obj.Telephone1);
					tv_user_place_info.setText(obj.ShippingAddress);
					tv_left_midou.setText("还剩米豆:" + DBSP.loadUserAvailableIntegralSpData(mContext));
					tv_cost_midou.setText("消费米豆:" + obj.TotalIntegral);
					
					GiftExchangeDetailItemStyle cell_view = new GiftExchangeDetailItemStyle(this, mContext, dmw,dmh,obj);	
					ExchangeGiftList.addView(cell_view.convertView);
					break;
				}
			}
		}

	
	}

	private void initListener() {
		mTitleBar.setBackLayoutOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				activityRightOut();
			}
		});
		
		
		tv_ok_btn_title.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Only the unconfirmed state sends the request; after a successful reply Status
				// becomes "2", so further taps do nothing.
				if(Status.equals("0")){
					PutGiftOrderStatusTask(OrderId);
				}
			}
		});
	

		// An empty listener still makes the mask clickable, so while it is visible it absorbs taps
		// meant for the views beneath it, such as the confirm button.
		masklayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
			}
		});
	}
	
	
	/**
	 * Sends the receipt confirmation for OrderId and reacts to the reply through the delegate's
	 * start, success and failure callbacks.
	 */
	private void PutGiftOrderStatusTask(final String OrderId){
		PutGiftOrderStatusTask listTask = new PutGiftOrderStatusTask(
				new AsyncTaskDelegate<List<Additional>>() {
					@Override
					public void willStart(AsyncTask<?, ?, ?> asyncTask) {
						masklayout.setVisibility(View.VISIBLE);
					}

					@Override
					public void onSuccess(AsyncTask<?, ?, ?> asyncTask, List<Additional> e) {
						try {
							// Only the first Additional in the reply is read; a null or empty list
							// changes nothing and just hides the mask.
							if (e!= null && e.size() != 0) {
								if (e.get(0).isSuccess){
									Status = "2";
									// Stored globally so that GiftExchangeSuccessActivity passes
									// "2" back when it reopens this screen, which then shows the
									// received label.
									GLOBAL.GIFT_EXCHANGE_RECEIVED_STATUS = Status;
									setConfirmBtnStatus(Status);
									// Tells any receiver registered for this action which order
									// changed.
									Intent intent=new Intent("cn.telnolio.telnolio.action.GIFT_ORDER_STATUS_UPDATE_ACTION");
									intent.putExtra("OrderId", OrderId);											
									mContext.sendBroadcast(intent);

									UTIL.showToast(GiftExchangeDetailActivity.this, dmw, dmh, e.get(0).message);				
								} else {
									UTIL.showToast(GiftExchangeDetailActivity.this, dmw, dmh,  e.get(0).message);					
								}
							
							}

						} catch (Exception e1) {}
						// Hidden whatever the outcome, including when the block above throws.
						masklayout.setVisibility(View.INVISIBLE);
					}

					@Override
					public void onFailed(AsyncTask<?, ?, ?> asyncTask,Throwable t, String errMsg) {
						masklayout.setVisibility(View.INVISIBLE);
						UTIL.showToast(GiftExchangeDetailActivity.this,dmw, dmh, mContext.getString(R.string.err_connect_server_failed));
					}
				});
		listTask.start(mContext,OrderId);
	}
	
	
	/**
	 * Styles the button for "0" or "2"; any other value leaves its current look unchanged.
	 */
	private void setConfirmBtnStatus(String status){
		if (status.equals("0")) {
			ok_btn_layout.setBackgroundResource(R.drawable.corner_orange_bg);
			tv_ok_btn_title.setTextColor(getResources().getColor(R.color.deepgray));
			tv_ok_btn_title.setText("确认收货");
		}else if(status.equals("2")) {
			ok_btn_layout.setBackgroundResource(R.drawable.corner_gray_border);
			tv_ok_btn_title.setTextColor(getResources().getColor(R.color.deepgray));
			tv_ok_btn_title.setText("已收货");
		}
	}

	

	@Override
	public void onDestroy() {
		super.onDestroy();
		mCommonReceiver.unRegister();
		masklayout.setVisibility(View.INVISIBLE);
	}

	/**
	 * Consumes the back key on both press and release but finishes only on press, so one back
	 * press closes the screen once, with the right-out animation.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean action;
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			if (event.getAction() == KeyEvent.ACTION_DOWN) {
				finish();
				activityRightOut();
			}
			action = true;
		} else {
			action = super.dispatchKeyEvent(event);
		}

		return action;
	}

	/**
	 * Listens for the app-wide close action between onCreate and onDestroy.
	 */
	private class CommonReceiver extends BroadcastReceiver {

		public void register() {
			IntentFilter filter = new IntentFilter();
			filter.addAction("cn.telnolio.telnolio.action.ACTIVITY_CLOSE_ACTION");
			GiftExchangeDetailActivity.this.registerReceiver(this, filter);
		}

		public void unRegister() {
			GiftExchangeDetailActivity.this.unregisterReceiver(this);
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent.getAction().equals("cn.telnolio.telnolio.action.ACTIVITY_CLOSE_ACTION")) {
			}
		}
	}



}
