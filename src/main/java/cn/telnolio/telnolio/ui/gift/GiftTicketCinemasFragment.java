package cn.telnolio.telnolio.ui.gift;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.telnolio.telnolio.R;
import cn.telnolio.telnolio.db.sp.DBSP;
import cn.telnolio.telnolio.model.object.gift_ticket.TicketCinema;
import cn.telnolio.telnolio.ui.common.base.BaseApplication;
import cn.telnolio.telnolio.ui.common.views.CinemaFilterMenu;
import cn.telnolio.telnolio.ui.common.views.CommonTitleBar;
import cn.telnolio.telnolio.ui.common.views.xlistview.XListView;
import cn.telnolio.telnolio.util.others.Logger;
import cn.telnolio.telnolio.util.others.TicketUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * 礼品互动模块，选择影院
 *
 */
public class GiftTicketCinemasFragment extends BaseFragment implements View.OnClickListener {

	private final static String TAG = "GiftTicketCinemasFragment";
	private GiftTicketOnlineActivity mActivity;
	private ImageView mCinemasFilterImg;
	private TextView mCinemasAllText, mCinemasNearText;//all cinemas and near cinemas
	private RelativeLayout mCinemasFilterLayout;
	private CommonTitleBar mCinemasTitlebar;
	private LinearLayout mLoadingLayout;
	private XListView mCinemasListView, mNearCinemasListView, mFilterCinemasListView;
	private GiftTicketOnlineAdapter mCinemasAdapter, mNearCinemasAdapter, mFilterCinemasAdapter;
	private String mCurrentAreaNo;
	private String mFilmNo;
	private BaseApplication mApp;
	private String mLastAreaNo;
	private CinemaFilterMenu mCinemaFilterMenu;
	private HashMap<String, ArrayList<Object>> mFilterMap;
	private ArrayList<Object> mTicketCinemas = new ArrayList<Object>();//all ticket cinemas
	private ArrayList<Object> mTicketNearCinemas = new ArrayList<Object>();//near ticket cinemas
	private ArrayList<Object> mTicketFilterCinemas = new ArrayList<Object>();//filter ticket cinemas
	private ArrayList<String> mFilterAreaList = new ArrayList<String>();//all area list
	/**
	 * Static, so every newInstance() call returns this same object until onDestroy clears it, and
	 * its lists and mLastAreaNo carry over between uses within one activity.
	 */
	private static GiftTicketCinemasFragment mInstance;
	
	public static GiftTicketCinemasFragment newInstance() {
		if(mInstance == null) mInstance = new GiftTicketCinemasFragment();
		
		return mInstance;
	} //end newInstance()

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
		// The host must be a GiftTicketOnlineActivity or this cast throws; onCreate and every
		// click handler depend on mActivity being set here.
		mActivity = (GiftTicketOnlineActivity)activity;
	} //end onAttach()

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mFilmNo = mActivity.getTicketFilmNoArgument();
		// the cinemas of an earlier film are not this film's: handleCinemasAll fetches them anew
		mTicketCinemas.clear();
		mApp = ((BaseApplication)mActivity.getApplication());
		//xlistView filter cinemas map info
		mFilterMap = mActivity.getFilterMap();
	} //end onCreate()

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// With a null parent the root's layout_ attributes are not applied against a container.
		View view = inflater.inflate(R.layout.gift_ticket_cinemas_fragment, null);
		
		mCinemasTitlebar = (CommonTitleBar)view.findViewById(R.id.ticket_cinemas_titlebar);
		mCinemasTitlebar.setBackLayoutOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mActivity.onBackPressed();
			} //end onClick()
		});
		mCinemasTitlebar.setTitlebarText(R.string.ticket_cinemas_title);
		
		mCinemasAllText = (TextView)view.findViewById(R.id.tv_cinemas_movie_all);
		mCinemasNearText = (TextView)view.findViewById(R.id.tv_cinemas_movie_near);
		mCinemasFilterLayout = (RelativeLayout)view.findViewById(R.id.layout_cinemas_movie_filter);
		mCinemasFilterImg = (ImageView)view.findViewById(R.id.iv_cinemas_filter);

		mCinemasAllText.setOnClickListener(this);
		mCinemasNearText.setOnClickListener(this);
		mCinemasFilterLayout.setOnClickListener(this);

		mLoadingLayout = (LinearLayout)view.findViewById(R.id.loading_layout);
		
		//listview based on all cinemas
		mCinemasListView = (XListView)view.findViewById(R.id.all_cinemas_listview);
		mCinemasListView.setPullRefreshEnable(false);
		mCinemasListView.setPullLoadEnable(false);
		mCinemasAdapter = new GiftTicketOnlineAdapter(mActivity, TicketUtil.TYPE_CINEMAS, mTicketCinemas);
		mCinemasListView.setAdapter(mCinemasAdapter);
		mCinemasListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				GiftTicketCinemaDetailFragment giftTicketCinemaDetailFragment = GiftTicketCinemaDetailFragment.newInstance();
				//set current item info to ticket cinema argument for detail cinemas use
				mActivity.setTicketCinemaArgument((TicketCinema)mTicketCinemas.get(position - 1));
				mActivity.switchContent(GiftTicketCinemasFragment.this, giftTicketCinemaDetailFragment);
			}//end onItemClick()
		});

		//listview based on near cinemas
		mNearCinemasListView = (XListView)view.findViewById(R.id.near_cinemas_listview);
		mNearCinemasListView.setPullRefreshEnable(false);
		mNearCinemasListView.setPullLoadEnable(false);
		mNearCinemasAdapter = new GiftTicketOnlineAdapter(mActivity, TicketUtil.TYPE_CINEMAS, mTicketNearCinemas);
		mNearCinemasListView.setAdapter(mNearCinemasAdapter);
		mNearCinemasListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				GiftTicketCinemaDetailFragment giftTicketCinemaDetailFragment = GiftTicketCinemaDetailFragment.newInstance();
				//set current item info to ticket cinema argument for detail cinemas use
				if(mTicketNearCinemas != null && mTicketNearCinemas.size() > 0)
					mActivity.setTicketCinemaArgument((TicketCinema)mTicketNearCinemas.get(position - 1));
				mActivity.switchContent(GiftTicketCinemasFragment.this, giftTicketCinemaDetailFragment);
			}//end onItemClick()
		});
		
		//listview based on filtered cinemas
		mFilterCinemasListView = (XListView)view.findViewById(R.id.filter_cinemas_listview);
		mFilterCinemasListView.setPullRefreshEnable(false);
		mFilterCinemasListView.setPullLoadEnable(false);
		mFilterCinemasAdapter = new GiftTicketOnlineAdapter(mActivity, TicketUtil.TYPE_CINEMAS, mTicketFilterCinemas);
		mFilterCinemasListView.setAdapter(mFilterCinemasAdapter);
		mFilterCinemasListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				GiftTicketCinemaDetailFragment giftTicketCinemaDetailFragment = GiftTicketCinemaDetailFragment.newInstance();
				//set current item info to ticket cinema argument for detail cinemas use
				if(mTicketFilterCinemas != null && mTicketFilterCinemas.size() > 0)
					mActivity.setTicketCinemaArgument((TicketCinema)mTicketFilterCinemas.get(position - 1));
				mActivity.switchContent(GiftTicketCinemasFragment.this, giftTicketCinemaDetailFragment);
			}//end onItemClick()
		});

		return view;
	} //end onCreateView()

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		//get current city name
		String currentCityName = DBSP.loadCityNameSpData(mActivity);
		//get mCurrentAreaNo by current City Name
		mCurrentAreaNo = mActivity.getAreaNoByAreaName(currentCityName);
		
		Logger.d(TAG, "currentCityName=" + currentCityName + ", mCurrentAreaNo=" + mCurrentAreaNo);
		
		//default handle the tab of 全部
		handleCinemasAll();
	} //end onActivityCreated()
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.tv_cinemas_movie_all:
				handleCinemasAll();
				break;
			case R.id.tv_cinemas_movie_near:
				handleCinemasNear();
				break;
			case R.id.layout_cinemas_movie_filter:
				handleCinemasFilter();
				break;
		} //end switch()
	} //end onClick()

	private void handleCinemasFilter() {
		mCinemasAllText.setSelected(false);
		mCinemasNearText.setSelected(false);
		mCinemasFilterLayout.setSelected(true);
		
		// The first tap builds and shows the menu from the activity's area list. Later taps toggle
		// it, showing it again with the list captured on that first tap.
		if(mCinemaFilterMenu == null) {
			mFilterAreaList = mActivity.getFilterAreaList();
			//init and show the city filter menu
			mCinemaFilterMenu = new CinemaFilterMenu(mActivity, mFilterAreaList, mFilterMenuItemClickListener);
			mCinemaFilterMenu.setOnDismissListener(mCinemaFilterMenuOnDismissListener);
			mCinemaFilterMenu.update();
			//show dropdown below mCinemasFilterLayout
			mCinemaFilterMenu.showAsDropDown(mCinemasFilterLayout, 0, 1);
			//change gray_d icon to gray_up icon
			mCinemasFilterImg.setBackgroundResource(R.drawable.icon_arrows_gray_up);
		} else {
			if(!mCinemaFilterMenu.isShowing()) {
				mCinemaFilterMenu.setOnDismissListener(mCinemaFilterMenuOnDismissListener);
				mCinemaFilterMenu.setRegions(mFilterAreaList);
				mCinemaFilterMenu.update();
				//show dropdown below mCinemasFilterLayout
				mCinemaFilterMenu.showAsDropDown(mCinemasFilterLayout, 0, 1);
				//change gray_d icon to gray_up icon
				mCinemasFilterImg.setBackgroundResource(R.drawable.icon_arrows_gray_up);
			} else {//dismiss mCinemaFilterMenu
				mCinemaFilterMenu.dismiss();
				//change gray_up icon to gray_d icon
				mCinemasFilterImg.setBackgroundResource(R.drawable.icon_arrows_gray_down);
			} //end else-if
		} //end else
	} //end handleCinemasFilter()

	private void handleCinemasNear() {
		mCinemasAllText.setSelected(false);
		mCinemasNearText.setSelected(true);
		mCinemasFilterLayout.setSelected(false);

		mCinemasListView.setVisibility(View.GONE);
		mNearCinemasListView.setVisibility(View.VISIBLE);
		mFilterCinemasListView.setVisibility(View.GONE);

		// This swaps in the activity's list, while the adapter still holds the list it was built
		// with; updateData is what makes the adapter show the new one.
		mTicketNearCinemas = mActivity.getNearTicketCinemas();
		Logger.d(TAG, "nearCinemas size=" + mTicketNearCinemas.size());
		mNearCinemasAdapter.updateData(mTicketNearCinemas);
		mNearCinemasAdapter.updateLatlng(mApp.mCurrentLatitude, mApp.mCurrentLongitude);
	} //end handleCinemasNear()

	private void handleCinemasAll() {
		mCinemasAllText.setSelected(true);
		mCinemasNearText.setSelected(false);
		mCinemasFilterLayout.setSelected(false);

		mCinemasListView.setVisibility(View.VISIBLE);
		mNearCinemasListView.setVisibility(View.GONE);
		mFilterCinemasListView.setVisibility(View.GONE);

		// Strings are compared by reference here, so an equal area number held in a different
		// String object still counts as a change and reloads.
		if(mLastAreaNo != mCurrentAreaNo) {
			// With no area number nothing is fetched, but the null is still recorded as the last
			// area, so the next call takes the cached branch.
			if(mCurrentAreaNo != null)
				mActivity.getCinemasInfo(mCurrentAreaNo, mFilmNo, mTicketCinemas, mCinemasAdapter, mLoadingLayout, null);
			//update current AreaNo
			mLastAreaNo = mCurrentAreaNo;
		} else {
			// Same area as last time: fetch again only if the earlier load left the list empty,
			// otherwise just refresh distances against the current location.
			if(mTicketCinemas != null) {
				if(mTicketCinemas.size() == 0) {
					if(mCurrentAreaNo != null)
						mActivity.getCinemasInfo(mCurrentAreaNo, mFilmNo, mTicketCinemas, mCinemasAdapter, mLoadingLayout, null);
				} else {
					mCinemasAdapter.updateLatlng(mApp.mCurrentLatitude, mApp.mCurrentLongitude);
					mCinemasAdapter.notifyDataSetChanged();
				}//end else-if
			}//end if
		} //end if-else
	} //end handleCinemasAll()

	@Override
	public boolean onBackPressed() {
		return false;
	} //end onBackPressed()
	
	@Override
	public void onDetach() {
		super.onDetach();
		
		// Anything that runs after detach must not touch mActivity.
		mActivity = null;
	} //end onDetach()
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		//release mCinemaFilterMenu
		if(mCinemaFilterMenu != null) {
			if(mCinemaFilterMenu.isShowing()) mCinemaFilterMenu.dismiss();

			mCinemaFilterMenu = null;
		}//end if
		
		if(mInstance == this) mInstance = null;
	} //end onDestroy()
	
	/**
	 * Runs on every dismissal, whether from the toggle, an item pick or a tap outside, so the
	 * arrow always returns to pointing down.
	 */
	private PopupWindow.OnDismissListener mCinemaFilterMenuOnDismissListener = new PopupWindow.OnDismissListener() {
		@Override
		public void onDismiss() {
			//change gray_up icon to gray_d icon
			mCinemasFilterImg.setBackgroundResource(R.drawable.icon_arrows_gray_down);
		} //end onDismiss()
	};
	
	/**
	 * Message 0 refreshes distances on the all-cinemas adapter; data is pushed again only when
	 * there are cinemas, and it is skipped before onCreate has set mApp.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 0:
					if(mCinemasAdapter != null && mApp != null) {
						mCinemasAdapter.updateLatlng(mApp.mCurrentLatitude, mApp.mCurrentLongitude);
						if(mTicketCinemas.size() > 0) mCinemasAdapter.updateData(mTicketCinemas);
					} //end if
					break;
			} //end switch()
		} //end handleMessage()
	};

	/**
	 * A filter pick shows only the filtered list. It takes the map's own list for the key equal to
	 * the picked tag. With no matching key, the previous filter result stays.
	 */
	private AdapterView.OnItemClickListener mFilterMenuItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			//hide other lists view
			mCinemasListView.setVisibility(View.GONE);
			mNearCinemasListView.setVisibility(View.GONE);
			
			mFilterCinemasListView.setVisibility(View.VISIBLE);

			//get current click tag and update it to filter listview
			String selectedTag = mCinemaFilterMenu.getTag(position);
			
			Logger.d(TAG, "mTicketFilterCinemas size=" + mTicketFilterCinemas.size());
			//iterate mFilterMap and get the value
			Iterator<Map.Entry<String, ArrayList<Object>>> iter = mFilterMap.entrySet().iterator();
			
			while(iter.hasNext()) {
				Map.Entry<String, ArrayList<Object>> entry = iter.next();
				if(entry.getKey().equals(selectedTag)) {
					mTicketFilterCinemas = entry.getValue();
					break;
				} //end if
			} //end while
			Logger.d(TAG, "mTicketFilterCinemas size=" + mTicketFilterCinemas.size());
			
			mFilterCinemasAdapter.updateLatlng(mApp.mCurrentLatitude, mApp.mCurrentLongitude);
			mFilterCinemasAdapter.updateData(mTicketFilterCinemas);
			
			// Dismissing here also fires the dismiss listener, which resets the arrow icon.
			if(mCinemaFilterMenu != null && mCinemaFilterMenu.isShowing()) mCinemaFilterMenu.dismiss();
		} //end onItemClick()
	};
	
} //end class
