/*
 * Shows gift-ticket films on two swipeable pages, now-showing and coming, each with its own
 * loading view, failure view with a retry button, and list. Once the host activity is ready,
 * initData finds the area number for the saved city name. For each page, it starts a network task
 * if that page's list is empty and otherwise only redraws it. Task callbacks switch the loading
 * and failure views and copy the returned films into the lists shown by the adapters. Tapping a
 * film passes it to the host activity and swaps in the detail fragment.
 */
package cn.telnolio.telnolio.ui.gift;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.telnolio.telnolio.R;
import cn.telnolio.telnolio.db.sp.DBSP;
import cn.telnolio.telnolio.model.object.gift_ticket.TicketAdditional;
import cn.telnolio.telnolio.model.object.gift_ticket.TicketFilm;
import cn.telnolio.telnolio.task.api.gift.GiftTicketOnlineTask;
import cn.telnolio.telnolio.task.common.AsyncTaskDelegate;
import cn.telnolio.telnolio.ui.common.views.xlistview.XListView;
import cn.telnolio.telnolio.util.others.Logger;
import cn.telnolio.telnolio.util.others.TicketUtil;

import java.util.ArrayList;

public class GiftTicketAllFilmsFragment extends BaseFragment implements View.OnClickListener {

	private final static String TAG = "GiftTicketAllFilmsFragment";
	private static final int SHOWING_FILMS_TAB_INDEX = 0;
	private static final int COMMING_FILMS_TAB_INDEX = 1;
	/**
	 * Set by casting in onAttach, so the host must be a GiftTicketOnlineActivity; cleared again in
	 * onDetach.
	 */
	private GiftTicketOnlineActivity mActivity;
	/**
	 * 返回按钮
	 */
	private LinearLayout mBackLayout;
	private TextView mHotFilmText;// 正在热映
	private TextView mUncommingFilmText;// 即将上映
	/**
	 * 票务所在的城市
	 */
	private String mCurrentAreaNo;
	/**
	 * viewPager
	 */
	private ViewPager mViewPager;
	/**
	 * In each pair the first view belongs to the now-showing page and the second to the coming
	 * page; all are looked up inside the page views that initViewPager inflates.
	 */
	private XListView mShowingFilmsListView, mCommingFilmsListView;
	private View mShowingFilmsView, mCommingFilmsView;
	private LinearLayout mShowingLoadingLayout, mCommingLoadingLayout;
	private LinearLayout mShowingLoadingFailedLayout, mCommingLoadingFailedLayout;
	private Button mShowingFilmsRetryBtn, mCommingFilmsRetryBtn;
	/**
	 * 正在热映电影数据
	 */
	private ArrayList<Object> mTicketFilms = new ArrayList<Object>();
	/**
	 * 即将上映电影数据
	 */
	private ArrayList<Object> mTicketComingFilms = new ArrayList<Object>();
	/**
	 * 正在热映
	 */
	private GiftTicketOnlineAdapter mAllFilmsAdapter;
	/**
	 * 即将上映
	 */
	private GiftTicketOnlineAdapter mComingFilmsAdapter;
	/**
	 * Lets loaded lists and mCurrentAreaNo survive view recreation, so initData can tell whether
	 * the city changed since the last load.
	 */
	private static GiftTicketAllFilmsFragment mInstance = null;

	/**
	 * Returns one shared instance held in a static field until it is destroyed. Later calls get the
	 * same fragment, and its already-filled film lists come with it while the city is unchanged.
	 */
	public static GiftTicketAllFilmsFragment newInstance() {
		if (mInstance == null) {
			mInstance = new GiftTicketAllFilmsFragment();
		}
		return mInstance;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		Logger.i(TAG, "onAttach...");
		mActivity = (GiftTicketOnlineActivity) activity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Logger.i(TAG, "onCreate...");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Logger.i(TAG, "onCreateView...");
		View view = inflater.inflate(R.layout.gift_ticket_all_films_fragment,
				null);
		mBackLayout = (LinearLayout) view.findViewById(R.id.layout_back);
		mBackLayout.setOnClickListener(this);

		mHotFilmText = (TextView) view.findViewById(R.id.tv_top_bar_hotfilm);
		mUncommingFilmText = (TextView) view
				.findViewById(R.id.tv_top_bar_uncoming_film);
		// The titles use TitleClickListener rather than this fragment, so a tap moves the pager
		// and does not pass through onClick.
		mHotFilmText.setOnClickListener(new TitleClickListener(
				SHOWING_FILMS_TAB_INDEX));
		mUncommingFilmText.setOnClickListener(new TitleClickListener(
				COMMING_FILMS_TAB_INDEX));
		// 初始化viewPager
		mViewPager = (ViewPager) view.findViewById(R.id.viewpager);
		// Must run before the lookups below, because it inflates mShowingFilmsView and
		// mCommingFilmsView, which are null until then; it also selects mHotFilmText, which is why
		// that view is found first.
		initViewPager();
		// 正在热映
		mShowingLoadingLayout = (LinearLayout) mShowingFilmsView
				.findViewById(R.id.loading_layout);
		mShowingLoadingFailedLayout = (LinearLayout) mShowingFilmsView
				.findViewById(R.id.loading_failed_layout);
		mShowingFilmsRetryBtn = (Button) mShowingFilmsView
				.findViewById(R.id.bt_retry);
		mShowingFilmsRetryBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Retries through initData, which refetches whichever list is empty; a failed load
				// leaves its list empty because the fetch cleared it before the request.
				initData();
			}
		});
		mShowingFilmsListView = (XListView) mShowingFilmsView
				.findViewById(R.id.showing_films_listview);
		// Pull gestures are off, so reloading goes through initData or the tab handlers instead.
		mShowingFilmsListView.setPullLoadEnable(false);
		mShowingFilmsListView.setPullRefreshEnable(false);
		// The tasks refill mTicketFilms in place and then call notifyDataSetChanged on this
		// adapter.
		mAllFilmsAdapter = new GiftTicketOnlineAdapter(mActivity,
				TicketUtil.TYPE_SHOWINGFILMS, mTicketFilms);
		mShowingFilmsListView.setAdapter(mAllFilmsAdapter);
		mShowingFilmsListView
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							final int position, long id) {
						// Position 0 is ignored and position n maps to list index n - 1, so
						// tapping position 1 opens mTicketFilms.get(0).
						if (position > 0) {
							GiftTicketFilmDetailFragment fragment = GiftTicketFilmDetailFragment
									.newInstance();
							// With an empty list the detail fragment still opens, without a film
							// argument being set here.
							if (mTicketFilms != null && mTicketFilms.size() > 0) {
								TicketFilm film = (TicketFilm) mTicketFilms
										.get(position - 1);
								mActivity.setTicketFilmArgument(film);
							}
							mActivity.switchContent(
									GiftTicketAllFilmsFragment.this, fragment);
						}
					}
				});
		// 即将上映
		mCommingLoadingLayout = (LinearLayout) mCommingFilmsView
				.findViewById(R.id.loading_layout);
		mCommingLoadingFailedLayout = (LinearLayout) mCommingFilmsView
				.findViewById(R.id.loading_failed_layout);
		mCommingFilmsRetryBtn = (Button) mCommingFilmsView
				.findViewById(R.id.bt_retry);
		mCommingFilmsRetryBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				initData();
			}
		});
		mCommingFilmsListView = (XListView) mCommingFilmsView
				.findViewById(R.id.comming_films_listview);
		mCommingFilmsListView.setPullLoadEnable(false);
		mCommingFilmsListView.setPullRefreshEnable(false);
		mComingFilmsAdapter = new GiftTicketOnlineAdapter(mActivity,
				TicketUtil.TYPE_COMINGFILMS, mTicketComingFilms);
		mCommingFilmsListView.setAdapter(mComingFilmsAdapter);
		mCommingFilmsListView
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							final int position, long id) {
						// Same offset as the now-showing list: position 2 opens
						// mTicketComingFilms.get(1).
						if (position > 0) {
							GiftTicketFilmDetailFragment fragment = GiftTicketFilmDetailFragment
									.newInstance();
							if (mTicketComingFilms != null
									&& mTicketComingFilms.size() > 0) {
								TicketFilm film = (TicketFilm) mTicketComingFilms
										.get(position - 1);
								mActivity.setTicketFilmArgument(film);
							}
							mActivity.switchContent(
									GiftTicketAllFilmsFragment.this, fragment);
						}
					}
				});
		return view;
	}

	/**
	 * Description:初始化ViewPager
	 */

	private void initViewPager() {
		// The order of adding sets the page indices: the now-showing page becomes 0 and the coming
		// page 1, matching the tab constants.
		ArrayList<View> views = new ArrayList<View>();
		LayoutInflater inflater = mActivity.getLayoutInflater();
		mShowingFilmsView = inflater.inflate(
				R.layout.gift_ticket_showing_films_page, null);
		mCommingFilmsView = inflater.inflate(
				R.layout.gift_ticket_comming_films_page, null);
		views.add(mShowingFilmsView);
		views.add(mCommingFilmsView);
		TabPagerAdapter adapter = new TabPagerAdapter(views);
		mViewPager.setAdapter(adapter);
		mViewPager.setOnPageChangeListener(new AllFilmsTabPageChangeListener());
		mViewPager.setCurrentItem(SHOWING_FILMS_TAB_INDEX);
		// Matches the initial page, since the page listener is not called for this first
		// setCurrentItem.
		mHotFilmText.setSelected(true);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Logger.i(TAG, "onActivityCreated...");
		// Runs after onCreateView, so the loading and failure layouts that the task callbacks
		// touch already exist.
		initData();
	}

	/**
	 * Description: 初始化数据
	 */

	private void initData() {
		String currentCityName = DBSP.loadCityNameSpData(mActivity);
		String areaNo = mActivity.getAreaNoByAreaName(currentCityName);
		// Only the now-showing list depends on the area, because the coming-films URL is built
		// without one. If the saved city maps to a new area number, that list is emptied and
		// handleAllFilms refetches; with the same number both cached lists are just redrawn.
		// TextUtils.equals treats two nulls as equal.
		if (!TextUtils.equals(areaNo, mCurrentAreaNo)) {
			mTicketFilms.clear();
		}
		mCurrentAreaNo = areaNo;
		handleAllFilms();
		handleUnComingFilm();
	}

	private class AllFilmsTabPageChangeListener implements
			ViewPager.OnPageChangeListener {
		@Override
		public void onPageScrollStateChanged(int state) {
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}

		@Override
		public void onPageSelected(int position) {
			// Keeps the title selection in step when the user swipes between pages.
			updateTabButtonState(position);
		}

	}

	private class TitleClickListener implements View.OnClickListener {

		private int index = 0;

		public TitleClickListener(int index) {
			this.index = index;
		}

		@Override
		public void onClick(View v) {
			mViewPager.setCurrentItem(index);
			updateTabButtonState(index);
		}

	}

	/**
	 * Index 0 selects only the hot title and index 1 only the coming title; any other index leaves
	 * both unselected.
	 */
	private void updateTabButtonState(int index) {
		mHotFilmText.setSelected(index == SHOWING_FILMS_TAB_INDEX ? true : false);
		mUncommingFilmText.setSelected(index == COMMING_FILMS_TAB_INDEX ? true : false);
	}

	/**
	 * 获取电影数据
	 */
	private synchronized void getAllFilmsInfo() {
		// Clearing first keeps the list empty while loading and after any failure, so the next
		// handleAllFilms call requests again.
		mTicketFilms.clear();
		String hotFilmsUrl = TicketUtil.getHotFilmsUrl(mCurrentAreaNo, 1, null);
		Logger.d(TAG, "hotFilmsUrl=" + hotFilmsUrl);
		GiftTicketOnlineTask getHotFilmsTask = new GiftTicketOnlineTask(
				new AsyncTaskDelegate<TicketAdditional>() {

					@Override
					public void willStart(AsyncTask<?, ?, ?> task) {
						mShowingLoadingFailedLayout.setVisibility(View.GONE);
						mShowingLoadingLayout.setVisibility(View.VISIBLE);
					}

					@Override
					public void onSuccess(AsyncTask<?, ?, ?> task,
							TicketAdditional additional) {
						if (additional != null) {
							// A response counts as good only when errCode is "0" and errMsg is the
							// empty string; anything else shows the failure view and leaves the
							// list empty.
							if (additional.errCode.equals("0")
									&& additional.errMsg.equals("")) {
								int count = additional.TicketFilmList.size();
								TicketFilm film = null;
								for (int i = 0; i < count; i++) {
									film = additional.TicketFilmList.get(i);
									mTicketFilms.add(film);
								}

								mAllFilmsAdapter.notifyDataSetChanged();
							} else {
								mShowingLoadingFailedLayout
										.setVisibility(View.VISIBLE);
							}
						} else {
							mShowingLoadingFailedLayout
									.setVisibility(View.VISIBLE);
						}
						// The spinner is hidden on both the good and the error-code paths.
						mShowingLoadingLayout.setVisibility(View.GONE);
					}

					@Override
					public void onFailed(AsyncTask<?, ?, ?> task,
							Throwable error, String content) {
						mShowingLoadingLayout.setVisibility(View.GONE);
						mShowingLoadingFailedLayout.setVisibility(View.VISIBLE);
					}
				}, hotFilmsUrl, "GET", "getHotFilms");
		// The task reports back through the delegate above; its callbacks change this page's
		// views, so they expect the view to still exist.
		getHotFilmsTask.start(mActivity.mDB);
	}

	/**
	 * 获取电影数据
	 */
	private synchronized void getUncommingFilmsInfo() {
		mTicketComingFilms.clear();
		// No area number is passed, which is why initData does not clear this list on a city
		// change.
		String comingFilmsUrl = TicketUtil.getComingFilmsUrl(1);
		Logger.d(TAG, "comingFilmsUrl=" + comingFilmsUrl);
		GiftTicketOnlineTask getComingFilmsTask = new GiftTicketOnlineTask(
				new AsyncTaskDelegate<TicketAdditional>() {

					@Override
					public void willStart(AsyncTask<?, ?, ?> task) {
						mCommingLoadingFailedLayout.setVisibility(View.GONE);
						mCommingLoadingLayout.setVisibility(View.VISIBLE);
					}

					@Override
					public void onSuccess(AsyncTask<?, ?, ?> task,
							TicketAdditional additional) {
						if (additional != null) {
							// Same success test as the now-showing request, reading
							// TicketCommingFilmList instead.
							if (additional.errCode.equals("0")
									&& additional.errMsg.equals("")) {
								int count = additional.TicketCommingFilmList
										.size();
								TicketFilm film = null;
								for (int i = 0; i < count; i++) {
									film = additional.TicketCommingFilmList
											.get(i);
									mTicketComingFilms.add(film);
								}
								mComingFilmsAdapter.notifyDataSetChanged();
							} else {
								mCommingLoadingFailedLayout
										.setVisibility(View.VISIBLE);
							}
						} else {
							mCommingLoadingFailedLayout
									.setVisibility(View.VISIBLE);
						}

						mCommingLoadingLayout.setVisibility(View.GONE);
					}

					@Override
					public void onFailed(AsyncTask<?, ?, ?> task,
							Throwable error, String content) {
						mCommingLoadingLayout.setVisibility(View.GONE);
						mCommingLoadingFailedLayout
								.setVisibility(View.VISIBLE);
					}
				}, comingFilmsUrl, "GET", "getComingFilms");
		getComingFilmsTask.start(mActivity.mDB);
	}

	@Override
	public void onClick(View v) {
		// The back layout defers to the activity. Each title case sets both selections by hand and
		// fetches or redraws that page's list without moving the pager.
		switch (v.getId()) {
		case R.id.layout_back:
			mActivity.onBackPressed();
			break;
		case R.id.tv_top_bar_hotfilm:
			mHotFilmText.setSelected(true);
			mUncommingFilmText.setSelected(false);
			handleAllFilms();
			break;
		case R.id.tv_top_bar_uncoming_film:
			mHotFilmText.setSelected(false);
			mUncommingFilmText.setSelected(true);
			handleUnComingFilm();
			break;

		default:
			break;
		}
	}

	private void handleAllFilms() {
		if (mTicketFilms != null) {
			// An empty list means nothing is loaded yet or the last load failed, so it fetches;
			// otherwise the cached films are redrawn.
			if (mTicketFilms.size() == 0) {
				getAllFilmsInfo();
			} else {
				mAllFilmsAdapter.notifyDataSetChanged();
			}
		}
	}

	private void handleUnComingFilm() {
		if (mTicketComingFilms != null) {
			// Same rule for the coming list: fetch when empty, redraw otherwise.
			if (mTicketComingFilms.size() == 0) {
				getUncommingFilmsInfo();
			} else {
				mComingFilmsAdapter.notifyDataSetChanged();
			}
		}
	}

	@Override
	public boolean onBackPressed() {
		return false;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Logger.i(TAG, "onDestroy...");
		// Clears the shared reference only if it still points here, so destroying an older
		// instance cannot drop a newer one.
		if (mInstance == this) {
			mInstance = null;
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Drops the activity reference so it is not held while the shared instance outlives its
		// host.
		mActivity = null;
	}

}
