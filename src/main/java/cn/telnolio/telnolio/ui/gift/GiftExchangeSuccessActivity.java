/*
 * Confirms a completed gift exchange by showing the gift image, and lets the user open
 * GiftExchangeDetailActivity for the same order. On creation it resets
 * GLOBAL.GIFT_EXCHANGE_RECEIVED_STATUS to "0", reads the order extras, loads the image and
 * broadcasts the exchange success action. The status global is shared with the detail screen,
 * which sets it to "2" after receipt is confirmed, so reopening the detail screen from here shows
 * the received state. Back navigation is allowed only once two GLOBAL destroyed flags are both
 * true, and a close action broadcast finishes this screen.
 */
package cn.telnolio.telnolio.ui.gift;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import cn.telnolio.telnolio.R;
import cn.telnolio.telnolio.ui.common.base.BaseActivity;
import cn.telnolio.telnolio.ui.common.views.CircleImageView;
import cn.telnolio.telnolio.ui.common.views.CommonTitleBar;
import cn.telnolio.telnolio.util.common.GLOBAL;
import cn.telnolio.telnolio.util.common.UI;

import com.androidquery.AQuery;

public class GiftExchangeSuccessActivity extends BaseActivity {
	private CommonTitleBar mTitlebar;
	private CommonReceiver mCommonReceiver;
	private LinearLayout  masklayout;
	private LinearLayout  ok_btn_layout;
	private CircleImageView iv_gift_circel_image_gray_bg;
	private CircleImageView iv_gift_circel_image;
	private RelativeLayout  gift_image_frame_layout;
	private String OrderId;
	private String TotalIntegral;
	private String GiftImage;
	private String GiftName;
	private String Quantity;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gift_exchange_success);
		this.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		mContext = this;
		AQ = new AQuery(mContext);
		mCommonReceiver = new CommonReceiver();
		mCommonReceiver.register();
		initUI();
		initListener();
		initData();

	}

	private void initUI() {
		mTitlebar = (CommonTitleBar) findViewById(R.id.gift_exchange_success_titlebar);
		mTitlebar.setTitlebarText(R.string.titlebar_exchange_success);

		gift_image_frame_layout = (RelativeLayout) findViewById(R.id.gift_image_frame_layout);
		ok_btn_layout = (LinearLayout) findViewById(R.id.ok_btn_layout);
		masklayout = (LinearLayout) findViewById(R.id.masklayout);
		iv_gift_circel_image_gray_bg = (CircleImageView) findViewById(R.id.iv_gift_circel_image_gray_bg);
		iv_gift_circel_image = (CircleImageView) findViewById(R.id.iv_gift_circel_image);

		ok_btn_layout.setLayoutParams(UI.getLinearLayoutPararmWH(dmw, dmh, 260, 50));
		gift_image_frame_layout.setLayoutParams(UI.getLinearLayoutPararmW2(dmw, dmh, 150));
		iv_gift_circel_image_gray_bg.setLayoutParams(UI.getLinearLayoutPararmW2(dmw, dmh, 132));
		iv_gift_circel_image.setLayoutParams(UI.getLinearLayoutPararmW2(dmw, dmh, 130));
		iv_gift_circel_image.setScaleType(ImageView.ScaleType.CENTER_CROP);	
		masklayout.setVisibility(View.GONE);
	}

	
	private void initData() {
		// Starts each success screen in the unconfirmed state, before the detail screen can change
		// it.
		GLOBAL.GIFT_EXCHANGE_RECEIVED_STATUS = "0";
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
		try {
			OrderId = getIntent().getStringExtra("OrderId");
		} catch (Exception e) {
			OrderId =  "";
		}	
		try {
			TotalIntegral = getIntent().getStringExtra("TotalIntegral");
		} catch (Exception e) {
			// Unlike the other extras, the integral falls back to "0".
			TotalIntegral =  "0";
		}
		

		// AQuery loads the image URL with both its memory and file caches enabled.
		AQ.id(iv_gift_circel_image).image(GiftImage, true, true);
		// Announces the exchange to any receivers of this action once the extras have been read.
		mContext.sendBroadcast(new Intent("cn.telnolio.telnolio.action.GIFT_EXCHANGE_SUCCESS_ACTION"));
	}

	private void initListener() {
		mTitlebar.setBackLayoutOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Back is ignored until both flags are true; for example, if either flag is still
				// false, the tap leaves this screen open.
				if(GLOBAL.GIFT_EXCHANGE_CONFIRM_ACTIVITY_DESTROYED && GLOBAL.GIFT_DETAIL_ACTIVITY_DESTROYED){
					finish();
					activityRightOut();					
				}

			}
		});
		
		ok_btn_layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// FromActivity makes the detail screen build its view from these extras and the
				// global address instead of searching the order list. Status carries the current
				// received state: "0" at first, or "2" after the detail screen has confirmed
				// receipt.
				Intent intent = new Intent(GiftExchangeSuccessActivity.this,GiftExchangeDetailActivity.class);
				intent.putExtra("FromActivity","GiftExchangeSuccessActivity");
				intent.putExtra("Status",GLOBAL.GIFT_EXCHANGE_RECEIVED_STATUS);
				intent.putExtra("OrderId",OrderId);
				intent.putExtra("TotalIntegral",TotalIntegral);				
				intent.putExtra("GiftImage",GiftImage);
				intent.putExtra("GiftName",GiftName);
				intent.putExtra("Quantity",Quantity);

				startActivity(intent);
				activityLeftIn();
				
			}
		});
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Reset again so that a later exchange does not inherit a confirmed state.
		GLOBAL.GIFT_EXCHANGE_RECEIVED_STATUS = "0";//当前兑换的米豆确认收货状态
		mCommonReceiver.unRegister();
		masklayout.setVisibility(View.INVISIBLE);
	}

	/**
	 * Same flag check as the title bar back button; the back key is always consumed, so when the
	 * flags block it, a press does nothing.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean action;
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			if (event.getAction() == KeyEvent.ACTION_DOWN){
				if(GLOBAL.GIFT_EXCHANGE_CONFIRM_ACTIVITY_DESTROYED && GLOBAL.GIFT_DETAIL_ACTIVITY_DESTROYED){
					finish();
					activityRightOut();					
				}

			}
			action = true;
		} else {
			action = super.dispatchKeyEvent(event);
		}

		return action;
	}

	private class CommonReceiver extends BroadcastReceiver {

		public void register() {
			IntentFilter filter = new IntentFilter();
			filter.addAction("cn.telnolio.telnolio.action.ACTIVITY_CLOSE_ACTION");
			GiftExchangeSuccessActivity.this.registerReceiver(this, filter);
		}

		public void unRegister() {
			GiftExchangeSuccessActivity.this.unregisterReceiver(this);
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			// A close broadcast finishes this screen regardless of the destroyed flags that guard
			// back navigation.
			if(intent.getAction().equals("cn.telnolio.telnolio.action.ACTIVITY_CLOSE_ACTION")) {
				finish();
			}
		}
	}



}
