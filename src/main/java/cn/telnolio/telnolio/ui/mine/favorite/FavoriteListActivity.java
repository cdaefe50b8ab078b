/*
 * Shows the signed-in user's favorite gifts as a paged list with two gifts per row,
 * pull-to-refresh and load-more. onCreate registers a close broadcast receiver, builds the views
 * and requests page 0. Each reply is split into pairs in mObjectList, and the adapter draws one
 * row per pair. GET_LIST_INDEX holds the page being requested: onLoadMore raises it before the
 * request, onFailed rolls it back, and hideListViewFooter clamps it after every reply. The follow
 * and unfollow tasks set IsAttention on the matching gift and redraw, while masklayout swallows
 * taps during their requests.
 */
package cn.telnolio.telnolio.ui.mine.favorite;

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
import cn.telnolio.telnolio.model.object.gift.GiftDetail;
import cn.telnolio.telnolio.task.api.user.DeleteCancelGiftAttentionTask;
import cn.telnolio.telnolio.task.api.user.GetGiftAttentionListByUserIdTask;
import cn.telnolio.telnolio.task.api.user.PostCreatGiftAttentionTask;
import cn.telnolio.telnolio.task.common.AsyncTaskDelegate;
import cn.telnolio.telnolio.ui.common.base.BaseActivity;
import cn.telnolio.telnolio.ui.common.views.CommonTitleBar;
import cn.telnolio.telnolio.ui.common.views.xlistview.XListView;
import cn.telnolio.telnolio.ui.gift.GiftDetailActivity;
import cn.telnolio.telnolio.util.common.UTIL;

import com.androidquery.AQuery;

import java.util.ArrayList;
import java.util.List;

/**
 * 我的收藏列表界面
 */
public class FavoriteListActivity extends BaseActivity implements
		XListView.IXListViewListener {
	private CommonTitleBar mTitlebar;
	private CommonReceiver mCommonReceiver;
	private LinearLayout masklayout;
	private XListView mListView;
	/**
	 * Each element is a List<GiftDetail> holding one or two gifts, one element per list row; the
	 * adapter and the follow tasks cast elements back to that type.
	 */
	private List<Object> mObjectList = new ArrayList<Object>();
	private ListViewAdapter mListViewAdapter;
	private AQuery aq_list;
	/**
	 * Page count from the latest successful list reply; only hideListViewFooter reads it.
	 */
	private int mTotalPages;
	/**
	 * Zero-based page number sent with each list request, which asks for 20 gifts per page.
	 */
	private int GET_LIST_INDEX = 0;
	/**
	 * Set to true by the first pull gesture and never cleared here, so from then on list loads
	 * neither show nor hide the mask.
	 */
	private boolean mIsPullRefreshOrLoad = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mine_favorite_favoritelist);
		mContext = this;

		// 注册自定义广播
		mCommonReceiver = new CommonReceiver();
		// Paired with unRegister in onDestroy; unregisterReceiver throws if the receiver is not
		// registered, so it must be registered exactly once here.
		mCommonReceiver.register();

		// initUI must run first, because initListener and initData use the title bar, mask, list
		// view and adapter it creates.
		initUI();
		initListener();
		initData();
	}

	private void initUI() {
		mTitlebar = (CommonTitleBar) findViewById(R.id.favorite_list_titlebar);
		mTitlebar.setTitlebarText(R.string.titlebar_favorite_list);
		
		masklayout = (LinearLayout) findViewById(R.id.masklayout);
		mListView = (XListView) findViewById(R.id.lv_list);
		// Pull-to-load starts on; hideListViewFooter turns it off once the last page is reached.
		mListView.setPullLoadEnable(true);
		mListView.setPullRefreshEnable(true);
		mListView.setXListViewListener(this);

		mListViewAdapter = new ListViewAdapter(this);
		mListView.setDivider(null);
		mListView.setAdapter(mListViewAdapter);
	}

	private void initData() {
		// Starts again from page 0; the shown rows stay until page 0 arrives and replaces them,
		// so a refresh does not add to them.
		GET_LIST_INDEX = 0;
		GetGiftAttentionListByUserIdTask();
	}
	
	private void initListener() {
		mTitlebar.setBackLayoutOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
				activityRightOut();
			}
		});
		
		// The empty listener makes the mask consume taps, so cells underneath cannot be clicked
		// while it is visible.
		masklayout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
			}
		});
	}

	/**
	 * 将礼物列表按每行两个分组
	 */
	private void setCategoryListCell(List<Additional> dataList) {
		// Only the first Additional is read, and rows are appended to whatever mObjectList already
		// holds. Each pass takes up to two gifts, so 5 gifts give rows [g0,g1], [g2,g3], [g4], and
		// an odd count ends with a one-gift row.
		GiftDetail obj = null;
		int item_count =dataList.get(0).GiftDetailList.size();
		int i = 0;
		while (i < item_count) {
			List<GiftDetail> obj_list = new ArrayList<GiftDetail>();

			if (i < item_count) {
				obj = dataList.get(0).GiftDetailList.get(i);
				obj_list.add(obj);
				i++;
			}
			if (i < item_count) {
				obj = dataList.get(0).GiftDetailList.get(i);
				obj_list.add(obj);
				i++;
			}
			mObjectList.add(obj_list);
		}
	}
	
	/**
	 * 获取我的收藏列表Task
	 */
	private void GetGiftAttentionListByUserIdTask() {
		GetGiftAttentionListByUserIdTask listTask = new GetGiftAttentionListByUserIdTask(
				new AsyncTaskDelegate<List<Additional>>() {
					@Override
					public void willStart(AsyncTask<?, ?, ?> asyncTask) {
						showLoadingLayout();
					}

					@Override
					public void onSuccess(AsyncTask<?, ?, ?> asyncTask,
							List<Additional> result) {
						try{
							// Only the first element is read for status, message, page count and
							// gifts.
							if (result != null && result.size() != 0) {
								if(result.get(0).isSuccess){
									mTotalPages = result.get(0).TotalPages;
									// Page 0 clears the old rows before adding, so a refresh
									// replaces them; later pages append.
									if (GET_LIST_INDEX == 0) {
										mObjectList.clear();
										mListViewAdapter.notifyDataSetChanged();
									}
									setCategoryListCell(result);
									mListViewAdapter.notifyDataSetChanged();
								}else{
									UTIL.showToast(FavoriteListActivity.this, dmw, dmh, result.get(0).message);
								}
							}else{
								UTIL.showToast(FavoriteListActivity.this, dmw, dmh, mContext.getString(R.string.err_get_data_failed));
							}
						}catch (Exception e) {}
						onStopLoad();
						hideLoadingLayout();
					}

					@Override
					public void onFailed(AsyncTask<?, ?, ?> asyncTask,
							Throwable t, String errMsg) {
						// Undoes the increment from onLoadMore, so the next pull asks for the same
						// page again; page 0 is never taken below zero.
						if (GET_LIST_INDEX > 0) {
							GET_LIST_INDEX--;
						}
						onStopLoad();
						hideLoadingLayout();
						UTIL.showToast(FavoriteListActivity.this, dmw, dmh, mContext.getString(R.string.err_get_data_failed));
					}
				});
		// Arguments are the database handle, context, page index, page size 20 and the saved user
		// id.
		listTask.start(mDB, mContext, GET_LIST_INDEX, 20, DBSP.loadUserIdSpData(mContext));
	}

	/**
	 * 关注礼物Task
	 */
	private void CreateGiftAttentionTask(String GiftId) {
		PostCreatGiftAttentionTask listTask = new PostCreatGiftAttentionTask(
				new AsyncTaskDelegate<List<Additional>>() {
					@Override
					public void willStart(AsyncTask<?, ?, ?> asyncTask) {
						masklayout.setVisibility(View.VISIBLE);
					}

					@Override
					public void onSuccess(AsyncTask<?, ?, ?> asyncTask,
							List<Additional> result) {
						try{
							if (result != null && result.size() != 0) {
								if(result.get(0).isSuccess){
									// Scans every row for the GiftId echoed in the reply; break
									// leaves only the inner loop, so a matching gift in any other
									// row is marked too.
									for (int i = 0; i < mObjectList.size(); i++) {
										List<GiftDetail> data_obj_list = (List<GiftDetail>) mObjectList.get(i);
										for (int j = 0; j < data_obj_list.size(); j++) {
											if (data_obj_list.get(j).GiftId.equals(result.get(0).GiftDetail.GiftId)) {
												(((List<GiftDetail>) mObjectList.get(i)).get(j)).IsAttention = true;
												break;
											}
										}
									}
									// One redraw after the scan shows the changed flag in every
									// affected cell.
									mListViewAdapter.notifyDataSetChanged();
								}else{
									UTIL.showToast(FavoriteListActivity.this, dmw, dmh, result.get(0).message);
								}
							}else{
								UTIL.showToast(FavoriteListActivity.this, dmw, dmh, mContext.getString(R.string.err_exec_failed));
							}
						}catch (Exception e) {}
						masklayout.setVisibility(View.INVISIBLE);
					}

					@Override
					public void onFailed(AsyncTask<?, ?, ?> asyncTask,
							Throwable t, String errMsg) {
						masklayout.setVisibility(View.INVISIBLE);
						UTIL.showToast(FavoriteListActivity.this, dmw, dmh, mContext.getString(R.string.err_exec_failed));
					}
				});
		// The saved user id is passed with the gift id, as in the list request.
		listTask.start(mContext, GiftId, DBSP.loadUserIdSpData(mContext));
	}

	/**
	 * 取消关注礼物Task
	 */
	private void CancelGiftAttentionTask(String GiftId) {
		DeleteCancelGiftAttentionTask listTask = new DeleteCancelGiftAttentionTask(
				new AsyncTaskDelegate<List<Additional>>() {
					@Override
					public void willStart(AsyncTask<?, ?, ?> asyncTask) {
						masklayout.setVisibility(View.VISIBLE);
					}

					@Override
					public void onSuccess(AsyncTask<?, ?, ?> asyncTask,
							List<Additional> result) {
						try{
							if (result != null && result.size() != 0) {
								if(result.get(0).isSuccess){
									// Same search as the follow task, but clears the flag; the
									// gift stays in the list.
									for (int i = 0; i < mObjectList.size(); i++) {
										List<GiftDetail> data_obj_list = (List<GiftDetail>) mObjectList.get(i);
										for (int j = 0; j < data_obj_list.size(); j++) {
											if (data_obj_list.get(j).GiftId.equals(result.get(0).GiftDetail.GiftId)) {
												(((List<GiftDetail>) mObjectList.get(i)).get(j)).IsAttention = false;
												break;
											}
										}
									}
									mListViewAdapter.notifyDataSetChanged();
								}else{
									UTIL.showToast(FavoriteListActivity.this, dmw, dmh, result.get(0).message);
								}
							}else{
								UTIL.showToast(FavoriteListActivity.this, dmw, dmh, mContext.getString(R.string.err_exec_failed));
							}
						}catch (Exception e) {}
						masklayout.setVisibility(View.INVISIBLE);
					}

					@Override
					public void onFailed(AsyncTask<?, ?, ?> asyncTask,
							Throwable t, String errMsg) {
						masklayout.setVisibility(View.INVISIBLE);
						UTIL.showToast(FavoriteListActivity.this, dmw, dmh, mContext.getString(R.string.err_exec_failed));
					}
				});
		listTask.start(mContext, GiftId, DBSP.loadUserIdSpData(mContext));
	}

	/**
	 * 显示加载动画
	 */
	private void showLoadingLayout() {
		// Pull gestures show their own header or footer progress, so the full-screen mask is
		// skipped for them.
		if(!mIsPullRefreshOrLoad){
			masklayout.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * 隐藏加载动画
	 */
	private void hideLoadingLayout() {
		if(!mIsPullRefreshOrLoad){
			// GONE here, while the follow tasks use INVISIBLE; either way the mask stops catching
			// taps.
			masklayout.setVisibility(View.GONE);
		}
	}
	
	/**
	 * View holder for one row; every array has index 0 for the left cell and 1 for the right cell.
	 */
	public final class ListData {
		public LinearLayout[] item_layout;// item的布局
		public LinearLayout layout_frame; // 商品框布局
		public ImageView[] iv_photo; // 商品图片
		public TextView[] tv_GiftName; // 商品标题
		public TextView[] tv_MemberPrice; // 会员价
		public ImageView[] iv_none_item; // item背景
		public int[] phone_res_id_list; // 资源ID列表
		public List<GiftDetail> data_obj_list;
	}

	/**
	 * 收藏列表适配器
	 */
	public class ListViewAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		public ListViewAdapter(Context context) {
			this.mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return mObjectList.size();
		}

		@Override
		public Object getItem(int position) {
			return mObjectList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ListData holder = null;
			// Views are looked up once per inflated row and cached in its tag; a new holder starts
			// with both cells invisible and both empty-item images gone.
			if (convertView == null) {
				holder = new ListData();
				convertView = mInflater.inflate(R.layout.gift_category_list_item, null);
				holder.item_layout = new LinearLayout[2];
				holder.iv_photo = new ImageView[2];
				holder.iv_none_item = new ImageView[2];
				holder.tv_GiftName = new TextView[2];
				holder.tv_MemberPrice = new TextView[2];
				holder.phone_res_id_list = new int[2];

				holder.layout_frame = (LinearLayout) convertView.findViewById(R.id.layout_frame);
				holder.item_layout[0] = (LinearLayout) convertView.findViewById(R.id.item_layout_01);
				holder.item_layout[1] = (LinearLayout) convertView.findViewById(R.id.item_layout_02);
				
				holder.iv_photo[0] = (ImageView) convertView.findViewById(R.id.iv_photo_01);
				holder.iv_photo[1] = (ImageView) convertView.findViewById(R.id.iv_photo_02);

				holder.iv_none_item[0] = (ImageView) convertView.findViewById(R.id.iv_none_item_01);
				holder.iv_none_item[1] = (ImageView) convertView.findViewById(R.id.iv_none_item_02);
				
				holder.tv_GiftName[0] = (TextView) convertView.findViewById(R.id.tv_ShortTitle_01);
				holder.tv_GiftName[1] = (TextView) convertView.findViewById(R.id.tv_ShortTitle_02);
				
				holder.tv_MemberPrice[0] = (TextView) convertView.findViewById(R.id.tv_MemberPrice_01);
				holder.tv_MemberPrice[1] = (TextView) convertView.findViewById(R.id.tv_MemberPrice_02);
				
				holder.phone_res_id_list[0] = R.id.iv_photo_01;
				holder.phone_res_id_list[1] = R.id.iv_photo_02;
				
				holder.iv_none_item[0].setVisibility(View.GONE);
				holder.iv_none_item[1].setVisibility(View.GONE);
				
				holder.item_layout[0].setVisibility(View.INVISIBLE);
				holder.item_layout[1].setVisibility(View.INVISIBLE);
				
				convertView.setTag(holder);
			} else {
				holder = (ListData) convertView.getTag();
			}

			// A new AQuery bound to this row's view, so id lookups below find this row's image
			// views.
			aq_list = new AQuery(convertView);
			final List<GiftDetail> data_obj_list = (List<GiftDetail>) mObjectList.get(position);
			
			// Both cells are hidden first because a recycled view may still show another row's
			// gifts; a one-gift row then leaves the right cell invisible.
			holder.item_layout[0].setVisibility(View.INVISIBLE);
			holder.item_layout[1].setVisibility(View.INVISIBLE);
			
			for (int i = 0; i < data_obj_list.size(); i++) {
				// A gift with an empty name is skipped, which leaves its cell invisible.
				if(!data_obj_list.get(i).GiftName.equals("")){
					holder.item_layout[i].setVisibility(View.VISIBLE);
					// AQuery loads the image URL with memory and file caching, a target width of
					// 180 and fallback 0.
					aq_list.id(holder.phone_res_id_list[i]).image(data_obj_list.get(i).GiftImage, true, true, 180, 0);

					holder.tv_GiftName[i].setText(data_obj_list.get(i).GiftName);
					
					String member_price = data_obj_list.get(i).MemberPrice;
					// Cuts the price at the first dot without rounding, so "99.99" shows as "99"
					// and a price with no dot is kept whole.
					int dot_index = member_price.indexOf(".");
					if (dot_index >= 0) {
						member_price = member_price.substring(0, dot_index);
					}
					
					holder.tv_MemberPrice[i].setText(member_price + getString(R.string.txt_midou));
					holder.iv_none_item[i].setVisibility(View.GONE);
					holder.item_layout[i].setVisibility(View.VISIBLE);
					// The click handler reads the gift from this tag and opens its detail page,
					// passing its GiftId as the "GiftId" extra.
					holder.item_layout[i].setTag(data_obj_list.get(i));
					holder.item_layout[i].setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							GiftDetail obj = (GiftDetail) v.getTag();
							Intent intent = new Intent(FavoriteListActivity.this, GiftDetailActivity.class);
							intent.putExtra("GiftId", obj.GiftId);
							startActivity(intent);
							overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
						}
					});
				}
			}
			
			// Consumes taps on the row frame outside the two cells, so they do nothing.
			holder.layout_frame.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
				}
			});
			return convertView;
		}
	}
	
	/**
	 * 自定义广播
	 */
	private class CommonReceiver extends BroadcastReceiver {
		public void register(){
			IntentFilter filter = new IntentFilter();
			filter.addAction("cn.telnolio.telnolio.action.ACTIVITY_CLOSE_ACTION");
			// The filter admits only this one action, which onReceive checks again before
			// finishing.
			registerReceiver(this, filter);
		}

		public void unRegister() {
			unregisterReceiver(this);
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Any broadcast with this action closes the screen, whether or not it is in front.
			if (action.equals("cn.telnolio.telnolio.action.ACTIVITY_CLOSE_ACTION")) {
				finish();
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Unregisters after super.onDestroy; registration happened once in onCreate.
		mCommonReceiver.unRegister(); // 注销自定义广播
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean ret = false;
		switch (event.getKeyCode()) {
		// The back key is consumed on both press and release, but finishes only on press, so one
		// press finishes once, with the same exit animation as the title-bar back button.
		case KeyEvent.KEYCODE_BACK:
			ret = true;
			if (event.getAction() == KeyEvent.ACTION_DOWN) {
				finish();
				activityRightOut();
			}
			break;
		default:
			ret = super.dispatchKeyEvent(event);
			break;
		}
		return ret;
	}
	
	/**
	 * 到达最后一页时禁用加载更多
	 */
	private void hideListViewFooter() {
		// Runs after each reply. Clamps the page index to the last zero-based page and turns off
		// pull-to-load there. For example, with mTotalPages 3 the pages are 0 to 2, reaching 2
		// disables loading more, and a refresh back to 0 enables it again.
		if (GET_LIST_INDEX > mTotalPages - 1) {
			GET_LIST_INDEX = mTotalPages - 1;
		}
		// With mTotalPages 0 or 1 this condition is false on page 0, so a single page never offers
		// load-more.
		mListView.setPullLoadEnable(GET_LIST_INDEX < mTotalPages - 1);
	}
	
	/**
	 * 下拉刷新
	 */
	@Override
	public void onRefresh() {
		// initData resets the page to 0, so the reply replaces the rows instead of appending.
		mIsPullRefreshOrLoad = true;
		initData();
	}

	/**
	 * 加载更多
	 */
	@Override
	public void onLoadMore() {
		mIsPullRefreshOrLoad = true;
		// Raised before the request; onFailed lowers it on failure, and hideListViewFooter clamps
		// it if the server reports fewer pages.
		GET_LIST_INDEX++;
		GetGiftAttentionListByUserIdTask();
	}

	/**
	 * 结束加载
	 */
	private void onStopLoad() {
		// Clamps the page index and sets the footer state from the new page count, then ends both
		// header and footer animations, whichever gesture started the load.
		hideListViewFooter();
		mListView.stopRefresh();
		mListView.stopLoadMore();
		// The refresh label is set to the same fixed resource string each time.
		mListView.setRefreshTime(getString(R.string.xlistview_footer_hint_last_time));
	}
	
}
