/*
 * Shows the stored user's gift orders as a paged pull-to-refresh list and keeps each row's status
 * in step with broadcasts. Pages of 20 are fetched by GetGiftOrderListByUserIdTask. Each reply's
 * first Additional element holds the page count and the GiftOrderList that the adapter reads, and
 * later pages are appended to that list. GET_LIST_INDEX is the shared page cursor: refresh sets it
 * to 0, load-more raises it before the request, a failed or rejected request lowers it again, and
 * onStopLoad clamps it to the last page after every reply. A receiver registered in onCreate and
 * removed in onDestroy either closes the screen or marks one order's status as "2".
 */
package cn.telnolio.telnolio.ui.mine.gift;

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
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.telnolio.telnolio.R;
import cn.telnolio.telnolio.db.sp.DBSP;
import cn.telnolio.telnolio.model.object.additional.Additional;
import cn.telnolio.telnolio.model.object.gift_order.GiftOrder;
import cn.telnolio.telnolio.task.api.gift_order.GetGiftOrderListByUserIdTask;
import cn.telnolio.telnolio.task.api.gift_order.PutGiftOrderStatusTask;
import cn.telnolio.telnolio.task.common.AsyncTaskDelegate;
import cn.telnolio.telnolio.ui.common.base.BaseActivity;
import cn.telnolio.telnolio.ui.common.views.CommonTitleBar;
import cn.telnolio.telnolio.ui.common.views.xlistview.XListView;
import cn.telnolio.telnolio.ui.gift.GiftDetailActivity;
import cn.telnolio.telnolio.ui.gift.GiftExchangeDetailActivity;
import cn.telnolio.telnolio.util.common.GLOBAL;
import cn.telnolio.telnolio.util.common.UI;
import cn.telnolio.telnolio.util.common.UTIL;
import cn.telnolio.telnolio.util.others.Logger;

import com.androidquery.AQuery;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as its own XListView listener, so pull gestures on the list arrive at onRefresh and
 * onLoadMore below.
 */
public class GiftOrderListActivity extends BaseActivity implements
		XListView.IXListViewListener {

	protected static final String TAG = "GiftOrderListActivity";

	private XListView mListView;
	private CommonTitleBar mTitlebar;
	private ListViewAdapter mListViewAdapter;

	private LinearLayout masklayout;

	private AQuery aq_list;

	/**
	 * Holds the last first-page reply. Only element 0 is read, and its GiftOrderList is the row
	 * source for the adapter, for status updates and for the detail screen.
	 */
	private List<Additional> mObjectList = new ArrayList<Additional>();
	
	/**
	 * Zero-based page cursor sent with each list request. It can become -1 when a reply reports
	 * zero pages, which also turns load-more off until a refresh resets it to 0.
	 */
	private int GET_LIST_INDEX = 0;
	/**
	 * Set by pull gestures. While it is true, showLoadingLayout and hideLoadingLayout leave the
	 * mask alone, so only the list's own header or footer shows progress.
	 */
	private boolean mIsPullRefreshOrLoad = false;

	/**
	 * Page count from the latest successful reply; it is 0 until one arrives.
	 */
	private int mTotalPages = 0;

	private CommonReceiver mCommonReceiver;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.mine_gift_order_list);
		mContext = this;

		// Must stay paired with unRegister in onDestroy, since unregistering a receiver that was
		// never registered throws.
		mCommonReceiver = new CommonReceiver();
		mCommonReceiver.register();

		// initUI must run first, because initListener and initData use the title bar, list and
		// adapter it creates.
		initUI();
		initListener();
		initData();
	}

	private void initUI() {
		mTitlebar = (CommonTitleBar) findViewById(R.id.gift_order_list_titlebar);
		mTitlebar.setTitlebarText(R.string.titlebar_gift_order_list);
		masklayout = (LinearLayout) findViewById(R.id.masklayout);

		mListView = (XListView) findViewById(R.id.lv_list);

		mListView.setPullLoadEnable(true);// 设置底部加载状态
		mListView.setPullRefreshEnable(true);// 设置头部下拉状态
		mListView.setXListViewListener(GiftOrderListActivity.this);
		mListViewAdapter = new ListViewAdapter(GiftOrderListActivity.this);
		mListView.setDivider(null);
		mListView.setAdapter(mListViewAdapter);
	}

	/**
	 * Resets to page 0 before reloading. The first page's reply replaces the loaded orders, so a
	 * refresh replaces the data instead of appending to it.
	 */
	private void initData() {
		GET_LIST_INDEX = 0;
		GetGiftOrderListByUserIdTask();
	}

	private void initListener() {
		mTitlebar.setBackLayoutOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				GiftOrderListActivity.this.finish();
				GiftOrderListActivity.this.activityRightOut();
			}
		});
	}


	/**
	 * Marks the first order whose OrderId matches as status "2" in the loaded orders. The
	 * caller must call notifyDataSetChanged afterwards to redraw.
	 */
	private void updateListCellOrderStatus(String orderId) {
		// 列表尚未加载时无需更新
		if (mObjectList.isEmpty()) {
			return;
		}

		// Only element 0's orders are searched, matching what the adapter shows. A null orderId
		// matches nothing because equals is called on each row's id.
		for (int i = 0; i < mObjectList.get(0).GiftOrderList.size(); i++) {
			if (mObjectList.get(0).GiftOrderList.get(i).OrderId
					.equals(orderId)) {
				// 更新状态
				mObjectList.get(0).GiftOrderList.get(i).GiftOrderStatu.Status = "2";
				break;
			}
		}

	}

	/**
	 * Requests page GET_LIST_INDEX (zero-based) with 20 orders per page for the stored user id. A
	 * successful first page replaces the loaded orders; a later page's orders are appended to the
	 * first element's GiftOrderList, the one the adapter reads.
	 */
	private void GetGiftOrderListByUserIdTask() {

		GetGiftOrderListByUserIdTask listTask = new GetGiftOrderListByUserIdTask(
				new AsyncTaskDelegate<List<Additional>>() {
					@Override
					public void willStart(AsyncTask<?, ?, ?> task) {
						showLoadingLayout();
					}

					@Override
					public void onSuccess(AsyncTask<?, ?, ?> task,
							List<Additional> result) {
						try {
							// A null or empty reply changes nothing, but onStopLoad still runs
							// below because it sits after the try block.
							if (result != null && result.size() != 0) {
								if (result.get(0).isSuccess) {

									mTotalPages = result.get(0).TotalPages;
									// A later page's orders join the first page's list, the one
									// the adapter and the detail screen read.
									if (GET_LIST_INDEX == 0 || mObjectList.isEmpty()) {
										mObjectList.clear();
										mObjectList.addAll(result);
									} else {
										mObjectList.get(0).GiftOrderList.addAll(result.get(0).GiftOrderList);
									}

									// Only logs each order's status; no data is changed here.
									for (int i = 0; i < mObjectList.get(0).GiftOrderList
											.size(); i++) {

										GiftOrder object = mObjectList.get(0).GiftOrderList
												.get(i);
										String status = object.GiftOrderStatu.Status;
										Logger.d(TAG, "status=" + status);
									}

									mListViewAdapter.notifyDataSetChanged();

								} else {
									// A rejected page is rolled back so the next load-more asks
									// for the same page again. At index 0 the index stays 0.
									if (GET_LIST_INDEX > 0) {
										GET_LIST_INDEX--;
									}
									UTIL.showToast(GiftOrderListActivity.this,
											dmw, dmh, result.get(0).message);
								}
							}
						} catch (Exception e) {

						}
						// Runs for every reply, including one that threw inside the try, so the
						// pull indicators are stopped either way.
						onStopLoad();
						hideLoadingLayout();
					}

					@Override
					public void onFailed(AsyncTask<?, ?, ?> task, Throwable t,
							String strMsg) {
						// Same rollback as a rejected reply: after a load-more moves the index to
						// 2, a network failure restores it to 1.
						if (GET_LIST_INDEX > 0) {
							GET_LIST_INDEX--;
						}
						onStopLoad();
						hideLoadingLayout();
						UTIL.showToast(GiftOrderListActivity.this, dmw, dmh,
								mContext
										.getString(R.string.err_get_data_failed));
					}
				});

		listTask.start(mDB, mContext, DBSP.loadUserIdSpData(mContext),
				GET_LIST_INDEX, 20);
	}

	/**
	 * Asks the server to change one order's status. On success, the reply's AdditionalObject is
	 * taken as the order id and that row is redrawn with status "2". The server's message is
	 * toasted whether or not the change succeeded.
	 */
	private void PutGiftOrderStatusTask(String OrderId) {

		PutGiftOrderStatusTask listTask = new PutGiftOrderStatusTask(
				new AsyncTaskDelegate<List<Additional>>() {
					@Override
					public void willStart(AsyncTask<?, ?, ?> task) {
						showLoadingLayout();
					}

					@Override
					public void onSuccess(AsyncTask<?, ?, ?> task,
							List<Additional> result) {
						try {
							if (result != null && result.size() != 0) {
								if (result.get(0).isSuccess) {

									updateListCellOrderStatus(result.get(0).AdditionalObject);

									mListViewAdapter.notifyDataSetChanged();

									// 提示信息
									UTIL.showToast(GiftOrderListActivity.this,
											dmw, dmh, result.get(0).message);
								} else {
									// 提示信息
									UTIL.showToast(GiftOrderListActivity.this,
											dmw, dmh, result.get(0).message);
								}
							}
						} catch (Exception e) {

						}
						onStopLoad();
						hideLoadingLayout();
					}

					@Override
					public void onFailed(AsyncTask<?, ?, ?> task, Throwable t,
							String strMsg) {
						onStopLoad();
						hideLoadingLayout();
						UTIL.showToast(
								GiftOrderListActivity.this,
								dmw,
								dmh,
								mContext.getString(R.string.err_connect_server_failed));
					}
				});

		listTask.start(mContext, OrderId);
	}
	
	/**
	 * Skipped during pull gestures, where the list header or footer already shows progress.
	 */
	private void showLoadingLayout() {
		if (mIsPullRefreshOrLoad)
			return;
		masklayout.setVisibility(View.VISIBLE);
	}

	private void hideLoadingLayout() {
		if (mIsPullRefreshOrLoad)
			return;
		masklayout.setVisibility(View.GONE);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		mCommonReceiver.unRegister();
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		switch (event.getKeyCode()) {
		// Back is consumed on both down and up, so default handling never sees it. Only the down
		// event finishes the screen and plays the exit animation.
		case KeyEvent.KEYCODE_BACK:
			if (event.getAction() == KeyEvent.ACTION_DOWN) {
				GiftOrderListActivity.this.finish();
				GiftOrderListActivity.this.activityRightOut();
			}
			return true;
		}
		return super.dispatchKeyEvent(event);
	}

	// --------------------XListViewListener Interface
	@Override
	public void onRefresh() {
		mIsPullRefreshOrLoad = true;
		initData();
	}

	@Override
	public void onLoadMore() {
		mIsPullRefreshOrLoad = true;
		GET_LIST_INDEX++;
		GetGiftOrderListByUserIdTask();
	}

	/**
	 * Runs after each reply, so it sees mTotalPages from that response. With mTotalPages = 3, an
	 * index of 3 is clamped to 2, at index 2 pull-to-load is turned off, and a refresh back to 0
	 * turns it on again.
	 */
	private void hideListViewFooter() {

		// With mTotalPages 0, as before any successful reply, the index becomes -1 and load-more
		// is disabled; a later onLoadMore would then request page 0.
		if (GET_LIST_INDEX > mTotalPages - 1) {
			GET_LIST_INDEX = mTotalPages - 1;
		}
		mListView.setPullLoadEnable(GET_LIST_INDEX < mTotalPages - 1);
	}

	/**
	 * Called after every reply of either task. The footer check comes first so the load-more
	 * switch reflects the clamped index.
	 */
	private void onStopLoad() {
		hideListViewFooter();
		mListView.stopRefresh();
		mListView.stopLoadMore();
		mListView.setRefreshTime(getString(R.string.xlistview_footer_hint_last_time));
	}

	// --------------------ViewHolder
	public final class ListData {

		/**
		 * Holder fields are filled once per inflated row in getView and reused through the row's
		 * tag.
		 */
		public LinearLayout layout_frame;

		public LinearLayout photo_frame_layout;
		public ImageView iv_photo;

		public TextView tv_GiftName;
		public TextView tv_MarketPrice;

		public TextView tv_Status;
		public TextView tv_OrderId;

		public TextView tv_TotalIntegral;

		public Button confirm_btn;
	}

	// --------------------ListViewAdapter
	public class ListViewAdapter extends BaseAdapter {
		private LayoutInflater mInflater; // 得到一个LayoutInfalter对象用来导入布局

		/* 构造函数 */
		public ListViewAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			// Any failure, such as no reply being held yet, counts as zero rows.
			int count = 0;
			try {
				count = mObjectList.get(0).GiftOrderList.size();
			} catch (Exception e) {

			}
			return count;
		}

		@Override
		public Object getItem(int position) {
			// Returns null instead of throwing for a position outside the held orders.
			Object object = null;
			try {
				object = mObjectList.get(0).GiftOrderList.get(position);
			} catch (Exception e) {

			}
			return object;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {

			ListData holder = null;
			// Views are looked up and sized only when a row is inflated. A recycled row reuses the
			// holder stored in its tag and keeps its earlier sizing.
			if (convertView == null) {
				holder = new ListData();
				convertView = mInflater.inflate(
						R.layout.mine_gift_order_list_item, null);

				holder.layout_frame = (LinearLayout) convertView
						.findViewById(R.id.layout_frame);

				holder.photo_frame_layout = (LinearLayout) convertView
						.findViewById(R.id.photo_frame_layout);
				holder.iv_photo = (ImageView) convertView
						.findViewById(R.id.iv_photo);

				holder.tv_GiftName = (TextView) convertView
						.findViewById(R.id.tv_GiftName);
				holder.tv_Status = (TextView) convertView
						.findViewById(R.id.tv_Status);

				holder.tv_OrderId = (TextView) convertView
						.findViewById(R.id.tv_OrderId);

				holder.tv_TotalIntegral = (TextView) convertView
						.findViewById(R.id.tv_TotalIntegral);

				holder.tv_MarketPrice = (TextView) convertView
						.findViewById(R.id.tv_MarketPrice);
				
				holder.photo_frame_layout.setLayoutParams(UI.getLinearLayoutPararmW2(dmw, dmh, 90));
				holder.iv_photo.setLayoutParams(UI.getLinearLayoutPararmW2(dmw, dmh, 90));


				convertView.setTag(holder);
			} else {
				holder = (ListData) convertView.getTag();
			}

			// A fresh AQuery bound to this row is made on every call and kept in the shared field.
			aq_list = new AQuery(convertView);

			try {
				Additional baseObj = mObjectList.get(0);
				GiftOrder obj = baseObj.GiftOrderList.get(position);

				// AQuery loads the gift image with memory and file caching turned on.
				aq_list.id(holder.iv_photo).image(obj.GiftLineNum.Gift.GiftImage, true, true, 90, 0);
				holder.tv_GiftName.setText(obj.GiftLineNum.Gift.GiftName);

				holder.tv_OrderId.setText("订单号:"
						+ UTIL.getFormatNumberToQuaternion(obj.OrderId));

				holder.tv_TotalIntegral
						.setText("×" + obj.GiftLineNum.Quantity);

				holder.tv_MarketPrice.setText("米豆" + obj.TotalIntegral);

				// 设置Tag
				holder.layout_frame.setTag(obj);
				// The handler reads the order from the view's tag rather than capturing it, so a
				// recycled row opens the order it shows now.
				holder.layout_frame.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {

						// 更新数据源
						GLOBAL.GIFT_ORDER_ADDITIONAL_LIST.clear();
						GLOBAL.GIFT_ORDER_ADDITIONAL_LIST
								.addAll(mObjectList);
						GiftOrder obj = (GiftOrder) v.getTag();

						// The detail screen gets the whole reply list through GLOBAL, plus the
						// status and id as extras. FromActivity carries this class's TAG.
						Intent intent = new Intent(GiftOrderListActivity.this,
								GiftExchangeDetailActivity.class);
						intent.putExtra("FromActivity", TAG);
						intent
								.putExtra("Status", obj.GiftOrderStatu.Status);
						intent
								.putExtra("OrderId",
										obj.OrderId);
						startActivity(intent);
						activityLeftIn();
					}
				});
				
				// 设置Tag
				holder.photo_frame_layout.setTag(obj);
				holder.photo_frame_layout
						.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								GiftOrder obj = (GiftOrder) v.getTag();

								// A photo click opens the gift itself, looked up by GiftId, not
								// the order.
								Intent intent = new Intent(
										GiftOrderListActivity.this,
										GiftDetailActivity.class);
								intent
										.putExtra(
												"GiftId",
												obj.GiftLineNum.GiftId);
								startActivity(intent);
								overridePendingTransition(R.anim.push_left_in,
										R.anim.push_left_out);
							}
						});

			} catch (Exception e) {

			}

			return convertView;
		}
	}

	/**
	 * Listens for two actions: closing this screen and updating one order's status.
	 */
	private class CommonReceiver extends BroadcastReceiver {
		public void register() {
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction("cn.telnolio.telnolio.action.ACTIVITY_CLOSE_ACTION");
			intentFilter.addAction("cn.telnolio.telnolio.action.GIFT_ORDER_STATUS_UPDATE_ACTION");
			GiftOrderListActivity.this.registerReceiver(this, intentFilter);
		}

		public void unRegister() {
			GiftOrderListActivity.this.unregisterReceiver(this);
		}

		@Override
		public void onReceive(Context context, Intent intent) {

			final String action = intent.getAction();
			// Closes this screen on the close broadcast. The detail screen can pass an order id
			// here to mark that row without refetching.
			if (action.equals("cn.telnolio.telnolio.action.ACTIVITY_CLOSE_ACTION")) {
				GiftOrderListActivity.this.finish();
			} else if (action.equals("cn.telnolio.telnolio.action.GIFT_ORDER_STATUS_UPDATE_ACTION")) {
				String orderId = intent.getStringExtra("OrderId");
				// If no list is held yet, updateListCellOrderStatus ignores the update, but the
				// adapter is still refreshed.
				updateListCellOrderStatus(orderId);
				mListViewAdapter.notifyDataSetChanged();
			}
		}
	}
}
