/*
 * Runs the app's main screen as four tabs, switched by showing one content layout and hiding the
 * others rather than by swapping fragments. Each bottom-menu tap sets mViewPagerId, restyles the
 * menu and calls initTabTask, which loads the chosen tab's data only when need_reload is set or
 * its list is empty. Startup runs a chain of requests: initData, then GetUnfinishedTask, then a
 * merchant-count request by coordinates or by city id, then initTabTask. Tab 1 loads home adverts
 * and then preferred merchants, tab 2 chains gift adverts of types 1 to 3, tab 3 pages through
 * orders in an XListView, and tab 4 reloads the head image. A broadcast receiver reacts to login,
 * logout and city changes, and mUIHandler drives both banner auto-scroll loops and stores location
 * updates.
 */
package cn.telnolio.telnolio.ui.main;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.telnolio.telnolio.R;
import cn.telnolio.telnolio.db.sp.DBSP;
import cn.telnolio.telnolio.model.object.additional.Additional;
import cn.telnolio.telnolio.model.object.advert.Advert;
import cn.telnolio.telnolio.model.object.order.OrderDetail;
import cn.telnolio.telnolio.task.api.advert.GetHomeAdvertTask;
import cn.telnolio.telnolio.task.api.advert.GetPreferredMerchantTask;
import cn.telnolio.telnolio.task.api.gift_advert.GetGiftAdvertTask;
import cn.telnolio.telnolio.task.api.merchant.GetMerchantCountByCityIdTask;
import cn.telnolio.telnolio.task.api.merchant.GetMerchantCountByCoordinatesTask;
import cn.telnolio.telnolio.task.api.notice.GetUnreadNoticeCountByUserIdTask;
import cn.telnolio.telnolio.task.api.order.GetOrderListTask;
import cn.telnolio.telnolio.task.api.task.GetUnfinishedTask;
import cn.telnolio.telnolio.task.api.user.GetUserInfoTask;
import cn.telnolio.telnolio.task.common.AsyncTaskDelegate;
import cn.telnolio.telnolio.ui.common.base.BaseActivity;
import cn.telnolio.telnolio.ui.common.base.BaseApplication;
import cn.telnolio.telnolio.ui.common.views.CircleImageView;
import cn.telnolio.telnolio.ui.common.views.PreferredMerchantItemStyle;
import cn.telnolio.telnolio.ui.common.views.xlistview.XListView;
import cn.telnolio.telnolio.ui.gift.GiftDetailActivity;
import cn.telnolio.telnolio.ui.gift.GiftListActivity;
import cn.telnolio.telnolio.ui.gift.GiftSearchActivity;
import cn.telnolio.telnolio.ui.gift.GiftTicketMyTicketOrderActivity;
import cn.telnolio.telnolio.ui.gift.GiftTicketOnlineActivity;
import cn.telnolio.telnolio.ui.home.HotCityListActivity;
import cn.telnolio.telnolio.ui.home.MerchantDetailActivity;
import cn.telnolio.telnolio.ui.home.MerchantListActivity;
import cn.telnolio.telnolio.ui.home.TaskActivity;
import cn.telnolio.telnolio.ui.mine.favorite.FavoriteListActivity;
import cn.telnolio.telnolio.ui.mine.gift.GiftOrderListActivity;
import cn.telnolio.telnolio.ui.mine.message.MessageActivity;
import cn.telnolio.telnolio.ui.mine.setting.SettingActivity;
import cn.telnolio.telnolio.ui.mine.user.LoginActivity;
import cn.telnolio.telnolio.ui.mine.user.UserInfoActivity;
import cn.telnolio.telnolio.ui.order.OrderDetailActivity;
import cn.telnolio.telnolio.util.common.UI;
import cn.telnolio.telnolio.util.common.UTIL;
import cn.telnolio.telnolio.util.others.CommonUtil;
import cn.telnolio.telnolio.util.others.Logger;

import com.androidquery.AQuery;

import java.util.ArrayList;
import java.util.List;

/**
 * Also acts as the pull-to-refresh and load-more listener of the tab 3 XListView, so onRefresh and
 * onLoadMore below are called from that list.
 */
@SuppressLint("HandlerLeak")
public class MainTabActivity extends BaseActivity implements XListView.IXListViewListener {
	/**
	 * Used only as the log tag in the tab 3 adapter.
	 */
	private static final String TAG = "MainTabActivity";

	/**
	 * View references are bound once in initUI and stay null before that, so initListener, the
	 * receiver and every request callback need initUI to have run first.
	 */
	private ImageView iv_search_btn, iv_everyday_task, iv_order_get_bean, iv_hot_pot;
	private RelativeLayout user_photo_area_layout, option_ticket_order_layout;
	private RelativeLayout option_02_layout, option_03_layout, option_04_layout, option_05_layout;
	private TextView tv_title_bar, tv_city_name;
	private CircleImageView iv_tab_04_user_head_image;
	private ViewPager vp_tab01_banner, vp_tab02_banner;
	private ImageView iv_menu_top, iv_menu_new, iv_menu_find, iv_menu_local;
	private TextView tv_menu_top, tv_menu_new, tv_menu_find, tv_menu_local;
	private TextView tv_user_available_integral, tv_user_phone, tv_login;
	private TextView iv_notice_unread_count;
	private LinearLayout menu_top_layout, menu_new_layout, menu_search_layout, menu_local_layout;
	private LinearLayout tab01_content_layout, tab02_content_layout, tab03_content_layout, tab04_content_layout;
	private LinearLayout masklayout;
	private LinearLayout vp_tab01_banner_indexLayout, vp_tab02_banner_indexLayout;// 图片轮换圆点轮换
	private LinearLayout PreferredMerchantListArea, no_order_data_layout;
	private ImageView iv_tab02_image01, iv_tab02_image02, iv_tab02_image05, iv_tab02_image06;
	private XListView mTab03ListView;

	/**
	 * Registered in onCreate and unregistered in onDestroy, so broadcasts reach this screen only
	 * while it exists.
	 */
	private CommonReceiver mCommonReceiver;
	/**
	 * Replaced with a new AQuery bound to the row view on every getView call.
	 */
	private AQuery aq_list;

	/**
	 * Reads mTab03OrderList directly, so every change to that list must be followed by
	 * notifyDataSetChanged.
	 */
	private Tab03ListViewAdapter mTab03ListViewAdapter;// 扫码赚米豆的Tab的内容列表适配器

	/**
	 * Zero-based page index for the order list. onLoadMore increments it, a failed page decrements
	 * it, reloads and logout reset it to 0, and hideTab03ListViewFooter clamps it to the last
	 * page.
	 */
	private int GET_ORDER_LIST_INDEX = 0;
	/**
	 * Generation counter for order list requests, bumped only when a page-0 request starts. Each
	 * request captures the value, and its callbacks return early if it has changed. Example: a
	 * reload starts generation 2 while a generation-1 page is still pending, so the late
	 * generation-1 reply is dropped.
	 */
	private int mTab03ListRequestId = 0;
	/**
	 * Time of the last back press that showed the exit toast. The initial 0 makes the first press
	 * always show the toast, because the current time minus 0 is above 2000.
	 */
	private long exitTime = 0;
	/**
	 * Selected tab, 1 to 4. It starts at 1, so initUI shows the home tab, and a tap on the tab
	 * already selected does nothing.
	 */
	private int mViewPagerId = 1;
	private BaseApplication mApp;
	/**
	 * Used only by switchFragment.
	 */
	private FrameLayout mFragmentContainer;

	/**
	 * Read later by the adapter's getCount and by Tab01OnPageChangeListener, so it must hold the
	 * size of the advert list behind the current adapter.
	 */
	private int mTab01BannerPageCount = 0;// 轮播页面个数
	private int mTab02BannerPageCount = 0;// 轮播页面个数

	/**
	 * Holds the PreferredMerchantItemStyle rows shown on tab 1; an empty list makes initTabTask
	 * reload the tab.
	 */
	private List<Object> mTab01PreferredMerchantList = new ArrayList<Object>();
	/**
	 * The three gift-advert responses are stored whole. Their emptiness decides whether
	 * initTabTask reloads tab 2 and how far the gift request chain runs.
	 */
	private List<Additional> mTab02GiftType1List = new ArrayList<Additional>();
	private List<Additional> mTab02GiftType2List = new ArrayList<Additional>();
	private List<Additional> mTab02GiftType3List = new ArrayList<Additional>();
	private List<OrderDetail> mTab03OrderList = new ArrayList<OrderDetail>();// 扫码赚米豆的Tab的内容列表数据

	// 上拉加载,下拉刷新的总页数从服务器反馈回来
	private int mTotalPages;
	// 上拉加载,下拉刷新标记,如果是上拉或者下拉,true,其它false
	private boolean mIsPullRefreshOrLoad = false;

	// Clear of BaseApplication's messages 0 to 2 (MSG_LOCATING is 2), which come to the same handler.
	private final int UI_EVENT_NEXT_TAB_01_BANNER = 4;
	private final int UI_EVENT_NEXT_TAB_02_BANNER = 3;

	/**
	 * Handles two kinds of message on one handler: location updates from BaseApplication, and the
	 * two banner auto-advance loops, which differ only by message code and ViewPager.
	 */
	@SuppressLint("HandlerLeak")
	Handler mUIHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// The coordinates are stored as strings built by concatenating the current values of
			// mApp with an empty string.
			case BaseApplication.MSG_UPDATE_CURRENT_LOCATION:// LOCATION
				// A city chosen by hand keeps its name; the coordinates are saved in either mode.
				if (DBSP.IsLocationModeSpData(mContext)) {
					DBSP.saveCityNameSpData(mContext, mApp.mCurrentCity);
				}
				DBSP.saveLatitudeSpData(mContext, mApp.mCurrentLatitude + "");
				DBSP.saveLongitudeSpData(mContext, mApp.mCurrentLongitude + "");
				break;
			case UI_EVENT_NEXT_TAB_01_BANNER:
				try {
					// Moves one page forward. For more than one advert the adapter count is
					// Integer.MAX_VALUE, so the pager keeps advancing, and the page listener maps
					// each position back onto a dot with pos % count. Any exception is swallowed,
					// so the reschedule below still runs.
					if (vp_tab01_banner.getCurrentItem() < Integer.MAX_VALUE) {
						vp_tab01_banner.setCurrentItem(vp_tab01_banner.getCurrentItem() + 1);
					}
				} catch (Exception ex) {
				}
				// Reschedules itself every 4 seconds whatever happened above. The loop therefore
				// runs from onCreate until onDestroy removes its pending message.
				mUIHandler.sendEmptyMessageDelayed(UI_EVENT_NEXT_TAB_01_BANNER, 4 * 1000);
				break;
			// The same loop for the tab 2 banner, on its own message code and with the same
			// 4-second period.
			case UI_EVENT_NEXT_TAB_02_BANNER:
				try {
					if (vp_tab02_banner.getCurrentItem() < Integer.MAX_VALUE) {
						vp_tab02_banner.setCurrentItem(vp_tab02_banner.getCurrentItem() + 1);
					}
				} catch (Exception ex) {
				}
				// Rescheduled unconditionally, like the tab 1 loop; onDestroy removes the pending
				// message to end it.
				mUIHandler.sendEmptyMessageDelayed(UI_EVENT_NEXT_TAB_02_BANNER, 4 * 1000);
				break;
			}
		}
	};

	/**
	 * When true, initTabTask refetches the current tab even if its data is loaded. initData,
	 * onRefresh and the tab 3 broadcast set it to true, while menu taps and the tab 2 broadcast
	 * set it to false. Nothing resets it after a load finishes.
	 */
	private boolean need_reload = false;

	/**
	 * Order matters: mContext is set before anything reads it, the layout is inflated before
	 * initUI looks up views, and initUI runs before initListener and initData, whose listeners and
	 * callbacks write to those views.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.mContext = this;
		setContentView(R.layout.main_tab);

		mApp = (BaseApplication) getApplication();

		// A missing network only triggers a warning toast; every request below still starts.
		boolean isNetworkConnected = CommonUtil.isNetworkConnected(this);

		if (!isNetworkConnected) {
			Toast.makeText(this, getResources().getString(R.string.err_network), Toast.LENGTH_LONG).show();
		}

		mCommonReceiver = new CommonReceiver();
		mCommonReceiver.register();

		// AQ must exist before initUI, which uses it to load the head image.
		AQ = new AQuery(mContext);

		initUI();
		initListener();
		// Hands mUIHandler to mApp.startLocation; location messages that reach this handler are
		// stored by its first case.
		mApp.startLocation(mUIHandler);
		initData();
		// Both banner loops start here with a 4-second delay and then reschedule themselves from
		// the handler.
		mUIHandler.sendEmptyMessageDelayed(UI_EVENT_NEXT_TAB_01_BANNER, 4 * 1000);
		mUIHandler.sendEmptyMessageDelayed(UI_EVENT_NEXT_TAB_02_BANNER, 4 * 1000);
	}

	/**
	 * Binds every view and sets the logged-out look of the header (points, phone and unread badge
	 * hidden, login text shown) until GetUserInfoTask in onResume replaces it.
	 */
	private void initUI() {

		iv_everyday_task = (ImageView) findViewById(R.id.iv_everyday_task);
		iv_hot_pot = (ImageView) findViewById(R.id.iv_hot_pot);
		iv_order_get_bean = (ImageView) findViewById(R.id.iv_order_get_bean);

		user_photo_area_layout = (RelativeLayout) findViewById(R.id.user_photo_area_layout);
		option_02_layout = (RelativeLayout) findViewById(R.id.option_02_layout);
		option_03_layout = (RelativeLayout) findViewById(R.id.option_03_layout);
		option_04_layout = (RelativeLayout) findViewById(R.id.option_04_layout);
		option_05_layout = (RelativeLayout) findViewById(R.id.option_05_layout);
		option_ticket_order_layout = (RelativeLayout) findViewById(R.id.option_ticket_order_layout);

		masklayout = (LinearLayout) findViewById(R.id.masklayout);
		vp_tab01_banner_indexLayout = (LinearLayout) findViewById(R.id.vp_tab01_banner_indexLayout);
		vp_tab02_banner_indexLayout = (LinearLayout) findViewById(R.id.vp_tab02_banner_indexLayout);

		tab01_content_layout = (LinearLayout) findViewById(R.id.tab01_content_layout);
		tab02_content_layout = (LinearLayout) findViewById(R.id.tab02_content_layout);
		tab03_content_layout = (LinearLayout) findViewById(R.id.tab03_content_layout);
		tab04_content_layout = (LinearLayout) findViewById(R.id.tab04_content_layout);

		PreferredMerchantListArea = (LinearLayout) findViewById(R.id.PreferredMerchantListArea);
		mTab03ListView = (XListView) findViewById(R.id.lv_list);
		no_order_data_layout = (LinearLayout) findViewById(R.id.no_order_data_layout);

		menu_top_layout = (LinearLayout) findViewById(R.id.menu_top_layout);
		menu_new_layout = (LinearLayout) findViewById(R.id.menu_new_layout);
		menu_search_layout = (LinearLayout) findViewById(R.id.menu_search_layout);
		menu_local_layout = (LinearLayout) findViewById(R.id.menu_local_layout);

		tv_title_bar = (TextView) findViewById(R.id.tv_title_bar);
		tv_city_name = (TextView) findViewById(R.id.tv_city_name);
		iv_tab_04_user_head_image = (CircleImageView) findViewById(R.id.iv_tab_04_user_head_image);

		vp_tab01_banner = (ViewPager) findViewById(R.id.vp_tab01_banner);
		vp_tab02_banner = (ViewPager) findViewById(R.id.vp_tab02_banner);

		iv_search_btn = (ImageView) findViewById(R.id.iv_search_btn);

		iv_menu_top = (ImageView) findViewById(R.id.iv_menu_top);
		iv_menu_new = (ImageView) findViewById(R.id.iv_menu_new);
		iv_menu_find = (ImageView) findViewById(R.id.iv_menu_find);
		iv_menu_local = (ImageView) findViewById(R.id.iv_menu_local);

		tv_menu_top = (TextView) findViewById(R.id.tv_menu_top);
		tv_menu_new = (TextView) findViewById(R.id.tv_menu_new);
		tv_menu_find = (TextView) findViewById(R.id.tv_menu_find);
		tv_menu_local = (TextView) findViewById(R.id.tv_menu_local);

		iv_notice_unread_count = (TextView) findViewById(R.id.iv_notice_unread_count);
		tv_user_available_integral = (TextView) findViewById(R.id.tv_user_available_integral);
		tv_user_phone = (TextView) findViewById(R.id.tv_user_phone);
		tv_login = (TextView) findViewById(R.id.tv_login);

		iv_tab02_image01 = (ImageView) findViewById(R.id.iv_tab02_image01);
		iv_tab02_image02 = (ImageView) findViewById(R.id.iv_tab02_image02);
		iv_tab02_image05 = (ImageView) findViewById(R.id.iv_tab02_image05);
		iv_tab02_image06 = (ImageView) findViewById(R.id.iv_tab02_image06);

		iv_notice_unread_count.setVisibility(View.INVISIBLE);
		tv_user_available_integral.setVisibility(View.INVISIBLE);
		tv_user_phone.setVisibility(View.INVISIBLE);
		tv_login.setVisibility(View.VISIBLE);

		masklayout.setVisibility(View.GONE);

		// AQuery image load from the stored head image URL with memory and file cache on and a
		// target width of 80. R.drawable.ic_user_head is the fallback.
		AQ.id(iv_tab_04_user_head_image).image(DBSP.loadUserHeadImageSpData(mContext), true, true, 80, R.drawable.ic_user_head);

		// setMenuItemBgColor(1) makes the tab 1 layout visible, and the next line hides it again,
		// so the home tab stays blank until GetPreferredMerchantTask shows it after its data
		// arrives.
		setMenuItemBgColor(mViewPagerId);
		tab01_content_layout.setVisibility(View.INVISIBLE);

		// Both pull gestures start enabled. Load-more is turned off by hideTab03ListViewFooter on
		// the last page and back on by each reload from page 0.
		mTab03ListView.setPullLoadEnable(true);
		mTab03ListView.setPullRefreshEnable(true);
		mTab03ListView.setXListViewListener(this);
		mTab03ListViewAdapter = new Tab03ListViewAdapter(this);
		mTab03ListView.setDivider(null);
		mTab03ListView.setAdapter(mTab03ListViewAdapter);

		mFragmentContainer = (FrameLayout) findViewById(R.id.fragment_container);

	}

	/**
	 * need_reload is set first so that the initTabTask ending the startup chain refetches the
	 * current tab even when its data is already loaded. The city-change broadcasts rerun this
	 * method.
	 */
	private void initData() {
		need_reload = true;
		GetUnfinishedTask();
	}

	/**
	 * The four menu handlers share one pattern. Each acts only when the tab changes, sets
	 * need_reload to false so that the new tab loads only if its data is empty, then restyles the
	 * menu and calls initTabTask.
	 */
	private void initListener() {
		menu_top_layout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mViewPagerId != 1) {
					mViewPagerId = 1;
					setMenuItemBgColor(mViewPagerId);
					need_reload = false;
					initTabTask();
				}
			}
		});

		menu_new_layout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mViewPagerId != 2) {
					mViewPagerId = 2;
					setMenuItemBgColor(mViewPagerId);
					need_reload = false;
					initTabTask();
				}
			}
		});

		menu_search_layout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mViewPagerId != 3) {
					mViewPagerId = 3;
					setMenuItemBgColor(mViewPagerId);
					need_reload = false;
					initTabTask();
				}
			}
		});

		menu_local_layout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mViewPagerId != 4) {
					mViewPagerId = 4;
					setMenuItemBgColor(mViewPagerId);
					// Opening tab 4 clears the pull flag, so the loading mask shows and hides
					// again on the other tabs.
					mIsPullRefreshOrLoad = false;
					need_reload = false;
					initTabTask();
				}
			}
		});

		// The search button is visible only on tab 2, as set by setMenuItemBgColor.
		iv_search_btn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MainTabActivity.this, GiftSearchActivity.class);
				startActivity(intent);
				activityLeftIn();
			}
		});

		// Each gift shortcut opens GiftListActivity with a CATEGORY_ID literal and a TITLE taken
		// from a string resource.
		iv_tab02_image01.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MainTabActivity.this, GiftListActivity.class);
				intent.putExtra("CATEGORY_ID", "TODAY");
				intent.putExtra("TITLE", getString(R.string.txt_gift_category_01));
				startActivity(intent);
				activityLeftIn();
			}
		});

		iv_tab02_image02.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MainTabActivity.this, GiftListActivity.class);
				intent.putExtra("CATEGORY_ID", "77");
				intent.putExtra("TITLE", getString(R.string.txt_gift_category_02));
				startActivity(intent);
				activityLeftIn();
			}
		});

		// This shortcut opens the online ticket screen with no extras.
		iv_tab02_image05.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MainTabActivity.this, GiftTicketOnlineActivity.class);
				startActivity(intent);
				activityLeftIn();
			}
		});

		iv_tab02_image06.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MainTabActivity.this, GiftListActivity.class);
				intent.putExtra("CATEGORY_ID", "BRAND");
				intent.putExtra("TITLE", getString(R.string.txt_gift_category_06));
				startActivity(intent);
				activityLeftIn();
			}
		});

		// Login gate shared by several options: a stored user id of "0" sends the user to
		// LoginActivity, and any other value opens the target screen.
		user_photo_area_layout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent;
				if (DBSP.loadUserIdSpData(mContext).equals("0")) {
					intent = new Intent(MainTabActivity.this, LoginActivity.class);
				} else {
					intent = new Intent(MainTabActivity.this, UserInfoActivity.class);
				}
				startActivity(intent);
				activityLeftIn();
			}
		});

		iv_everyday_task.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent;
				if (DBSP.loadUserIdSpData(mContext).equals("0")) {
					intent = new Intent(MainTabActivity.this, LoginActivity.class);
				} else {
					intent = new Intent(MainTabActivity.this, TaskActivity.class);
				}
				startActivity(intent);
				activityLeftIn();

			}
		});

		iv_order_get_bean.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MainTabActivity.this, MerchantListActivity.class);
				startActivity(intent);
				activityLeftIn();
			}
		});

		// Writes the merchant category to storage before startActivity, and passes a fixed filter
		// list plus the isTiaoShi and KEYWORD extras to MerchantListActivity.
		iv_hot_pot.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MainTabActivity.this, MerchantListActivity.class);
				ArrayList<String> filters = new ArrayList<String>();
				filters.add("0");
				filters.add("7");
				intent.putExtra("isTiaoShi", true);
				intent.putExtra("KEYWORD", "tiaoshi");
				DBSP.saveMerchantCategorySpData(MainTabActivity.this, 10);
				intent.putStringArrayListExtra("MerchantFilterList", filters);
				startActivity(intent);
				activityLeftIn();
			}
		});

		option_02_layout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent;
				if (DBSP.loadUserIdSpData(mContext).equals("0")) {
					intent = new Intent(MainTabActivity.this, LoginActivity.class);
				} else {
					intent = new Intent(MainTabActivity.this, MessageActivity.class);
				}
				startActivity(intent);
				activityLeftIn();
			}
		});

		option_03_layout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent;
				if (DBSP.loadUserIdSpData(mContext).equals("0")) {
					intent = new Intent(MainTabActivity.this, LoginActivity.class);
				} else {
					intent = new Intent(MainTabActivity.this, GiftOrderListActivity.class);
				}
				startActivity(intent);
				activityLeftIn();
			}
		});

		// Logged-in users reach the favorites list with a fixed CATEGORY_ID and a title from
		// resources.
		option_04_layout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent;
				if (DBSP.loadUserIdSpData(mContext).equals("0")) {
					intent = new Intent(MainTabActivity.this, LoginActivity.class);
				} else {
					intent = new Intent(MainTabActivity.this, FavoriteListActivity.class);
					intent.putExtra("CATEGORY_ID", "30");
					intent.putExtra("TITLE", getString(R.string.txt_gift_category_04));
				}
				startActivity(intent);
				activityLeftIn();
			}
		});

		// Settings has no login gate.
		option_05_layout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent;
				intent = new Intent(MainTabActivity.this, SettingActivity.class);
				startActivity(intent);
				activityLeftIn();
			}
		});

		option_ticket_order_layout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent;
				if (DBSP.loadUserIdSpData(mContext).equals("0")) {
					intent = new Intent(MainTabActivity.this, LoginActivity.class);
				} else {
					intent = new Intent(MainTabActivity.this, GiftTicketMyTicketOrderActivity.class);
				}
				startActivity(intent);
				activityLeftIn();
			}
		});

		// Opens the city list with activityRightOut rather than the activityLeftIn transition used
		// by the other buttons.
		tv_city_name.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MainTabActivity.this, HotCityListActivity.class);
				startActivity(intent);
				activityRightOut();
			}
		});

		// A tap on the loading mask hides it at once, even while a request is still running.
		masklayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				masklayout.setVisibility(View.GONE);
			}
		});
	}

	/**
	 * Listens for nine app actions. onReceive tests each one with separate if statements rather
	 * than else-if, so LOGIN_ACTION runs both its own block and the combined login/register block
	 * at the end.
	 */
	private class CommonReceiver extends BroadcastReceiver {
		public void register() {
			IntentFilter filter = new IntentFilter();
			filter.addAction("cn.telnolio.telnolio.action.CHANGE_HOT_CITY_ACTION");
			filter.addAction("cn.telnolio.telnolio.action.LOCATION_HOT_CITY_ACTION");
			filter.addAction("cn.telnolio.telnolio.action.LOGIN_ACTION");
			filter.addAction("cn.telnolio.telnolio.action.REGISTER_SUCCESS_ACTION");
			filter.addAction("cn.telnolio.telnolio.action.LOGOUT_ACTION");
			filter.addAction("cn.telnolio.telnolio.action.MAIN_TAB_ACCOUNT_PHOTO_UPDATED_ACTION");

			filter.addAction("cn.telnolio.telnolio.action.GOTO_MAIN_TAB_03_ACTION");
			filter.addAction("cn.telnolio.telnolio.action.GOTO_MAIN_TAB_02_ACTION");
			filter.addAction("cn.telnolio.telnolio.action.UPDATE_MAIN_TAB_TASK_ACTION");
			registerReceiver(this, filter);
		}

		public void unRegister() {
			unregisterReceiver(this);
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			// Both city actions rerun the whole startup chain with need_reload set to true.
			if (intent.getAction().equals("cn.telnolio.telnolio.action.CHANGE_HOT_CITY_ACTION")) {
				initData();
			}

			if (intent.getAction().equals("cn.telnolio.telnolio.action.LOCATION_HOT_CITY_ACTION")) {
				initData();
			}

			// Reruns only the chain after initData. need_reload keeps its current value, so the
			// final initTabTask reloads the current tab only if need_reload is still true or the
			// tab is empty.
			if (intent.getAction().equals("cn.telnolio.telnolio.action.UPDATE_MAIN_TAB_TASK_ACTION")) {
				GetUnfinishedTask();
			}

			// The combined block further down also reloads the head image and resets the order
			// list for this action.
			if (intent.getAction().equals("cn.telnolio.telnolio.action.LOGIN_ACTION")) {
				AQ.id(iv_tab_04_user_head_image).image(DBSP.loadUserHeadImageSpData(mContext), true, true, 80, R.drawable.ic_user_head);
				UTIL.showToast(MainTabActivity.this, dmw, dmh, "登陆成功!");
			}

			if (intent.getAction().equals("cn.telnolio.telnolio.action.MAIN_TAB_ACCOUNT_PHOTO_UPDATED_ACTION")) {
				AQ.id(iv_tab_04_user_head_image).image(DBSP.loadUserHeadImageSpData(mContext), true, true, 80, R.drawable.ic_user_head);
				UTIL.showToast(MainTabActivity.this, dmw, dmh, "头像更换成功!");
			}

			// Clearing the list and the page index leaves tab 3 empty, so its next display reloads
			// it through the empty-list test in initTabTask.
			if (intent.getAction().equals("cn.telnolio.telnolio.action.LOGOUT_ACTION")) {
				AQ.id(iv_tab_04_user_head_image).image(R.drawable.ic_user_head);
				UTIL.showToast(MainTabActivity.this, dmw, dmh, "退出账号!");
				GET_ORDER_LIST_INDEX = 0;
				mTab03OrderList.clear();
				mTab03ListViewAdapter.notifyDataSetChanged();
			}

			// Unlike a menu tap, this switches even when tab 2 is already shown. With need_reload
			// false, it loads only if the type 1 gift list is empty.
			if (intent.getAction().equals("cn.telnolio.telnolio.action.GOTO_MAIN_TAB_02_ACTION")) {
				mViewPagerId = 2;
				setMenuItemBgColor(mViewPagerId);
				need_reload = false;
				initTabTask();
			}
			// Sets need_reload to true, so the order list always restarts from page 0.
			if (intent.getAction().equals("cn.telnolio.telnolio.action.GOTO_MAIN_TAB_03_ACTION")) {
				mViewPagerId = 3;
				setMenuItemBgColor(mViewPagerId);
				need_reload = true;
				initTabTask();
			}

			// Reloads the order list from page 0 whichever tab is showing. Resetting the index to
			// 0 makes GetOrderListTask bump the request id, so replies to earlier requests are
			// ignored.
			if (intent.getAction().equals("cn.telnolio.telnolio.action.LOGIN_ACTION") || intent.getAction().equals("cn.telnolio.telnolio.action.REGISTER_SUCCESS_ACTION")) {
				AQ.id(iv_tab_04_user_head_image).image(DBSP.loadUserHeadImageSpData(mContext), true, true, 80, R.drawable.ic_user_head);
				GET_ORDER_LIST_INDEX = 0;
				mTab03OrderList.clear();
				mTab03ListViewAdapter.notifyDataSetChanged();
				GetOrderListTask();
				mTab03ListView.setPullLoadEnable(true);
			}
		}

	}

	/**
	 * Requests page GET_ORDER_LIST_INDEX, 20 orders per page, for the stored user and appends the
	 * reply to mTab03OrderList. Only page-0 requests start a new generation, so load-more pages
	 * share the generation of the reload they follow.
	 */
	private void GetOrderListTask() {
		if (GET_ORDER_LIST_INDEX == 0) {
			mTab03ListRequestId++;
		}
		final int requestId = mTab03ListRequestId;
		// willStart hides the empty-state layout; only onFailed shows it again, when no order is listed.
		GetOrderListTask listTask = new GetOrderListTask(new AsyncTaskDelegate<List<Additional>>() {
			public void willStart(android.os.AsyncTask<?, ?, ?> asyncTask) {
				no_order_data_layout.setVisibility(View.GONE);
				showLoadingLayout();
			}

			public void onSuccess(AsyncTask<?, ?, ?> asyncTask, List<Additional> e) {
				// A reply from an earlier generation changes nothing, not even the spinners or the
				// mask.
				if (requestId != mTab03ListRequestId) {
					return;
				}
				try {
					// A reply that is null, empty or has isSuccess false on its first element
					// rolls the page index back, so the next load-more asks for the same page
					// again. Example: a failed page 2 sets the index to 1, and the next onLoadMore
					// asks for page 2 again.
					if (e == null || e.size() == 0 || !e.get(0).isSuccess) {
						if (GET_ORDER_LIST_INDEX > 0) {
							GET_ORDER_LIST_INDEX--;
						}
					} else {
						// The page count of this reply clamps the index and ends load-more on the
						// last page. The orders are appended, so callers that want a fresh list
						// must clear mTab03OrderList first.
						mTotalPages = e.get(0).TotalPages;
						// Must run after mTotalPages is set from this reply, because the clamp
						// reads it.
						hideTab03ListViewFooter();
						for (int i = 0; i < e.get(0).OrderDetailList.size(); i++) {
							mTab03OrderList.add(e.get(0).OrderDetailList.get(i));
						}
						mTab03ListViewAdapter.notifyDataSetChanged();
					}
				} catch (Exception ex) {

				}
				// Both spinners stop and the mask hides even when the try block threw.
				onStopLoad();
				hideLoadingLayout();
			}

			public void onFailed(AsyncTask<?, ?, ?> asyncTask, Throwable t, String errMsg) {
				if (requestId != mTab03ListRequestId) {
					return;
				}
				// The same roll-back as a failure-shaped reply; page 0 stays at 0.
				if (GET_ORDER_LIST_INDEX > 0) {
					GET_ORDER_LIST_INDEX--;
				}
				onStopLoad();
				hideLoadingLayout();
				if (mTab03OrderList.size() == 0) {
					no_order_data_layout.setVisibility(View.VISIBLE);
				}
			}
		});
		// No request starts when the stored user id is "", so neither willStart nor any callback
		// runs in that case.
		if (!DBSP.loadUserIdSpData(mContext).equals("")) {
			listTask.start(mDB, mContext, DBSP.loadUserIdSpData(mContext), GET_ORDER_LIST_INDEX, 20);
		}
	}

	/**
	 * Builds the tab 1 banner from the first response element's AdvertList and then always
	 * continues with GetPreferredMerchantTask, which makes the home tab visible.
	 */
	private void GetHomeAdvertTask() {
		GetHomeAdvertTask listTask = new GetHomeAdvertTask(new AsyncTaskDelegate<List<Additional>>() {
			public void willStart(android.os.AsyncTask<?, ?, ?> asyncTask) {
				showLoadingLayout();
			}

			public void onSuccess(AsyncTask<?, ?, ?> asyncTask, List<Additional> e) {
				try {
					if (e == null || e.size() == 0) {
					} else {
						List<Advert> dataList = e.get(0).AdvertList;

						// Set before the new adapter is installed; the adapter's getCount and the
						// page listener read this field at call time.
						mTab01BannerPageCount = dataList.size();

						if (mTab01BannerPageCount > 0) {

							// Two adverts get a second copy of each view so adjacent pages never share one.
							ImageView[] mViewPagerImgArray = new ImageView[mTab01BannerPageCount == 2 ? 4 : mTab01BannerPageCount];
							ImageView[] mPageArray = null;
							vp_tab01_banner_indexLayout.removeAllViews();
							if (mTab01BannerPageCount > 0) {
								// Page数组
								mPageArray = new ImageView[mTab01BannerPageCount];

								// There is one dot per advert, not per view: 2 adverts give 4
								// views but 2 dots.
								for (int i = 0; i < mTab01BannerPageCount; i++) {
									mPageArray[i] = new ImageView(mContext);
									mPageArray[i].setImageDrawable(getResources().getDrawable(R.drawable.page));
									mPageArray[i].setLayoutParams(UI.getLinearLayoutPararmWHRT(dmw, dmh, 10, 10, 10, 0));
									// Page数组赋值拼装到Layout上
									vp_tab01_banner_indexLayout.addView(mPageArray[i]);
								}
								// The first dot starts highlighted to match page 0 of the new
								// adapter.
								mPageArray[0].setImageDrawable(getResources().getDrawable(R.drawable.page_now));
							}

							LayoutInflater mLi = LayoutInflater.from(mContext);
							// View i shows advert i % count. Example: 2 adverts give 4 views
							// showing adverts 0, 1, 0, 1, and 3 adverts give 3 views.
							View[] storeviews = new View[mViewPagerImgArray.length];
							for (int i = 0; i < storeviews.length; i++) {
								storeviews[i] = mLi.inflate(R.layout.home_banner_item, null);
								mViewPagerImgArray[i] = (ImageView) storeviews[i].findViewById(R.id.iv_photo);
								AQ.id(mViewPagerImgArray[i]).image(dataList.get(i % mTab01BannerPageCount).ImageUrl, true, true);

								// The advert is kept on the view's tag, so the shared click
								// handler reads it from the clicked view.
								mViewPagerImgArray[i].setTag(dataList.get(i % mTab01BannerPageCount));

								mViewPagerImgArray[i].setOnClickListener(new OnClickListener() {
									@Override
									public void onClick(View v) {
										// A non-empty MerchantId opens the merchant screen,
										// otherwise a non-empty GiftId opens the gift screen; with
										// neither, the click does nothing.
										Advert obj = (Advert) v.getTag();
										Intent intent = null;
										if (obj.MerchantId != null && !obj.MerchantId.equals("")) {
											intent = new Intent(MainTabActivity.this, MerchantDetailActivity.class);
											intent.putExtra("MerchantId", obj.MerchantId);
										} else if (obj.GiftId != null && !obj.GiftId.equals("")) {
											intent = new Intent(MainTabActivity.this, GiftDetailActivity.class);
											intent.putExtra("GiftId", obj.GiftId);
										}
										if (intent != null) {
											startActivity(intent);
											overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
										}
									}
								});
							}

							final ArrayList<View> views = new ArrayList<View>();
							for (int i = 0; i < storeviews.length; i++) {
								views.add(storeviews[i]);
							}

							PagerAdapter mPagerAdapter = new PagerAdapter() {
								@Override
								public boolean isViewFromObject(View view, Object object) {
									return view == object;
								}

								@Override
								public int getCount() {
									// More than one advert gives an effectively endless pager; a
									// single advert gives one page with no wrapping. A count of 0
									// never reaches here because of the size check above.
									return mTab01BannerPageCount > 1 ? Integer.MAX_VALUE : mTab01BannerPageCount;
								}

								// Left empty on purpose: the reused views stay attached, and
								// instantiateItem detaches one itself when it needs it again.
								@Override
								public void destroyItem(View arg0, int arg1, Object arg2) {
								}

								@Override
								public Object instantiateItem(View arg0, int arg1) {
									// Each view is reused for every position
									// that maps onto it. A view still attached is detached before
									// being re-added, because a View cannot have two parents.
									// With 3 views, position 7 reuses views.get(7 % 3), which
									// is views.get(1).
									if (views.get(arg1 % views.size()).getParent() != null) {
										((ViewPager) arg0).removeView(views.get(arg1 % views.size()));
									}
									((ViewPager) arg0).addView(views.get(arg1 % views.size()), 0);
									return views.get(arg1 % views.size());
								}
							};

							vp_tab01_banner.setAdapter(mPagerAdapter);
							// The listener receives the dot array built above and highlights one
							// dot per selected page.
							vp_tab01_banner.setOnPageChangeListener(new Tab01OnPageChangeListener(mPageArray));
						} else {
							// No adverts: the dots of an earlier banner are removed.
							vp_tab01_banner_indexLayout.removeAllViews();
						}
					}
				} catch (Exception ex) {

				}

				hideLoadingLayout();
				// The preferred-merchant request always follows the home adverts, on success or
				// failure. The home tab content is made visible when it comes back.
				GetPreferredMerchantTask();
			}

			public void onFailed(AsyncTask<?, ?, ?> asyncTask, Throwable t, String errMsg) {
				hideLoadingLayout();
				GetPreferredMerchantTask();
			}
		});
		// Starts with only the database and context; the request takes no city or user argument
		// here.
		listTask.start(mDB, mContext);
	}

	/**
	 * Appends one preferred-merchant row per advert of the reply. It adds without clearing, so it
	 * relies on initTabTask having emptied the list and the area before the chain started.
	 */
	private void GetPreferredMerchantTask() {
		GetPreferredMerchantTask listTask = new GetPreferredMerchantTask(new AsyncTaskDelegate<List<Additional>>() {
			public void willStart(android.os.AsyncTask<?, ?, ?> asyncTask) {

			}

			public void onSuccess(AsyncTask<?, ?, ?> asyncTask, List<Additional> e) {
				try {
					if (e == null || e.size() == 0) {
					} else {
						// Rows are added only for a non-empty reply; an exception while building
						// them leaves the rows already added in place.
						setTab01ListDataAndStyle(e);
					}
				} catch (Exception ex) {

				}
				// Shown even when the preferred-merchant response was empty or failed to parse, as in
				// onFailed.
				tab01_content_layout.setVisibility(View.VISIBLE);
				hideLoadingLayout();
			}

			public void onFailed(AsyncTask<?, ?, ?> asyncTask, Throwable t, String errMsg) {
				tab01_content_layout.setVisibility(View.VISIBLE);
				hideLoadingLayout();
			}
		});
		listTask.start(mDB, mContext);
	}

	/**
	 * First link of the tab 2 chain: type 1 fills the banner, then type 2 runs only if its list is
	 * empty, and type 3 only if its list is empty. Example: after a full first load, a refresh
	 * fetches type 1 alone and shows the tab at once, because the type 2 list is non-empty.
	 */
	private void GiftAdvertTaskType1() {
		GetGiftAdvertTask listTask = new GetGiftAdvertTask(new AsyncTaskDelegate<List<Additional>>() {
			public void willStart(android.os.AsyncTask<?, ?, ?> asyncTask) {
				showLoadingLayout();
			}

			public void onSuccess(AsyncTask<?, ?, ?> asyncTask, List<Additional> e) {
				try {
					if (e == null || e.size() == 0) {
					} else {
						setTab02ListDataAndStyle(e, 1);
					}
				} catch (Exception ex) {

				}
				hideLoadingLayout();
				// The chain stops here once type 2 is already loaded and shows the tab itself.
				if (mTab02GiftType2List.size() <= 0) {
					GiftAdvertTaskType2();
				} else {
					tab02_content_layout.setVisibility(View.VISIBLE);
				}
			}

			public void onFailed(AsyncTask<?, ?, ?> asyncTask, Throwable t, String errMsg) {
				hideLoadingLayout();

				if (mTab02GiftType2List.size() <= 0) {
					GiftAdvertTaskType2();
				} else {
					tab02_content_layout.setVisibility(View.VISIBLE);
				}
			}
		});
		// The string argument selects the gift-advert type: "1", "2" and "3" in the three links of
		// the chain.
		listTask.start(mDB, mContext, "1");
	}

	/**
	 * Second link: fills the three shortcut images, then continues to type 3 only if that list is
	 * empty.
	 */
	private void GiftAdvertTaskType2() {
		GetGiftAdvertTask listTask = new GetGiftAdvertTask(new AsyncTaskDelegate<List<Additional>>() {
			public void willStart(android.os.AsyncTask<?, ?, ?> asyncTask) {
				showLoadingLayout();
			}

			public void onSuccess(AsyncTask<?, ?, ?> asyncTask, List<Additional> e) {
				try {
					if (e == null || e.size() == 0) {
					} else {
						setTab02ListDataAndStyle(e, 2);
					}
				} catch (Exception ex) {

				}
				hideLoadingLayout();
				if (mTab02GiftType3List.size() <= 0) {
					GiftAdvertTaskType3();
				} else {
					tab02_content_layout.setVisibility(View.VISIBLE);
				}
			}

			public void onFailed(AsyncTask<?, ?, ?> asyncTask, Throwable t, String errMsg) {
				hideLoadingLayout();
				if (mTab02GiftType3List.size() <= 0) {
					GiftAdvertTaskType3();
				} else {
					tab02_content_layout.setVisibility(View.VISIBLE);
				}
			}
		});
		listTask.start(mDB, mContext, "2");
	}

	/**
	 * Last link: fills the brand shortcut image.
	 */
	private void GiftAdvertTaskType3() {
		GetGiftAdvertTask listTask = new GetGiftAdvertTask(new AsyncTaskDelegate<List<Additional>>() {
			public void willStart(android.os.AsyncTask<?, ?, ?> asyncTask) {
				showLoadingLayout();
			}

			public void onSuccess(AsyncTask<?, ?, ?> asyncTask, List<Additional> e) {
				try {
					if (e == null || e.size() == 0) {
					} else {
						setTab02ListDataAndStyle(e, 3);
					}
				} catch (Exception ex) {

				}

				// The gift tab becomes visible at the end of the chain, whether the last
				// request succeeded or failed. A chain that stops early, at a type already
				// loaded, makes the tab visible itself.
				tab02_content_layout.setVisibility(View.VISIBLE);
				hideLoadingLayout();
			}

			public void onFailed(AsyncTask<?, ?, ?> asyncTask, Throwable t, String errMsg) {
				tab02_content_layout.setVisibility(View.VISIBLE);
				hideLoadingLayout();
			}
		});
		listTask.start(mDB, mContext, "3");
	}

	/**
	 * Its reply is not used; both callbacks only set the city label and choose the next request
	 * from the location-mode flag.
	 */
	private void GetUnfinishedTask() {
		GetUnfinishedTask listTask = new GetUnfinishedTask(new AsyncTaskDelegate<List<Additional>>() {
			public void willStart(android.os.AsyncTask<?, ?, ?> asyncTask) {

			}

			public void onSuccess(AsyncTask<?, ?, ?> asyncTask, List<Additional> e) {
				try {
					if (e == null || e.size() == 0) {
					} else {
					}
				} catch (Exception ex) {

				}
				tv_city_name.setText(DBSP.loadCityNameSpData(mContext));
				if (DBSP.IsLocationModeSpData(mContext)) {
					GetMerchantCountByCoordinatesTask();
				} else {
					GetMerchantCountByCityIdTask();
				}
			}

			public void onFailed(AsyncTask<?, ?, ?> asyncTask, Throwable t, String errMsg) {
				if (DBSP.IsLocationModeSpData(mContext)) {
					// In location mode a failure shows a fixed prompt text instead of the stored
					// city name.
					tv_city_name.setText("切换城市");
					GetMerchantCountByCoordinatesTask();
				} else {
					tv_city_name.setText(DBSP.loadCityNameSpData(mContext));
					GetMerchantCountByCityIdTask();
				}
			}
		});
		listTask.start(mDB, mContext, DBSP.loadUserIdSpData(mContext));
	}

	/**
	 * The reply is not used; both outcomes call initTabTask, which ends the startup chain.
	 */
	private void GetMerchantCountByCityIdTask() {
		GetMerchantCountByCityIdTask listTask = new GetMerchantCountByCityIdTask(new AsyncTaskDelegate<List<Additional>>() {
			public void willStart(android.os.AsyncTask<?, ?, ?> asyncTask) {

			}

			public void onSuccess(AsyncTask<?, ?, ?> asyncTask, List<Additional> e) {
				try {
					if (e == null || e.size() == 0) {
					} else {
					}
				} catch (Exception ex) {

				}
				initTabTask();
			}

			public void onFailed(AsyncTask<?, ?, ?> asyncTask, Throwable t, String errMsg) {
				initTabTask();
			}
		});
		// Sends the stored city id.
		listTask.start(mDB, mContext, DBSP.loadCityIdSpData(mContext));
	}

	/**
	 * The same end-of-chain step for location mode, with the reply ignored.
	 */
	private void GetMerchantCountByCoordinatesTask() {
		GetMerchantCountByCoordinatesTask listTask = new GetMerchantCountByCoordinatesTask(new AsyncTaskDelegate<List<Additional>>() {
			public void willStart(android.os.AsyncTask<?, ?, ?> asyncTask) {

			}

			public void onSuccess(AsyncTask<?, ?, ?> asyncTask, List<Additional> e) {
				try {
					if (e == null || e.size() == 0) {
					} else {
					}
				} catch (Exception ex) {

				}
				initTabTask();
			}

			public void onFailed(AsyncTask<?, ?, ?> asyncTask, Throwable t, String errMsg) {
				initTabTask();
			}
		});
		// Longitude is passed before latitude.
		listTask.start(mDB, mContext, DBSP.loadLongitudeSpData(mContext), DBSP.loadLatitudeSpData(mContext));
	}

	/**
	 * On a non-empty reply the header is drawn from stored values rather than from the reply. An
	 * empty stored user name restores the logged-out look. A failure leaves the header as it was.
	 */
	private void GetUserInfoTask(String UserId) {
		GetUserInfoTask listTask = new GetUserInfoTask(new AsyncTaskDelegate<List<Additional>>() {
			public void willStart(android.os.AsyncTask<?, ?, ?> asyncTask) {

			}

			public void onSuccess(AsyncTask<?, ?, ?> asyncTask, List<Additional> e) {
				try {
					if (e == null || e.size() == 0) {
					} else {
						if (DBSP.loadUserNameSpData(mContext).equals("")) {
							tv_user_available_integral.setVisibility(View.INVISIBLE);
							tv_user_phone.setVisibility(View.INVISIBLE);
							tv_login.setVisibility(View.VISIBLE);
						} else {
							tv_user_available_integral.setVisibility(View.VISIBLE);
							tv_user_phone.setVisibility(View.VISIBLE);
							tv_login.setVisibility(View.INVISIBLE);
							// Shows the stored available points inside fixed surrounding text; the
							// phone line shows the stored user name.
							tv_user_available_integral.setText("现可用" + DBSP.loadUserAvailableIntegralSpData(mContext) + "米豆");
							tv_user_phone.setText(DBSP.loadUserNameSpData(mContext));
						}
					}
				} catch (Exception ex) {

				}

			}

			public void onFailed(AsyncTask<?, ?, ?> asyncTask, Throwable t, String errMsg) {

			}
		});
		listTask.start(mDB, mContext, UserId);
	}

	/**
	 * Shows the unread-notice badge from the first reply element's AdditionalObject parsed as an
	 * int. Example: "3" shows the badge with 3, while "0", a negative number or text that fails to
	 * parse hides it.
	 */
	private void GetUnreadNoticeCountByUserIdTask(String UserId) {
		GetUnreadNoticeCountByUserIdTask listTask = new GetUnreadNoticeCountByUserIdTask(new AsyncTaskDelegate<List<Additional>>() {
			public void willStart(android.os.AsyncTask<?, ?, ?> asyncTask) {

			}

			public void onSuccess(AsyncTask<?, ?, ?> asyncTask, List<Additional> e) {
				try {
					if (e == null || e.size() == 0) {
					} else {
						int count = 0;
						try {
							count = Integer.parseInt(e.get(0).AdditionalObject);
						} catch (Exception ex) {

						}
						if (count > 0) {
							iv_notice_unread_count.setText(count + "");
							iv_notice_unread_count.setVisibility(View.VISIBLE);
						} else {
							iv_notice_unread_count.setVisibility(View.INVISIBLE);
						}
					}
				} catch (Exception ex) {

				}

			}

			public void onFailed(AsyncTask<?, ?, ?> asyncTask, Throwable t, String errMsg) {

			}
		});
		listTask.start(mDB, mContext, UserId);
	}

	/**
	 * Runs every time the screen comes back to the front, for example after the login screen
	 * closes, so the header and the badge are refreshed.
	 */
	@Override
	public void onResume() {
		super.onResume();
		GetUserInfoTask(DBSP.loadUserIdSpData(mContext));
		GetUnreadNoticeCountByUserIdTask(DBSP.loadUserIdSpData(mContext));
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		mCommonReceiver.unRegister();
		// exitApp sends the same close broadcast before finish, so a double back press sends it
		// twice: once there and once here.
		mContext.sendBroadcast(new Intent("cn.telnolio.telnolio.action.ACTIVITY_CLOSE_ACTION"));
		masklayout.setVisibility(View.GONE);
		// Removing the pending messages ends both self-rescheduling banner loops.
		mUIHandler.removeMessages(UI_EVENT_NEXT_TAB_01_BANNER);
		mUIHandler.removeMessages(UI_EVENT_NEXT_TAB_02_BANNER);
	}

	/**
	 * Shows the content layout of tabId with VISIBLE and hides the others with GONE. It sets the
	 * title text, shows the city label only on tab 1 and the search button only on tab 2, and
	 * highlights the icon and label of that tab. Any other id changes nothing.
	 */
	private void setMenuItemBgColor(int tabId) {
		switch (tabId) {
		case 1:
			tv_title_bar.setTextColor(getResources().getColor(R.color.deepgray));
			tab01_content_layout.setVisibility(View.VISIBLE);
			tab02_content_layout.setVisibility(View.GONE);
			tab03_content_layout.setVisibility(View.GONE);
			tab04_content_layout.setVisibility(View.GONE);

			tv_city_name.setVisibility(View.VISIBLE);
			iv_search_btn.setVisibility(View.GONE);
			tv_title_bar.setText(getString(R.string.app_name));

			iv_menu_top.setImageResource(R.drawable.shouye);
			iv_menu_new.setImageResource(R.drawable.giftgrey);
			iv_menu_find.setImageResource(R.drawable.listgrey);
			iv_menu_local.setImageResource(R.drawable.minegrey);

			tv_menu_top.setTextColor(getResources().getColor(R.color.base_orange));
			tv_menu_new.setTextColor(getResources().getColor(R.color.deepgray));
			tv_menu_find.setTextColor(getResources().getColor(R.color.deepgray));
			tv_menu_local.setTextColor(getResources().getColor(R.color.deepgray));

			break;
		case 2:
			tv_title_bar.setTextColor(getResources().getColor(R.color.deepgray));
			tab01_content_layout.setVisibility(View.GONE);
			tab02_content_layout.setVisibility(View.VISIBLE);
			tab03_content_layout.setVisibility(View.GONE);
			tab04_content_layout.setVisibility(View.GONE);

			tv_city_name.setVisibility(View.GONE);
			iv_search_btn.setVisibility(View.VISIBLE);
			tv_title_bar.setText(getString(R.string.txt_menu_new));

			iv_menu_top.setImageResource(R.drawable.shouyegrey);
			iv_menu_new.setImageResource(R.drawable.gift);
			iv_menu_find.setImageResource(R.drawable.listgrey);
			iv_menu_local.setImageResource(R.drawable.minegrey);

			tv_menu_top.setTextColor(getResources().getColor(R.color.deepgray));
			tv_menu_new.setTextColor(getResources().getColor(R.color.base_orange));
			tv_menu_find.setTextColor(getResources().getColor(R.color.deepgray));
			tv_menu_local.setTextColor(getResources().getColor(R.color.deepgray));

			break;
		case 3:
			tv_title_bar.setTextColor(getResources().getColor(R.color.deepgray));
			tab01_content_layout.setVisibility(View.GONE);
			tab02_content_layout.setVisibility(View.GONE);
			tab03_content_layout.setVisibility(View.VISIBLE);
			tab04_content_layout.setVisibility(View.GONE);

			tv_city_name.setVisibility(View.GONE);
			iv_search_btn.setVisibility(View.GONE);
			tv_title_bar.setText(getString(R.string.txt_menu_search));

			iv_menu_top.setImageResource(R.drawable.shouyegrey);
			iv_menu_new.setImageResource(R.drawable.giftgrey);
			iv_menu_find.setImageResource(R.drawable.list);
			iv_menu_local.setImageResource(R.drawable.minegrey);

			tv_title_bar.setTextColor(getResources().getColor(R.color.deepgray));
			tv_menu_top.setTextColor(getResources().getColor(R.color.deepgray));
			tv_menu_new.setTextColor(getResources().getColor(R.color.deepgray));
			tv_menu_find.setTextColor(getResources().getColor(R.color.base_orange));
			tv_menu_local.setTextColor(getResources().getColor(R.color.deepgray));

			break;
		case 4:
			tv_title_bar.setTextColor(getResources().getColor(R.color.deepgray));
			tab01_content_layout.setVisibility(View.GONE);
			tab02_content_layout.setVisibility(View.GONE);
			tab03_content_layout.setVisibility(View.GONE);
			tab04_content_layout.setVisibility(View.VISIBLE);

			tv_city_name.setVisibility(View.GONE);
			iv_search_btn.setVisibility(View.GONE);
			tv_title_bar.setText(getString(R.string.txt_menu_favorites));

			iv_menu_top.setImageResource(R.drawable.shouyegrey);
			iv_menu_new.setImageResource(R.drawable.giftgrey);
			iv_menu_find.setImageResource(R.drawable.listgrey);
			iv_menu_local.setImageResource(R.drawable.mine);

			tv_menu_top.setTextColor(getResources().getColor(R.color.deepgray));
			tv_menu_new.setTextColor(getResources().getColor(R.color.deepgray));
			tv_menu_find.setTextColor(getResources().getColor(R.color.deepgray));
			tv_menu_local.setTextColor(getResources().getColor(R.color.base_orange));

			break;
		default:
			break;
		}
	}

	/**
	 * Builds one PreferredMerchantItemStyle per advert in the first element and appends both the
	 * object and its view.
	 */
	private void setTab01ListDataAndStyle(List<Additional> dataList) {
		for (int i = 0; i < dataList.get(0).AdvertList.size(); i++) {
			PreferredMerchantItemStyle tabObj = new PreferredMerchantItemStyle(this, mContext, dmw, dmh, dataList.get(0).AdvertList.get(i));
			mTab01PreferredMerchantList.add(tabObj);
			PreferredMerchantListArea.addView(tabObj.convertView);
		}
	}

	/**
	 * Type 1 builds the tab 2 banner in the same way as the tab 1 banner. Type 2 loads the first
	 * three adverts into three shortcut images, and type 3 loads the first advert into the brand
	 * image. Each type first replaces its stored list with the response.
	 */
	private void setTab02ListDataAndStyle(List<Additional> e, int type) {
		if (type == 1) {
			mTab02GiftType1List.clear();
			mTab02GiftType1List.addAll(e);

			// The banner is built from the stored copy of the response, which holds the same
			// elements as e.
			List<Advert> dataList = mTab02GiftType1List.get(0).AdvertList;

			mTab02BannerPageCount = dataList.size();

			// With adverts the method returns after installing the adapter, so the dot clearing
			// below runs only when the advert list is empty.
			if (mTab02BannerPageCount > 0) {

				// Two adverts get a second copy of each view so adjacent pages never share one.
				ImageView[] mViewPagerImgArray = new ImageView[mTab02BannerPageCount == 2 ? 4 : mTab02BannerPageCount];
				ImageView[] mPageArray = null;
				vp_tab02_banner_indexLayout.removeAllViews();
				if (mTab02BannerPageCount > 0) {
					// Page数组
					mPageArray = new ImageView[mTab02BannerPageCount];

					for (int i = 0; i < mTab02BannerPageCount; i++) {
						mPageArray[i] = new ImageView(mContext);
						mPageArray[i].setImageDrawable(getResources().getDrawable(R.drawable.page));
						mPageArray[i].setLayoutParams(UI.getLinearLayoutPararmWHRT(dmw, dmh, 10, 10, 10, 0));
						// Page数组赋值拼装到Layout上
						vp_tab02_banner_indexLayout.addView(mPageArray[i]);
					}
					mPageArray[0].setImageDrawable(getResources().getDrawable(R.drawable.page_now));
				}

				LayoutInflater mLi = LayoutInflater.from(mContext);
				View[] storeviews = new View[mViewPagerImgArray.length];
				for (int i = 0; i < storeviews.length; i++) {
					storeviews[i] = mLi.inflate(R.layout.home_banner_item, null);
					mViewPagerImgArray[i] = (ImageView) storeviews[i].findViewById(R.id.iv_photo);
					AQ.id(mViewPagerImgArray[i]).image(dataList.get(i % mTab02BannerPageCount).ImageUrl, true, true);

					mViewPagerImgArray[i].setTag(dataList.get(i % mTab02BannerPageCount));

					mViewPagerImgArray[i].setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							Advert obj = (Advert) v.getTag();
							Intent intent = null;
							// Same choice as tab 1, plus a final fallback that opens the gift
							// screen with the advert's Id.
							if (obj.MerchantId != null && !obj.MerchantId.equals("")) {
								intent = new Intent(MainTabActivity.this, MerchantDetailActivity.class);
								intent.putExtra("MerchantId", obj.MerchantId);
							} else if (obj.GiftId != null && !obj.GiftId.equals("")) {
								intent = new Intent(MainTabActivity.this, GiftDetailActivity.class);
								intent.putExtra("GiftId", obj.GiftId);
							} else if (obj.Id != null && !obj.Id.equals("")) {
								intent = new Intent(MainTabActivity.this, GiftDetailActivity.class);
								intent.putExtra("GiftId", obj.Id);
							}
							if (intent != null) {
								startActivity(intent);
								overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
							}
						}
					});
				}

				final ArrayList<View> views = new ArrayList<View>();
				for (int i = 0; i < storeviews.length; i++) {
					views.add(storeviews[i]);
				}

				PagerAdapter mPagerAdapter = new PagerAdapter() {
					@Override
					public boolean isViewFromObject(View view, Object object) {
						return view == object;
					}

					@Override
					public int getCount() {
						return mTab02BannerPageCount > 1 ? Integer.MAX_VALUE : mTab02BannerPageCount;
					}

					@Override
					public void destroyItem(View arg0, int arg1, Object arg2) {
					}

					@Override
					public Object instantiateItem(View arg0, int arg1) {
						// Reuses the views by position modulo their count. It detaches the view when it is
						// still a child, then re-adds it at index 0 for the requested position.
						if (views.get(arg1 % views.size()).getParent() != null) {
							((ViewPager) arg0).removeView(views.get(arg1 % views.size()));
						}
						((ViewPager) arg0).addView(views.get(arg1 % views.size()), 0);
						return views.get(arg1 % views.size());
					}
				};

				vp_tab02_banner.setAdapter(mPagerAdapter);
				vp_tab02_banner.setOnPageChangeListener(new Tab02OnPageChangeListener(mPageArray));
				return;
			}
			vp_tab02_banner_indexLayout.removeAllViews();
		} else if (type == 2) {
			mTab02GiftType2List.clear();
			mTab02GiftType2List.addAll(e);
			AQ.id(iv_tab02_image01).image(e.get(0).AdvertList.get(0).ImageUrl, true, true);
			AQ.id(iv_tab02_image02).image(e.get(0).AdvertList.get(1).ImageUrl, true, true);
			AQ.id(iv_tab02_image05).image(e.get(0).AdvertList.get(2).ImageUrl, true, true);
		} else if (type == 3) {
			mTab02GiftType3List.clear();
			mTab02GiftType3List.addAll(e);
			AQ.id(iv_tab02_image06).image(e.get(0).AdvertList.get(0).ImageUrl, true, true);
		}
	}

	/**
	 * Highlights the dot for position pos % count. Example: with 3 adverts, position 7 highlights
	 * dot 1; with 2 adverts and 4 views, position 3 shows view 3, which is advert 1, and
	 * highlights dot 1.
	 */
	public class Tab01OnPageChangeListener implements OnPageChangeListener {
		private ImageView[] mPageArray;

		public Tab01OnPageChangeListener(ImageView[] aPageArray) {
			this.mPageArray = aPageArray;
		}

		@Override
		public void onPageScrollStateChanged(int arg0) {

		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {

		}

		@Override
		public void onPageSelected(int pos) {
			// The count is read from the field at selection time, not captured when the listener
			// is built.
			int i = pos % mTab01BannerPageCount;
			for (int j = 0; j < mTab01BannerPageCount; j++) {
				if (i == j) {
					mPageArray[j].setImageDrawable(getResources().getDrawable(R.drawable.page_now));
				} else {
					mPageArray[j].setImageDrawable(getResources().getDrawable(R.drawable.page));
				}
			}
		}
	}

	/**
	 * The tab 2 twin of Tab01OnPageChangeListener, reading mTab02BannerPageCount.
	 */
	public class Tab02OnPageChangeListener implements OnPageChangeListener {
		private ImageView[] mPageArray;

		public Tab02OnPageChangeListener(ImageView[] aPageArray) {
			this.mPageArray = aPageArray;
		}

		@Override
		public void onPageScrollStateChanged(int arg0) {

		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {

		}

		@Override
		public void onPageSelected(int pos) {
			int i = pos % mTab02BannerPageCount;
			for (int j = 0; j < mTab02BannerPageCount; j++) {
				if (i == j) {
					mPageArray[j].setImageDrawable(getResources().getDrawable(R.drawable.page_now));
				} else {
					mPageArray[j].setImageDrawable(getResources().getDrawable(R.drawable.page));
				}
			}
		}
	}

	/**
	 * Row view holder, stored in each row's tag so that a recycled row skips the findViewById
	 * calls.
	 */
	public final class ListData {
		public LinearLayout layout_frame;
		public LinearLayout photo_frame_layout;
		public ImageView iv_photo;
		public TextView tv_MerchantName, tv_Integral, tv_OrderId, tv_CreateTime;
		public ImageView iv_bean_have_received;
	}

	public class Tab03ListViewAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		public Tab03ListViewAdapter(Context context) {
			this.mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return mTab03OrderList.size();
		}

		@Override
		public Object getItem(int position) {
			return mTab03OrderList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ListData holder = null;
			// Inflates and binds a new row only when the list has none to recycle.
			if (convertView == null) {
				holder = new ListData();
				convertView = mInflater.inflate(R.layout.order_list_item, null);

				holder.layout_frame = (LinearLayout) convertView.findViewById(R.id.layout_frame);
				holder.photo_frame_layout = (LinearLayout) convertView.findViewById(R.id.photo_frame_layout);
				holder.iv_photo = (ImageView) convertView.findViewById(R.id.iv_photo);

				holder.tv_MerchantName = (TextView) convertView.findViewById(R.id.tv_MerchantName);
				holder.tv_Integral = (TextView) convertView.findViewById(R.id.tv_Integral);
				holder.iv_bean_have_received = (ImageView) convertView.findViewById(R.id.iv_bean_have_received);
				holder.tv_OrderId = (TextView) convertView.findViewById(R.id.tv_OrderId);
				holder.tv_CreateTime = (TextView) convertView.findViewById(R.id.tv_CreateTime);
				convertView.setTag(holder);
			} else {
				holder = (ListData) convertView.getTag();
			}

			aq_list = new AQuery(convertView);
			try {
				final OrderDetail obj = mTab03OrderList.get(position);

				aq_list.id(holder.iv_photo).image(obj.Merchant.MerchantImage, true, true, 110, 0);
				holder.tv_MerchantName.setText(obj.Merchant.MerchantName);
				holder.tv_Integral.setText("+" + obj.Integral + getString(R.string.txt_midou));
				// Status 0 hides the received badge and 1 shows it. Any other value leaves the
				// visibility of the recycled row as it was, and a status that fails to parse
				// throws into the catch, leaving the rest of the row unchanged.
				final int orderStatus = Integer.parseInt(obj.OrderStatu.Status);
				Logger.d(TAG, "orderStatus=" + orderStatus);
				if (orderStatus == 0) {
					holder.iv_bean_have_received.setVisibility(View.GONE);
				} else if (orderStatus == 1) {
					holder.iv_bean_have_received.setVisibility(View.VISIBLE);
				}
				holder.tv_OrderId.setText(UTIL.getFormatNumberToQuaternion(obj.OrderId));
				holder.tv_CreateTime.setText(UTIL.getFormatMd_Hi(obj.CreateTime));

				// The click handler reads the order from the tag and captures orderStatus from
				// this getView call.
				holder.layout_frame.setTag(obj);
				holder.layout_frame.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						OrderDetail obj = (OrderDetail) v.getTag();
						Intent intent = new Intent(MainTabActivity.this, OrderDetailActivity.class);
						intent.putExtra("OrderId", obj.OrderId);
						intent.putExtra("OrderStatus", orderStatus);
						startActivity(intent);
						activityLeftIn();
					}
				});
			} catch (Exception ex) {

			}
			return convertView;
		}
	}

	private void showLoadingLayout() {
		// The full-screen mask is skipped during pull-to-refresh or load-more, where the list
		// shows its own spinner. Once mIsPullRefreshOrLoad is true, only opening tab 4 sets it
		// back to false. Until then the mask is no longer shown or hidden by these two methods.
		if (!mIsPullRefreshOrLoad) {
			masklayout.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Mirror of showLoadingLayout under the same flag; initTabTask also calls it before starting a
	 * tab's requests.
	 */
	private void hideLoadingLayout() {
		if (!mIsPullRefreshOrLoad) {
			masklayout.setVisibility(View.GONE);
		}
	}

	/**
	 * The back key is consumed on both press and release, so the default back handling never runs.
	 * Only the first press, without repeats, counts toward exitApp, so holding the key down does
	 * not exit.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean isConsumed = false;
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			isConsumed = true;
			if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
				exitApp();
			}
			return isConsumed;
		} else {
			return super.dispatchKeyEvent(event);
		}
	}

	/**
	 * Two back presses within 2000 ms exit. Example: a press at 10000 ms with exitTime 0 shows the
	 * toast and sets exitTime to 10000; a second press at 11500 ms is 1500 ms later and finishes;
	 * a second press at 12500 ms shows the toast again.
	 */
	private void exitApp() {
		if ((System.currentTimeMillis() - exitTime) > 2000) {
			Toast.makeText(this, getString(R.string.txt_onceagain_quit), Toast.LENGTH_SHORT).show();
			exitTime = System.currentTimeMillis();
		} else {
			sendBroadcast(new Intent("cn.telnolio.telnolio.action.ACTIVITY_CLOSE_ACTION"));
			this.finish();
		}
	}

	/**
	 * Reloads the current tab when need_reload is set or its data is empty. Tab 4 always reloads
	 * its head image, and tab 3 stops the list spinners when there is nothing to reload.
	 */
	public void initTabTask() {
		hideLoadingLayout();
		switch (mViewPagerId) {
		case 1:
			// The area and the list are emptied before GetHomeAdvertTask because the merchant rows
			// are appended. The tab stays hidden until the preferred merchants come back.
			if (need_reload || mTab01PreferredMerchantList.size() <= 0) {
				tab01_content_layout.setVisibility(View.INVISIBLE);
				PreferredMerchantListArea.removeAllViews();
				mTab01PreferredMerchantList.clear();
				GetHomeAdvertTask();
			}
			break;
		case 2:
			// Only the type 1 list is checked; the chain then decides for itself whether types 2
			// and 3 run.
			if (need_reload || mTab02GiftType1List.size() <= 0) {
				tab02_content_layout.setVisibility(View.INVISIBLE);
				GiftAdvertTaskType1();
			}
			break;
		case 3:
			if (need_reload || mTab03OrderList.size() <= 0) {
				// Resetting the index to 0 makes GetOrderListTask start a new request generation.
				GET_ORDER_LIST_INDEX = 0;
				mTab03OrderList.clear();
				mTab03ListViewAdapter.notifyDataSetChanged();
				GetOrderListTask();
				// Load-more is on again for the new first page; its reply turns it off on the last.
				mTab03ListView.setPullLoadEnable(true);
			} else {
				// No request starts on this path, so the pull spinners are stopped here instead of
				// by a reply.
				onStopLoad();
			}
			break;
		case 4:
			// Reloads the head image with target width 0, unlike the width of 80 used elsewhere.
			AQ.id(iv_tab_04_user_head_image).image(DBSP.loadUserHeadImageSpData(mContext), true, true, 0, R.drawable.ic_user_head);
			break;
		}
	}

	/**
	 * Pull-down from the tab 3 list forces a reload of the current tab. mIsPullRefreshOrLoad keeps
	 * the full-screen mask off while the list shows its own spinner.
	 */
	@Override
	public void onRefresh() {
		need_reload = true;
		mIsPullRefreshOrLoad = true;
		initTabTask();
	}

	/**
	 * Only tab 3 pages. The index is raised before the request, and a failed page rolls it back.
	 */
	@Override
	public void onLoadMore() {
		mIsPullRefreshOrLoad = true;
		switch (mViewPagerId) {
		case 3:
			GET_ORDER_LIST_INDEX++;
			GetOrderListTask();
			break;
		}
	}

	/**
	 * Edge case: with mTotalPages 0 the index is clamped to -1 and load-more switches off; a later
	 * onLoadMore would raise the index back to 0.
	 */
	private void hideTab03ListViewFooter() {
		// Clamps the zero-based page index to the last page the server reported in the reply just
		// come. With mTotalPages = 3, an index of 5 becomes 2.
		if (GET_ORDER_LIST_INDEX > mTotalPages - 1) {
			GET_ORDER_LIST_INDEX = mTotalPages - 1;
		}

		// Pull-to-load-more is switched off when the last page index is reached; a reload from page 0
		// switches it back on.
		if (GET_ORDER_LIST_INDEX == mTotalPages - 1) {
			mTab03ListView.setPullLoadEnable(false);
		}
	}

	/**
	 * Stops both spinners whichever one is running and updates the list's last-refresh text from a
	 * string resource.
	 */
	private void onStopLoad() {
		mTab03ListView.stopRefresh();
		mTab03ListView.stopLoadMore();
		mTab03ListView.setRefreshTime(getString(R.string.xlistview_footer_hint_last_time));
	}

	/**
	 * When the back stack is empty, replaces the container's content with to, using the push
	 * animations, and records the change on the back stack. Otherwise it pops every entry and does
	 * not show to, so alternating calls open a fragment and then clear it. commitAllowingStateLoss
	 * lets the commit go through even after the activity state has been saved.
	 */
	public void switchFragment(Fragment to) {
		if (mFragmentContainer.getVisibility() != View.VISIBLE) {
			mFragmentContainer.setVisibility(View.VISIBLE);
		}
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
			ft.setCustomAnimations(R.anim.push_left_in, R.anim.push_left_out, R.anim.push_right_out, R.anim.push_right_in);
			ft.replace(R.id.fragment_container, to);
			ft.addToBackStack(null);
			ft.commitAllowingStateLoss();
		} else {
			int backStackCount = getSupportFragmentManager().getBackStackEntryCount();
			for (int i = 0; i < backStackCount; i++) {
				getSupportFragmentManager().popBackStack();
			}
		}
	}
}
