/*
 * Shows one merchant's menu as two lists, categories on one side and the selected category's
 * products on the other, and collects how many of each product the user wants. Startup reads the
 * merchant from the intent and loads the categories; the first category is selected and its
 * products are fetched. A category tap sends a broadcast that the inner receiver handles, either
 * from the per-category product cache or with a new fetch. Add and remove taps change counts on
 * the shared product objects and in the cart map, and binding product rows recomputes the totals
 * that the confirm button passes on.
 */
package cn.telnolio.telnolio.ui.home;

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
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.telnolio.telnolio.R;
import cn.telnolio.telnolio.model.object.additional.Additional;
import cn.telnolio.telnolio.model.object.merchant.MerchantCategory;
import cn.telnolio.telnolio.model.object.merchant.MerchantProduct;
import cn.telnolio.telnolio.model.object.merchant.MerchantProductOrderMap;
import cn.telnolio.telnolio.task.api.merchant.GetMerchantCategoryByMerchantIdTask;
import cn.telnolio.telnolio.task.api.merchant.GetMerchantProductByMerchantIdAndCategoryIdTask;
import cn.telnolio.telnolio.task.common.AsyncTaskDelegate;
import cn.telnolio.telnolio.ui.common.base.BaseActivity;
import cn.telnolio.telnolio.ui.common.views.CommonTitleBar;
import cn.telnolio.telnolio.util.common.GLOBAL;
import cn.telnolio.telnolio.util.common.UTIL;

import com.androidquery.AQuery;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

public class MerchantOrderActivity extends BaseActivity {

	protected static final String TAG = "MerchantOrderActivity";

	/**
	 * adapter type
	 */
	private static final int CATEGORY_TYPE = 0;
	/**
	 * Chooses which row layout and binding the shared adapter class uses.
	 */
	private static final int PRODUCT_TYPE = 1;

	private CommonTitleBar mTitlebar;
	private TextView tv_title_bar;

	private LinearLayout mCommonLoadingLayout;

	private RelativeLayout bottombar_layout;
	private TextView ok_btn_layout;
	private TextView tv_total_count;
	private TextView tv_total_cash;

	private CommonReceiver mCommonReceiver;

	private LinearLayout mNoDataLayout;

	private LinearLayout mNoProductLayout;
	/**
	 * Read once from the launching intent and reused for both fetches, the detail screen and the
	 * confirm screen.
	 */
	private String MerchantId;
	private String MerchantName;

	private ListView mCategoryMenuListView;
	private MerchantOrderAdapter mCategoryMenuAdapter;
	private TextView mCategoryNameText;
	private ListView mProductListView;
	private MerchantOrderAdapter mProductAdapter;

	private LinearLayout masklayout;

	/**
	 * Written each time a product row is bound and read by the confirm button when building the
	 * next intent.
	 */
	private int mProductTotalCount;
	private double mProductTotalCash;

	/**
	 * These list objects are handed to the adapters at construction, so appending to them and
	 * notifying the adapter shows the new rows without calling updateData.
	 */
	private ArrayList<Object> mMerchantCategoryList = new ArrayList<Object>();
	private ArrayList<Object> mMerchantProductList = new ArrayList<Object>();

	private String mSelectedCategoryId;
	private String mSelectedCategoryName;
	/**
	 * Filled only from non-empty product responses, so a category whose fetch returned no products
	 * is fetched again each time it is selected.
	 */
	private HashMap<String, ArrayList<Object>> mProductMap = new HashMap<String, ArrayList<Object>>();// <CategoryId,ProductList>

	/**
	 * 用户购买商品：Map<CategroyId, Map<ProductId, MerchantProduct>>
	 */
	private Map<String, Map<String, MerchantProduct>> mSelectBuyProductMap = new HashMap<String, Map<String, MerchantProduct>>();

	/**
	 * True only for the first product load after categories arrive, so that load uses the mask
	 * view; a category tap resets it so later loads use the common loading view.
	 */
	private boolean mbMaskLayout = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.home_merchant_order);
		mContext = this;
		instance = this;
		AQ = new AQuery(mContext);
		// Set back to true in onDestroy, so it reads false only while an instance of this screen
		// is alive.
		GLOBAL.MERCHANT_ORDER_ACTIVITY_DESTROYED = false;

		// Registered before the views exist; any of the three actions arriving now would reach
		// onReceive before initUI has run.
		mCommonReceiver = new CommonReceiver();
		mCommonReceiver.register();

		initUI();
		initListener();
		initData();

	}

	/**
	 * Points at the live screen from onCreate until onDestroy, so other code can reach its cart
	 * map and totals.
	 */
	public static MerchantOrderActivity instance = null;

	private void initUI() {
		mTitlebar = (CommonTitleBar) findViewById(R.id.merchant_order_titlebar);
		tv_title_bar = mTitlebar.getTitlebar();
		mCommonLoadingLayout = (LinearLayout) findViewById(R.id.common_loading_layout);
		masklayout = (LinearLayout) findViewById(R.id.masklayout);
		bottombar_layout = (RelativeLayout) findViewById(R.id.bottombar_layout);
		mCategoryMenuListView = (ListView) findViewById(R.id.category_menu_listview);
		mCategoryMenuAdapter = new MerchantOrderAdapter(this, CATEGORY_TYPE, mMerchantCategoryList);
		mCategoryMenuListView.setAdapter(mCategoryMenuAdapter);
		mCategoryNameText = (TextView) findViewById(R.id.tv_category_item);
		mProductListView = (ListView) findViewById(R.id.product_listview);
		mProductAdapter = new MerchantOrderAdapter(this, PRODUCT_TYPE, mMerchantProductList);
		mProductListView.setAdapter(mProductAdapter);

		ok_btn_layout = (TextView) findViewById(R.id.ok_btn_layout);
		tv_total_count = (TextView) findViewById(R.id.tv_total_count);
		tv_total_cash = (TextView) findViewById(R.id.tv_total_cash);

		mNoDataLayout = (LinearLayout) findViewById(R.id.no_data_layout);
		mNoProductLayout = (LinearLayout) findViewById(R.id.no_product_layout);
	}

	private void initData() {
		// getStringExtra returns null when the key is absent, so a missing extra leaves the field
		// null rather than taking the catch branch.
		try {
			MerchantId = getIntent().getStringExtra("MerchantId");
		} catch (Exception e) {
			MerchantId = "";
		}
		try {
			MerchantName = getIntent().getStringExtra("MerchantName");
		} catch (Exception e) {
			MerchantName = "";
		}

		tv_title_bar.setText(MerchantName);
		tv_total_cash.setText("\u00a50.00");
		this.GetMerchantCategoryByMerchantIdTask();
	}

	private void initListener() {

		mTitlebar.setBackLayoutOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				activityRightOut();
			}
		});

		mTitlebar.setRightBtnOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MerchantOrderActivity.this, MerchantDetailActivity.class);
				intent.putExtra("MerchantId", MerchantId);
				startActivity(intent);
				activityLeftIn();
			}
		});

		ok_btn_layout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				// The sum is recomputed at tap time; products decremented back to zero stay in the
				// cart map but add nothing, so a cart emptied by the remove button still shows the
				// toast.
				if (caluProductTotalCount() > 0) {
					Intent intent = new Intent(MerchantOrderActivity.this, MerchantOrderConfirmActivity.class);
					intent.putExtra("TotalCash", mProductTotalCash);
					intent.putExtra("TotalCount", mProductTotalCount);
					intent.putExtra("MerchantId", MerchantId);
					intent.putExtra("MerchantName", MerchantName);
					MerchantProductOrderMap merchantProductOrderMap = new MerchantProductOrderMap();
					// The whole nested cart map goes to the confirm screen, including entries
					// whose count is zero.
					merchantProductOrderMap.setMerchantProductOrderMap(mSelectBuyProductMap);
					Bundle bundle = new Bundle();
					bundle.putSerializable("merchantProductOrderMap", merchantProductOrderMap);
					intent.putExtras(bundle);
					startActivity(intent);
					activityLeftIn();
				} else {
					UTIL.showToast(MerchantOrderActivity.this, dmw, dmh, mContext.getString(R.string.err_not_order_food_failed));
				}
			}
		});

	}

	/**
	 * 返回商家类别
	 */
	private void GetMerchantCategoryByMerchantIdTask() {

		GetMerchantCategoryByMerchantIdTask listTask = new GetMerchantCategoryByMerchantIdTask(new AsyncTaskDelegate<List<Additional>>() {

			@Override
			public void willStart(AsyncTask<?, ?, ?> asyncTask) {
				hideNoDataLayout();
				hideBottombarLayout();
			}

			@Override
			public void onSuccess(AsyncTask<?, ?, ?> asyncTask, List<Additional> additionalList) {
				try {
					// An empty or null response does nothing, leaving the no-data and bottom bar
					// views hidden from willStart.
					if (additionalList == null || additionalList.size() == 0) {

					} else if (additionalList.get(0).isSuccess == true) {

						if (additionalList.get(0).MerchantCategorylList.size() > 0) {
							showBottombarLayout();

							// Categories are appended to the list the category adapter already
							// holds, which notifyDataSetChanged below then shows.
							for (int i = 0; i < additionalList.get(0).MerchantCategorylList.size(); i++) {
								mMerchantCategoryList.add(additionalList.get(0).MerchantCategorylList.get(i));
							}
							// The first category becomes selected, matching the adapter's initial
							// highlighted row of index 0.
							mSelectedCategoryId = additionalList.get(0).MerchantCategorylList.get(0).CategoryId;
							mSelectedCategoryName = additionalList.get(0).MerchantCategorylList.get(0).CategoryName;
							mbMaskLayout = true;
						} else {
							showNoDataLayout();
						}

						mCategoryMenuAdapter.notifyDataSetChanged();
						if (additionalList.get(0).MerchantCategorylList.size() > 0) {
							// Products are fetched only after mSelectedCategoryId has been set
							// above, because the product request and the cart keying both read
							// that field.
							GetMerchantProductByMerchantIdAndCategoryIdTask();
						}

					} else {
						showNoDataLayout();
						UTIL.showToast(MerchantOrderActivity.this, dmw, dmh, additionalList.get(0).message);
					}

				} catch (Exception e) {

				}
			}

			@Override
			public void onFailed(AsyncTask<?, ?, ?> asyncTask, Throwable error, String message) {
				showNoDataLayout();
			}
		});

		// 启动链接网络获取资料列表
		listTask.start(mDB, mContext, MerchantId);
	}

	/**
	 * 返回商家产品
	 */
	private void GetMerchantProductByMerchantIdAndCategoryIdTask() {

		// Captured at request time so the response can be checked against whatever category is
		// selected when it arrives.
		final String categoryId = mSelectedCategoryId;
		GetMerchantProductByMerchantIdAndCategoryIdTask listTask = new GetMerchantProductByMerchantIdAndCategoryIdTask(
		new AsyncTaskDelegate<List<Additional>>() {

			@Override
			public void willStart(AsyncTask<?, ?, ?> asyncTask) {

				showLoadingLayout();
				hideNoProductLayout();
			}

			@Override
			public void onSuccess(AsyncTask<?, ?, ?> asyncTask, List<Additional> additionalList) {
				try {
					if (additionalList == null || additionalList.size() == 0) {

					} else if (additionalList.get(0).isSuccess == true) {

						ArrayList<Object> tempProductList = new ArrayList<Object>();
						// If the user switched categories while this request was in flight, the
						// results are still cached under the requested id but the visible list and
						// title are left alone.
						boolean isCurrent = categoryId == null ? mSelectedCategoryId == null : categoryId.equals(mSelectedCategoryId);
						if (additionalList.get(0).MerchantProductlList.size() > 0) {

							if (isCurrent) {
								mCategoryNameText.setVisibility(View.VISIBLE);
								mCategoryNameText.setText(mSelectedCategoryName);
							}

							// An existing cached list for this id is reused, so the new items are
							// appended to it rather than replacing it.
							if (!mProductMap.containsKey(categoryId)) {
								mProductMap.put(categoryId, tempProductList);
							}
							tempProductList = mProductMap.get(categoryId);

							for (int i = 0; i < additionalList.get(0).MerchantProductlList.size(); i++) {
								tempProductList.add(additionalList.get(0).MerchantProductlList.get(i));
							}

						} else if (isCurrent) {

							mCategoryNameText.setVisibility(View.GONE);
							showNoProductLayout();
						}
						// When the response held no products, tempProductList is still the new
						// empty list, so this clears the product rows.
						if (isCurrent) {
							mProductAdapter.updateData(tempProductList);
						}

					} else {

						UTIL.showToast(MerchantOrderActivity.this, dmw, dmh, additionalList.get(0).message);
					}

				} catch (Exception e) {

				}

				// Placed after the try block so the loading view is hidden even when the response
				// was empty or an exception was swallowed.
				hideLoadingLayout();
			}

			@Override
			public void onFailed(AsyncTask<?, ?, ?> asyncTask, Throwable error, String message) {

				showNoProductLayout();
				hideLoadingLayout();

				UTIL.showToast(MerchantOrderActivity.this, dmw, dmh, mContext.getString(R.string.err_get_data_failed));
			}
		});

		// 启动链接网络获取资料列表
		listTask.start(mDB, mContext, MerchantId, mSelectedCategoryId);
	}

	private void showBottombarLayout() {
		bottombar_layout.setVisibility(View.VISIBLE);
	}

	private void hideBottombarLayout() {
		bottombar_layout.setVisibility(View.GONE);
	}

	private void showNoProductLayout() {
		mNoProductLayout.setVisibility(View.VISIBLE);
	}

	private void hideNoProductLayout() {
		mNoProductLayout.setVisibility(View.GONE);
	}

	private void showNoDataLayout() {
		mNoDataLayout.setVisibility(View.VISIBLE);
	}

	private void hideNoDataLayout() {
		mNoDataLayout.setVisibility(View.GONE);
	}

	/**
	 * Show picks the view from mbMaskLayout. Hide clears both, so the indicator that was shown
	 * is hidden even if mbMaskLayout changes between the two calls.
	 */
	private void showLoadingLayout() {
		// Show picks the view from mbMaskLayout. Hide clears both, so the indicator that was shown
		// is hidden even if mbMaskLayout changes between the two calls.
		if (mbMaskLayout) {
			masklayout.setVisibility(View.VISIBLE);
		} else {
			mCommonLoadingLayout.setVisibility(View.VISIBLE);
		}
	}

	private void hideLoadingLayout() {
		masklayout.setVisibility(View.GONE);
		mCommonLoadingLayout.setVisibility(View.GONE);
	}

	/**
	 * 单个种类的产品数计算
	 */
	public int caluSingleCategoryTotalCountByCategoryId(String categroyId) {

		int totalCount = 0;
		// A category with no cart entry has no inner map and yields 0; for example, inner counts
		// of 3 and 1 give 4, which the category row shows as its badge.
		Map<String, MerchantProduct> productMap = mSelectBuyProductMap.get(categroyId);

		if (productMap != null) {
			Set<Map.Entry<String, MerchantProduct>> entrySet = productMap.entrySet();
			Iterator<Map.Entry<String, MerchantProduct>> iterator = entrySet.iterator();
			while (iterator.hasNext()) {
				Entry<String, MerchantProduct> entry = iterator.next();
				totalCount = totalCount + entry.getValue().selectThisProductCount;
			}
		}

		return totalCount;
	}

	/**
	 * 产品数计算
	 */
	public int caluProductTotalCount() {

		int totalCount = 0;

		// Sums selectThisProductCount over every product of every category in the cart map, so
		// zero-count entries change nothing.
		Set<Map.Entry<String, Map<String, MerchantProduct>>> entrySet = mSelectBuyProductMap.entrySet();
		Iterator<Map.Entry<String, Map<String, MerchantProduct>>> iterators = entrySet.iterator();
		while (iterators.hasNext()) {
			Entry<String, Map<String, MerchantProduct>> entry = iterators.next();
			Map<String, MerchantProduct> temp = entry.getValue();

			Set<Map.Entry<String, MerchantProduct>> temp_entrySet = temp.entrySet();
			Iterator<Map.Entry<String, MerchantProduct>> iterator = temp_entrySet.iterator();

			while (iterator.hasNext()) {
				Entry<String, MerchantProduct> entryTemp = iterator.next();
				totalCount = totalCount + entryTemp.getValue().selectThisProductCount;
			}
		}

		return totalCount;
	}

	/**
	 * 产品总价计算
	 */
	public double caluProductTotalCash() {

		double totalCash = 0;

		Set<Map.Entry<String, Map<String, MerchantProduct>>> entrySet = mSelectBuyProductMap.entrySet();
		Iterator<Map.Entry<String, Map<String, MerchantProduct>>> iterators = entrySet.iterator();
		while (iterators.hasNext()) {
			Entry<String, Map<String, MerchantProduct>> entry = iterators.next();
			Map<String, MerchantProduct> temp = entry.getValue();

			Set<Map.Entry<String, MerchantProduct>> temp_entrySet = temp.entrySet();
			Iterator<Map.Entry<String, MerchantProduct>> iterator = temp_entrySet.iterator();

			while (iterator.hasNext()) {
				Entry<String, MerchantProduct> entryTemp = iterator.next();
				// MarketPrice is parsed from text on every call, and a value Double.parseDouble
				// cannot read throws NumberFormatException; with counts 2 and 1 at prices "12" and
				// "4" the result is 2*12 + 1*4 = 28.0.
				totalCash = totalCash + entryTemp.getValue().selectThisProductCount * Double.parseDouble(entryTemp.getValue().MarketPrice);
			}
		}

		return totalCash;
	}

	public Map<String, Map<String, MerchantProduct>> getmSelectBuyProductMap() {
		return mSelectBuyProductMap;
	}

	/**
	 * Replaces the map reference; adapters and total methods read the field on each call, so the
	 * new map is used from the next row binding on.
	 */
	public void setmSelectBuyProductMap(Map<String, Map<String, MerchantProduct>> mSelectBuyProductMap) {
		this.mSelectBuyProductMap = mSelectBuyProductMap;
	}

	/**
	 * 手机返回键
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// The back key is consumed on both down and up, and the screen closes on the down event
		// only; other keys take the normal dispatch path.
		boolean flag = true;

		switch (event.getKeyCode()) {
		case KeyEvent.KEYCODE_BACK:
			if (event.getAction() == KeyEvent.ACTION_DOWN) {
				finish();
				activityRightOut();
			}
			break;
		default:
			flag = super.dispatchKeyEvent(event);
			break;
		}

		return flag;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		mCommonReceiver.unRegister();
		// The mask view is hidden explicitly because it may still be showing if a product load was
		// in progress when the screen closed.
		masklayout.setVisibility(View.GONE);
		GLOBAL.MERCHANT_ORDER_ACTIVITY_DESTROYED = true;
		// Cleared only when the static still points at this object, so a newer instance created
		// before this one is destroyed keeps its reference.
		if (instance == this) {
			instance = null;
		}
	}

	/**
	 * Receives the category change sent by category row taps, the product count change action and
	 * the order success action; it lives from onCreate until onDestroy.
	 */
	private class CommonReceiver extends BroadcastReceiver {

		public void register() {
			IntentFilter filter = new IntentFilter();
			filter.addAction("cn.telnolio.telnolio.action.ORDER_CATEGORY_CHANGE_ACTION");
			filter.addAction("cn.telnolio.telnolio.action.ORDER_PRODUCT_NUMBER_CHANGE_ACTION");
			filter.addAction("cn.telnolio.telnolio.action.MERCHANT_ORDER_SUCCESS_ACTION");
			MerchantOrderActivity.this.registerReceiver(this, filter);
		}

		public void unRegister() {
			MerchantOrderActivity.this.unregisterReceiver(this);
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			// An order success closes this screen so the user does not return to the old cart.
			if (intent.getAction().equals("cn.telnolio.telnolio.action.MERCHANT_ORDER_SUCCESS_ACTION")) {
				finish();
			}
			if (intent.getAction().equals("cn.telnolio.telnolio.action.ORDER_CATEGORY_CHANGE_ACTION")) {
				// The selection fields are updated before the lookup, so a fetch started below
				// requests this category and add taps file products under it.
				mSelectedCategoryId = intent.getStringExtra("CategoryId");
				mSelectedCategoryName = intent.getStringExtra("CategoryName");

				if (mProductMap != null && mProductMap.containsKey(mSelectedCategoryId)) {

					// The cached list object itself becomes the product list, so the adapter then
					// reads directly from the cache entry.
					mMerchantProductList = mProductMap.get(mSelectedCategoryId);

					if (mMerchantProductList != null && mMerchantProductList.size() > 0) {
						mCategoryNameText.setVisibility(View.VISIBLE);
						mCategoryNameText.setText(mSelectedCategoryName);

						hideNoProductLayout();
					} else {

						mCategoryNameText.setVisibility(View.GONE);
						showNoProductLayout();
					}

					// 更新产品列表
					mProductListView.setAdapter(mProductAdapter);
					mProductAdapter.updateData(mMerchantProductList);
				} else {
					// No cache entry exists yet, so the products are fetched; mbMaskLayout was
					// cleared by the tap, so the common loading view is shown.
					GetMerchantProductByMerchantIdAndCategoryIdTask();
				}
			}
		}
	}

	/**
	 * Serves both lists, switching binding and row layout on mType; every item in mObjectList must
	 * be a MerchantCategory for the category type and a MerchantProduct for the product type, or
	 * the casts in getView fail.
	 */
	private class MerchantOrderAdapter extends BaseAdapter {
		private ArrayList<Object> mObjectList = new ArrayList<Object>();
		private ViewHolder holder = null;
		/**
		 * Index of the highlighted category row; it starts at 0 to match the category selected
		 * when the categories load.
		 */
		private int mCurrentSelectedItem = 0;
		private LayoutInflater mInflater;
		private int mType;
		private Context mContext;

		public MerchantOrderAdapter(Context context, int type, ArrayList<Object> objectList) {
			mInflater = LayoutInflater.from(context);
			mType = type;
			mObjectList = objectList;
			mContext = context;
		}

		public void updateData(ArrayList<Object> objectList) {
			// Keeps the given list by reference, so later appends to that list appear after the
			// next notify.
			mObjectList = objectList;
			notifyDataSetChanged();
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
		public View getView(final int position, View convertView, ViewGroup parent) {

			switch (mType) {
			case CATEGORY_TYPE:
				if (convertView == null) {
					holder = new ViewHolder();
					convertView = mInflater.inflate(R.layout.home_merchant_order_category_item, null);
					holder.frameLayout = ((RelativeLayout) convertView.findViewById(R.id.frame_layout));
					holder.leftFlag = ((LinearLayout) convertView.findViewById(R.id.left_flag));
					holder.categoryName = ((TextView) convertView.findViewById(R.id.tv_category_name));
					holder.totalCount = ((TextView) convertView.findViewById(R.id.tv_total_count));
					convertView.setTag(holder);
				} else {
					holder = (ViewHolder) convertView.getTag();
				}

				final MerchantCategory merchantCategory = (MerchantCategory) mObjectList.get(position);

				// The badge is read from the cart map on each bind, which is why the product
				// buttons notify the category adapter too.
				int currentCategoryTotalCount = caluSingleCategoryTotalCountByCategoryId(merchantCategory.CategoryId);

				if (currentCategoryTotalCount > 0) {
					holder.totalCount.setVisibility(View.VISIBLE);
					holder.totalCount.setText(currentCategoryTotalCount + "");
				} else {
					holder.totalCount.setVisibility(View.GONE);
				}

				holder.categoryName.setText(merchantCategory.CategoryName);

				if (mCurrentSelectedItem == position) {
					holder.frameLayout.setBackgroundColor(getResources().getColor(R.color.white));
					holder.leftFlag.setVisibility(View.VISIBLE);
				} else {
					holder.frameLayout.setBackgroundColor(getResources().getColor(R.color.gray1));
					holder.leftFlag.setVisibility(View.INVISIBLE);
				}

				// Listeners are set on every bind because rows are recycled, and each one must
				// capture this row's position and category.
				holder.frameLayout.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						changeSelected(position);

						Intent intent = new Intent("cn.telnolio.telnolio.action.ORDER_CATEGORY_CHANGE_ACTION");
						intent.putExtra("CategoryId", merchantCategory.CategoryId);
						intent.putExtra("CategoryName", merchantCategory.CategoryName);
						// Cleared before sending so any product fetch the receiver starts uses the
						// common loading view instead of the mask.
						mbMaskLayout = false;
						mContext.sendBroadcast(intent);
					}
				});

				break;
			case PRODUCT_TYPE:
				if (convertView == null) {
					holder = new ViewHolder();
					convertView = mInflater.inflate(R.layout.home_merchant_order_product_item, null);
					holder.photoImg = ((ImageView) convertView.findViewById(R.id.iv_photo));
					holder.merchantName = ((TextView) convertView.findViewById(R.id.tv_MerchantName));
					holder.marketPrice = ((TextView) convertView.findViewById(R.id.tv_MarketPrice));
					holder.purchaseQuantity = ((TextView) convertView.findViewById(R.id.tv_purchase_quantity));
					holder.declineBtn = ((ImageView) convertView.findViewById(R.id.iv_decline));
					holder.addBtn = ((ImageView) convertView.findViewById(R.id.iv_add));
					convertView.setTag(holder);
				} else {
					holder = (ViewHolder) convertView.getTag();
				}

				// Totals are recomputed on every product row bind, so any redraw of the product
				// list refreshes the bottom bar.
				mProductTotalCount = caluProductTotalCount();
				mProductTotalCash = caluProductTotalCash();

				tv_total_count.setText(mProductTotalCount + "");
				// This shows two decimal places, so the 28.0 above appears as "¥28.00". The initial
				// "¥0.00" text from initData stays until the first product row is bound.
				tv_total_cash.setText("\u00a5" + String.format("%.2f", mProductTotalCash));

				final MerchantProduct merchantProduct = (MerchantProduct) mObjectList.get(position);

				AQuery aq = new AQuery(convertView);
				// Loads the product image through AQuery with memory and file caching and a target
				// width of 100.
				aq.id(holder.photoImg).image(merchantProduct.ProductImage, true, true, 100, 0);
				holder.merchantName.setText(merchantProduct.Title);

				String price = merchantProduct.MarketPrice;
				holder.marketPrice.setText("\u00a5" + price);

				String purchasequantity = merchantProduct.Number;
				holder.purchaseQuantity.setText(purchasequantity);

				holder.addBtn.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						// The same product object sits in the cached product list and the cart
						// map, so both see the new count without copying.
						merchantProduct.selectThisProductCount = merchantProduct.selectThisProductCount + 1;
						mCategoryMenuAdapter.notifyDataSetChanged();

						// 更新产品订单列表
						Map<String, MerchantProduct> categoryMap = mSelectBuyProductMap.get(mSelectedCategoryId);

						if (categoryMap != null) {
							categoryMap.put(merchantProduct.Id, merchantProduct);
						} else {
							Map<String, MerchantProduct> singleCategoryMap = new HashMap<String, MerchantProduct>();
							singleCategoryMap.put(merchantProduct.Id, merchantProduct);
							mSelectBuyProductMap.put(mSelectedCategoryId, singleCategoryMap);
						}

						// Rebinding the product rows is what updates the row's count and the
						// bottom bar totals.
						notifyDataSetChanged();
					}
				});

				holder.declineBtn.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						// The count is floored at zero and the entry is left in the cart map,
						// where it then contributes nothing to totals or badges.
						if (merchantProduct.selectThisProductCount > 0) {
							merchantProduct.selectThisProductCount = merchantProduct.selectThisProductCount - 1;
						}

						notifyDataSetChanged();
						// 更新类别数目列表
						mCategoryMenuAdapter.notifyDataSetChanged();

					}
				});

				// The remove button and count appear only once at least one unit is chosen.
				if (merchantProduct.selectThisProductCount > 0) {
					holder.declineBtn.setVisibility(View.VISIBLE);
					holder.purchaseQuantity.setVisibility(View.VISIBLE);
					holder.purchaseQuantity.setText(merchantProduct.selectThisProductCount + "");
				} else {
					holder.purchaseQuantity.setVisibility(View.INVISIBLE);
					holder.declineBtn.setVisibility(View.INVISIBLE);
				}
				break;
			}

			return convertView;
		}

		private void changeSelected(int positon) {
			// Redraws only when the highlight actually moves, so tapping the selected category
			// again does not rebind the list.
			if (mCurrentSelectedItem != positon) {
				mCurrentSelectedItem = positon;
				// 更新listview
				notifyDataSetChanged();
			}
		}
	}

	/**
	 * category 与 product 列表项
	 */
	private final class ViewHolder {

		/**
		 * Category row views; a holder created by the product adapter leaves these null.
		 */
		public RelativeLayout frameLayout;
		public LinearLayout leftFlag;
		public TextView categoryName;
		public TextView totalCount;

		/**
		 * Product row views; a holder created by the category adapter leaves these null.
		 */
		public ImageView photoImg;
		public TextView merchantName;
		public TextView marketPrice;

		public ImageView declineBtn;
		public TextView purchaseQuantity;
		public ImageView addBtn;
	}
}
