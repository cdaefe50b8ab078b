/*
 * Shows a strip of hot films and a list of cinemas for the current area, with three list modes:
 * all cinemas, nearby cinemas and cinemas filtered by region. All loading goes through the host
 * activity, which receives the lists, adapters and loading views and fills them. The fragment
 * swaps the adapter on one list view and records the mode in mOptionIndex, so a tapped row is read
 * from the list behind the current adapter. A receiver registered in onCreate reacts to an
 * area-number change by restarting location and reloading both films and all cinemas, and to an
 * area failure by showing the failed layout. Tapping a film or cinema stores it on the activity
 * and switches to a detail fragment.
 */
package cn.telnolio.telnolio.ui.gift;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.telnolio.telnolio.R;
import cn.telnolio.telnolio.model.object.gift_ticket.TicketArea;
import cn.telnolio.telnolio.model.object.gift_ticket.TicketCinema;
import cn.telnolio.telnolio.ui.common.base.BaseApplication;
import cn.telnolio.telnolio.ui.common.views.CinemaFilterMenu;
import cn.telnolio.telnolio.ui.common.views.CommonTitleBar;
import cn.telnolio.telnolio.ui.common.views.CustomHorizontalScrollView;
import cn.telnolio.telnolio.ui.common.views.xlistview.XListView;
import cn.telnolio.telnolio.util.others.Logger;
import cn.telnolio.telnolio.util.others.TicketUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map.Entry;

public class GiftTicketOnlineFragment extends BaseFragment implements
		OnClickListener {

	private static final String TAG = "GiftTicketOnlineFragment";

	/**
	 * Values of mOptionIndex; the cinema item click switches on them to choose which list to
	 * index.
	 */
	private static final int TICKET_CINEMAS_ALL_INDEX = 0;
	private static final int TICKET_CINEMAS_NEARBY_INDEX = 1;
	private static final int TICKET_CINEMAS_FILTER_INDEX = 2;

	/**
	 * Shared instance returned by newInstance; onDestroy clears it only when it is this fragment,
	 * so the next call builds a fresh one.
	 */
	private static GiftTicketOnlineFragment mInstance;
	private GiftTicketOnlineActivity mActivity;
	private CommonTitleBar mTitlebar;
	private View mListHeaderView;
	private TextView mCurrentLocatonText;
	private RelativeLayout mLocationLayout;
	private TextView mMovieAllText;
	private TextView mMovieNearText;
	private RelativeLayout mMovieFilterLayout;
	private ImageView mCinemasFilterImg;
	private XListView mCinemasListView;
	private GiftTicketOnlineAdapter mHotFilmsAdapter;
	private GiftTicketOnlineAdapter mCinemasAdapter;
	private GiftTicketOnlineAdapter mNearbyCinemasAdapter;
	private GiftTicketOnlineAdapter mFilterCinemasAdapter;
	private CinemaFilterMenu mCinemaFilterMenu;
	private BaseApplication mApp;

	/**
	 * Read from the activity when the area-changed broadcast arrives; hot films and cinema
	 * requests are made for this area.
	 */
	private String mCurrentAreaNo;
	/**
	 * The area whose cinemas were last requested; handleMovieAll checks it against mCurrentAreaNo
	 * before asking again.
	 */
	private String mLastAreaNo;
	private TicketOnlineReceiver mReceiver;

	public static GiftTicketOnlineFragment newInstance() {
		if (mInstance == null) {
			synchronized (GiftTicketOnlineFragment.class) {
				if (mInstance == null) {
					mInstance = new GiftTicketOnlineFragment();
				}
			}
		}
		return mInstance;
	}

	private ArrayList<TicketArea> mTicketAreas = new ArrayList<TicketArea>();
	/**
	 * Each list backs one adapter; the activity fills mTicketFilms and mTicketCinemas in place,
	 * while the nearby and filter fields are replaced by other lists and pushed to their adapters
	 * with updateData.
	 */
	private ArrayList<Object> mTicketFilms = new ArrayList<Object>();
	private ArrayList<Object> mTicketCinemas = new ArrayList<Object>();
	private ArrayList<Object> mTicketNearbyCinemas = new ArrayList<Object>();
	private ArrayList<Object> mTicketFilterCinemas = new ArrayList<Object>();
	/**
	 * Region tag to cinema list, taken from the activity once in onCreate; the filter menu click
	 * scans it for the chosen tag.
	 */
	private HashMap<String, ArrayList<Object>> mFilterMap;
	private ArrayList<String> mFilterAreaList = new ArrayList<String>();
	/**
	 * Starts at the all-cinemas mode, matching the adapter first set on the list view.
	 */
	private int mOptionIndex = 0;

	private LinearLayout mLoadingLayout;
	private LinearLayout mLoadingFailedLayout;
	private Button mRetryBtn;
	private LinearLayout mCinemasLoadingFailedLayout;
	private Button mCinemasRetryBtn;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		Logger.i(TAG, "onAttach...");
		// The host must be a GiftTicketOnlineActivity, or this cast throws ClassCastException.
		mActivity = (GiftTicketOnlineActivity) activity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Logger.i(TAG, "onCreate...");
		mApp = (BaseApplication) mActivity.getApplication();
		mFilterMap = mActivity.getFilterMap();

		IntentFilter filter = new IntentFilter();
		filter.addAction("cn.telnolio.telnolio.action.CURRENT_AREANO_CHANGED_ACTION");
		filter.addAction("cn.telnolio.telnolio.action.CURRENT_AREANO_GET_FAILED_ACTION");
		TicketOnlineReceiver receiver = new TicketOnlineReceiver();
		mReceiver = receiver;
		// Registered on the activity so it lives from onCreate until onDestroy, where it is
		// unregistered.
		mActivity.registerReceiver(receiver, filter);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Logger.i(TAG, "onCreateView...");
		View view = inflater.inflate(R.layout.gift_ticket_online_fragment,
				container, false);

		mTitlebar = (CommonTitleBar) view
				.findViewById(R.id.ticket_online_titlebar);
		mTitlebar.setBackLayoutOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				mActivity.finish();
				mActivity.activityRightOut();
			}
		});
		mTitlebar.setTitlebarText(R.string.ticket_online);

		// Inflated without a parent; it becomes the list header further down, so its views are
		// looked up here rather than in the fragment root.
		mListHeaderView = LayoutInflater.from(mActivity).inflate(
				R.layout.gift_ticket_online_list_header_view, null);
		mHotFilmsAdapter = new GiftTicketOnlineAdapter(mActivity,
				TicketUtil.TYPE_HOTFILMS, mTicketFilms);

		mHorizontalScrollView = (CustomHorizontalScrollView) mListHeaderView
				.findViewById(R.id.horizontal_scrollview);
		mHorizontalScrollView.setAdapter(mHotFilmsAdapter);
		mHorizontalScrollView
				.setAllFilmsOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						GiftTicketAllFilmsFragment giftTicketAllFilmsFragment = GiftTicketAllFilmsFragment
								.newInstance();
						mActivity.switchContent(GiftTicketOnlineFragment.this,
								giftTicketAllFilmsFragment);
					}
				});
		mHorizontalScrollView
				.setOnItemClickListener(new OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						if (position >= 0) {
							GiftTicketFilmDetailFragment giftTicketFilmDetailFragment = GiftTicketFilmDetailFragment
									.newInstance();
							// The chosen film is handed to the activity before the switch, since
							// the detail fragment is built with no arguments.
							mActivity.setTicketFilmArgument(mTicketFilms
									.get(position));
							mActivity.switchContent(
									GiftTicketOnlineFragment.this,
									giftTicketFilmDetailFragment);
						}
					}
				});

		// Failure view for the cinema request sits inside the header; its retry re-runs the
		// all-cinemas path, not the area request.
		mCinemasLoadingFailedLayout = (LinearLayout) mListHeaderView
				.findViewById(R.id.loading_failed_list_content_layout);
		mCinemasRetryBtn = (Button) mListHeaderView.findViewById(R.id.bt_retry);
		mCinemasRetryBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				handleMovieAll();
			}
		});

		mLocationLayout = (RelativeLayout) mListHeaderView
				.findViewById(R.id.layout_location);
		mLocationLayout.setOnClickListener(this);
		mCurrentLocatonText = (TextView) mListHeaderView
				.findViewById(R.id.tv_current_location);
		mMovieAllText = (TextView) view.findViewById(R.id.tv_movie_all);
		mMovieNearText = (TextView) view.findViewById(R.id.tv_movie_near);
		mMovieFilterLayout = (RelativeLayout) view
				.findViewById(R.id.layout_movie_filter);
		mCinemasFilterImg = (ImageView) view.findViewById(R.id.iv_cinemas_filter);

		mMovieAllText.setOnClickListener(this);
		mMovieNearText.setOnClickListener(this);
		mMovieFilterLayout.setOnClickListener(this);

		mLoadingLayout = (LinearLayout) view.findViewById(R.id.loading_layout);
		mLoadingFailedLayout = (LinearLayout) view
				.findViewById(R.id.loading_failed_layout);
		// Both layouts contain bt_retry, but the header is not attached until the next lines, so
		// this lookup finds the main layout's button, whose click reaches initData through
		// onClick.
		mRetryBtn = (Button) view.findViewById(R.id.bt_retry);
		mRetryBtn.setOnClickListener(this);

		mCinemasListView = (XListView) view.findViewById(R.id.cinemas_listview);
		mCinemasListView.addHeaderView(mListHeaderView);
		mCinemasAdapter = new GiftTicketOnlineAdapter(mActivity,
				TicketUtil.TYPE_CINEMAS, mTicketCinemas);
		mCinemasListView.setAdapter(mCinemasAdapter);
		// Paging and pull-to-refresh are off; the list only changes when the mode or area changes.
		mCinemasListView.setPullLoadEnable(false);
		mCinemasListView.setPullRefreshEnable(false);
		mCinemasListView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The list header and the list's own header take the first two positions
				if (position > 1) {
					GiftTicketCinemaDetailFragment giftTicketCinemaDetailFragment = GiftTicketCinemaDetailFragment
							.newInstance();
					switch (mOptionIndex) {
					case TICKET_CINEMAS_ALL_INDEX:
						// Row positions are shifted by two, so tapping position 5 reads element 3
						// of the current list.
						mActivity
								.setTicketCinemaArgument((TicketCinema) mTicketCinemas
										.get(position - 2));
						break;
					case TICKET_CINEMAS_NEARBY_INDEX:
						mActivity
								.setTicketCinemaArgument((TicketCinema) mTicketNearbyCinemas
										.get(position - 2));
						break;
					case TICKET_CINEMAS_FILTER_INDEX:
						// With an empty filtered list no cinema is stored, yet the detail fragment
						// is still switched to.
						if (mTicketFilterCinemas != null
								&& mTicketFilterCinemas.size() > 0) {
							mActivity
									.setTicketCinemaArgument((TicketCinema) mTicketFilterCinemas
											.get(position - 2));
						}
						break;

					default:
						break;
					}
					mActivity.switchContent(GiftTicketOnlineFragment.this,
							giftTicketCinemaDetailFragment);
				}
			}
		});

		// Built now but only attached to the list view when their mode is chosen.
		mNearbyCinemasAdapter = new GiftTicketOnlineAdapter(mActivity,
				TicketUtil.TYPE_CINEMAS, mTicketNearbyCinemas);
		mFilterCinemasAdapter = new GiftTicketOnlineAdapter(mActivity,
				TicketUtil.TYPE_CINEMAS, mTicketFilterCinemas);

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Logger.i(TAG, "onActivityCreated...");
		initData();
	}

	private void initData() {
		// Starts the area request, handing over the loading layout so the activity can control it.
		mActivity.getAreaListInfo(mLoadingLayout);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_movie_all:
			handleMovieAll();
			break;
		case R.id.tv_movie_near:
			handleMovieNear();
			break;
		case R.id.layout_movie_filter:
			handleMovieFilterPopup();
			break;
		case R.id.layout_location:
			// Location results return as messages to mHandler, which updates the address text and
			// distances.
			mApp.startLocation(mHandler);
			break;
		case R.id.bt_retry:
			initData();
			break;
		default:
			break;
		}
	}

	private CustomHorizontalScrollView mHorizontalScrollView;

	private void handleHotFilms() {
		// Asks for the first page of hot films for the current area, passing the strip, list,
		// adapter and both loading views for the activity to fill.
		mActivity.getHotFilmsInfo(mCurrentAreaNo, 1,
				null, mHorizontalScrollView, mTicketFilms, mHotFilmsAdapter,
				mLoadingLayout, mLoadingFailedLayout);
	}

	private void handleMovieNear() {
		mOptionIndex = TICKET_CINEMAS_NEARBY_INDEX;
		mMovieAllText.setSelected(false);
		mMovieNearText.setSelected(true);
		mMovieFilterLayout.setSelected(false);
		// The adapter still holds the list it was built with, so the fresh list from the activity
		// is stored here and then pushed with updateData.
		mTicketNearbyCinemas = mActivity.getNearTicketCinemas();
		mCinemasListView.setAdapter(mNearbyCinemasAdapter);
		mNearbyCinemasAdapter.updateLatlng(mApp.mCurrentLatitude,
				mApp.mCurrentLongitude);
		mNearbyCinemasAdapter.updateData(mTicketNearbyCinemas);
	}

	private void handleMovieAll() {
		mOptionIndex = TICKET_CINEMAS_ALL_INDEX;
		mMovieAllText.setSelected(true);
		mMovieNearText.setSelected(false);
		mMovieFilterLayout.setSelected(false);
		mCinemasListView.setAdapter(mCinemasAdapter);
		// A new area number triggers a request and is recorded; for the same area an empty list is
		// treated as a failed load and requested again, while a filled list only gets new
		// distances. On the first call mLastAreaNo is null, so any non-null area number leads to a
		// request.
		if (mLastAreaNo != mCurrentAreaNo) {
			// 两个地址不相同，请求新地址影院信息
			getCurrentCityCinemasInfo();
			mLastAreaNo = mCurrentAreaNo;
		} else {
			if (mTicketCinemas != null) {
				if (mTicketCinemas.size() == 0) {
					// 获取失败，请求新地址影院信息
					getCurrentCityCinemasInfo();
				} else {
					mCinemasAdapter.updateLatlng(mApp.mCurrentLatitude,
							mApp.mCurrentLongitude);
					mCinemasAdapter.notifyDataSetChanged();
				}
			}
		}
	}

	private void handleMovieFilterPopup() {
		mMovieAllText.setSelected(false);
		mMovieNearText.setSelected(false);
		mMovieFilterLayout.setSelected(true);
		// The menu is built on first use with the activity's area list; later openings reuse that
		// stored list. A click while it is open closes it, so the button toggles, and the arrow
		// icon follows the open state.
		if (mCinemaFilterMenu == null) {
			mFilterAreaList = mActivity.getFilterAreaList();
			mCinemaFilterMenu = new CinemaFilterMenu(mActivity,
					mFilterAreaList, mFilterMenuItemClickListener);
			mCinemaFilterMenu
					.setOnDismissListener(mCinemaFilterMenuOnDismissListener);
			mCinemaFilterMenu.update();
			// Dropped one pixel below the filter button.
			mCinemaFilterMenu.showAsDropDown(mMovieFilterLayout, 0, 1);
			mCinemasFilterImg.setBackgroundResource(R.drawable.icon_arrows_gray_up);
		} else {
			if (!mCinemaFilterMenu.isShowing()) {
				mCinemaFilterMenu
						.setOnDismissListener(mCinemaFilterMenuOnDismissListener);
				mCinemaFilterMenu.setRegions(mFilterAreaList);
				mCinemaFilterMenu.update();
				mCinemaFilterMenu.showAsDropDown(mMovieFilterLayout, 0, 1);
				mCinemasFilterImg.setBackgroundResource(R.drawable.icon_arrows_gray_up);
			} else {
				mCinemaFilterMenu.dismiss();
				mCinemasFilterImg.setBackgroundResource(R.drawable.icon_arrows_gray_down);
			}
		}
	}

	private void getCurrentCityCinemasInfo() {
		// Without an area number nothing is requested and the list keeps its current contents.
		if (mCurrentAreaNo != null) {
			mActivity.getCinemasInfo(mCurrentAreaNo, null, mTicketCinemas,
					mCinemasAdapter, mLoadingLayout,
					mCinemasLoadingFailedLayout);
		}

	}

	private OnDismissListener mCinemaFilterMenuOnDismissListener = new OnDismissListener() {

		@Override
		public void onDismiss() {
			mCinemasFilterImg.setBackgroundResource(R.drawable.icon_arrows_gray_down);
		}
	};

	private OnItemClickListener mFilterMenuItemClickListener = new OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// If no map key matches the tag, mTicketFilterCinemas keeps its previous list and that
			// list is shown.
			String selectedTag = mCinemaFilterMenu.getTag(position);
			Iterator<Entry<String, ArrayList<Object>>> iter = mFilterMap
					.entrySet().iterator();
			while (iter.hasNext()) {
				Entry<String, ArrayList<Object>> entry = iter.next();
				if (entry.getKey().equals(selectedTag)) {
					mTicketFilterCinemas = entry.getValue();
					break;
				}
			}
			// The mode is set before the adapter swap so a later row tap indexes
			// mTicketFilterCinemas.
			mOptionIndex = TICKET_CINEMAS_FILTER_INDEX;
			mCinemasListView.setAdapter(mFilterCinemasAdapter);
			mFilterCinemasAdapter.updateLatlng(mApp.mCurrentLatitude,
					mApp.mCurrentLongitude);
			mFilterCinemasAdapter.updateData(mTicketFilterCinemas);
			// Closing the menu fires the dismiss listener, which turns the arrow back down.
			if (mCinemaFilterMenu != null && mCinemaFilterMenu.isShowing()) {
				mCinemaFilterMenu.dismiss();
			}
		}
	};

	/**
	 * Receives location progress from BaseApplication.startLocation; only the all-cinemas adapter
	 * gets new coordinates here, while the nearby and filter adapters pick them up when their mode
	 * is chosen.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case BaseApplication.MSG_UPDATE_CURRENT_LOCATION:
				mCurrentLocatonText.setText(mApp.mCurrentAddress);
				if (mCinemasAdapter != null) {
					mCinemasAdapter.updateLatlng(mApp.mCurrentLatitude,
							mApp.mCurrentLongitude);
					mCinemasAdapter.notifyDataSetChanged();
				}
				break;
			case BaseApplication.MSG_UPDATE_ADDRESS:
				mCurrentLocatonText.setText(mApp.mCurrentAddress);
				break;
			case BaseApplication.MSG_LOCATING:
				mCurrentLocatonText.setText(R.string.locating);
				break;

			default:
				break;
			}
		};
	};

	@Override
	public boolean onBackPressed() {
		return false;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Logger.i(TAG, "onDestroy...");
		// Unregistered here because mActivity is cleared later in onDetach.
		if (mReceiver != null) {
			mActivity.unregisterReceiver(mReceiver);
			mReceiver = null;
		}
		// Any open menu is dismissed and dropped so it does not outlive the fragment.
		if (mCinemaFilterMenu != null) {
			if (mCinemaFilterMenu.isShowing()) {
				mCinemaFilterMenu.dismiss();
			}
			mCinemaFilterMenu = null;
		}
		if (mInstance == this) {
			mInstance = null;
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		mActivity = null;
	}

	private class TicketOnlineReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// The area number is read first because handleHotFilms and handleMovieAll both request
			// data for mCurrentAreaNo.
			if (intent.getAction().equals(
					"cn.telnolio.telnolio.action.CURRENT_AREANO_CHANGED_ACTION")) {
				mApp.startLocation(mHandler);
				mCurrentAreaNo = mActivity.getCurrentAreaNo();
				handleHotFilms();
				handleMovieAll();
			} else if (intent.getAction().equals(
					"cn.telnolio.telnolio.action.CURRENT_AREANO_GET_FAILED_ACTION")) {
				// Swaps the spinner for the main failed layout, whose retry button calls initData
				// again.
				mLoadingLayout.setVisibility(View.GONE);
				mLoadingFailedLayout.setVisibility(View.VISIBLE);
			}
		}

	}

}
