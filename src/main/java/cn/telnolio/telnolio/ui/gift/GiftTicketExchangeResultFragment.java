package cn.telnolio.telnolio.ui.gift;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import cn.telnolio.telnolio.R;
import cn.telnolio.telnolio.ui.common.views.CommonTitleBar;
import cn.telnolio.telnolio.util.common.UTIL;
import cn.telnolio.telnolio.util.others.Logger;

/**
 * 礼品互动(礼品兑换结果页面)
 * 
 */
public class GiftTicketExchangeResultFragment extends BaseFragment implements View.OnClickListener {
	
	private final static String TAG = "GiftTicketExchangeResultFragment";
	private GiftTicketOnlineActivity mActivity;
	private CommonTitleBar mTitlebar;
	private Button mSeeTicketBtn;
	private TextView mOrderSuccessInfoText;
	private Button mISeeBtn;
	private String mOrderId;
	private static GiftTicketExchangeResultFragment mInstance;
	
	/**
	 * Static, so every call returns the same fragment until it is destroyed, and mOrderId keeps
	 * the value read at its last onCreate.
	 */
	public static GiftTicketExchangeResultFragment newInstance() {
		if(mInstance == null) mInstance = new GiftTicketExchangeResultFragment();
		
		return mInstance;
	} //end newInstance()
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		Logger.i(TAG, "onAttach...");
		
		mActivity = (GiftTicketOnlineActivity)activity;
	} //end onAttach()
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Logger.i(TAG, "onCreate...");
	    
		mOrderId = mActivity.getTicketOrderIdArgument();
	} //end onCreate()
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Logger.i(TAG, "onCreateView...");
		View view = inflater.inflate(R.layout.gift_ticket_exchange_result_fragment, container, false);
		
		mTitlebar = (CommonTitleBar)view.findViewById(R.id.ticket_exchange_result_titlebar);
		mTitlebar.setBackLayoutOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mActivity.onBackPressed();
			} //end onClick()
		});
		mTitlebar.setTitlebarText(R.string.exchange_result_success_title);
		
		mOrderSuccessInfoText = (TextView)view.findViewById(R.id.tv_order_success_info);
		mSeeTicketBtn = (Button)view.findViewById(R.id.btn_see_ticket);
		mISeeBtn = (Button)view.findViewById(R.id.btn_i_see);
		mSeeTicketBtn.setOnClickListener(this);
		mISeeBtn.setOnClickListener(this);
		
		return view;
	} //end onCreateView()

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Logger.i(TAG, "onActivityCreated...");
		
		// With a null or empty order id the text view keeps the text from its layout.
		if(mOrderId != null && !mOrderId.isEmpty()) {
			StringBuilder orderInfo = new StringBuilder();
			orderInfo.append(mActivity.getResources().getString(R.string.exchange_result_your_order_success_info1));
			orderInfo.append(" ");
			orderInfo.append(UTIL.getFormatNumberToQuaternion(mOrderId));
			orderInfo.append(" ");
			orderInfo.append(mActivity.getResources().getString(R.string.exchange_result_your_order_success_info2));
			
			SpannableStringBuilder systemAlertStyle = new SpannableStringBuilder(orderInfo.toString());
			//color parts of the text
			int yellowColor = mActivity.getResources().getColor(R.color.common_telnolio_yellow_text_color);
			// The formatted order number, and the two button names at offsets 26–32 and 33–39 of
			// info2, are coloured. Both start where the parts before them end, so they follow the
			// order id's length. EXCLUSIVE_INCLUSIVE colours text inserted at a range's end but not
			// at its start.
			int numberStart = mActivity.getResources().getString(R.string.exchange_result_your_order_success_info1).length() + 1;
			int info2Start = numberStart + UTIL.getFormatNumberToQuaternion(mOrderId).length() + 1;
			systemAlertStyle.setSpan(new ForegroundColorSpan(yellowColor), numberStart, info2Start - 1, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
			systemAlertStyle.setSpan(new ForegroundColorSpan(yellowColor), info2Start + 26, info2Start + 32, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
			systemAlertStyle.setSpan(new ForegroundColorSpan(yellowColor), info2Start + 33, info2Start + 39, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
			//set final text content
			mOrderSuccessInfoText.setText(systemAlertStyle);
		} //end if
	} //end onActivityCreated()

	@Override
	public boolean onBackPressed() {
		return false;
	} //end onBackPressed()
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		if(mInstance == this) mInstance = null;
	} //end onDestroy()
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btn_see_ticket:
				// overridePendingTransition must follow startActivity directly to apply to this
				// transition.
				Intent intent = new Intent(mActivity, GiftTicketMyTicketOrderActivity.class);
				mActivity.startActivity(intent);

				// 左进入动画
				mActivity.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
				
				break;
			case R.id.btn_i_see:
				mActivity.onBackPressed();
				
				break;
		} //end switch()
	} //end onClick()
	
} //end class
