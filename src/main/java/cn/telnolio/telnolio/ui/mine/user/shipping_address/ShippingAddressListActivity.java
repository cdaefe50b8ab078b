/*
 * Shows the signed-in user's shipping addresses in a list, lets the user mark one as default or
 * open the edit screen, and, when started with LIST_MODE "SELECT", lets the user pick one and
 * close. Addresses are fetched for the user id stored in DBSP and held in
 * mShippingAddressItemList. ListViewAdapter reads that list directly, so each change to it is
 * followed by notifyDataSetChanged. Tapping a check mark saves the default locally, sends
 * PutDefaultShippingAddressTask, and on success refetches the whole list. A receiver registered in
 * onCreate and unregistered in onDestroy closes the screen, drops a deleted item, or refetches
 * after an add or edit.
 */
package cn.telnolio.telnolio.ui.mine.user.shipping_address;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.telnolio.telnolio.R;
import cn.telnolio.telnolio.db.sp.DBSP;
import cn.telnolio.telnolio.model.object.additional.Additional;
import cn.telnolio.telnolio.model.object.shipping_address.ShippingAddressItem;
import cn.telnolio.telnolio.task.api.shipping_address.GetShippingAddressListByUserIdTask;
import cn.telnolio.telnolio.task.api.shipping_address.PutDefaultShippingAddressTask;
import cn.telnolio.telnolio.task.common.AsyncTaskDelegate;
import cn.telnolio.telnolio.ui.common.base.BaseActivity;
import cn.telnolio.telnolio.ui.common.views.CommonTitleBar;
import cn.telnolio.telnolio.util.common.GLOBAL;
import cn.telnolio.telnolio.util.common.UTIL;

import com.androidquery.AQuery;

import java.util.ArrayList;
import java.util.List;

public class ShippingAddressListActivity extends BaseActivity {
	private ListView addressListView;
	private ListViewAdapter mListViewAdapter;
	private CommonTitleBar mTitlebar;
	private TextView tv_title_bar;
	private TextView mCommonShippingAddressTitle;
	private LinearLayout mCommonLoadingLayout;
	private LinearLayout masklayout;
	private LinearLayout mAddCommonShippingAddress;

	private CommonReceiver mCommonReceiver;
	
	/**
	 * Only "SELECT" makes a row tap hand the address back and close the screen; any other value
	 * behaves as manage mode.
	 */
	private String LIST_MODE = "MANAGE";// SELECT ，MANAGE


	/**
	 * Shared by the adapter, both task callbacks and the receiver. Each successful fetch clears
	 * and refills it rather than replacing it, so the adapter keeps the same reference.
	 */
	private List<ShippingAddressItem> mShippingAddressItemList = new ArrayList<ShippingAddressItem>();
	/**
	 * Set to true when the user taps a check mark; from then on fetches leave the mask untouched,
	 * so the refetch after setting a default does not cover the screen.
	 */
	private boolean isHideMaskLayout = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mine_user_shipping_address_list);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		mContext = this;
		AQ = new AQuery(mContext);
		mCommonReceiver = new CommonReceiver();
		mCommonReceiver.register();
		// initUI must run first because initListener and initData attach listeners to and write
		// into the views it looks up, and the fetch started by initData touches masklayout and the
		// adapter.
		initUI();
		initListener();
		initData();
	}

	private void initUI() {
		mTitlebar = (CommonTitleBar) findViewById(R.id.mine_user_shipping_address_list_titlebar);
		tv_title_bar = mTitlebar.getTitlebar();
		tv_title_bar.setText(R.string.titlebar_shipping_address_list);
		
		mAddCommonShippingAddress = (LinearLayout) findViewById(R.id.layout_add_common_shipping_address);
		mCommonShippingAddressTitle = (TextView) findViewById(R.id.tv_common_shipping_address_title);
		masklayout = (LinearLayout) findViewById(R.id.masklayout);
		mCommonLoadingLayout = (LinearLayout) findViewById(R.id.common_loading_layout);

		addressListView = (ListView) findViewById(R.id.addressListView);
		mListViewAdapter = new ListViewAdapter(this);
		addressListView.setDivider(null);
		addressListView.setAdapter(mListViewAdapter);
		// The heading stays hidden until a fetch returns at least one item.
		mCommonShippingAddressTitle.setVisibility(View.GONE);
	}

	/**
	 * Reads the mode from the launching intent, falling back to "MANAGE" when the extra is absent,
	 * then starts a fetch. The receiver calls this again after an add or edit, which rereads the
	 * same intent and refetches.
	 */
	private void initData() {
		try{
			LIST_MODE=getIntent().getStringExtra("LIST_MODE");
			if (LIST_MODE == null) {
				LIST_MODE="MANAGE";
			}
		}catch(Exception e){
			LIST_MODE="MANAGE";
		}
		
		// The mode-dependent title overwrites the resource title set in initUI.
		if (LIST_MODE.equals("SELECT")) {
			tv_title_bar.setText("选择地址");
		}else{
			tv_title_bar.setText("常用地址");
		}
		
		GetShippingAddressListByUserIdTask();
	}

	private void initListener() {
		mTitlebar.setBackLayoutOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				finish();
				activityRightOut();
			}
		});
		
		// The list learns of the new address only through the ADD_ADDRESS_SUCCESS broadcast, not
		// through an activity result.
		mAddCommonShippingAddress.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(ShippingAddressListActivity.this, ShippingAddressEditActivity.class);
				intent.putExtra("MODE", "ADD");
				startActivity(intent);
				activityLeftIn();
			}
		});
	}

	/**
	 * Fetches all addresses for the stored user id, rebuilds the list and syncs the locally stored
	 * default with whichever item the server marks as default.
	 */
	private void GetShippingAddressListByUserIdTask() {
		GetShippingAddressListByUserIdTask listTask = new GetShippingAddressListByUserIdTask(new AsyncTaskDelegate<List<Additional>>() {

			@Override
			public void willStart(AsyncTask<?, ?, ?> asyncTask) {
				if (!isHideMaskLayout) {
					masklayout.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void onSuccess(AsyncTask<?, ?, ?> asyncTask, List<Additional> results) {
				try {
					if (results != null && results.size() != 0) {
						if (results.get(0).isSuccess) {
							// Each item with Default set is saved in turn, so if several are
							// marked the last one wins; if none is marked the stored default is
							// cleared with null. Example: A (not default), B (default) saves B and
							// skips the clear.
							boolean isHaveDefault = false;
							mShippingAddressItemList.clear();
							for (int i = 0; i < results.get(0).ShippingAddressItemList.size(); i++) {
								ShippingAddressItem obj = results.get(0).ShippingAddressItemList.get(i);
								if (obj.Default) {
									isHaveDefault = true;
									DBSP.saveDefaultShippingAddressSpData( mContext,  obj);
								}
								mShippingAddressItemList.add(obj);
							}
							if (!isHaveDefault) {
								DBSP.saveDefaultShippingAddressSpData( mContext,  null);
							}
							// The heading is only shown on this path, so an empty successful
							// result leaves its visibility as it was.
							if (mShippingAddressItemList.size() > 0) {
								mCommonShippingAddressTitle.setVisibility(View.VISIBLE);
							}
							mListViewAdapter.notifyDataSetChanged();
						} else {
							mCommonShippingAddressTitle.setVisibility(View.GONE);
							UTIL.showToast(ShippingAddressListActivity.this, dmw, dmh, results.get(0).message);
						}
					}
				} catch (Exception ex) {
					ex.printStackTrace();
					if (mShippingAddressItemList.size() == 0) {
						mCommonShippingAddressTitle.setVisibility(View.GONE);
					}
					mListViewAdapter.notifyDataSetChanged();
					UTIL.showToast(ShippingAddressListActivity.this, dmw, dmh, mContext.getString(R.string.err_get_data_failed));
				}
				if (!isHideMaskLayout) {
					masklayout.setVisibility(View.GONE);
				}
			}

			@Override
			public void onFailed(AsyncTask<?, ?, ?> asyncTask, Throwable t, String errMsg) {
				mCommonShippingAddressTitle.setVisibility(View.GONE);
				if (!isHideMaskLayout) {
					masklayout.setVisibility(View.GONE);
				}
				UTIL.showToast(ShippingAddressListActivity.this, dmw, dmh, mContext.getString(R.string.err_get_data_failed));
			}
		});
		listTask.start(mDB, mContext, DBSP.loadUserIdSpData( mContext));
	}

	/**
	 * Asks the server to make ShippId the default, then on success flips the local Default flags
	 * and refetches so the list matches the server. The loading layout is hidden after either
	 * outcome.
	 */
	private void PutDefaultShippingAddressTask(final String ShippId) {
		PutDefaultShippingAddressTask listTask = new PutDefaultShippingAddressTask(new AsyncTaskDelegate<List<Additional>>() {
			@Override
			public void willStart(AsyncTask<?, ?, ?> asyncTask) {
				mCommonLoadingLayout.setVisibility(View.VISIBLE);
			}

			@Override
			public void onSuccess(AsyncTask<?, ?, ?> asyncTask, List<Additional> results) {
				try {
					if (results != null && results.size() != 0) {
						if (results.get(0).isSuccess) {
							// Example: AdditionalObject "7" with items "3" and "7" sets "3" to
							// false and "7" to true.
							for (int i = 0; i < mShippingAddressItemList.size(); i++) {
								if (results.get(0).AdditionalObject.equals(mShippingAddressItemList.get(i).ShippingAddressId)) {
									mShippingAddressItemList.get(i).Default = true;
								} else {
									mShippingAddressItemList.get(i).Default = false;
								}
							}
							GetShippingAddressListByUserIdTask();
						} else {
							UTIL.showToast(ShippingAddressListActivity.this, dmw, dmh, results.get(0).message);
						}
					} else {
						UTIL.showToast(ShippingAddressListActivity.this, dmw, dmh, mContext.getString(R.string.err_get_data_failed));
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				mCommonLoadingLayout.setVisibility(View.GONE);
			}

			@Override
			public void onFailed(AsyncTask<?, ?, ?> asyncTask, Throwable t, String errMsg) {
				mCommonLoadingLayout.setVisibility(View.GONE);
				UTIL.showToast(ShippingAddressListActivity.this, dmw, dmh, mContext.getString(R.string.err_get_data_failed));
			}
		});
		listTask.start(mContext, DBSP.loadUserIdSpData( mContext), ShippId);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Mirrors the register call in onCreate so the receiver does not outlive the activity.
		mCommonReceiver.unRegister();
		masklayout.setVisibility(View.GONE);
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Back is consumed entirely. Only ACTION_DOWN finishes the screen with the slide-out
		// animation, and ACTION_UP also returns true so it never reaches the default back
		// handling.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			if (event.getAction() == KeyEvent.ACTION_DOWN) {
				finish();
				activityRightOut();
			}
			return true;
		} else {
			return super.dispatchKeyEvent(event);
		}
	}

	/**
	 * Listens for app-wide actions sent by other screens and runs only between register in
	 * onCreate and unRegister in onDestroy.
	 */
	private class CommonReceiver extends BroadcastReceiver {
		public void register() {
			IntentFilter filter = new IntentFilter();
			filter.addAction("cn.telnolio.telnolio.action.ACTIVITY_CLOSE_ACTION");
			filter.addAction("cn.telnolio.telnolio.action.DELETE_ADDRESS_SUCCESS_ACTION");
			filter.addAction("cn.telnolio.telnolio.action.ADD_ADDRESS_SUCCESS_ACTION");
			filter.addAction("cn.telnolio.telnolio.action.EDIT_ADDRESS_SUCCESS_ACTION");
			registerReceiver(this, filter);
		}

		public void unRegister() {
			unregisterReceiver(this);
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			// These are separate ifs, but an intent carries one action, so at most one branch
			// runs.
			if (intent.getAction().equals("cn.telnolio.telnolio.action.ACTIVITY_CLOSE_ACTION")) {
				finish();
			}
			
			if (intent.getAction().equals("cn.telnolio.telnolio.action.DELETE_ADDRESS_SUCCESS_ACTION")) {
				// A delete removes the matching item locally without refetching, and clears the
				// stored default when the deleted address was the default.
				String Deleted_ShippId=intent.getStringExtra("ShippId");
				if(Deleted_ShippId.equals(DBSP.loadDefaultShippingAddressSpData(mContext).ShippingAddressId)){
					DBSP.saveDefaultShippingAddressSpData(mContext, null);
				}
				// The break stops the loop right after remove, so only the first item with a
				// matching id is taken out and no index past the removal is visited.
				for(int i=0;i<mShippingAddressItemList.size();i++){
					if(Deleted_ShippId.equals(mShippingAddressItemList.get(i).ShippingAddressId)){
						mShippingAddressItemList.remove(i);
						break;
					}
				}
				if(mShippingAddressItemList.size() ==0){
					mCommonShippingAddressTitle.setVisibility(View.GONE);
				}
				mListViewAdapter.notifyDataSetChanged();
			}
			
			// Adds and edits both trigger a full reload through initData.
			if (intent.getAction().equals("cn.telnolio.telnolio.action.ADD_ADDRESS_SUCCESS_ACTION")) {
				initData();
			}
			
			if (intent.getAction().equals("cn.telnolio.telnolio.action.EDIT_ADDRESS_SUCCESS_ACTION")) {
				initData();
			}
			
		}
	}

	/**
	 * Reads mShippingAddressItemList directly, so the count and rows always reflect its current
	 * contents, and each row's position doubles as its id.
	 */
	public class ListViewAdapter extends BaseAdapter {

		private LayoutInflater mInflater;

		public ListViewAdapter(Context context) {
			this.mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {

			return mShippingAddressItemList.size();
		}

		@Override
		public Object getItem(int position) {
			return mShippingAddressItemList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ListData holder = null;
			// Each row is inflated once and its child views are cached in a ListData tag; recycled
			// rows only rebind data and listeners below.
			if (convertView == null) {
				holder = new ListData();
				convertView = this.mInflater.inflate(R.layout.mine_user_shipping_address_list_item, null);
				holder.layout_frame = (LinearLayout) convertView.findViewById(R.id.layout_frame);
				holder.iv_check_flag = (ImageView) convertView.findViewById(R.id.iv_check_flag);
				holder.tv_ShippingName = (TextView) convertView.findViewById(R.id.tv_ShippingName);
				holder.tv_Phone = (TextView) convertView.findViewById(R.id.tv_Phone);
				holder.tv_Address = (TextView) convertView.findViewById(R.id.tv_Address);
				holder.btn_edit_shipping_address = (ImageButton) convertView.findViewById(R.id.btn_shipping_address_edit);
				convertView.setTag(holder);
			} else {
				holder = (ListData) convertView.getTag();
			}
			try {
				final ShippingAddressItem obj = mShippingAddressItemList.get(position);
				holder.tv_ShippingName.setText(obj.ShippingName);
				holder.tv_Phone.setText(obj.Telephone);
				holder.tv_Address.setText(obj.DetailAddress);
				// Both branches set the icon, every text color and the background, because a
				// recycled view may still carry the other style.
				if (obj.Default) {
					holder.iv_check_flag.setImageResource(R.drawable.duihao);
					holder.tv_ShippingName.setTextColor(getResources().getColor(R.color.white));
					holder.tv_Phone.setTextColor(getResources().getColor(R.color.white));
					holder.tv_Address.setTextColor(getResources().getColor(R.color.white));
					holder.layout_frame.setBackgroundColor(getResources().getColor(R.color.deepgray));
				} else {
					holder.iv_check_flag.setImageResource(R.drawable.greyduihao);
					holder.tv_ShippingName.setTextColor(getResources().getColor(R.color.deepgray));
					holder.tv_Phone.setTextColor(getResources().getColor(R.color.deepgray));
					holder.tv_Address.setTextColor(getResources().getColor(R.color.deepgray));
					holder.layout_frame.setBackgroundResource(R.drawable.item_line_pressed_bg);
				}
				// The item is stored on the view's tag and read back at click time, so the
				// listener acts on the row's current item after recycling. The stored default is
				// saved before the request is sent.
				holder.iv_check_flag.setTag(obj);
				holder.iv_check_flag.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						final ShippingAddressItem obj = (ShippingAddressItem) v.getTag();
						DBSP.saveDefaultShippingAddressSpData( mContext,  obj);
						isHideMaskLayout = true;
						PutDefaultShippingAddressTask(obj.ShippingAddressId);

					}
				});
				holder.layout_frame.setTag(obj);
				holder.layout_frame.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						final ShippingAddressItem obj = (ShippingAddressItem) v.getTag();
						// The chosen address is passed through the static
						// GLOBAL.SHIPPING_ADDRESS_OBJ on every row tap. Only in SELECT mode is the
						// broadcast sent and the screen closed, so in manage mode a tap just sets
						// that field.
						GLOBAL.SHIPPING_ADDRESS_OBJ = obj;
						if (LIST_MODE.equals("SELECT")) {
							mContext.sendBroadcast(new Intent("cn.telnolio.telnolio.action.SELECT_ADDRESS_ACTION"));
							finish();
							activityRightOut();
						}
					}
				});
				// The edit screen receives the item through the same static field. Here obj is
				// captured from this bind rather than read from the view tag.
				holder.btn_edit_shipping_address.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						GLOBAL.SHIPPING_ADDRESS_OBJ = obj;
						Intent intent = new Intent(ShippingAddressListActivity.this, ShippingAddressEditActivity.class);
						intent.putExtra("MODE", "EDIT");
						startActivity(intent);
						activityLeftIn();
					}
				});
			} catch (Exception ex) {

			}
			return convertView;
		}

	}

	/**
	 * Holds the child views of one list row, kept on the row's tag so reused rows skip
	 * findViewById.
	 */
	public final class ListData {
		public LinearLayout layout_frame;
		public ImageView iv_check_flag;
		public TextView tv_Phone;
		public TextView tv_ShippingName;
		public TextView tv_Address;
		public ImageButton btn_edit_shipping_address;
	}

}
