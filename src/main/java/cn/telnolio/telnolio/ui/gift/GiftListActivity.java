/*
 * Shows a paged, pull-to-refresh list of gifts or brands, choosing the kind of list by comparing
 * the Intent's TITLE extra with string resources. dispatchTask sets CATEGORY_TYPE and starts one
 * of three background tasks. Each task's success callback appends rows to mObjectList and notifies
 * ListViewAdapter, which builds rows from the layout for CATEGORY_TYPE. GET_LIST_INDEX,
 * mTotalPages and mRefreshCount are shared by the refresh, load-more and callback paths: a refresh
 * resets the list and bumps the counter so that replies from earlier loads are dropped. A close
 * broadcast or the back key finishes the activity.
 */
package cn.telnolio.telnolio.ui.gift;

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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.telnolio.telnolio.R;
import cn.telnolio.telnolio.db.sp.DBSP;
import cn.telnolio.telnolio.model.object.additional.Additional;
import cn.telnolio.telnolio.model.object.brand.Brand;
import cn.telnolio.telnolio.model.object.gift.GiftDetail;
import cn.telnolio.telnolio.task.api.brand.GetBrandTask;
import cn.telnolio.telnolio.task.api.gift.GetGiftByCategoryIdTask;
import cn.telnolio.telnolio.task.api.gift.GetGiftTodayTask;
import cn.telnolio.telnolio.task.common.AsyncTaskDelegate;
import cn.telnolio.telnolio.ui.common.base.BaseActivity;
import cn.telnolio.telnolio.ui.common.views.CommonTitleBar;
import cn.telnolio.telnolio.ui.common.views.xlistview.XListView;
import cn.telnolio.telnolio.util.common.UTIL;

import com.androidquery.AQuery;

import java.util.ArrayList;
import java.util.List;

public class GiftListActivity extends BaseActivity implements XListView.IXListViewListener {

	/**
	 * Registered in onCreate and unregistered in onDestroy, so it only listens while the activity
	 * exists.
	 */
	private CommonReceiver mCommonReceiver;
	private CommonTitleBar mTitlebar;
	private XListView mListView;
	private ListViewAdapter mListViewAdapter;
	private LinearLayout masklayout;

	// DATA
	private List<Object> mObjectList = new ArrayList<Object>();
	/**
	 * Taken from the newest successful reply and never reset, so after a failure it keeps the last
	 * count received, or 0 before any success.
	 */
	private int mTotalPages;

	/**
	 * Zero-based page requested next; load-more raises it, and failures and hideListViewFooter
	 * lower it.
	 */
	private int GET_LIST_INDEX = 0;
	/**
	 * Load generation: each task captures it at start, and its callbacks return early if a full
	 * reload has raised it since.
	 */
	private int mRefreshCount = 0;
	private String CATEGORY_TYPE = "";
	private String CATEGORY_ID = "";

	private TextView mTitlebarText;
	private String TITLE = "";
	/**
	 * True while a pull gesture drives the load; it keeps the full-screen mask hidden.
	 */
	private boolean mIsPullRefreshOrLoad = false;

	private AQuery aq_list;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gift_category_list);
		mContext = this;
		mCommonReceiver = new CommonReceiver();
		// Registered before the UI is built, so a close broadcast can finish the activity even
		// during setup.
		mCommonReceiver.register();

		initUI();
		initListener();
		// Must follow initUI, because initData writes to the title bar and clears and notifies the
		// adapter created there.
		initData();
	}

	private void initUI() {
		mTitlebar = (CommonTitleBar) findViewById(R.id.gift_list_titlebar);
		mTitlebarText = mTitlebar.getTitlebar();

		masklayout = (LinearLayout) findViewById(R.id.masklayout);

		mListView = (XListView) findViewById(R.id.lv_list);
		mListView.setPullLoadEnable(true);
		mListView.setPullRefreshEnable(true);
		mListView.setXListViewListener(this);
		mListViewAdapter = new ListViewAdapter(this);
		mListView.setDivider(null);
		mListView.setAdapter(mListViewAdapter);
	}

	private void initData() {
		try {
			TITLE = getIntent().getStringExtra("TITLE");
			mTitlebarText.setText(TITLE);
			
			CATEGORY_ID = getIntent().getStringExtra("CATEGORY_ID");

			// Passes false so the first load shows the mask layout rather than a pull indicator.
			initDispatchTask(false);
		} catch (Exception ex) {

		}

	}

	private void dispatchTask() {

		// TITLE alone picks the request and the row layout, and it does not change after initData.
		// Every call therefore sets the same CATEGORY_TYPE, so recycled rows keep a matching
		// layout.
		if (TITLE.equals(getString(R.string.txt_gift_category_01))) {
			CATEGORY_TYPE = "TODAY";
			GetGiftTodayTask();
		} else if (TITLE.equals(getString(R.string.txt_gift_category_02))) {
			CATEGORY_TYPE = "CATEGORY";
			GetGiftByCategoryIdTask();
		} else if (TITLE.equals(getString(R.string.txt_gift_category_05))) {
			CATEGORY_TYPE = "CATEGORY";
			
		} else if (TITLE.equals(getString(R.string.txt_gift_category_06))) {
			// GetBrand
			CATEGORY_TYPE = "BRAND";
			GetBrandTask();
		}

	}

	private void initListener() {

		mTitlebar.setBackLayoutOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				finish();
				activityRightOut();

			}
		});

	}

	/**
	 * Reads only the first Additional in the reply and appends each of its gifts as its own row,
	 * after any rows from earlier pages.
	 */
	private void setTodayListCell(List<Additional> dataList) {
		int count = 0;
		int i = 0;
		count = dataList.get(0).GiftDetailList.size();
		for (i = 0; i < count; i++) {
			GiftDetail obj = dataList.get(0).GiftDetailList.get(i);
			mObjectList.add(obj);
		}
	}

	/**
	 * Same as the gift case but with BrandItemList: each Brand from the first Additional becomes
	 * one row.
	 */
	private void setBrandListCell(List<Additional> dataList) {
		int i = 0;
		for (i = 0; i < dataList.get(0).BrandItemList.size(); i++) {
			Brand obj = dataList.get(0).BrandItemList.get(i);
			mObjectList.add(obj);
		}
	}

	// groups gifts into rows of two
	private void setCategoryListCell(List<Additional> dataList) {
		int count = 0;
		int i = 0;
		count = dataList.get(0).GiftDetailList.size();
		// With 5 gifts the loop adds [0,1], [2,3], then [4], so only the last row can hold one
		// gift. An empty GiftDetailList adds no rows.
		for (i = 0; i < count;) {
			List<GiftDetail> obj_list = new ArrayList<GiftDetail>();

			if (i < count) {
				GiftDetail obj = dataList.get(0).GiftDetailList.get(i);
				obj_list.add(obj);
				i++;
			}
			if (i < count) {
				GiftDetail obj = dataList.get(0).GiftDetailList.get(i);
				obj_list.add(obj);
				i++;
			}

			mObjectList.add(obj_list);
		}
	}

	private void GetGiftTodayTask() {
		// Captured at request time and compared with the field in both callbacks. If a refresh has
		// run since, this reply is ignored and does not append stale rows.
		final int refreshCount = mRefreshCount;
		GetGiftTodayTask listTask = new GetGiftTodayTask(
				new AsyncTaskDelegate<List<Additional>>() {

					@Override
					public void willStart(AsyncTask<?, ?, ?> task) {

						showLoadingLayout();
					}

					@Override
					public void onSuccess(AsyncTask<?, ?, ?> task,
							List<Additional> dataList) {
						if (refreshCount != mRefreshCount)
							return;
						try {
							// A null or empty reply, or one whose first element is not marked
							// successful, adds no rows and shows a toast. onStopLoad still runs
							// below in every case.
							if (dataList != null && dataList.size() != 0) {
								if (dataList.get(0).isSuccess) {
									mTotalPages = dataList.get(0).TotalPages;

									setTodayListCell(dataList);

									mListViewAdapter.notifyDataSetChanged();

								} else {

									UTIL.showToast(mContext, dmw, dmh,
											dataList.get(0).message);
								}
							} else {

								UTIL.showToast(
										mContext,
										dmw,
										dmh,
										mContext.getString(R.string.err_get_data_failed));
							}

						} catch (Exception ex) {
						}

						onStopLoad();
						hideLoadingLayout();

					}

					@Override
					public void onFailed(AsyncTask<?, ?, ?> task,
							Throwable throwable, String failMsg) {

						if (refreshCount != mRefreshCount)
							return;
						// Undoes onLoadMore's increment so the next load-more asks for the same
						// page again. At index 0 nothing changes.
						if (GET_LIST_INDEX > 0)
							GET_LIST_INDEX--;
						onStopLoad();
						hideLoadingLayout();

						UTIL.showToast(mContext, dmw, dmh,
								mContext.getString(R.string.err_get_data_failed));
					}
				});

		// Passes the current page index and a count of 20. Replies are appended, so pages must
		// arrive in order to keep the list ordered.
		listTask.start(mDB, mContext, GET_LIST_INDEX, 20);
	}

	/**
	 * Like GetGiftTodayTask, but it also sends CATEGORY_ID and the user id stored by DBSP, and it
	 * groups the reply into two-gift rows.
	 */
	private void GetGiftByCategoryIdTask() {
		final int refreshCount = mRefreshCount;
		GetGiftByCategoryIdTask listTask = new GetGiftByCategoryIdTask(
				new AsyncTaskDelegate<List<Additional>>() {

					@Override
					public void willStart(AsyncTask<?, ?, ?> task) {

						showLoadingLayout();
					}

					@Override
					public void onSuccess(AsyncTask<?, ?, ?> task,
							List<Additional> dataList) {
						if (refreshCount != mRefreshCount)
							return;
						try {
							if (dataList != null && dataList.size() != 0) {
								if (dataList.get(0).isSuccess) {
									mTotalPages = dataList.get(0).TotalPages;

									setCategoryListCell(dataList);

									mListViewAdapter.notifyDataSetChanged();

								} else {

									UTIL.showToast(mContext, dmw, dmh,
											dataList.get(0).message);
								}
							}

						} catch (Exception ex) {
						}

						onStopLoad();
						hideLoadingLayout();

					}

					@Override
					public void onFailed(AsyncTask<?, ?, ?> task,
							Throwable throwable, String failMsg) {

						if (refreshCount != mRefreshCount)
							return;
						if (GET_LIST_INDEX > 0)
							GET_LIST_INDEX--;
						onStopLoad();
						hideLoadingLayout();

						UTIL.showToast(mContext, dmw, dmh,
								mContext.getString(R.string.err_get_data_failed));
					}
				});

		// CATEGORY_ID comes from the Intent in initData and stays the same for the life of the
		// activity.
		listTask.start(mDB, mContext, CATEGORY_ID, GET_LIST_INDEX,
				20, DBSP.loadUserIdSpData(mContext));
	}

	/**
	 * Loads brand rows with the same generation check and page rollback as the gift tasks. In this
	 * method a failure shows no toast.
	 */
	private void GetBrandTask() {
		final int refreshCount = mRefreshCount;
		GetBrandTask listTask = new GetBrandTask(
				new AsyncTaskDelegate<List<Additional>>() {

					@Override
					public void willStart(AsyncTask<?, ?, ?> task) {

						showLoadingLayout();
					}

					@Override
					public void onSuccess(AsyncTask<?, ?, ?> task,
							List<Additional> dataList) {
						if (refreshCount != mRefreshCount)
							return;
						try {
							if (dataList != null && dataList.size() != 0) {
								if (dataList.get(0).isSuccess) {
									mTotalPages = dataList.get(0).TotalPages;

									setBrandListCell(dataList);

									mListViewAdapter.notifyDataSetChanged();

								}
							}

						} catch (Exception ex) {
						}

						onStopLoad();
						hideLoadingLayout();

					}

					@Override
					public void onFailed(AsyncTask<?, ?, ?> task,
							Throwable throwable, String failMsg) {

						if (refreshCount != mRefreshCount)
							return;
						if (GET_LIST_INDEX > 0)
							GET_LIST_INDEX--;
						onStopLoad();
						hideLoadingLayout();
					}
				});

		listTask.start(mDB, mContext, GET_LIST_INDEX, 20);
	}

	/**
	 * The mask covers only loads not started by a pull gesture; the matching hide call uses the
	 * same flag, so both sides agree.
	 */
	private void showLoadingLayout() {
		if (!mIsPullRefreshOrLoad)
			masklayout.setVisibility(View.VISIBLE);
	}

	private void hideLoadingLayout() {
		if (!mIsPullRefreshOrLoad)
			masklayout.setVisibility(View.GONE);
	}

	/**
	 * View holder stored as each row's tag. Only the fields for the current CATEGORY_TYPE are
	 * filled. In the CATEGORY layout, each two-element array holds the left slot at index 0 and
	 * the right slot at index 1, matching positions in the row's gift list.
	 */
	public final class ListData {

		public LinearLayout layout_frame;
		public LinearLayout[] item_layout;

		// other item
		public LinearLayout layout_today_frame;
		public ImageView iv_today_photo;
		public TextView tv_title;
		public TextView tv_price;
		// other item
		public LinearLayout layout_brand_frame;
		public ImageView iv_brand_photo;
		// other item
		public ImageView[] iv_photo;

		/**
		 * Holds view ids rather than views, because AQuery's id(int) looks them up inside the row
		 * it was built on.
		 */
		public int[] phone_res_id_list;

		public TextView[] tv_ShortTitle;
		public TextView[] tv_MemberPrice;
		public ImageView[] iv_none_item;

		public TextView tv_info;

		public List<GiftDetail> data_obj_list;

	}

	public class ListViewAdapter extends BaseAdapter {

		private LayoutInflater mInflater;

		public ListViewAdapter(Context context) {
			this.mInflater = LayoutInflater.from(context);
		}

		public int getCount() {
			return mObjectList.size();
		}

		public Object getItem(int position) {
			return mObjectList.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * Inflates and caches views only when convertView is null; a recycled row reuses its
		 * holder, so every field shown must be rebound here. aq_list is recreated for each row
		 * because AQuery is rooted at that row's view.
		 */
		public View getView(final int position, View convertView,
				ViewGroup parent) {

			ListData holder;
			if (convertView == null) {
				holder = new ListData();

				if (CATEGORY_TYPE.equals("TODAY")) {
					convertView = mInflater.inflate(
							R.layout.gift_category_today_item, null);

					holder.layout_today_frame = (LinearLayout) convertView
							.findViewById(R.id.layout_frame);
					holder.iv_today_photo = (ImageView) convertView
							.findViewById(R.id.iv_photo);
					holder.tv_title = (TextView) convertView
							.findViewById(R.id.tv_title);
					holder.tv_price = (TextView) convertView
							.findViewById(R.id.tv_price);

				} else if (CATEGORY_TYPE.equals("CATEGORY")) {

					convertView = mInflater.inflate(
							R.layout.gift_category_list_item, null);

					holder.item_layout = new LinearLayout[2];
					holder.iv_photo = new ImageView[2];
					holder.iv_none_item = new ImageView[2];
					holder.tv_ShortTitle = new TextView[2];
					holder.tv_MemberPrice = new TextView[2];
					holder.phone_res_id_list = new int[2];

					holder.layout_frame = (LinearLayout) convertView
							.findViewById(R.id.layout_frame);
					holder.item_layout[0] = (LinearLayout) convertView
							.findViewById(R.id.item_layout_01);
					holder.item_layout[1] = (LinearLayout) convertView
							.findViewById(R.id.item_layout_02);

					holder.iv_photo[0] = (ImageView) convertView
							.findViewById(R.id.iv_photo_01);
					holder.iv_photo[1] = (ImageView) convertView
							.findViewById(R.id.iv_photo_02);
					holder.iv_none_item[0] = (ImageView) convertView
							.findViewById(R.id.iv_none_item_01);
					holder.iv_none_item[1] = (ImageView) convertView
							.findViewById(R.id.iv_none_item_02);
					holder.tv_ShortTitle[0] = (TextView) convertView
							.findViewById(R.id.tv_ShortTitle_01);
					holder.tv_ShortTitle[1] = (TextView) convertView
							.findViewById(R.id.tv_ShortTitle_02);
					holder.tv_MemberPrice[0] = (TextView) convertView
							.findViewById(R.id.tv_MemberPrice_01);
					holder.tv_MemberPrice[1] = (TextView) convertView
							.findViewById(R.id.tv_MemberPrice_02);

					holder.phone_res_id_list[0] = R.id.iv_photo_01;
					holder.phone_res_id_list[1] = R.id.iv_photo_02;

					// New rows start with both slots hidden, so a half-filled last row never shows
					// an empty slot.
					holder.iv_none_item[0].setVisibility(View.GONE);
					holder.iv_none_item[1].setVisibility(View.GONE);

					holder.item_layout[0].setVisibility(View.INVISIBLE);
					holder.item_layout[1].setVisibility(View.INVISIBLE);

				} else if (CATEGORY_TYPE.equals("BRAND")) {

					convertView = mInflater.inflate(
							R.layout.gift_category_brand_item, null);

					holder.layout_brand_frame = (LinearLayout) convertView
							.findViewById(R.id.layout_frame);
					holder.iv_brand_photo = (ImageView) convertView
							.findViewById(R.id.iv_photo);
				}

				convertView.setTag(holder);
			} else {

				holder = (ListData) convertView.getTag();
			}
			// Later id() lookups search only this row.
			aq_list = new AQuery(convertView);

			try {
				if (CATEGORY_TYPE.equals("TODAY")) {
					GiftDetail obj = (GiftDetail) mObjectList.get(position);

					// AQuery caches the image in memory and on file and scales it for a target
					// width of 400; 0 means no fallback image.
					aq_list.id(holder.iv_today_photo).image(obj.GiftImage, true,
							true, 400, 0);

					holder.tv_title.setText(obj.ShortTitle);
					String member_price = obj.MemberPrice;
					// Same truncation as the category cells: the price is shown up to its first
					// ".", followed by the txt_midou suffix.
					if (member_price.indexOf(".") >= 0)
						member_price = member_price.substring(0, member_price.indexOf("."));
					holder.tv_price.setText(member_price
							+ getString(R.string.txt_midou));

					// The listener reads the gift from the view's tag at click time, so a recycled
					// row opens the gift it now shows rather than the one it was built for.
					holder.layout_today_frame.setTag(obj);
					holder.layout_today_frame
							.setOnClickListener(new View.OnClickListener() {

								@Override
								public void onClick(View v) {
									GiftDetail obj = (GiftDetail) v.getTag();

									Intent intent = new Intent(
											GiftListActivity.this,
											GiftDetailActivity.class);

									intent.putExtra("GiftId", obj.GiftId);

									startActivity(intent);
									overridePendingTransition(R.anim.push_left_in,
											R.anim.push_left_out);
								}
							});
				} else if (CATEGORY_TYPE.equals("CATEGORY")) {

					List<GiftDetail> obj_list = (List<GiftDetail>) mObjectList
							.get(position);

					// Resets both slots before binding. A recycled row that held two gifts and now
					// holds one leaves its second slot hidden.
					holder.item_layout[0].setVisibility(View.INVISIBLE);
					holder.item_layout[1].setVisibility(View.INVISIBLE);

					for (int i = 0; i < obj_list.size(); i++) {

						// A gift with an empty ShortTitle is skipped and its slot stays invisible.
						if (!obj_list.get(i).ShortTitle.equals("")) {

							holder.item_layout[i].setVisibility(View.INVISIBLE);
							aq_list.id(holder.phone_res_id_list[i]).image(
									obj_list.get(i).GiftImage, true, true, 180,
									0);

							holder.tv_ShortTitle[i].setText(obj_list.get(i).ShortTitle);
							String member_price = obj_list.get(i).MemberPrice;
							// Only the part before the first "." is shown, so "120.00" shows as
							// "120" plus the txt_midou suffix; a price without "." shows whole.
							if (member_price.indexOf(".") >= 0)
								member_price = member_price.substring(0, member_price.indexOf("."));
							holder.tv_MemberPrice[i]
									.setText(member_price
											+ getString(R.string.txt_midou));

							// The sold-out marker shows when SurplusTotalNumber is 0 or below and
							// is hidden otherwise. Both branches set it, so recycled rows carry no
							// stale state.
							if (obj_list.get(i).SurplusTotalNumber > 0)
								holder.iv_none_item[i].setVisibility(View.GONE);
							else
								holder.iv_none_item[i]
										.setVisibility(View.VISIBLE);

							holder.item_layout[i].setVisibility(View.VISIBLE);
							holder.item_layout[i].setTag(obj_list.get(i));
							holder.item_layout[i]
									.setOnClickListener(new View.OnClickListener() {

										@Override
										public void onClick(View v) {
											GiftDetail obj = (GiftDetail) v.getTag();

											Intent intent = new Intent(
													GiftListActivity.this,
													GiftDetailActivity.class);

											intent.putExtra("GiftId", obj.GiftId);

											startActivity(intent);
											overridePendingTransition(R.anim.push_left_in,
													R.anim.push_left_out);

										}
									});
						}

					}

					holder.layout_frame
							.setOnClickListener(new View.OnClickListener() {

								@Override
								public void onClick(View v) {

								}
							});

				} else if (CATEGORY_TYPE.equals("BRAND")) {

					Brand obj = (Brand) mObjectList.get(position);

					// Looks the image up by id within this row, because the holder's
					// iv_brand_photo is not used here. R.drawable.placeholder282 is shown if the
					// logo fails to load.
					aq_list.id(R.id.iv_photo).image(obj.LOGO, true, true, 400,
							R.drawable.placeholder282);

					holder.layout_brand_frame.setTag(obj);
					holder.layout_brand_frame
							.setOnClickListener(new View.OnClickListener() {

								@Override
								public void onClick(View v) {

								}
							});
				}

			} catch (Exception ex) {

			}

			return convertView;

		}
	}

	private class CommonReceiver extends BroadcastReceiver {

		public void register() {
			IntentFilter filter = new IntentFilter();
			filter.addAction("cn.telnolio.telnolio.action.ACTIVITY_CLOSE_ACTION");

			// Dynamic registration tied to this activity's context; unRegister must be called with
			// the same receiver instance, which onDestroy does.
			registerReceiver(this, filter);
		}

		public void unRegister() {
			unregisterReceiver(this);
		}

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			if (action.equals("cn.telnolio.telnolio.action.ACTIVITY_CLOSE_ACTION")) {
				finish();
			}
		}

	}

	@Override
	public void onDestroy() {

		super.onDestroy();
		mCommonReceiver.unRegister();

	}
	
	/**
	 * The back key is consumed on both down and up. finish and the slide-out animation run only on
	 * ACTION_DOWN, once per press, and the default back handling never runs.
	 */
	public boolean dispatchKeyEvent(KeyEvent event) {

		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			if (event.getAction() == KeyEvent.ACTION_DOWN) {

				finish();
				activityRightOut();
			}
			return true;

		}
		return super.dispatchKeyEvent(event);
	}

	/**
	 * Order matters. The counter is raised first so that replies from earlier requests are
	 * dropped. The list is then cleared and redrawn empty before the new first page is requested.
	 */
	private void initDispatchTask(boolean isPullRefreshOrLoad) {
		mIsPullRefreshOrLoad = isPullRefreshOrLoad;
		mRefreshCount++;
		GET_LIST_INDEX = 0;
		mObjectList.clear();
		mListViewAdapter.notifyDataSetChanged();
		dispatchTask();
	}

	@Override
	public void onRefresh() {

		initDispatchTask(true);
	}

	@Override
	public void onLoadMore() {

		// Unlike a refresh, this keeps mRefreshCount and the current rows, so the reply is
		// appended. If the request fails, onFailed lowers the index back.
		mIsPullRefreshOrLoad = true;
		GET_LIST_INDEX = GET_LIST_INDEX + 1;
		dispatchTask();
	}

	/**
	 * Runs after each reply, so mTotalPages holds the page count just received. With
	 * mTotalPages = 3, load-more moves the index 0, 1, 2; at 2 pull-to-load is switched off (a
	 * refresh back to 0 switches it on again), and any higher index is clamped back to 2.
	 */
	private void hideListViewFooter() {

		// If no page count has arrived yet, mTotalPages is 0. The index then becomes -1,
		// pull-to-load turns off until the next refresh, and the next load-more asks for page 0.
		if (GET_LIST_INDEX > mTotalPages - 1)
			GET_LIST_INDEX = mTotalPages - 1;

		mListView.setPullLoadEnable(GET_LIST_INDEX < mTotalPages - 1);

	}

	/**
	 * Called from every success and failure callback that passes the generation check. Paging is
	 * re-evaluated before both pull indicators are reset.
	 */
	private void onStopLoad() {
		hideListViewFooter();

		mListView.stopRefresh();
		mListView.stopLoadMore();
		mListView.setRefreshTime(getString(R.string.xlistview_footer_hint_last_time));

	}
}
