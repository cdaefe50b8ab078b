/*
 * Shows a screen where a signed-in user trades beans (米豆) for 1 to 10 tickets of the kind set on
 * the host activity, and posts the resulting order. onAttach keeps the host activity, onCreate
 * reads the ticket and cinema from it, onCreateView binds the views, and onActivityCreated fills
 * in the ticket details, picks the per-ticket bean cost from the price, and starts a fetch of the
 * user's shipping addresses. That fetch stores the default address in DBSP, where the exchange
 * button later reads the receiver's name and phone. A successful order stores its id on the
 * activity and switches to the result fragment. One static instance is shared until onDestroy
 * clears it.
 */
package cn.telnolio.telnolio.ui.gift;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import cn.telnolio.telnolio.R;
import cn.telnolio.telnolio.db.sp.DBSP;
import cn.telnolio.telnolio.model.object.additional.Additional;
import cn.telnolio.telnolio.model.object.gift_order.MovieMessageModel;
import cn.telnolio.telnolio.model.object.gift_ticket.CommonTicket;
import cn.telnolio.telnolio.model.object.gift_ticket.TicketCinema;
import cn.telnolio.telnolio.model.object.shipping_address.ShippingAddressItem;
import cn.telnolio.telnolio.task.api.gift_order.PostGiftMovieOrderTask;
import cn.telnolio.telnolio.task.api.shipping_address.GetShippingAddressListByUserIdTask;
import cn.telnolio.telnolio.task.common.AsyncTaskDelegate;
import cn.telnolio.telnolio.ui.common.views.CommonTitleBar;
import cn.telnolio.telnolio.ui.mine.user.LoginActivity;
import cn.telnolio.telnolio.util.common.UTIL;
import cn.telnolio.telnolio.util.others.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * 类描述：买反对票界面
 */
public class GiftTicketBuyVoteAgainstFragment extends BaseFragment implements View.OnClickListener {
	private static final String TAG = "GiftTicketBuyVoteAgainstFragment";
	/**
	 * Host activity, set in onAttach and set to null in onDetach; the order callbacks and the
	 * address failure callback return early when it is null, because a task can finish after the
	 * fragment has been detached.
	 */
	private GiftTicketOnlineActivity mActivity;
	
	/**
	 * Shared instance handed out by newInstance; onDestroy clears it only while it still points at
	 * the instance being destroyed.
	 */
	private static GiftTicketBuyVoteAgainstFragment mInstance;
	
	private CommonTicket mCommonTicket;
	private TicketCinema mTicketCinema;
	
	private TextView mExchangeTicketKindText;
	private TextView mExchangeCinemaScopeText;
	private TextView mExchangeTicketDeadlineText;
	private TextView mExchangeTicketBuyCountText;
	private TextView mExchangeTicketExchangeBeanText;
	private ImageButton mAddBeanBtn;
	private TextView mExchangeTicketCountText;
	private ImageButton mDeclineBeanBtn;
	private Button mExchangeRightNowBtn;
	private TextView mExchangeDescriptionText;
	
	// 兑换票的数量
	private int mCommonTicketCount = 1;
	// 每票需要的米豆，按票价决定
	private int mBeanCount = 0;
	/**
	 * Bean cost of the whole exchange: ticket count times mBeanCount, recomputed in updateUI and
	 * compared with the user's balance when the exchange button is pressed.
	 */
	private int mTotalBeanCount = 0;
	
	/**
	 * One shared instance is reused until it is destroyed, so its fields carry over between uses.
	 * This is why onCreate resets the count.
	 */
	public static GiftTicketBuyVoteAgainstFragment newInstance() {
		if (mInstance == null) {
			mInstance = new GiftTicketBuyVoteAgainstFragment();
		}        
        return mInstance;
    }
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host must be a GiftTicketOnlineActivity, or this cast throws ClassCastException.
		mActivity = (GiftTicketOnlineActivity)activity;
	}
	
	private List<ShippingAddressItem> mShippingAddressItemList = new ArrayList<ShippingAddressItem>();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Logger.d(TAG, "onCreate....");
		
		// The count goes back to 1 because a reused instance would otherwise keep the count from
		// its last use.
		mCommonTicketCount = 1;
		// The activity must set both arguments before this fragment is created; onActivityCreated
		// and the exchange click read fields of these objects directly.
		mCommonTicket = (CommonTicket)mActivity.getCommonTicketArgument();
		mTicketCinema = (TicketCinema)mActivity.getTicketCinemaArgument();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.gift_ticket_buy_vote_against_fragment, null);
		
		CommonTitleBar mTitlebar = (CommonTitleBar)view.findViewById(R.id.ticket_buy_vote_against_titlebar);
		mTitlebar.setTitlebarText(R.string.buy_vote_against);
		mTitlebar.setBackLayoutOnClickListener(new View.OnClickListener() {					
			@Override
			public void onClick(View v) {
				mActivity.onBackPressed();
			}
		});
		
		mExchangeTicketKindText = (TextView)view.findViewById(R.id.tv_exchange_ticket_kind);
		mExchangeCinemaScopeText = (TextView)view.findViewById(R.id.tv_exchange_cinema_scope);
		mExchangeTicketDeadlineText = (TextView)view.findViewById(R.id.tv_exchange_ticket_deadline);
		
		mExchangeTicketBuyCountText = (TextView)view.findViewById(R.id.tv_exchange_ticket_buy_count);
		mExchangeTicketBuyCountText.setText(mCommonTicketCount + "");
		
		mExchangeTicketExchangeBeanText = (TextView)view.findViewById(R.id.tv_exchange_ticket_exchange_bean);
		mAddBeanBtn = (ImageButton)view.findViewById(R.id.btn_add_bean);
		
		mExchangeTicketCountText = (TextView)view.findViewById(R.id.tv_exchange_ticket_count);
		mExchangeTicketCountText.setText(mCommonTicketCount + "");
		
		mDeclineBeanBtn = (ImageButton)view.findViewById(R.id.btn_decline_bean);
		// The plus, minus and exchange buttons all go to the single onClick switch, which tells
		// them apart by view id.
		mAddBeanBtn.setOnClickListener(this);
		mDeclineBeanBtn.setOnClickListener(this);
		
		mExchangeRightNowBtn = (Button)view.findViewById(R.id.btn_exchange_right_now);
		mExchangeDescriptionText = (TextView)view.findViewById(R.id.tv_exchange_description);
		
		mExchangeRightNowBtn.setOnClickListener(this);
		
		return view;
	}

    @Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		Logger.d(TAG, "onActivityCreated....");
		
		mExchangeTicketKindText.setText(mCommonTicket.ticketName);
		mExchangeCinemaScopeText.setText(mCommonTicket.range);
		mExchangeTicketDeadlineText.setText(mCommonTicket.validDate + "天");
		
		// A price of 36 or below costs 240 beans per ticket and a higher price costs 280. For
		// example, a price of 30 gives 240 and a price of 50 gives 280. The exchange click maps
		// these two costs to a MovieId.
		if (mCommonTicket.price <= 36) {
			mBeanCount = 240;
		} else if (mCommonTicket.price > 36) {
			mBeanCount = 280;
		} 
		
		// The count is 1 at this point, so the total equals the per-ticket cost.
		mTotalBeanCount = mBeanCount;
		mExchangeTicketExchangeBeanText.setText(String.valueOf(mBeanCount));
		
		mExchangeDescriptionText.setText(mCommonTicket.memo);
		
		// The address fetch runs as soon as the screen opens, so that a default address can be
		// stored before the user presses the exchange button.
		GetShippingAddressListByUserIdTask();
	}

	private void GetShippingAddressListByUserIdTask() {
    	GetShippingAddressListByUserIdTask listTask = new GetShippingAddressListByUserIdTask(new AsyncTaskDelegate<List<Additional>>() {
			
			@Override
			public void willStart(AsyncTask<?, ?, ?> asyncTask) {

			}
			
			@Override
			public void onSuccess(AsyncTask<?, ?, ?> asyncTask, List<Additional> e) {	
				try {
					// Only the first Additional in the response is read, both for its success flag
					// and for its address list.
					if (null != e && e.size() != 0) {
						if (e.get(0).isSuccess) {
							boolean isHaveDefault = false;
							
							mShippingAddressItemList.clear();
							Logger.d(TAG, "address list size=" + e.get(0).ShippingAddressItemList.size());
							// A lone address becomes the default even if it was not marked, and it
							// is saved as such.
							if (e.get(0).ShippingAddressItemList.size() == 1) {
								ShippingAddressItem obj = e.get(0).ShippingAddressItemList.get(0);
								obj.Default = true;
								isHaveDefault = true;
								
								DBSP.saveDefaultShippingAddressSpData(mActivity, obj);
								mShippingAddressItemList.add(obj);
							} else if (e.get(0).ShippingAddressItemList.size() > 1) {
								// With several addresses, each one marked Default is passed to the
								// save call in list order, and every address is kept in the list.
								for(int i = 0;i < e.get(0).ShippingAddressItemList.size();i++) {
									ShippingAddressItem obj = e.get(0).ShippingAddressItemList.get(i);
									
									Logger.d(TAG, "i=" + i  + ", obj.Default=" + obj.Default);
									if (obj.Default) {
										isHaveDefault = true;
										DBSP.saveDefaultShippingAddressSpData(mActivity, obj);
									}
									mShippingAddressItemList.add(obj);
								}
							}
							
							Logger.d(TAG, "isHaveDefault=" + isHaveDefault);
							// When no address is the default, null is saved, so the stored default
							// matches the latest fetch.
							if (!isHaveDefault) {
								DBSP.saveDefaultShippingAddressSpData(mActivity, null);
							}
						} else {
							UTIL.showToast(mActivity, mActivity.dmw, mActivity.dmh, e.get(0).message);
						}
						
					} 
				} catch (Exception ex) {
					
				}
				
			}
			
			@Override
			public void onFailed(AsyncTask<?, ?, ?> asyncTask, Throwable t, String errMsg) {
				if (mActivity == null) return;
				UTIL.showToast(mActivity, mActivity.dmw, mActivity.dmh, mActivity.getString(R.string.err_get_data_failed));
			}
		});
    	// The fetch runs for the user id stored in DBSP and uses the activity's database handle.
    	listTask.start(mActivity.mDB, mActivity, DBSP.loadUserIdSpData(mActivity));
    }
    
	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.btn_decline_bean:
			// The minus button never takes the count below 1.
			mCommonTicketCount--;
			if (mCommonTicketCount < 1) {
				mCommonTicketCount = 1;
			}
			updateUI();
			break;
		case R.id.btn_add_bean:
			// The plus button caps the count at 10. For example, at 10 a press gives 11, which is
			// set back to 10.
			mCommonTicketCount++;
			if (mCommonTicketCount > 10){
				mCommonTicketCount = 10;
			}
			updateUI();
			break;
		case R.id.btn_exchange_right_now:
			// A stored user id of "0" means no one is signed in, so the login screen opens in
			// place of placing an order.
			if (DBSP.loadUserIdSpData(mActivity).equals("0")) {
				Intent intent = new Intent(mActivity, LoginActivity.class);
				mActivity.startActivity(intent);								
				mActivity.activityLeftIn();
			} else {
				// The balance comes from DBSP, not from the server. For example, 3 tickets at 280
				// beans need a balance of at least 840, or only the "not enough beans" toast is
				// shown.
				int beanCount = DBSP.loadUserAvailableIntegralSpData(mActivity);
				
				if (beanCount < mTotalBeanCount) {
					Toast.makeText(mActivity, "您的米豆不足！", Toast.LENGTH_SHORT).show();
				} else {
					if (mCommonTicketCount >= 1
							&& mTotalBeanCount <= DBSP.loadUserAvailableIntegralSpData(mActivity)) {
						long OrderId = 0;	
						// The stored user id string is parsed as an int for the order request.
						int UserId = Integer.parseInt(DBSP.loadUserIdSpData(mActivity));	
						// 收货人
						ShippingAddressItem shippingAddressItem = DBSP.loadDefaultShippingAddressSpData(mActivity);
						String ShippingName = shippingAddressItem.ShippingName;	
						String Telephone = shippingAddressItem.Telephone;
						// MovieId：1、240米豆，2、280米豆
						int MovieId = 0;
						if (mBeanCount == 240) {
							MovieId = 1;
						} else if (mBeanCount == 280) {
							MovieId = 2;
						} 
						
						// 兑换数量
						int Quantity = mCommonTicketCount;	
						
						// The cinema name, logo, address and coordinates are copied from
						// mTicketCinema, and the description is sent empty.
						MovieMessageModel movieMessageModel = new MovieMessageModel();
						movieMessageModel.CinemaName = mTicketCinema.cinemaName;
						movieMessageModel.CinemaImage = mTicketCinema.cinemaLogo;
						movieMessageModel.Description = "";
						movieMessageModel.Address = mTicketCinema.address;
						movieMessageModel.LatLng = mTicketCinema.latlng;
						
						PostGiftMovieOrderTask(OrderId, UserId, ShippingName, Telephone, MovieId, Quantity, movieMessageModel);
					}
				}
			}
			break;
		}
	}
	
	private void updateUI() {
		mExchangeTicketBuyCountText.setText(mCommonTicketCount + "");
		mExchangeTicketCountText.setText(mCommonTicketCount + "");
		
		// For example, 3 tickets at 240 beans give a total of 720.
		mTotalBeanCount = mCommonTicketCount * mBeanCount;
		mExchangeTicketExchangeBeanText.setText(mTotalBeanCount + "");
	}
	
	private void PostGiftMovieOrderTask(long OrderId, int UserId, 
			String ShippingName, String Telephone, int MovieId, int Quantity, MovieMessageModel MovieMessageModel) {
		PostGiftMovieOrderTask listTask = new PostGiftMovieOrderTask(new AsyncTaskDelegate<List<Additional>>() {
			@Override
			public void willStart(AsyncTask<?, ?, ?> asyncTask) {

			}
			
			@Override
			public void onSuccess(AsyncTask<?, ?, ?> asyncTask, List<Additional> e) {		
				if (mActivity == null) return;
				try {
					if (null != e && e.size() != 0) {
						if (e.get(0).isSuccess) {						
							GiftTicketExchangeResultFragment giftTicketExchangeResultFragment = GiftTicketExchangeResultFragment.newInstance();
						
							// The new order id arrives in AdditionalObject. It is put on the
							// activity before the switch, so it is available there when the result
							// fragment is shown.
							String orderId = e.get(0).AdditionalObject;
							mActivity.setTicketOrderIdArgument(orderId);
							
							// switchContent is given this fragment and the result fragment, moving
							// the screen on to the exchange result.
							mActivity.switchContent(GiftTicketBuyVoteAgainstFragment.this, giftTicketExchangeResultFragment);
						} else {
							UTIL.showToast(mActivity, mActivity.dmw, mActivity.dmh, e.get(0).message);
						}
					} else {
						UTIL.showToast(mActivity, mActivity.dmw, mActivity.dmh, mActivity.getString(R.string.err_exec_failed));
					}
				} catch(Exception ex) {
					UTIL.showToast(mActivity, mActivity.dmw, mActivity.dmh, mActivity.getString(R.string.err_exec_failed));
				}
			}
			
			@Override
			public void onFailed(AsyncTask<?, ?, ?> asyncTask, Throwable t, String errMsg) {
				if (mActivity == null) return;
				UTIL.showToast(mActivity, mActivity.dmw, mActivity.dmh, mActivity.getString(R.string.err_exec_failed));
			}
		});
		listTask.start(mActivity, OrderId, UserId, ShippingName, Telephone, MovieId, Quantity, MovieMessageModel);
	}
	
	@Override
	public boolean onBackPressed() {
		// Returns false, so this screen does not consume the back press itself.
		return false;
	}

	
	@Override
	public void onDestroy() {
		super.onDestroy();		
		
		Logger.i(TAG, "onDestroy...");
		// The identity check means that destroying an older instance leaves a newer shared
		// instance in place.
		if (mInstance == this) {
			mInstance = null;
		}
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
		// Clearing the reference lets the null checks in late task callbacks skip work once the
		// fragment is detached.
		mActivity = null;
	}
}
