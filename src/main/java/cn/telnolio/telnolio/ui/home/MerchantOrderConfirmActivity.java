/*
 * Shows the order confirmation screen for one merchant's cart. It reads the merchant id, name,
 * totals and a nested product map from the launching Intent, flattens the map into the list the
 * ListView shows, and builds one LineNum per product for the order request. The shipping address
 * lives in GLOBAL.SHIPPING_ADDRESS_OBJ: it starts as the stored default address and is replaced
 * when SELECT_ADDRESS_ACTION reaches CommonReceiver. The confirm button checks the address and the
 * count, then PostOrderTask posts the order. On success it broadcasts
 * MERCHANT_ORDER_SUCCESS_ACTION, which the same receiver catches to finish this screen.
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
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.telnolio.telnolio.R;
import cn.telnolio.telnolio.db.sp.DBSP;
import cn.telnolio.telnolio.model.object.additional.Additional;
import cn.telnolio.telnolio.model.object.merchant.MerchantProduct;
import cn.telnolio.telnolio.model.object.merchant.MerchantProductOrderMap;
import cn.telnolio.telnolio.model.object.order.LineNum;
import cn.telnolio.telnolio.model.object.shipping_address.ShippingAddressItem;
import cn.telnolio.telnolio.task.api.merchant.PostVerificationTiaoShiAddressTask;
import cn.telnolio.telnolio.task.api.order.PostOrderTask;
import cn.telnolio.telnolio.task.common.AsyncTaskDelegate;
import cn.telnolio.telnolio.ui.common.base.BaseActivity;
import cn.telnolio.telnolio.ui.common.views.CommonTitleBar;
import cn.telnolio.telnolio.ui.mine.user.shipping_address.ShippingAddressListActivity;
import cn.telnolio.telnolio.util.common.GLOBAL;
import cn.telnolio.telnolio.util.common.UTIL;
import cn.telnolio.telnolio.util.others.CommonUtil;
import cn.telnolio.telnolio.util.others.Logger;

import com.androidquery.AQuery;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The fields dmw, dmh, mContext, AQ and mDB used below are inherited from BaseActivity.
 */
public class MerchantOrderConfirmActivity extends BaseActivity
{
	
	private static final String TAG = "MerchantOrderConfirmActivity";

	/**
	 * Registered in onCreate and unregistered in onDestroy, so broadcasts are handled only while
	 * this activity exists.
	 */
	private CommonReceiver mCommonReceiver;
	
	private CommonTitleBar mTitlebar;
	
	private TextView tv_title_bar;
	
	/**
	 * Overlay that is visible while the order request runs and hidden on success, on failure and
	 * in onDestroy.
	 */
	private LinearLayout masklayout;
	
	private ListView mProductOrderListView;
	
	private MerchantProductOrderAdapter mMerchantProductOrderAdapter;
	
	private TextView ok_btn_layout;
	
	private LinearLayout add_address_layout;
	
	private LinearLayout address_add_into_layout;
	
	private RelativeLayout address_info_layout;
	
	private ImageView address_info_bottom_line;
	
	private ImageView iv_add;
	
	private ImageView iv_arrow_right;

	/**
	 * Sent both with the order and with the address verification request.
	 */
	private String MerchantId;
	
	/**
	 * Comes from the caller and is not recomputed from the product list; it is sent as TotalPrice
	 * and shown in the footer.
	 */
	private double mTotalCash;

	/**
	 * startOrder refuses to post when this is zero, so a missing extra blocks ordering.
	 */
	private int mTotalCount;
	
	private TextView tv_total_count;
	
	private TextView tv_total_cash;
	
	private EditText tv_other_info;
	
	private TextView tv_shipping_user;
	
	private TextView tv_address_phone;
	
	private TextView tv_shipping_address;
	
	private String MerchantName;
	
	/**
	 * Outer map of inner maps keyed by string; only the inner values are used, after
	 * converMap2List flattens them.
	 */
	private Map<String, Map<String, MerchantProduct>> mMerchantProductOrderMap;
	
	/**
	 * Filled once in initData, in the same order as mMerchantProductOrderList, and sent as the
	 * order's line items.
	 */
	private List<LineNum> mLineNums = new ArrayList<LineNum>();
	
	/**
	 * Starts empty so the adapter's getCount works before initData runs; initData later replaces
	 * the reference, and the adapter sees the new list because it reads this field directly.
	 */
	private List<MerchantProduct> mMerchantProductOrderList = new ArrayList<MerchantProduct>();
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.home_merchant_order_confirm);
		
		// Keeps the keyboard hidden on entry even though the remark EditText is on screen.
		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		
		mContext = MerchantOrderConfirmActivity.this;
		
		AQ = new AQuery(mContext);
		
		// Registering here pairs with unRegister in onDestroy; without that pairing the receiver
		// would leak or unregistering would throw.
		mCommonReceiver = new CommonReceiver();
		mCommonReceiver.register();

		// Order matters: initListener and initData both use the views that initUI looks up.
		initUI();
		initListener();
		initData();
	}
	
	private void initUI()
	{
		mTitlebar = (CommonTitleBar) findViewById(R.id.merchant_order_confirm_titlebar);
		
		// The title text is later set to the merchant name in initData.
		tv_title_bar = mTitlebar.getTitlebar();
		
		masklayout = (LinearLayout) findViewById(R.id.masklayout);

		mProductOrderListView = (ListView) findViewById(R.id.product_order_listview);
		
		// The adapter is an inner class that reads this activity's list field, so it needs no list
		// passed in.
		mMerchantProductOrderAdapter = new MerchantProductOrderAdapter(this);
		
		mProductOrderListView.setAdapter(mMerchantProductOrderAdapter);

		ok_btn_layout = (TextView) findViewById(R.id.ok_btn_layout);
		
		add_address_layout = (LinearLayout) findViewById(R.id.add_address_layout);
		
		address_add_into_layout = (LinearLayout) findViewById(R.id.address_add_into_layout);
		
		address_info_layout = (RelativeLayout) findViewById(R.id.address_info_layout);
		
		address_info_bottom_line = (ImageView) findViewById(R.id.address_info_bottom_line);
		
		iv_add = (ImageView) findViewById(R.id.iv_add);
		
		iv_arrow_right = (ImageView) findViewById(R.id.iv_arrow_right);
		
		tv_total_count = (TextView) findViewById(R.id.tv_total_count);
		
		tv_total_cash = (TextView) findViewById(R.id.tv_total_cash);
		
		tv_other_info = (EditText) findViewById(R.id.tv_other_info);
		
		tv_shipping_user = (TextView) findViewById(R.id.tv_shipping_user);
		
		tv_shipping_address = (TextView) findViewById(R.id.tv_shipping_address);
		
		tv_address_phone = (TextView) findViewById(R.id.tv_address_phone);
	}
	
	private void initListener()
	{
		// The title bar back button behaves the same as the hardware back key in dispatchKeyEvent.
		mTitlebar.setBackLayoutOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				finish();
				activityRightOut();
			}
		});

		add_address_layout.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View arg0)
			{
				// This screen starts no activity for a result; the chosen address comes back
				// through SELECT_ADDRESS_ACTION, and CommonReceiver reads it from
				// GLOBAL.SHIPPING_ADDRESS_OBJ.
				Intent intent = new Intent(MerchantOrderConfirmActivity.this, ShippingAddressListActivity.class);
				
				intent.putExtra("LIST_MODE", "SELECT");
				
				startActivity(intent);
				
				activityLeftIn();
			}
		});
		
		ok_btn_layout.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// isFastDoubleClick drops rapid repeat taps so a single intent does not post two
				// orders.
				if (!CommonUtil.isFastDoubleClick())
				{
					// Merchants of category 10 require a shipping address before ordering
					if (DBSP.loadMerchantCategorySpData(mContext) == 10) 
					{
						if (tv_shipping_address.getText().toString().equals(""))
						{
							UTIL.showToast(MerchantOrderConfirmActivity.this, dmw, dmh,mContext.getString(R.string.err_not_set_receive_user_failed));
							return ;
						}
						
					}
					startOrder();
				}
			}
		});
	}

	/**
	 * Requires a positive mTotalCount and non-empty shipping address text for every merchant
	 * category, then gathers the fields for PostOrderTask.
	 */
	private void startOrder() 
	{
		if (mTotalCount > 0)
		{
			// Every order posted from this screen uses type "1".
			String OrderType = "1";
			
			if (tv_shipping_address.getText().toString().equals(""))
			{
				UTIL.showToast(this, dmw, dmh, mContext.getString(R.string.err_not_set_receive_user_failed));
				return;
			}
			
			// The city is appended only when it differs from the province. For example, province
			// "Beijing", city "Beijing", county "Chaoyang" and detail "Road 1" give
			// "BeijingChaoyangRoad 1". No separators are inserted.
			String provice = GLOBAL.SHIPPING_ADDRESS_OBJ.ProvinceName;
			if(!provice .equals(GLOBAL.SHIPPING_ADDRESS_OBJ.CityName)) 
				provice+=GLOBAL.SHIPPING_ADDRESS_OBJ.CityName;
			String countryName = GLOBAL.SHIPPING_ADDRESS_OBJ.CountyName;
			String detailAddress = GLOBAL.SHIPPING_ADDRESS_OBJ.DetailAddress;
			
			String TakeOutAddress = provice + countryName + detailAddress;
			
			String UserId = DBSP.loadUserIdSpData(mContext);
			
			// Both telephone parameters carry the same address phone number.
			String Telephone1 = GLOBAL.SHIPPING_ADDRESS_OBJ.Telephone;
			
			String Telephone2 = GLOBAL.SHIPPING_ADDRESS_OBJ.Telephone;
			
			String Remark = tv_other_info.getText().toString();
			
			// Plain double-to-string conversion, so 25.0 becomes "25.0" and not "25.00".
			String TotalPrice = new StringBuilder().append(mTotalCash).toString();

			PostOrderTask(MerchantId,OrderType,TakeOutAddress,UserId,Telephone1,Telephone2,Remark,TotalPrice,mLineNums);
			
		}
		else
		{
			UTIL.showToast(this, dmw, dmh, mContext.getString(R.string.err_not_order_food_failed));
		}
		
	}

	/**
	 * getStringExtra returns null for a missing key, so MerchantId and MerchantName can be null;
	 * the catch branches only cover thrown exceptions.
	 */
	private void initData()
	{
		try
		{
			MerchantId = getIntent().getStringExtra("MerchantId");
		}
		catch (Exception e)
		{
			MerchantId = "";
		}
		try {
			mTotalCash = getIntent().getDoubleExtra("TotalCash",0);
		} catch (Exception e) {
			mTotalCash = 0;
		}
		try {
			mTotalCount = getIntent().getIntExtra("TotalCount",0);
		} catch (Exception e) {
			mTotalCount = 0;
		}
		try
		{
			MerchantName = getIntent().getStringExtra("MerchantName");
		}
		catch (Exception e)
		{
			MerchantName = "";
		}
		
		tv_title_bar.setText(MerchantName);
		
		// When the stored address is not flagged Default, GLOBAL is left unchanged and
		// tv_shipping_address stays empty, so startOrder asks the user to pick an address.
		ShippingAddressItem mObj = DBSP.loadDefaultShippingAddressSpData(mContext);
		
		if (mObj.Default)
		{
			GLOBAL.SHIPPING_ADDRESS_OBJ = mObj;
			
			tv_shipping_user.setText(GLOBAL.SHIPPING_ADDRESS_OBJ.ShippingName);
			
			tv_address_phone.setText(GLOBAL.SHIPPING_ADDRESS_OBJ.Telephone);
			
			tv_shipping_address.setText(GLOBAL.SHIPPING_ADDRESS_OBJ.DetailAddress);
			
			address_add_into_layout.setVisibility(View.INVISIBLE);
			
			address_info_layout.setVisibility(View.VISIBLE);
		}
		else
		{
			address_info_layout.setVisibility(View.INVISIBLE);
		}
		
		// The extras are cast from Serializable to the bean that wraps the nested product map; a
		// null bean or map leaves the list empty.
		MerchantProductOrderMap merchantProductOrderMapBean = (MerchantProductOrderMap) getIntent().getExtras().getSerializable("merchantProductOrderMap");
		
		if(merchantProductOrderMapBean != null)
		{
			mMerchantProductOrderMap = merchantProductOrderMapBean.getMerchantProductOrderMap();
			
			if(mMerchantProductOrderMap != null)
			{
				Logger.d(TAG,"mMerchantProductOrderMap size=" + mMerchantProductOrderMap.size());
				
				mMerchantProductOrderList = converMap2List(mMerchantProductOrderMap);
				
				Logger.d(TAG,"mMerchantProductOrderList size=" + mMerchantProductOrderList.size());
				
				if(mMerchantProductOrderList != null && mMerchantProductOrderList.size() > 0)
				{
					// Builds one LineNum per product. UnitPrice takes the MarketPrice string as it
					// is, and Quantity is the selected count as text, e.g. 3 becomes "3".
					for(int i=0;i<mMerchantProductOrderList.size();i++)
					{
						MerchantProduct objMerchantProduct = mMerchantProductOrderList.get(i);
						
						LineNum objLineNum = new LineNum();
						
						objLineNum.ProductId = objMerchantProduct.ProductId;
						objLineNum.UnitPrice = objMerchantProduct.MarketPrice;
						objLineNum.Quantity = new StringBuilder().append(objMerchantProduct.selectThisProductCount).toString();
						
						mLineNums.add(objLineNum);
					}
					
					Logger.d(TAG,"LineNums size=" + mLineNums.size());
					
					// Needed because the list reference was replaced after the adapter was
					// attached.
					mMerchantProductOrderAdapter.notifyDataSetChanged();
				}
			}
		}
		
		tv_total_count.setText(new StringBuilder().append(mTotalCount).toString());
		
		// Shows the raw double after the yuan sign, e.g. 10.5 gives "¥10.5"; rows are formatted to
		// two decimals instead.
		tv_total_cash.setText("\u00a5"+mTotalCash);
	}
	
	/**
	 * willStart shows the mask. The callbacks then look only at the first Additional in the
	 * response.
	 */
	private  void PostOrderTask(String MerchantId,String OrderType,String TakeOutAddress,String UserId,String Telephone1,String Telephone2,String Remark,String TotalPrice,List<LineNum> LineNums)
	{
		PostOrderTask listTask = new PostOrderTask(new AsyncTaskDelegate<List<Additional>>()
		{
			@Override
			public void willStart(AsyncTask<?, ?, ?> asyncTask)
			{
				masklayout.setVisibility(View.VISIBLE);
			}

			@Override
			public void onSuccess(AsyncTask<?, ?, ?> asyncTask, List<Additional> e)
			{
				try
				{
					// Outcomes: null or empty response shows the generic failure, isSuccess false
					// shows the server message, code 0 shows success and broadcasts, code -1 shows
					// the server message.
					if(e != null && e.size() != 0)
					{
						if(e.get(0).isSuccess)
						{
							if(e.get(0).code == 0)
							{
								UTIL.showToast(MerchantOrderConfirmActivity.this, dmw, dmh, mContext.getString(R.string.notice_merchant_order_sucess));
								
								// CommonReceiver catches this broadcast, finishes the activity and
								// sends GOTO_MAIN_TAB_03_ACTION.
								mContext.sendBroadcast(new Intent("cn.telnolio.telnolio.action.MERCHANT_ORDER_SUCCESS_ACTION"));
							}
							else if(e.get(0).code == -1)
							{
								UTIL.showToast(MerchantOrderConfirmActivity.this, dmw, dmh, e.get(0).message);
							}
						}
						else
						{
							UTIL.showToast(MerchantOrderConfirmActivity.this, dmw, dmh, e.get(0).message);
						}
					}
					else
					{
						UTIL.showToast(MerchantOrderConfirmActivity.this, dmw, dmh, mContext.getString(R.string.err_exec_failed));
					}
				}
				catch(Exception ex)
				{
					UTIL.showToast(MerchantOrderConfirmActivity.this, dmw, dmh, mContext.getString(R.string.err_exec_failed));
				}
				
				// Runs after every onSuccess path, including a caught exception, because the
				// try/catch ends above this line.
				masklayout.setVisibility(View.GONE);
			}

			@Override
			public void onFailed(AsyncTask<?, ?, ?> asyncTask, Throwable t, String errMsg)
			{
				// The mask is hidden before the toast so the screen is usable again after a failed
				// post.
				masklayout.setVisibility(View.GONE);
				
				UTIL.showToast(MerchantOrderConfirmActivity.this, dmw, dmh, mContext.getString(R.string.err_exec_failed));
			}
		});
		
		listTask.start(mContext,MerchantId,OrderType,TakeOutAddress,UserId,Telephone1,Telephone2,Remark,TotalPrice,LineNums);		
	}
	
	/**
	 * Checks the selected GLOBAL address against this merchant. Only a successful result fills the
	 * address views, so until then tv_shipping_address stays empty (the receiver cleared it) and
	 * startOrder refuses to post.
	 */
	private void PostVerificationTiaoShiAddressTask()
	{
		PostVerificationTiaoShiAddressTask objTask = new PostVerificationTiaoShiAddressTask(new AsyncTaskDelegate<List<Additional>>()
		{
			@Override
			public void willStart(AsyncTask<?, ?, ?> asyncTask)
			{

			}

			@Override
			public void onSuccess(AsyncTask<?, ?, ?> asyncTask, List<Additional> e)
			{
				try
				{
					if(e != null && e.size() != 0)
					{
						if(e.get(0).isSuccess)
						{
							tv_shipping_user.setText(GLOBAL.SHIPPING_ADDRESS_OBJ.ShippingName);
							
							tv_address_phone.setText(GLOBAL.SHIPPING_ADDRESS_OBJ.Telephone);
							
							tv_shipping_address.setText(GLOBAL.SHIPPING_ADDRESS_OBJ.DetailAddress);
							
							address_add_into_layout.setVisibility(View.INVISIBLE);
							
							address_info_layout.setVisibility(View.VISIBLE);
						}
						else
						{
							UTIL.showToast(MerchantOrderConfirmActivity.this, dmw, dmh, e.get(0).message);
						}
					}
				}
				catch(Exception ex)
				{
					
				}
			}

			@Override
			public void onFailed(AsyncTask<?, ?, ?> asyncTask, Throwable t, String errMsg)
			{
				// A failed verification request disables the confirm button; no code in this
				// screen enables it again.
				ok_btn_layout.setEnabled(false);
				UTIL.showToast(MerchantOrderConfirmActivity.this, dmw, dmh, mContext.getString(R.string.err_get_data_failed));
			}
		});
		
		// Composes the full address with the same province, city, county and detail rule as
		// startOrder.
		String provice = GLOBAL.SHIPPING_ADDRESS_OBJ.ProvinceName;
		if(!provice .equals(GLOBAL.SHIPPING_ADDRESS_OBJ.CityName)) {
			provice+=GLOBAL.SHIPPING_ADDRESS_OBJ.CityName;
		}
		String countryName = GLOBAL.SHIPPING_ADDRESS_OBJ.CountyName;
		String detailAddress = GLOBAL.SHIPPING_ADDRESS_OBJ.DetailAddress;
		
		String shippingAddress = provice + countryName + detailAddress;
		String ShippId = GLOBAL.SHIPPING_ADDRESS_OBJ.ShippingAddressId;
		// Argument order: database, context, merchant id, city, composed address, the address
		// owner's user id and the address id.
		objTask.start(mDB,mContext,MerchantId,GLOBAL.SHIPPING_ADDRESS_OBJ.CityName,shippingAddress,GLOBAL.SHIPPING_ADDRESS_OBJ.UserId,ShippId);		
	}

	/**
	 * Dispatches on the action string of each broadcast it registered for.
	 */
	private class CommonReceiver extends BroadcastReceiver
	{
		public void register()
		{
			IntentFilter filter = new IntentFilter();
			// Only these five actions reach onReceive.
			filter.addAction("cn.telnolio.telnolio.action.ACTIVITY_CLOSE_ACTION");
			filter.addAction("cn.telnolio.telnolio.action.SELECT_ADDRESS_ACTION");
			filter.addAction("cn.telnolio.telnolio.action.MERCHANT_ORDER_CLOSE_ACTION");
			filter.addAction("cn.telnolio.telnolio.action.MERCHANT_DETAIL_CLOSE_ACTION");
			filter.addAction("cn.telnolio.telnolio.action.MERCHANT_ORDER_SUCCESS_ACTION");
			registerReceiver(this, filter);
		}

		public void unRegister()
		{
			unregisterReceiver(this);
		}

		@Override
		public void onReceive(Context context, Intent intent)
		{
			if (intent.getAction().equals("cn.telnolio.telnolio.action.ACTIVITY_CLOSE_ACTION"))
			{
				finish();
			}
			else if(intent.getAction().equals("cn.telnolio.telnolio.action.MERCHANT_DETAIL_CLOSE_ACTION") ||
					intent.getAction().equals("cn.telnolio.telnolio.action.MERCHANT_ORDER_CLOSE_ACTION"))
			{
				// Closes this screen only once all three GLOBAL destroyed flags are true, then
				// asks for main tab 03.
				if(GLOBAL.MERCHANT_ORDER_ACTIVITY_DESTROYED && GLOBAL.MERCHANT_DETAIL_ACTIVITY_DESTROYED && GLOBAL.MERCHANT_LIST_ACTIVITY_DESTROYED)
				{
					finish();
					
					mContext.sendBroadcast(new Intent("cn.telnolio.telnolio.action.GOTO_MAIN_TAB_03_ACTION"));
				}
			}
			else if (intent.getAction().equals("cn.telnolio.telnolio.action.SELECT_ADDRESS_ACTION"))
			{
				// For category 10 the address display is cleared and the add prompt shown before
				// verification runs, so a rejected address cannot be submitted.
				if (DBSP.loadMerchantCategorySpData(mContext) == 10) 
				{
					tv_shipping_address.setText("");
					address_info_layout.setVisibility(View.INVISIBLE);
					address_add_into_layout.setVisibility(View.VISIBLE);
					PostVerificationTiaoShiAddressTask();
				}
				else 
				{
					// Other categories take the selected address as it is and show it at once.
					tv_shipping_user.setText(GLOBAL.SHIPPING_ADDRESS_OBJ.ShippingName);
					
					tv_address_phone.setText(GLOBAL.SHIPPING_ADDRESS_OBJ.Telephone);
					
					tv_shipping_address.setText(GLOBAL.SHIPPING_ADDRESS_OBJ.DetailAddress);
					
					address_add_into_layout.setVisibility(View.INVISIBLE);
					
					address_info_layout.setVisibility(View.VISIBLE);
				}
			}
			else if (intent.getAction().equals("cn.telnolio.telnolio.action.MERCHANT_ORDER_SUCCESS_ACTION"))
			{
				finish();
				
				mContext.sendBroadcast(new Intent("cn.telnolio.telnolio.action.GOTO_MAIN_TAB_03_ACTION"));
			}
		}
	}
	
	/**
	 * Caches a row's three TextViews in the view tag so recycled rows skip findViewById.
	 */
	private final class ViewHolder
	{
		public TextView productNameText;
		public TextView marketCountText;
		public TextView  marketPriceText;
	}
	
	private class MerchantProductOrderAdapter extends BaseAdapter
	{
		private LayoutInflater mInflater;
	    private Context mContext;
	    
		public MerchantProductOrderAdapter(Context context)
		{
			 this.mInflater = LayoutInflater.from(context);
	         this.mContext = context;
		}

		@Override
		public int getCount()
		{
			// Reads the activity's current list, so a replaced list is picked up on the next
			// notifyDataSetChanged.
			return mMerchantProductOrderList.size();
		}

		@Override
		public Object getItem(int position)
		{
			return mMerchantProductOrderList.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			// Position serves as the id; the adapter does not declare stable ids.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			ViewHolder holder = null;
			// Only a new row is inflated; a recycled convertView reuses its ViewHolder from
			// getTag.
			if (convertView == null)
			{
				holder = new ViewHolder();

				convertView = mInflater.inflate(R.layout.home_merchant_order_product_confirm_item,null);

				holder.productNameText = (TextView) convertView.findViewById(R.id.tv_ProductName);
				
				holder.marketCountText = (TextView) convertView.findViewById(R.id.tv_CurrentProductCount);
				
				holder.marketPriceText = (TextView) convertView.findViewById(R.id.tv_CurrentProductTotalPrice);
				
				convertView.setTag(holder);
			}
			else
			{
				holder = (ViewHolder) convertView.getTag();
			}
			
			MerchantProduct objMerchantProduct = mMerchantProductOrderList.get(position);
			
			holder.productNameText.setText(objMerchantProduct.Title);
			
			holder.marketCountText.setText("x" + objMerchantProduct.selectThisProductCount);
			
			// Line total is MarketPrice parsed as a double times the count, with two decimals, e.g.
			// "3.5" × 3 gives "¥10.50". MarketPrice must be numeric or parseDouble throws.
			holder.marketPriceText.setText("\u00a5" + String.format("%.2f",Double.parseDouble(objMerchantProduct.MarketPrice)*objMerchantProduct.selectThisProductCount));

			return convertView;
		}
	}
	
	/**
	 * Flattens the nested map into one list of all inner values, in the maps' iteration order; an
	 * empty outer map gives an empty list.
	 */
	public List<MerchantProduct> converMap2List(Map<String, Map<String, MerchantProduct>> mSelectBuyProductMap)
	{
		List<MerchantProduct> result = new ArrayList<MerchantProduct>();
		
		Set<Map.Entry<String, Map<String, MerchantProduct>>> entrySet = mSelectBuyProductMap.entrySet();
		Iterator<Map.Entry<String, Map<String, MerchantProduct>>> iter = entrySet.iterator();
		while (iter.hasNext())
		{
			Map.Entry<String, Map<String, MerchantProduct>> next = iter.next();
			Map<String, MerchantProduct> value = next.getValue();
			Set<Map.Entry<String, MerchantProduct>> entrySet2 = value.entrySet();
			Iterator<Map.Entry<String, MerchantProduct>> iterator2 = entrySet2.iterator();
			while (iterator2.hasNext())
			{
				Map.Entry<String, MerchantProduct> entry2 = iterator2.next();
				result.add(entry2.getValue());
			}
		}
		return result;
	} 

	/**
	 * Consumes both the down and up events of the back key so default back handling never runs;
	 * the screen finishes on the down event with the slide-out animation.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event)
	{
		boolean ret = false;
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK)
		{
			if (event.getAction() == KeyEvent.ACTION_DOWN)
			{
				finish();
				activityRightOut();
			}
			ret = true;
		}
		else
		{
			ret = super.dispatchKeyEvent(event);
		}
		return ret;
	}
	
	@Override
	public void onDestroy()
	{
		// Unregisters the receiver registered in onCreate and hides the mask.
		super.onDestroy();
		
		mCommonReceiver.unRegister();

		masklayout.setVisibility(View.GONE);
	}
}
