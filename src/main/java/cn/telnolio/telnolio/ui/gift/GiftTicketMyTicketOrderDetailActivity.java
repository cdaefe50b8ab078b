/*
 * Shows the details of a gift ticket order passed in through the launching Intent and lists each
 * of its tickets. onCreate binds the views first. initData then fills the header fields from the
 * order and copies its tickets into mMovieTicketList, which the inner adapter reads for every row.
 * initData also asks the application to start locating with mHandler; when the location-update
 * message arrives, the handler computes the distance from the current position to the order's
 * coordinates and shows it. Back, from the key or the title bar, finishes the screen with the
 * right-out transition.
 */
package cn.telnolio.telnolio.ui.gift;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.telnolio.telnolio.R;
import cn.telnolio.telnolio.model.object.gift_order.GiftMovieOrder;
import cn.telnolio.telnolio.model.object.gift_order.MovieTicket;
import cn.telnolio.telnolio.ui.common.base.BaseActivity;
import cn.telnolio.telnolio.ui.common.base.BaseApplication;
import cn.telnolio.telnolio.ui.common.views.CommonTitleBar;
import cn.telnolio.telnolio.util.common.UTIL;
import cn.telnolio.telnolio.util.others.CommonUtil;
import cn.telnolio.telnolio.util.others.Logger;
import cn.telnolio.telnolio.util.others.TicketUtil;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * 美豆兑换影票详情
 */
public class GiftTicketMyTicketOrderDetailActivity extends BaseActivity {

	/**
	 * Tag used for Logger output in this screen.
	 */
	private static final String TAG = "GiftTicketMyTicketOrderDetailActivity";
	private LinearLayout mLoadingLayout;
	
	private BaseApplication mApp;
	private GiftMovieTicketListAdapter mGiftMovieTicketListAdapter;
	private CommonTitleBar mCinemasTitlebar;
	private TextView mExchangeTicketText;
	private TextView mExchangeTicketAddressText;
	private TextView mExchangeTicketCountText;
	private TextView mExchangeTicketTotalPriceText;
	private TextView mExchangeTicketDistanceText;
	private TextView mExchangeTicketOrderTimeText;
	private TextView mExchangeTicketOrderNumberText;
	private ListView mTicketsListView;
	
	/**
	 * Order read from the Intent extra "giftMovieOrder"; the handler dereferences it, which holds
	 * up because location is only started once it is non-null.
	 */
	private GiftMovieOrder mGiftMovieOrder;
	
	private double mCurrentLatitude;
	private double mCurrentLongitude;
	
	/**
	 * Backing list for the adapter; initData replaces its contents and then notifies the adapter,
	 * so rows are built from this list rather than the order's own list.
	 */
	private List<MovieTicket> mMovieTicketList = new ArrayList<MovieTicket>();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gift_ticket_my_ticket_order_detail_activity);
		
		mApp = (BaseApplication) getApplication();
		
		// initView must run first, because initData writes into the views and the adapter that
		// initView creates.
		initView();
		initData();
	}
	
	private void initData() {
		// The loading overlay is hidden again only inside the non-null branch below, so with no
		// order extra it stays visible.
		mLoadingLayout.setVisibility(View.VISIBLE);
		Intent intent = this.getIntent();
		mGiftMovieOrder = (GiftMovieOrder) intent.getSerializableExtra("giftMovieOrder");
		if (mGiftMovieOrder != null) {
			// Location results come back through mHandler as MSG_UPDATE_CURRENT_LOCATION; starting
			// here, after the null check, guarantees mGiftMovieOrder is set when the handler reads
			// it.
			mApp.startLocation(mHandler);
			
			String cinemaNameText = mGiftMovieOrder.CinemaName +" " +  this.getResources().getString(R.string.common_movie_ticket);
			// 影院名称
			mExchangeTicketText.setText(cinemaNameText);
			
			mExchangeTicketAddressText.setText(mGiftMovieOrder.Address);
			// When the ticket list is null or empty, the count view keeps whatever text its layout
			// gives it.
			if (mGiftMovieOrder.MovieTicketList != null && mGiftMovieOrder.MovieTicketList.size() > 0) {
				int size = mGiftMovieOrder.MovieTicketList.size();
				String ticketCountText = String.valueOf(size);
				mExchangeTicketCountText.setText(ticketCountText);
			}
			int totalIntegral = mGiftMovieOrder.TotalIntegral;
			// For example, a TotalIntegral of 300 shows as "300" followed by the
			// R.string.txt_midou text, with no space between them.
			String totalIntegralText = String.valueOf(totalIntegral) + this.getResources().getString(R.string.txt_midou);
			mExchangeTicketTotalPriceText.setText(totalIntegralText);
			
			String formateTime = TicketUtil.formatTicketTime(mGiftMovieOrder.CreateTime);
			mExchangeTicketOrderTimeText.setText(formateTime);
			
			// The same UTIL formatter is used for ticket numbers and passwords in the rows below.
			String orderNumber = UTIL.getFormatNumberToQuaternion(mGiftMovieOrder.OrderId);
			mExchangeTicketOrderNumberText.setText(orderNumber);
			
			if (mGiftMovieOrder.MovieTicketList != null && mGiftMovieOrder.MovieTicketList.size() > 0) {
				// Clearing before addAll keeps a repeated initData call from duplicating tickets
				// in the list.
				mMovieTicketList.clear();
				mMovieTicketList.addAll(mGiftMovieOrder.MovieTicketList);
				Logger.d(TAG, "mMovieTicketList size=" + mMovieTicketList.size());
				mGiftMovieTicketListAdapter.notifyDataSetChanged();
			}
			
			mLoadingLayout.setVisibility(View.GONE);
		}
	}

	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case BaseApplication.MSG_UPDATE_CURRENT_LOCATION:
				mCurrentLatitude = mApp.mCurrentLatitude;
				mCurrentLongitude = mApp.mCurrentLongitude;
				
				// The stored coordinates are split on the comma; the first part is passed as
				// latitude and the second as longitude, next to the current latitude and
				// longitude.
				String LatLng = mGiftMovieOrder.LatLng;
				String[] LatLngArray = LatLng.split(",");
				// split never yields null elements, so the length check is what decides; a string
				// without a comma gives one element and leaves the distance view unchanged.
				if(LatLngArray.length > 1
						&& LatLngArray[0] != null
						&& LatLngArray[1] != null){
					double distance = CommonUtil.distanceOfTwoPoints(
							Double.valueOf(LatLngArray[0]),
							Double.valueOf(LatLngArray[1]), mCurrentLatitude,
							mCurrentLongitude);
					// Locale.US symbols force a dot decimal separator so parseDouble can read the
					// formatted text back; rounding keeps one decimal, e.g. 3.46 becomes "3.5" and
					// then 3.5.
					DecimalFormat df = new DecimalFormat("#.#", new DecimalFormatSymbols(Locale.US));
					distance = Double.parseDouble(df.format(distance));
					
					String distanceUnit = GiftTicketMyTicketOrderDetailActivity.this.getResources().getString(R.string.ticket_distance);
					// Only distances strictly above 100 get the capped text; exactly 100.0 still
					// shows "100.0".
					if(distance > 100.0){
						mExchangeTicketDistanceText.setText(">100.0" + distanceUnit);
					} else 
						mExchangeTicketDistanceText.setText(String.valueOf(distance) + distanceUnit);
				}
				break;
			default:
				break;
			}
		}

	};
	
	private void initView() {
		mCinemasTitlebar = (CommonTitleBar)findViewById(R.id.my_ticket_order_detail_titlebar);
		// The title bar's back area closes the screen the same way the back key does.
		mCinemasTitlebar.setBackLayoutOnClickListener(new OnClickListener() {
			public void onClick(View v) {
					finish();
					activityRightOut();
			}
		});
		mCinemasTitlebar.setTitlebarText(R.string.titlebar_my_ticket_order_detail);
		mLoadingLayout = (LinearLayout) findViewById(R.id.loading_layout);
		
		mExchangeTicketText = (TextView) findViewById(R.id.tv_exchange_ticket);
		mExchangeTicketAddressText = (TextView) findViewById(R.id.tv_exchange_ticket_address);
		mExchangeTicketCountText = (TextView) findViewById(R.id.tv_exchange_ticket_count);
		mExchangeTicketTotalPriceText = (TextView) findViewById(R.id.tv_exchange_ticket_total_price);
		mExchangeTicketDistanceText = (TextView) findViewById(R.id.tv_exchange_ticket_distance);
		mExchangeTicketOrderTimeText = (TextView) findViewById(R.id.tv_exchange_ticket_order_time);
		mExchangeTicketOrderNumberText = (TextView) findViewById(R.id.tv_exchange_ticket_order_number);
		
		
		mTicketsListView = (ListView) findViewById(R.id.my_tickets_listview);
		mGiftMovieTicketListAdapter = new GiftMovieTicketListAdapter();
		mTicketsListView.setAdapter(mGiftMovieTicketListAdapter);
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Both the down and up events of back are consumed so super never sees them, but finish
		// runs only on ACTION_DOWN, once per press.
		if ((event.getKeyCode() == KeyEvent.KEYCODE_BACK)) {
			if (event.getAction() == KeyEvent.ACTION_DOWN) {
				finish();
				GiftTicketMyTicketOrderDetailActivity.this.activityRightOut();
			}
			return true;
		}
		return super.dispatchKeyEvent(event);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	/**
	 * Caches a row's three text views in the row's tag so reused rows skip findViewById.
	 */
	private final class ViewHolder {
		private TextView ticketNumber;			//影票号
		private TextView exchangePassword;		//密码
		private TextView ticketTerm;			//有效期
	}

	/**
	 * 订单详情适配器 Gift_MovieTicketList Adapter
	 */
	private class GiftMovieTicketListAdapter extends BaseAdapter {
		
		private LayoutInflater mInflater;
		
		public GiftMovieTicketListAdapter(){
			mInflater = LayoutInflater.from(GiftTicketMyTicketOrderDetailActivity.this);
		}
				
		/**
		 * The count follows mMovieTicketList, so rows appear only after initData fills it and
		 * notifies the adapter.
		 */
		public int getCount() {
			return mMovieTicketList.size();
		}

		public Object getItem(int position) {
			return mMovieTicketList.get(position);
		}

		/**
		 * The position doubles as the row id.
		 */
		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// New rows are inflated and get a fresh holder; recycled rows take their holder back
			// from the tag.
			if(convertView == null){
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.gift_ticket_my_ticket_order_detail_item, null);
				holder.ticketNumber = (TextView) convertView.findViewById(R.id.ticket_number);
				holder.exchangePassword = (TextView) convertView.findViewById(R.id.exchange_password);
				holder.ticketTerm = (TextView) convertView.findViewById(R.id.ticket_term);
				convertView.setTag(holder);
			}else{
				holder = (ViewHolder) convertView.getTag();
			}
			
			MovieTicket movieTicket = mMovieTicketList.get(position);
			String ticketNumberText = UTIL.getFormatNumberToQuaternion(movieTicket.MovieTicket);
			holder.ticketNumber.setText(ticketNumberText);
			
			String passWord = UTIL.getFormatNumberToQuaternion(movieTicket.PassWord);
			holder.exchangePassword.setText(passWord);
			
			// The validity end time uses the same TicketUtil formatter as the order's creation
			// time.
			String formateTime = TicketUtil.formatTicketTime(movieTicket.ValidityEndTime);
			holder.ticketTerm.setText(formateTime);
			
			return convertView;
		}

	}
}
