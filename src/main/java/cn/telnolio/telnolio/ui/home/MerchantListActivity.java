/*
 * Shows a paged list of merchants for the saved city, filtered by a category id and a sort-type id
 * and optionally by a keyword. On a normal launch it first fetches the filter definitions, fills
 * the two drop-down menus and a two-slot filter list from them, and then loads page 0. When
 * launched with "isTiaoShi" it takes the filter list and keyword from the Intent and loads
 * directly. Pull-to-refresh, load-more, menu selections and keyword broadcasts all end in
 * GetMerchantListByCityIdTask, which appends each page to mOrderList for the inner adapter to
 * render. A request counter drops responses from loads that a later page-0 reload has replaced.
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
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.telnolio.telnolio.R;
import cn.telnolio.telnolio.db.sp.DBSP;
import cn.telnolio.telnolio.model.object.additional.Additional;
import cn.telnolio.telnolio.model.object.merchant.Merchant;
import cn.telnolio.telnolio.model.object.merchant.MerchantFilter;
import cn.telnolio.telnolio.model.object.merchant.SecondMerchantFilter;
import cn.telnolio.telnolio.task.api.merchant.GetMerchantFilterListTask;
import cn.telnolio.telnolio.task.api.merchant.GetMerchantListByCityIdTask;
import cn.telnolio.telnolio.task.common.AsyncTaskDelegate;
import cn.telnolio.telnolio.ui.common.base.BaseActivity;
import cn.telnolio.telnolio.ui.common.views.CommonTitleBar;
import cn.telnolio.telnolio.ui.common.views.MerchantSearchMenu;
import cn.telnolio.telnolio.ui.common.views.xlistview.XListView;
import cn.telnolio.telnolio.ui.mine.user.LoginActivity;
import cn.telnolio.telnolio.util.common.GLOBAL;
import cn.telnolio.telnolio.util.common.UTIL;
import cn.telnolio.telnolio.util.others.Logger;

import com.androidquery.AQuery;

import java.util.ArrayList;
import java.util.List;

/**
 * 商家列表
 * 
 */
public class MerchantListActivity extends BaseActivity implements
		XListView.IXListViewListener {
	protected static final String TAG = "MerchantListActivity";
	private LinearLayout sub_menu_category_layout;// 商家菜系
	private LinearLayout sub_menu_sort_type_layout;// 商家排序

	/** 标题栏 */
	private CommonTitleBar mTitlebar;
	/**
	 * Title text view taken from the title bar; initData overwrites it with one of two titles
	 * depending on the launch mode.
	 */
	private TextView tv_title_bar;

	/** 搜索按钮 */
	private ImageView iv_search;
	/** 蒙层 */
	private LinearLayout masklayout;
	/** 筛选条+切换按钮 */
	private LinearLayout filter_frame_layout;
	/**
	 * Title of the category menu, first set to the default filter name and then to each name
	 * chosen through the menu broadcast.
	 */
	private TextView tv_submenu_01;
	private TextView tv_submenu_02;
	/** 子菜单箭头 */
	private ImageView iv_submenu_01_arrow;
	private ImageView iv_submenu_02_arrow;
	/** 调适活动条 */
	private LinearLayout tiaoshi_header_layout;
	/** 商家列表 */
	private XListView mMerchantListView;
	/**
	 * Renders mOrderList directly, so every change to that list is followed by
	 * notifyDataSetChanged.
	 */
	private MerchantListViewAdapter mMerchantListViewAdapter;
	/** 商家菜系菜单 */
	private MerchantSearchMenu mMerchantCategoryMenu;
	/** 商家排序菜单 */
	private MerchantSearchMenu mMerchantSortTypeMenu;
	/** 商家菜系菜单 */
	private static final int SUB_MENU_CATEGORY_INDEX = 1;
	/** 商家排序菜单 */
	private static final int SUB_MENU_SORT_TYPE_INDEX = 2;

	/**
	 * Reassigned for every row in getView, so it only ever wraps the most recently bound row view.
	 */
	private AQuery aq_list;
	/**
	 * Zero-based page index sent with each list request. Every full reload resets it to 0,
	 * onLoadMore increments it, and a failed load-more decrements it again.
	 */
	private int GET_LIST_INDEX = 0;
	/** 列表请求序号，从第一页重新加载时递增 */
	private int mListRequestId = 0;
	/**
	 * Merchants gathered across all loaded pages. Successful responses append to it, and it is
	 * cleared before each page-0 reload.
	 */
	private List<Merchant> mOrderList = new ArrayList<Merchant>();
	/**
	 * Keyword sent with every list request. It comes from the Intent in tiaoshi mode or from the
	 * keyword broadcast, and it is reset to "" when a menu filter changes.
	 */
	private String KEYWORD = "";
	/** 菜系菜单默认名字 */
	private String mCategoryMenuDefaultName = "";
	/**
	 * Id of the first filter group, which becomes slot 0 of mParamFilterList. It is also passed
	 * through Integer.parseInt when saved, so it must be a numeric string.
	 */
	private String mCategoryMenuDefaultId;
	/** 排序菜单默认名字 */
	private String mSortTypeMenuDefaultName = "";
	private String mSortTypeMenuDefaultId;
	private List<SecondMerchantFilter> mCategoryMenuList = new ArrayList<SecondMerchantFilter>();
	private List<SecondMerchantFilter> mSortTypeMenuList = new ArrayList<SecondMerchantFilter>();
	/**
	 * Points at whichever of the two option lists was opened last; handleMerchantPopup reassigns
	 * it before creating or refreshing a menu.
	 */
	private List<SecondMerchantFilter> mMenuObjectList = new ArrayList<SecondMerchantFilter>();

	/** 总页数 */
	private int mTotalPages;
	/** 筛选条件列表（菜系的id和排序类型的id） */
	private ArrayList<String> mParamFilterList = new ArrayList<String>();
	/** 是否是调适活动过来 */
	private boolean mIsTiaoShi = false;
	/**
	 * Registered in onCreate and unregistered in onDestroy, so it only receives while this
	 * activity exists.
	 */
	private CommonReceiver mCommonReceiver;
	/** 是否是上拉加载或者下拉刷新 */
	private boolean mIsPullRefreshOrLoad = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Cleared while this activity is alive; onDestroy sets it back to true.
		GLOBAL.MERCHANT_LIST_ACTIVITY_DESTROYED = false;
		mContext = this;
		setContentView(R.layout.home_nearly_merchant_list);

		/** 注册广播接收器 */
		mCommonReceiver = new CommonReceiver();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter
				.addAction("cn.telnolio.telnolio.action.MERCHANT_LIST_SERACH_CHANGE_ACTION");
		intentFilter
				.addAction("cn.telnolio.telnolio.action.MERCHANT_KEYWORD_SERACH_ACTION");
		intentFilter.addAction("cn.telnolio.telnolio.action.MERCHANT_ORDER_SUCCESS_ACTION");
		intentFilter
				.addAction("cn.telnolio.telnolio.action.MERCHANT_LIST_MENU_FILTER_CHANGE_ACTION");
		registerReceiver(mCommonReceiver, intentFilter);

		// Order matters: initUI finds the views that initListener attaches to, and initData can
		// start a load that needs the adapter created in initUI.
		initUI();
		initListener();
		initData();
	}

	/**
	 * 初始化界面控件
	 */
	private void initUI() {
		mTitlebar = (CommonTitleBar) findViewById(R.id.merchant_list_titlebar);
		tv_title_bar = mTitlebar.getTitlebar();
		tv_title_bar.setText(R.string.titlebar_merchant_list);
		iv_search = mTitlebar.getRightBtn();

		masklayout = (LinearLayout) findViewById(R.id.masklayout);
		sub_menu_category_layout = (LinearLayout) findViewById(R.id.sub_menu_category_layout);
		sub_menu_sort_type_layout = (LinearLayout) findViewById(R.id.sub_menu_sort_type_layout);

		filter_frame_layout = (LinearLayout) findViewById(R.id.filter_frame_layout);
		tv_submenu_01 = (TextView) findViewById(R.id.tv_submenu_01);
		tv_submenu_02 = (TextView) findViewById(R.id.tv_submenu_02);
		iv_submenu_01_arrow = (ImageView) findViewById(R.id.iv_submenu_01_arrow);
		iv_submenu_02_arrow = (ImageView) findViewById(R.id.iv_submenu_02_arrow);

		tiaoshi_header_layout = (LinearLayout) findViewById(R.id.tiaoshi_header_layout);
		mMerchantListView = (XListView) findViewById(R.id.mMerchantListView);

		/** 开始时菜系和排序可见性都是隐藏等待着切换 */
		sub_menu_category_layout.setVisibility(View.GONE);
		sub_menu_sort_type_layout.setVisibility(View.GONE);
		filter_frame_layout.setVisibility(View.GONE);

		masklayout.setVisibility(View.GONE);

		// Both pull directions start enabled. onLoadMore turns load-more off at the last page, and
		// every full reload turns it back on.
		mMerchantListView.setPullLoadEnable(true);
		mMerchantListView.setPullRefreshEnable(true);
		mMerchantListView.setXListViewListener(this);
		mMerchantListViewAdapter = new MerchantListViewAdapter(this);
		mMerchantListView.setDivider(null);
		mMerchantListView.setAdapter(mMerchantListViewAdapter);
	}

	/**
	 * Chooses between the two startup paths. The keyword broadcast calls it again, so in normal
	 * mode a new keyword also refetches filters and resets both menus to their defaults.
	 */
	private void initData() {
		mIsTiaoShi = getIntent().getBooleanExtra("isTiaoShi", false);
		if (mIsTiaoShi) {
			tv_title_bar.setText(getResources().getString(
					R.string.titlebar_tiaoshihuoguo));
			tiaoshi_header_layout.setVisibility(View.VISIBLE);
			iv_search.setVisibility(View.GONE);
			/** 调适活动传过来的筛选条件 */
			mParamFilterList = getIntent().getStringArrayListExtra(
					"MerchantFilterList");
			Logger.d(TAG, "tiaoshi....mParamFilterList size="
					+ mParamFilterList.size());
			// Tiaoshi mode skips the filter fetch and loads at once with the filter list taken
			// from the Intent.
			initMerchantList(false);
		} else {
			tv_title_bar.setText(getResources().getString(
					R.string.titlebar_all_merchant));
			/** 获取商家列表筛选条件数据 */
			GetMerchantFilterListTask();
		}
	}

	/**
	 * The back area closes the screen with the right-out animation, and the search icon opens
	 * MerchantSearchActivity.
	 */
	private void initListener() {
		mTitlebar.setBackLayoutOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				activityRightOut();
			}
		});

		iv_search.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MerchantListActivity.this,
						MerchantSearchActivity.class);
				startActivity(intent);
				activityLeftIn();
			}
		});

		sub_menu_category_layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				/** 商家菜系子菜单处理 */
				handleMerchantPopup(SUB_MENU_CATEGORY_INDEX);
			}
		});
		sub_menu_sort_type_layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				/** 商家排序子菜单处理 */
				handleMerchantPopup(SUB_MENU_SORT_TYPE_INDEX);
			}
		});
	}

	/**
	 * 处理商家菜系和排序弹出菜单
	 * 
	 * @param menuType
	 *            1:菜系子菜单 2:排序子菜单
	 */
	private void handleMerchantPopup(int menuType) {
		// Each case first dismisses the other menu so that at most one drop-down is open. It then
		// creates its menu on the first tap, refreshes and re-shows it if hidden, or dismisses it
		// if showing. The arrow icon points up whenever the menu is shown.
		switch (menuType) {
		case SUB_MENU_CATEGORY_INDEX:// 商家菜系子菜单处理
			/** 同时只显示一个主菜单 */
			if (mMerchantSortTypeMenu != null
					&& mMerchantSortTypeMenu.isShowing()) {
				mMerchantSortTypeMenu.dismiss();
			}
			// mCategoryMenuList is replaced, not mutated, when filters load, so the current
			// reference is handed to the menu through updateMenu each time it is re-shown.
			mMenuObjectList = mCategoryMenuList;
			if (mMerchantCategoryMenu == null) {
				mMerchantCategoryMenu = new MerchantSearchMenu(mContext,
						mMenuObjectList, SUB_MENU_CATEGORY_INDEX);
				mMerchantCategoryMenu
						.setOnDismissListener(mCategoryMenuOnDismissListener);
				mMerchantCategoryMenu.update();
				// Anchored below the filter bar so the drop-down opens directly under the two menu
				// titles.
				mMerchantCategoryMenu.showAsDropDown(filter_frame_layout);
				/** 改变小图标 */
				iv_submenu_01_arrow
						.setBackgroundResource(R.drawable.icon_arrows_gray_up);
			} else {
				if (!mMerchantCategoryMenu.isShowing()) {
					// The dismiss listener is set again on every re-show; that listener resets the
					// arrow to point down however the menu closes.
					mMerchantCategoryMenu
							.setOnDismissListener(mCategoryMenuOnDismissListener);
					/**
					 * 若mMenuObjectList需要更新，主菜单需要先更新菜单对象 如果无需更新主菜单，也可以直接使用传入的对象更新其子菜单
					 */
					mMerchantCategoryMenu.updateMenu(mMenuObjectList);
					/** 仅需要更新要显示的二级菜单ID即可 */
					mMerchantCategoryMenu
							.updateSubMenuId(SUB_MENU_CATEGORY_INDEX);
					mMerchantCategoryMenu.update();
					mMerchantCategoryMenu.showAsDropDown(filter_frame_layout);
					/** 改变小图标 */
					iv_submenu_01_arrow
							.setBackgroundResource(R.drawable.icon_arrows_gray_up);
				} else {
					/** 改变小图标 */
					mMerchantCategoryMenu.dismiss();
					iv_submenu_01_arrow
							.setBackgroundResource(R.drawable.icon_arrows_gray_down);
				}
			}
			break;
		case SUB_MENU_SORT_TYPE_INDEX:// 商家排序子菜单处理
			/** 同时只显示一个主菜单 */
			if (mMerchantCategoryMenu != null
					&& mMerchantCategoryMenu.isShowing()) {
				mMerchantCategoryMenu.dismiss();
			}
			// Same toggle as the category case, but using the sort-type list, menu and arrow.
			mMenuObjectList = mSortTypeMenuList;
			if (mMerchantSortTypeMenu == null) {
				mMerchantSortTypeMenu = new MerchantSearchMenu(mContext,
						mMenuObjectList, SUB_MENU_SORT_TYPE_INDEX);
				mMerchantSortTypeMenu
						.setOnDismissListener(mSortTypeMenuOnDismissListener);
				mMerchantSortTypeMenu.update();
				mMerchantSortTypeMenu.showAsDropDown(filter_frame_layout);
				/** 改变小图标 */
				iv_submenu_02_arrow
						.setBackgroundResource(R.drawable.icon_arrows_gray_up);
			} else {
				if (!mMerchantSortTypeMenu.isShowing()) {
					mMerchantSortTypeMenu
							.setOnDismissListener(mSortTypeMenuOnDismissListener);
					mMerchantSortTypeMenu.updateMenu(mMenuObjectList);
					mMerchantSortTypeMenu
							.updateSubMenuId(SUB_MENU_SORT_TYPE_INDEX);
					mMerchantSortTypeMenu.update();
					mMerchantSortTypeMenu.showAsDropDown(filter_frame_layout);
					/** 改变小图标 */
					iv_submenu_02_arrow
							.setBackgroundResource(R.drawable.icon_arrows_gray_up);
				} else {
					mMerchantSortTypeMenu.dismiss();
					/** 改变小图标 */
					iv_submenu_02_arrow
							.setBackgroundResource(R.drawable.icon_arrows_gray_down);
				}
			}
			break;
		default:
			break;
		}
	}

	/**
	 * 按城市获取商家列表
	 */
	private void GetMerchantListByCityIdTask() {
		// The request id only advances for page-0 loads. For example, if a load-more runs under id
		// 2 and the user refreshes, the refresh takes id 3, and the late load-more response is
		// ignored because 2 != 3.
		if (GET_LIST_INDEX == 0) {
			mListRequestId++;
		}
		// Per-call copy of the id, compared against the live counter in both callbacks.
		final int requestId = mListRequestId;
		GetMerchantListByCityIdTask mGetMerchantListByCityIdTask = new GetMerchantListByCityIdTask(
				new AsyncTaskDelegate<List<Additional>>() {

					@Override
					public void willStart(AsyncTask<?, ?, ?> task) {
						showLoadingView();
					}

					@Override
					public void onSuccess(AsyncTask<?, ?, ?> task,
							List<Additional> result) {
						Logger.d(TAG, "GetMerchantListByCityIdTask...onSuccess...");
						// Stale responses return before touching the list or the loading state;
						// the newer request stops the spinners when it finishes.
						if (requestId != mListRequestId) {
							return;
						}
						try {
							if (result != null && result.size() != 0) {
								// Only the first element is read; it carries the success flag,
								// TotalPages, the merchant page and any error message.
								if (result.get(0).isSuccess) {
									/** 获取总页数 */
									mTotalPages = result.get(0).TotalPages;
									// Results are appended rather than replaced, which is why
									// every page-0 caller clears mOrderList first.
									for (int i = 0; i < result.get(0).MerchantlList
											.size(); i++) {
										mOrderList
												.add(result.get(0).MerchantlList
														.get(i));
									}
									Logger.d(TAG, "mOrderList size="
											+ mOrderList.size());
									mMerchantListViewAdapter
											.notifyDataSetChanged();
								} else {
									// request error
									UTIL.showToast(MerchantListActivity.this,
											dmw, dmh,
											result.get(0).message);
								}
							}
						} catch (Exception e) {
						}
						// Exceptions inside the block above are caught, so the pull indicators and
						// the mask are always released on a current response.
						onStopLoad();
						hideLoadingView();
					}

					@Override
					public void onFailed(AsyncTask<?, ?, ?> task,
							Throwable error, String msg) {
						Logger.d(TAG,
								"GetMerchantListByCityIdTask...onFailed...");
						if (requestId != mListRequestId) {
							return;
						}
						// A failed load-more moves the page back, so the next pull asks for the
						// same page. For example, if page 2 fails, GET_LIST_INDEX returns to 1 and
						// the next onLoadMore requests page 2 again. Load-more is re-enabled
						// because onLoadMore may have turned it off when it requested the last
						// page.
						if (GET_LIST_INDEX > 0) {
							GET_LIST_INDEX--;
							mMerchantListView.setPullLoadEnable(true);
						}
						onStopLoad();
						hideLoadingView();
						UTIL.showToast(MerchantListActivity.this, dmw,
								dmh,
								mContext.getString(R.string.err_get_data_failed));
					}
				});

		Logger.d(TAG, "cityId=" + DBSP.loadCityIdSpData(mContext)
				+ "mParamFilterList size=" + mParamFilterList.size());

		// City, longitude and latitude are read from DBSP at call time; the page size is fixed at
		// 20.
		mGetMerchantListByCityIdTask.start(mDB, mContext,
				DBSP.loadCityIdSpData(mContext), GET_LIST_INDEX, 20, KEYWORD,
				mParamFilterList, DBSP.loadLongitudeSpData(mContext),
				DBSP.loadLatitudeSpData(mContext));
	}

	/**
	 * 获取商家列表筛选条件(菜系列表、排序列表)
	 */
	private void GetMerchantFilterListTask() {
		GetMerchantFilterListTask mGetMerchantFilterListTask = new GetMerchantFilterListTask(
				new AsyncTaskDelegate<List<Additional>>() {

					@Override
					public void willStart(AsyncTask<?, ?, ?> task) {
						showLoadingView();
					}

					@Override
					public void onSuccess(AsyncTask<?, ?, ?> task,
							List<Additional> result) {
						// Whatever happens inside this block, including a caught exception, the
						// list load after it still runs.
						try {
							if (result != null && result.size() != 0) {
								if (result.get(0).isSuccess) {
									// The filter bar becomes visible only when a successful filter
									// response arrives.
									filter_frame_layout
											.setVisibility(View.VISIBLE);
									sub_menu_category_layout
											.setVisibility(View.VISIBLE);
									sub_menu_sort_type_layout
											.setVisibility(View.VISIBLE);
									/** 取出菜系和排序类型两个筛选项 */
									MerchantFilter categoryFilter = result
											.get(0).MerchantFilterList.get(0);
									// The first MerchantFilter is treated as the category group
									// and the second as the sort group; their names become the
									// default menu titles.
									MerchantFilter sortTypeFilter = result
											.get(0).MerchantFilterList.get(1);
									mCategoryMenuDefaultName = categoryFilter.Name;
									mSortTypeMenuDefaultName = sortTypeFilter.Name;
									tv_submenu_01
											.setText(mCategoryMenuDefaultName);
									tv_submenu_02
											.setText(mSortTypeMenuDefaultName);
									Logger.d(TAG, "InitSubMenuTitle01="
											+ mCategoryMenuDefaultName
											+ ", InitSubMenuTitle02="
											+ mSortTypeMenuDefaultName);

									Logger.d(TAG,
											"MerchantFilter01.Id="
													+ categoryFilter.Id
													+ ", MerchantFilter02.Id="
													+ sortTypeFilter.Id);


									/** 设置菜系选项列表 */
									mCategoryMenuList = categoryFilter.SecondMerchantFilters;
									/** 设置排序类型选项列表 */
									mSortTypeMenuList = sortTypeFilter.SecondMerchantFilters;

									Logger.d(TAG,
											"mCategoryMenuList size="
													+ mCategoryMenuList.size()
													+ ", mSortTypeMenuList size="
													+ mSortTypeMenuList.size());

									for (int i = 0; i < mCategoryMenuList
											.size(); i++) {
										Logger.d(TAG, "category menu="
												+ mCategoryMenuList.get(i).Id);
									}
									for (int i = 0; i < mSortTypeMenuList
											.size(); i++) {
										Logger.d(TAG, "sortType menu="
												+ mSortTypeMenuList.get(i).Id);
									}

									/**
									 * 以下是第一次获取筛选条件时候的处理 以默认的两个筛选条件获取相对应的商家列表信息数据
									 */
									mCategoryMenuDefaultId = categoryFilter.Id;
									// The two group ids act as the default filter values for the
									// first list load.
									mSortTypeMenuDefaultId = sortTypeFilter.Id;
									/** 保存默认筛选的商家菜系 */
									DBSP.saveMerchantCategorySpData(mContext,
											Integer.parseInt(mCategoryMenuDefaultId));

									/** 以下是作为条件值传给后台做筛选的数据准备 */
									if (mParamFilterList != null
											&& mParamFilterList.size() > 0) {
										mParamFilterList.clear();
									}
									Logger.d(TAG,
											"mCategoryMenuDefaultId="
													+ mCategoryMenuDefaultId
													+ ", mSortTypeMenuDefaultId="
													+ mSortTypeMenuDefaultId);
									// After the clear, the list holds exactly [categoryId,
									// sortTypeId]. The menu broadcast later replaces slot 0 or 1
									// in place, which depends on both slots existing.
									mParamFilterList
											.add(mCategoryMenuDefaultId);
									mParamFilterList.add(mSortTypeMenuDefaultId);
									Logger.d(
											TAG,
											"XXXXXXXXXXXXX==mParamFilterList size="
													+ mParamFilterList.size());
									
								}
							}
						} catch (Exception e) {
							
						}
						/** 获取了筛选条件就获取一次商家列表数据 */
						initMerchantList(false);
					}

					@Override
					public void onFailed(AsyncTask<?, ?, ?> task,
							Throwable error, String msg) {
						// A failed filter fetch still loads merchants, using mParamFilterList as
						// it stands, which is empty on the first launch.
						initMerchantList(false);
					}
				});
		mGetMerchantFilterListTask.start(mDB, mContext);
	}

	/**
	 * 显示加载动画(上拉加载或下拉刷新时不显示)
	 */
	private void showLoadingView() {
		// During pull-to-refresh or load-more, the XListView header or footer shows progress
		// instead of the full-screen mask.
		if(!mIsPullRefreshOrLoad)
		{
			masklayout.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * 隐藏加载动画
	 */
	private void hideLoadingView() {
		// Reads the same flag as showLoadingView, so a load that showed the mask also hides it
		// when it finishes.
		if(!mIsPullRefreshOrLoad)
		{
			masklayout.setVisibility(View.GONE);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Logger.d(TAG, "onDestroy...");
		// Pairs with the registerReceiver call in onCreate.
		unregisterReceiver(mCommonReceiver);
		GLOBAL.MERCHANT_LIST_ACTIVITY_DESTROYED = true;
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// The back key is consumed on both down and up, but finish runs only on the down event;
		// other keys use the default dispatch.
		boolean ret = false;
		int keyCode = event.getKeyCode();
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			if (event.getAction() == KeyEvent.ACTION_DOWN) {
				finish();
				activityRightOut();
			}
			ret = true;
			break;
		default:
			ret = super.dispatchKeyEvent(event);
			break;
		}
		return ret;
	}

	/**
	 * 商家分类菜单隐藏的时候的监听事件处理
	 */
	private PopupWindow.OnDismissListener mCategoryMenuOnDismissListener = new PopupWindow.OnDismissListener() {

		// Runs whenever the category menu is dismissed, by any path, so the arrow always ends up
		// pointing down.
		@Override
		public void onDismiss() {
			/** 实现小图标切换 */
			iv_submenu_01_arrow
					.setBackgroundResource(R.drawable.icon_arrows_gray_down);
		}
	};

	/**
	 * 商家排序弹出框隐藏时候的监听事件处理
	 */
	private PopupWindow.OnDismissListener mSortTypeMenuOnDismissListener = new PopupWindow.OnDismissListener() {

		// Same arrow reset for the sort-type menu.
		@Override
		public void onDismiss() {
			/** 实现小图标切换 */
			iv_submenu_02_arrow
					.setBackgroundResource(R.drawable.icon_arrows_gray_down);
		}
	};

	/**
	 * 条件获取商家列表数据(调适过来的商家列表处理跟平时的筛选处理方式不同)
	 * 
	 */
	private void initMerchantList(boolean isPullRefreshOrLoad) {
		// Stores the flag that the show and hide mask methods read when the load starts and ends.
		mIsPullRefreshOrLoad = isPullRefreshOrLoad;
		if (mIsTiaoShi) {
			/** 以模糊搜索的关键字 */
			KEYWORD = getIntent().getStringExtra("KEYWORD");
			GetMerchantListByCityIdTask();
		} else {
			/** 以筛选条件的关键字 */
			Logger.d(TAG, "search...keyword=" + KEYWORD);
			// Resetting to page 0 before the request makes GetMerchantListByCityIdTask advance the
			// request id, so older responses are dropped.
			GET_LIST_INDEX = 0;
			mOrderList.clear();
			mMerchantListViewAdapter.notifyDataSetChanged();
			GetMerchantListByCityIdTask();
		}
	}

	/**
	 * Holder for one row's views, stored as the row view's tag so recycled rows skip findViewById.
	 */
	public final class ListData {
		public LinearLayout root_layout_frame; 
		public ImageView iv_photo;
		public ImageView iv_li;
		public ImageView iv_takeout;
		public ImageView iv_arrow_right;
		public TextView tv_MerchantName;
		public TextView tv_PerCapitaConsumption;
		public TextView tv_JuLi;
		public TextView tv_MerchantCategory; 
	}	
	
	
	/**
	 * Reads mOrderList directly, so the row count always matches the merchants loaded so far.
	 */
	public class MerchantListViewAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		public MerchantListViewAdapter(Context context) {
			this.mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return mOrderList.size();
		}

		@Override
		public Object getItem(int arg0) {
			return mOrderList.get(arg0);
		}

		@Override
		public long getItemId(int arg0) {
			// Uses the position as the id; rows carry no stable id.
			return arg0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ListData holderGrid = null;
			// A new row is inflated only when there is no recycled view to reuse; a fresh row
			// starts with the takeout icon hidden.
			if (convertView == null) {
				holderGrid = new ListData();
				convertView = mInflater.inflate(
						R.layout.home_nearly_merchant_list_item, null);
	            holderGrid.root_layout_frame = (LinearLayout) convertView.findViewById(R.id.root_layout_frame);
				holderGrid.iv_photo = (ImageView) convertView
						.findViewById(R.id.iv_photo);
				holderGrid.iv_li = (ImageView) convertView
						.findViewById(R.id.iv_li);
				holderGrid.iv_takeout = (ImageView) convertView
						.findViewById(R.id.iv_takeout);
				holderGrid.iv_arrow_right = (ImageView) convertView
						.findViewById(R.id.iv_arrow_right);

				holderGrid.tv_MerchantName = (TextView) convertView
						.findViewById(R.id.tv_MerchantName);
				holderGrid.tv_PerCapitaConsumption = (TextView) convertView
						.findViewById(R.id.tv_PerCapitaConsumption);
				holderGrid.tv_JuLi = (TextView) convertView
						.findViewById(R.id.tv_JuLi);
				holderGrid.tv_MerchantCategory = (TextView) convertView
						.findViewById(R.id.tv_MerchantCategory);
				holderGrid.iv_takeout.setVisibility(View.GONE);
				convertView.setTag(holderGrid);
			} else {
				holderGrid = (ListData) convertView.getTag();
			}

			aq_list = new AQuery(convertView);
			// Any other failure in this block leaves the remaining fields of this row as
			// they were. The view is still returned.
			try {
				Merchant obj = mOrderList.get(position);
				String takeout = obj.IsTakeout;
				// IsTakeout "" hides the icon, "0" shows the merchant icon and "1" shows the
				// takeout icon. Any other number leaves whatever image the recycled view already
				// had.
				if (!"".equals(takeout)) {
					holderGrid.iv_takeout.setVisibility(View.VISIBLE);
					if (Integer.parseInt(takeout) == 0) {
						holderGrid.iv_takeout
								.setImageResource(R.drawable.ic_merchant);
					} else if (Integer.parseInt(takeout) == 1) {
						holderGrid.iv_takeout
								.setImageResource(R.drawable.ic_takeout);

					}
				} else {
					holderGrid.iv_takeout.setVisibility(View.GONE);
				}
				// AQuery loads the image with memory and file caching, a target width of 100 and
				// no fallback resource.
				aq_list.id(holderGrid.iv_photo).image(obj.MerchantImage, true,
						true, 100, 0);
				holderGrid.tv_MerchantName.setText((obj.MerchantName));
				try {
					// The float is cut to an int for display, so "58.9" is shown as "人均:￥58/人"; a
					// non-numeric value blanks the field.
					Float perCapitaConsumptionFloat = Float
							.parseFloat(obj.PerCapitaConsumption);
					holderGrid.tv_PerCapitaConsumption.setText("人均:￥"
							+ perCapitaConsumptionFloat.intValue() + "/人");
				} catch (NumberFormatException e) {
					holderGrid.tv_PerCapitaConsumption.setText("");
				}
				// JuLi is read in metres, shown whole. Values above 1000 are shown in km with
				// one decimal, for example 1500 becomes "1.5km". Exactly 1000 stays "1000m".
				try {
					double distance = Double.parseDouble(obj.JuLi);
					// The whole metres are cut from the value before the check, so 999.7 is shown
					// as "999m" and 1000.5 cuts to 1000 and is shown as "1000m".
					long ai = (long) distance;
					if(ai>1000){
						distance= distance /1000;//换算单位
						String distanceStr = String.format("%.1f", distance);//保留1位小数点
						holderGrid.tv_JuLi.setText(distanceStr + "km");
					}else{
						holderGrid.tv_JuLi.setText(ai+"m");
					}
				} catch (NumberFormatException e) {
					holderGrid.tv_JuLi.setText("");
				}

				holderGrid.tv_MerchantCategory.setText((obj.MerchantCategory));  
				// The merchant rides on the row's tag, so the shared click listener reads
				// whichever merchant the recycled row shows now.
				holderGrid.root_layout_frame.setTag(obj);
				/**点击进入商家下单页，未登录则跳转登录页*/
				holderGrid.root_layout_frame.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v)
					{
						Intent intent;
						Merchant obj = (Merchant) v.getTag();
						// A stored user id of "0" sends the user to LoginActivity. Any other id
						// opens MerchantOrderActivity with the merchant's id and name.
						if(DBSP.loadUserIdSpData(mContext).equals("0")){
							intent = new Intent(MerchantListActivity.this, LoginActivity.class);
						}else{
							intent = new Intent(MerchantListActivity.this,
									MerchantOrderActivity.class);
							intent.putExtra("MerchantId", obj.MerchantId);
							intent.putExtra("MerchantName",obj.MerchantName);
						}
						startActivity(intent);
						activityLeftIn();			
					}});
			} catch (Exception e) {
			}
			return convertView;
		}

	}

	private class CommonReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context mContext, Intent intent) {
			// Handles three actions: an order success closes this list, a keyword search restarts
			// the data flow, and a menu choice reloads with one filter slot replaced.
			if (intent.getAction().equals(
					"cn.telnolio.telnolio.action.MERCHANT_ORDER_SUCCESS_ACTION")) {
				finish();
			} else if (intent.getAction().equals(
					"cn.telnolio.telnolio.action.MERCHANT_KEYWORD_SERACH_ACTION")) {
				// The keyword is stored before initData runs. In normal mode the filter refetch
				// keeps this keyword; in tiaoshi mode initMerchantList replaces it with the
				// Intent's keyword.
				KEYWORD = intent
						.getStringExtra("KEYWORD");
				Logger.d(TAG,
						"onReceive...MERCHANT_KEYWORD_SERACH_ACTION...KEYWORD="
								+ KEYWORD);
				GET_LIST_INDEX = 0;
				mOrderList.clear();
				mMerchantListViewAdapter.notifyDataSetChanged();
				mMerchantListView.setPullLoadEnable(true);
				initData();
			} else if (intent.getAction().equals(
					"cn.telnolio.telnolio.action.MERCHANT_LIST_MENU_FILTER_CHANGE_ACTION")) {
				Logger.d(TAG,
						"onReceive...MERCHANT_LIST_MENU_FILTER_CHANGE_ACTION");
				// SubMenuId "1" replaces slot 0 (category) and "2" replaces slot 1 (sort type);
				// any other value leaves the filters unchanged but still reloads.
				String SubMenuId = intent
						.getStringExtra("SubMenuId");
				String Filters = intent
						.getStringExtra("Filters");
				String Name = intent.getStringExtra("Name");
				
				Logger.d(
						TAG,
						"SubMenuId=" + SubMenuId + ", Filters=" + Filters
								+ ", Name=" + Name);
				
				/** 更新子菜单标题状态 */
				if (SubMenuId.equals("1")) {
					/** 设置菜系子菜单标题 */
					tv_submenu_01.setText(Name);
					/** 设置筛选发生变动的商家筛选条件 */
					mParamFilterList.set(0, Filters);
				} else if (SubMenuId.equals("2")) {
					/** 设置排序子菜单标题 */
					tv_submenu_02.setText(Name);
					/** 设置筛选发生变动的商家筛选条件 */
					mParamFilterList.set(1, Filters);
				}

				/** 打印出最新的筛选条件 */
				if (mParamFilterList.size() > 0) {
					for (int i = 0; i < mParamFilterList.size(); i++) {
						Logger.d(TAG, "mParamFilterList=" + mParamFilterList.get(i));
					}
				}

				// A full reload from page 0: the list is emptied, load-more is enabled again and
				// the keyword is cleared, so a menu choice ends any keyword search.
				GET_LIST_INDEX = 0;
				mOrderList.clear();
				mMerchantListViewAdapter.notifyDataSetChanged();
				mMerchantListView.setPullLoadEnable(true);
				KEYWORD = "";
				GetMerchantListByCityIdTask();
			}
		}
	}

	@Override
	public void onRefresh() {
		// Pulling down reloads page 0 into an emptied list, with load-more on again.
		mIsPullRefreshOrLoad = true;
		GET_LIST_INDEX = 0;
		mOrderList.clear();
		mMerchantListViewAdapter.notifyDataSetChanged();
		mMerchantListView.setPullLoadEnable(true);
		GetMerchantListByCityIdTask();
	}

	@Override
	public void onLoadMore() {
		// For example, with mTotalPages 3: from index 0 it requests page 1; from index 1 it
		// requests page 2 and turns load-more off; at index 2 it only stops the footer. When
		// mTotalPages is still 0, any index passes the first check and nothing is requested.
		mIsPullRefreshOrLoad = true;
		 if (GET_LIST_INDEX >= mTotalPages - 1) {
			 mMerchantListView.setPullLoadEnable(false);
			 onStopLoad();
			 return;
		 }
		 GET_LIST_INDEX++;
		 GetMerchantListByCityIdTask();

		 if (GET_LIST_INDEX > mTotalPages - 1) {
		 GET_LIST_INDEX = mTotalPages - 1;
		 }

		 // Load-more is turned off as soon as the last page has been requested, before its
		 // response arrives.
		 if (GET_LIST_INDEX == mTotalPages - 1) {
			 mMerchantListView.setPullLoadEnable(false);
		 }
	}

    /**
     * Stops both the header and footer animations whichever one started, and sets the refresh-time
     * label from a string resource.
     */
    private void onStopLoad() {
    	mMerchantListView.stopRefresh();
    	mMerchantListView.stopLoadMore();
    	mMerchantListView.setRefreshTime(getString(R.string.xlistview_footer_hint_last_time));
    }
}
