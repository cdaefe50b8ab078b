/*
 * Lists the signed-in user's movie ticket orders and opens a detail screen for the one tapped.
 * onCreate builds the list view, then starts GetMovieOrderListByUserIdTask with the user id loaded
 * from DBSP. The task delegate shows a loading layout while the task runs, appends the returned
 * orders to mGiftMovieOrderList, refreshes the adapter and hides the layout again. The adapter
 * reads that same list directly, so every change to it must be followed by notifyDataSetChanged.
 * Both the title-bar back button and the hardware back key finish the screen with the right-out
 * animation.
 */
package cn.telnolio.telnolio.ui.gift;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.telnolio.telnolio.R;
import cn.telnolio.telnolio.db.sp.DBSP;
import cn.telnolio.telnolio.model.object.additional.Additional;
import cn.telnolio.telnolio.model.object.gift_order.GiftMovieOrder;
import cn.telnolio.telnolio.task.api.gift_order.GetMovieOrderListByUserIdTask;
import cn.telnolio.telnolio.task.common.AsyncTaskDelegate;
import cn.telnolio.telnolio.ui.common.base.BaseActivity;
import cn.telnolio.telnolio.ui.common.views.CommonTitleBar;
import cn.telnolio.telnolio.ui.common.views.xlistview.XListView;
import cn.telnolio.telnolio.util.common.UTIL;
import cn.telnolio.telnolio.util.others.Logger;
import cn.telnolio.telnolio.util.others.TicketUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class GiftTicketMyTicketOrderActivity extends BaseActivity {
	private static final String TAG = GiftTicketMyTicketOrderActivity.class.getSimpleName();
	private CommonTitleBar mCinemasTitlebar;
	/**
	 * Shared by the adapter and the task delegate. It starts empty and is cleared before each
	 * fetch.
	 */
	private List<GiftMovieOrder> mGiftMovieOrderList = new ArrayList<GiftMovieOrder>();
	private LinearLayout mLoadingLayout;
	private GiftTicketOrderListAdapter mTicketOrderListAdapter;
	private XListView mTicketOrderListView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gift_ticket_my_ticket_order_activity);
		
		initView();
		getTicketOrderList();
	}
	
	private void initView() {
		mCinemasTitlebar = (CommonTitleBar) findViewById(R.id.my_ticket_order_titlebar);
		mCinemasTitlebar.setBackLayoutOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
				activityRightOut();
			}
		});
		mCinemasTitlebar.setTitlebarText(R.string.titlebar_my_ticket_order_list);
		
		mTicketOrderListView = (XListView) findViewById(R.id.my_ticket_order_list_listview);
		mTicketOrderListAdapter = new GiftTicketOrderListAdapter();
		mTicketOrderListView.setAdapter(mTicketOrderListAdapter);
		// With pull-to-load and pull-to-refresh both off, the list is fetched once, on creation,
		// with no paging.
		mTicketOrderListView.setPullLoadEnable(false);
		mTicketOrderListView.setPullRefreshEnable(false);
		mTicketOrderListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// position 0 is the list header, so orders start at 1
				if(position > 0){
					Logger.d(TAG, "position="+position);
					Intent intent = new Intent(GiftTicketMyTicketOrderActivity.this, GiftTicketMyTicketOrderDetailActivity.class);
					// Subtracting 1 from the list position gives the order index; for example,
					// position 3 is order index 2. If the list is empty, the detail screen opens
					// without the "giftMovieOrder" extra.
					if(null != mGiftMovieOrderList && mGiftMovieOrderList.size() > 0){
						Logger.d(TAG, "mGiftMovieOrderList.size="+mGiftMovieOrderList.size()+"mGiftMovieOrderList.get(position - 1)="+(mGiftMovieOrderList.get(position - 1) == null));
						intent.putExtra("giftMovieOrder", (Serializable)mGiftMovieOrderList.get(position - 1));
					}
					startActivity(intent);
					overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
				}
			}
			
		});
		
		mLoadingLayout = (LinearLayout)findViewById(R.id.loading_layout);
	}
	
	private void getTicketOrderList() {
		// Clearing first stops a repeated call from duplicating orders.
		mGiftMovieOrderList.clear();
		String userId = DBSP.loadUserIdSpData(this);
		GetMovieOrderListByUserIdTask getMovieOrderListByUserIdTask = new GetMovieOrderListByUserIdTask(new AsyncTaskDelegate<Additional>() {

			@Override
			public void willStart(AsyncTask<?, ?, ?> async) {
				mLoadingLayout.setVisibility(View.VISIBLE);
			}

			@Override
			public void onSuccess(AsyncTask<?, ?, ?> async, Additional object) {
				// A null result shows the error toast. A non-null result with isSuccess false
				// shows nothing and leaves the list empty.
				if(null != object){
					if (object.isSuccess) {
						mGiftMovieOrderList.addAll(object.GiftMovieOrderList);
						mTicketOrderListAdapter.notifyDataSetChanged();
					}
				}else{
					UTIL.showToast(GiftTicketMyTicketOrderActivity.this,
							dmw, dmh, getString(R.string.err_get_data_failed));
				}
				// The loading layout is hidden on every success outcome and in onFailed, which
				// shows no message.
				mLoadingLayout.setVisibility(View.GONE);
			}

			@Override
			public void onFailed(AsyncTask<?, ?, ?> async, Throwable throwable, String errMsg) {
				mLoadingLayout.setVisibility(View.GONE);
			}
		});
		getMovieOrderListByUserIdTask.start(mDB, this, userId);
	}

	/**
	 * Keeps no copy of its own; count, items and rows all come from mGiftMovieOrderList.
	 */
	private class GiftTicketOrderListAdapter extends BaseAdapter{
		private LayoutInflater mInflater;
		
		public GiftTicketOrderListAdapter() {
			mInflater = LayoutInflater.from(GiftTicketMyTicketOrderActivity.this);
		}
		
		@Override
		public int getCount() {
			return mGiftMovieOrderList.size();
		}

		@Override
		public Object getItem(int position) {
			return mGiftMovieOrderList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;

			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.gift_ticket_my_ticket_order_list_item, null);
				holder.exchangeTicketType = (TextView) convertView.findViewById(R.id.tv_exchange_ticket_item_type);
				holder.exchangeTicketOrderTime = (TextView) convertView.findViewById(R.id.tv_exchange_ticket_item_order_time);
				holder.exchangeTicketCount = (TextView) convertView.findViewById(R.id.tv_exchange_ticket_item_count);
				holder.exchangeTicketTotalPrice = (TextView) convertView.findViewById(R.id.tv_exchange_ticket_item_total_price);
				convertView.setTag(holder);
			}else{
				holder = (ViewHolder) convertView.getTag();
			}
			
			GiftMovieOrder giftMovieOrder = mGiftMovieOrderList.get(position);

			String cinemaName = giftMovieOrder.CinemaName;
			// For example, cinema "X" becomes "X " followed by the common_movie_ticket string. A
			// null name would be appended as the text "null".
			cinemaName = new StringBuilder().append(cinemaName).append(" ").append(getResources().getString(R.string.common_movie_ticket)).toString();
			holder.exchangeTicketType.setText(cinemaName);
			String createTime = TicketUtil.formatTicketTime(giftMovieOrder.CreateTime);
			holder.exchangeTicketOrderTime.setText(createTime);
			// The count is the number of entries in MovieTicketList. A null or empty list shows
			// "0".
			if(null != giftMovieOrder.MovieTicketList && giftMovieOrder.MovieTicketList.size() > 0){
				int ticketCount = giftMovieOrder.MovieTicketList.size();
				holder.exchangeTicketCount.setText(new StringBuilder().append(ticketCount).toString());
			}else{
				holder.exchangeTicketCount.setText("0");
			}
			// For example, a TotalIntegral of 120 is shown as "120" followed by the txt_midou
			// string.
			int totalPrice = giftMovieOrder.TotalIntegral;
			holder.exchangeTicketTotalPrice.setText(new StringBuilder().append(totalPrice).append(getResources().getString(R.string.txt_midou)).toString());


			return convertView;
		}
		
	}
	
	private final class ViewHolder {
		private TextView exchangeTicketType;
		private TextView exchangeTicketOrderTime;
		private TextView exchangeTicketCount;
		private TextView exchangeTicketTotalPrice;
	}
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// The back key is consumed on both press and release, but finish runs only on ACTION_DOWN,
		// so it happens once per press. Every other key goes to the default dispatch.
		boolean isRun = false;
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			if (event.getAction() == KeyEvent.ACTION_DOWN) {
				finish();
				activityRightOut();
			}

			isRun = true;
		} else {
			isRun = super.dispatchKeyEvent(event);
		}

		return isRun;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();

	}
}
