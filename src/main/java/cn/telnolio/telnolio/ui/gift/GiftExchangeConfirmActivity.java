/*
 * Shows a confirmation screen for exchanging one gift for the user's 米豆 balance, lets the user
 * choose a shipping address, and submits the order. onCreate registers a broadcast receiver,
 * builds the views, wires the listeners, and then fills them from the first entry of
 * GLOBAL.GIFT_ADDITIONAL_LIST and the stored default address. The receiver keeps the quantity, the
 * total and the shown address current as other screens broadcast changes, and it closes the screen
 * on close or success broadcasts. The bottom bar checks the address and the balance, builds the
 * order from GLOBAL.SHIPPING_ADDRESS_OBJ, and runs PostGiftOrderTask, whose callbacks toggle a
 * loading mask and open the success screen.
 */
package cn.telnolio.telnolio.ui.gift;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.telnolio.telnolio.R;
import cn.telnolio.telnolio.db.sp.DBSP;
import cn.telnolio.telnolio.model.object.additional.Additional;
import cn.telnolio.telnolio.model.object.gift_order.CreatGiftLineNumModel;
import cn.telnolio.telnolio.model.object.gift_order.MovieMessageModel;
import cn.telnolio.telnolio.model.object.shipping_address.ShippingAddressItem;
import cn.telnolio.telnolio.task.api.gift_order.PostGiftOrderTask;
import cn.telnolio.telnolio.task.common.AsyncTaskDelegate;
import cn.telnolio.telnolio.ui.common.base.BaseActivity;
import cn.telnolio.telnolio.ui.common.views.CommonTitleBar;
import cn.telnolio.telnolio.ui.common.views.GiftExchangeConfirmItemStyle;
import cn.telnolio.telnolio.ui.mine.user.shipping_address.ShippingAddressListActivity;
import cn.telnolio.telnolio.util.common.GLOBAL;
import cn.telnolio.telnolio.util.common.UI;
import cn.telnolio.telnolio.util.common.UTIL;

import com.androidquery.AQuery;

import java.util.List;

public class GiftExchangeConfirmActivity extends BaseActivity
{
       /**
        * Registered in onCreate and unregistered in onDestroy, so it only receives broadcasts
        * while this screen exists.
        */
       private CommonReceiver mCommonReceiver;
       private CommonTitleBar mTitlebar;
       private LinearLayout MerchantProductList;//获取存放商品的容器
       private GiftExchangeConfirmItemStyle GiftCellViewObj;//礼品商品视图对象
       private RelativeLayout confirm_btn_layout;
       private LinearLayout bottombar_layout,masklayout,add_address_layout;
       private ImageView iv_add,iv_arrow_right;
       private LinearLayout address_add_into_layout,address_info_layout;
       /**
        * CashTotalIntegral starts from the item view's total and GiftTotalNumber starts at 1. Both
        * are overwritten by the quantity-change broadcast and are read when the order is
        * confirmed.
        */
       private int CashTotalIntegral=0,GiftTotalNumber=1;
       private TextView tv_left_midou,tv_address_name,tv_address_phone,tv_address_detail;
   	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gift_exchange_confirm);	
	    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);  
		// Set false here and true in onDestroy, so other code reading GLOBAL can tell whether this
		// screen is still alive.
		GLOBAL.GIFT_EXCHANGE_CONFIRM_ACTIVITY_DESTROYED=false;
        mContext = this;//实例化上下文
        AQ = new AQuery(mContext);//实例化AQuery
		// The receiver is registered before the views are built. Its callbacks run later on the
		// main thread, after initUI has assigned the fields they touch.
		mCommonReceiver = new CommonReceiver();//注册广播
		mCommonReceiver.register();
		initUI();		
		initListener();
		initData();
	}
	
	private void initUI() 
	{
		mTitlebar=(CommonTitleBar)findViewById(R.id.gift_exchange_confirm_titlebar);
		mTitlebar.setTitlebarText(R.string.titlebar_exchange_confirm);//显示文字
		confirm_btn_layout=(RelativeLayout)findViewById(R.id.confirm_btn_layout);
		masklayout=(LinearLayout)findViewById(R.id.masklayout);
		MerchantProductList=(LinearLayout)findViewById(R.id.MerchantProductList);
		bottombar_layout=(LinearLayout)findViewById(R.id.bottombar_layout);
		add_address_layout=(LinearLayout)findViewById(R.id.add_address_layout);
		address_add_into_layout=(LinearLayout)findViewById(R.id.address_add_into_layout);
		address_info_layout=(LinearLayout)findViewById(R.id.address_info_layout);
		iv_add=(ImageView)findViewById(R.id.iv_add);
		iv_arrow_right=(ImageView)findViewById(R.id.iv_arrow_right);
		tv_left_midou=(TextView)findViewById(R.id.tv_left_midou);
		tv_address_name=(TextView)findViewById(R.id.tv_address_name);
		tv_address_phone=(TextView)findViewById(R.id.tv_address_phone);
		tv_address_detail=(TextView)findViewById(R.id.tv_address_detail);
		
		// UI helpers size these views from design units using the dmw and dmh screen values.
		confirm_btn_layout.setLayoutParams(UI.getLinearLayoutPararmWH(dmw, dmh, 480, 60));
		iv_add.setLayoutParams(UI.getLinearLayoutPararmW2(dmw, dmh, 50));//加号图标
		iv_arrow_right.setLayoutParams(UI.getLinearLayoutPararmW2(dmw, dmh, 30));//跳转箭头
		address_info_layout.setLayoutParams(UI.getLinearLayoutPararmW(dmw, dmh, 410));
		// The mask stays hidden until PostGiftOrderTask's willStart shows it.
		masklayout.setVisibility(View.GONE);//隐藏加载遮罩
	}
	
	private void initData() 
	{
		//绑定数据，并插入到对应容器里面
		GiftCellViewObj= new GiftExchangeConfirmItemStyle(this, mContext, dmw, dmh, GLOBAL.GIFT_ADDITIONAL_LIST.get(0).GiftDetail);
		MerchantProductList.addView(GiftCellViewObj.convertView);
		//总积分
		CashTotalIntegral= GiftCellViewObj.getCashTotal();
		
		//显示余额
		tv_left_midou.setText("你目前拥有米豆:"+DBSP.loadUserAvailableIntegralSpData(mContext));
		
		//取出缺省地址，并赋值
		ShippingAddressItem ShippingAddressObj=DBSP.loadDefaultShippingAddressSpData(mContext);
		// A stored address is used only when its Default flag is set. In that case it is copied
		// into GLOBAL.SHIPPING_ADDRESS_OBJ, which the order reads. Otherwise the name text stays
		// empty, and the confirm check treats that as no address chosen.
		if(ShippingAddressObj.Default)
		{
			GLOBAL.SHIPPING_ADDRESS_OBJ=ShippingAddressObj;//将對象赋值给全局变量
			tv_address_name.setText(GLOBAL.SHIPPING_ADDRESS_OBJ.ShippingName);
			tv_address_phone.setText(GLOBAL.SHIPPING_ADDRESS_OBJ.Telephone);
			tv_address_detail.setText(GLOBAL.SHIPPING_ADDRESS_OBJ.DetailAddress);
			
			address_add_into_layout.setVisibility(View.INVISIBLE);
			address_info_layout.setVisibility(View.VISIBLE);
		}
		else
		{
			address_info_layout.setVisibility(View.INVISIBLE);
		}
	}

	private void initListener() 
	{
		// The title-bar back button closes the screen the same way the hardware back key does in
		// dispatchKeyEvent.
		mTitlebar.setBackLayoutOnClickListener(new View.OnClickListener() 
        {
			@Override
			public void onClick(View v) 
			{
				GiftExchangeConfirmActivity.this.finish();
	        	GiftExchangeConfirmActivity.this.activityRightOut();	
			}
		});
        
        add_address_layout.setOnClickListener(new View.OnClickListener() 
        {
			@Override
			public void onClick(View v) 
			{		
				Intent intent = new Intent(GiftExchangeConfirmActivity.this, ShippingAddressListActivity.class);//跳转到，收货地址列表清单
				// In SELECT mode the address list is started without waiting for a result. The
				// chosen address comes back through GLOBAL.SHIPPING_ADDRESS_OBJ and the
				// SELECT_ADDRESS_ACTION broadcast handled in onReceive.
				intent.putExtra("LIST_MODE", "SELECT");//列表模式：选择
				GiftExchangeConfirmActivity.this.startActivity(intent);
				GiftExchangeConfirmActivity.this.activityLeftIn();
			}
		});
        
        bottombar_layout.setOnClickListener(new View.OnClickListener() 
        {
			@Override
			public void onClick(View v) 
			{	
				// An empty name means no address was set, either from the default or from the
				// list, so GLOBAL.SHIPPING_ADDRESS_OBJ is not read.
				if(tv_address_name.getText().toString().equals(""))
				{
					UTIL.showToast(GiftExchangeConfirmActivity.this, dmw,dmh,mContext.getString(R.string.err_not_set_receive_user_failed));
					return;
				}
					
				// Blocks a quantity below 1 and a total above the stored balance. For example, a
				// total of 300 with a balance of 250 shows the not-enough-米豆 toast.
				if(GiftTotalNumber<1 || CashTotalIntegral > DBSP.loadUserAvailableIntegralSpData(mContext) )
				{//米豆余额不够
					UTIL.showToast(GiftExchangeConfirmActivity.this, dmw,dmh,mContext.getString(R.string.err_no_enough_midou_failed));
					return;
				}
				
				//基本参数
				String OrderId = "0";
				String UserId = DBSP.loadUserIdSpData(mContext);
				// All address fields come from the global object set in initData or by the address
				// list.
				String ProvinceId = GLOBAL.SHIPPING_ADDRESS_OBJ.ProvinceId;
				String CityId = GLOBAL.SHIPPING_ADDRESS_OBJ.CityId;
				String CountyId = GLOBAL.SHIPPING_ADDRESS_OBJ.CountyId;
				String AreaAddress = GLOBAL.SHIPPING_ADDRESS_OBJ.CountyId;
				String ShippingAddress = GLOBAL.SHIPPING_ADDRESS_OBJ.DetailAddress;
				String ShippingName = GLOBAL.SHIPPING_ADDRESS_OBJ.ShippingName;
				String Telephone = GLOBAL.SHIPPING_ADDRESS_OBJ.Telephone;
				// The total is the quantity times MemberPrice, parsed as a float and truncated to
				// an int. For example, 2 × "149.5" gives 299.0 and is sent as "299". A non-numeric
				// MemberPrice throws NumberFormatException here.
				String TotalIntegral=String.valueOf((int)(GiftTotalNumber*Float.parseFloat(GLOBAL.GIFT_ADDITIONAL_LIST.get(0).GiftDetail.MemberPrice)));
						
				//线路数据
				CreatGiftLineNumModel CreatGiftLineNumModel = new CreatGiftLineNumModel();
				// The order has a single line, holding the first gift's id, the chosen quantity
				// and its unit price string.
				CreatGiftLineNumModel.GiftId =GLOBAL.GIFT_ADDITIONAL_LIST.get(0).GiftDetail.GiftId;
				CreatGiftLineNumModel.Quantity = String.valueOf(GiftTotalNumber);
				CreatGiftLineNumModel.UnitIntegral =GLOBAL.GIFT_ADDITIONAL_LIST.get(0).GiftDetail.MemberPrice;
				
				//留言数据
				MovieMessageModel MovieMessageModel = new MovieMessageModel();
				
				//调用促发函数
				PostGiftOrderTask(OrderId,UserId,ProvinceId,CityId,CountyId,AreaAddress,ShippingAddress,ShippingName,Telephone,TotalIntegral,CreatGiftLineNumModel,MovieMessageModel);
			}
		});
	}
	
	/*
	 * Http促发函数，生成定单
	 */
	private void PostGiftOrderTask(String OrderId,String UserId,String ProvinceId,String CityId,String CountyId,String AreaAddress,String ShippingAddress,String ShippingName,String Telephone,String TotalIntegral,CreatGiftLineNumModel CreatGiftLineNumModel,MovieMessageModel MovieMessageModel)
	{
	   
    	// The task reports through this delegate: willStart before the request, then either
    	// onSuccess with the parsed result list or onFailed.
    	PostGiftOrderTask listTask = new PostGiftOrderTask(new AsyncTaskDelegate<List<Additional>>(){
			@Override
			public void willStart(AsyncTask<?, ?, ?> task)
			{
				masklayout.setVisibility(View.VISIBLE);//加载开始
			}

			@Override
			public void onSuccess(AsyncTask<?, ?, ?> task, List<Additional> list)
			{
				try
				{
                     // A null or empty result gets the generic error toast. Otherwise the first
                     // element's isSuccess decides the outcome.
                     if(list != null && list.size() != 0)
                     {
                          if(list.get(0).isSuccess==true)
                          {
                        	//更新用户信息
        		     		UTIL.GetUserInfoTask(mDB,mContext,DBSP.loadUserIdSpData(mContext));
                        	   
        		     		//打开兑换成功页面
        		     		Intent intent = new Intent(GiftExchangeConfirmActivity.this, GiftExchangeSuccessActivity.class);
        		     		// Takes the gift's first image. If the gift has no images this throws,
        		     		// and the catch below shows the generic error.
        		     		intent.putExtra("GiftImage",GLOBAL.GIFT_ADDITIONAL_LIST.get(0).GiftDetail.GiftImages.get(0).Image);
        		     		// The server's AdditionalObject is passed as the order id for the
        		     		// success screen.
        		     		intent.putExtra("OrderId",list.get(0).AdditionalObject);
        		     		intent.putExtra("OrderId",list.get(0).AdditionalObject);
        		     		// The success screen shows CashTotalIntegral, the total last set by
        		     		// the item view or the quantity broadcast.
        		     		intent.putExtra("TotalIntegral",String.valueOf(CashTotalIntegral));
        		     		intent.putExtra("GiftName",GLOBAL.GIFT_ADDITIONAL_LIST.get(0).GiftDetail.ShortTitle);
        		     		intent.putExtra("Quantity",String.valueOf(GiftTotalNumber));
        		    		startActivity(intent);
        		    		activityLeftIn();		
                          }
                          else
                          {
                        	  // The server's own message is shown when it reports failure.
                        	  UTIL.showToast(GiftExchangeConfirmActivity.this, dmw,dmh,list.get(0).message);
                          }
                     }
                     else
                     {
                    	 UTIL.showToast(GiftExchangeConfirmActivity.this, dmw,dmh,mContext.getString(R.string.err_exec_failed));
                     }
				}
				catch (Exception e)
				{
					UTIL.showToast(GiftExchangeConfirmActivity.this, dmw,dmh,mContext.getString(R.string.err_exec_failed));
				}
				// This runs after the try/catch, so the mask is hidden whether the result
				// succeeded, failed or threw.
				masklayout.setVisibility(View.INVISIBLE);//加载关闭
			}
			@Override
			public void onFailed(AsyncTask<?, ?, ?> task, Throwable e, String errorMsg)
			{
				masklayout.setVisibility(View.INVISIBLE);//加载关闭
				UTIL.showToast(GiftExchangeConfirmActivity.this, dmw,dmh,mContext.getString(R.string.err_exec_failed));
			}
    	});
       //启动任务
    	listTask.start(mContext,OrderId,UserId,ProvinceId,CityId,CountyId,AreaAddress,ShippingAddress,ShippingName,Telephone,TotalIntegral,CreatGiftLineNumModel,MovieMessageModel);
	}
	@Override  
	public void  onDestroy() 
    {  
		super.onDestroy();
		
		// Pairs with register in onCreate. Unregistering a receiver that is not registered would
		// throw.
		mCommonReceiver.unRegister();//注销广播
		masklayout.setVisibility(View.INVISIBLE);//加载关闭
		// Marks the screen as gone for code that reads this GLOBAL flag.
		GLOBAL.GIFT_EXCHANGE_CONFIRM_ACTIVITY_DESTROYED=true;//标记以销毁
	}
	
	@Override    
    public boolean dispatchKeyEvent(KeyEvent event) 
    { 
		boolean handled = false;
		// The back key is consumed for both its down and up events, so super never handles it. The
		// close only happens on ACTION_DOWN, so it runs once per press.
		if(event.getKeyCode()==KeyEvent.KEYCODE_BACK)
		{
			if(event.getAction()==KeyEvent.ACTION_DOWN)
        	{
        		GiftExchangeConfirmActivity.this.finish();
        		GiftExchangeConfirmActivity.this.activityRightOut();
        	}
			handled=true;
		}
		else
		{
			handled = super.dispatchKeyEvent(event);
		}
		return handled;
    }
	
	/**
	 * Listens for four app-defined actions and reacts on the main thread. Every branch compares
	 * the action string, so one intent can match at most one of them.
	 */
	private class CommonReceiver extends BroadcastReceiver
	{
		public void register() 
		{
			IntentFilter filter = new IntentFilter();
			// A generic close request. Like the exchange-success action, it simply finishes this
			// screen.
			filter.addAction("cn.telnolio.telnolio.action.ACTIVITY_CLOSE_ACTION");
			filter.addAction("cn.telnolio.telnolio.action.ORDER_GIFT_NUMBER_CHANGE_ACTION");//礼品选择数量变化广播
			filter.addAction("cn.telnolio.telnolio.action.SELECT_ADDRESS_ACTION");//选择收货地址广播
			filter.addAction("cn.telnolio.telnolio.action.GIFT_EXCHANGE_SUCCESS_ACTION");//礼品兑换成功广播
			registerReceiver(this, filter);
		}

		public void unRegister() 
		{
			unregisterReceiver(this);
		}

		@Override
		public void onReceive(Context context, Intent intent) 
		{
			if(intent.getAction().equals("cn.telnolio.telnolio.action.ACTIVITY_CLOSE_ACTION"))
			{
				finish();
			}
			
			if(intent.getAction().equals("cn.telnolio.telnolio.action.GIFT_EXCHANGE_SUCCESS_ACTION"))
			{
				finish();
			}
			
			if(intent.getAction().equals("cn.telnolio.telnolio.action.ORDER_GIFT_NUMBER_CHANGE_ACTION"))
			{//礼品选择数量变化广播
				// Missing extras default to 0. A quantity of 0 then makes the confirm check show
				// the not-enough-米豆 toast.
				CashTotalIntegral=intent.getIntExtra("gift_cash_total", 0);
				GiftTotalNumber=intent.getIntExtra("gift_number_total", 0);
				
				// The new total is shown in the gift item's MarketPrice text view.
				GiftCellViewObj.tv_MarketPrice.setText(CashTotalIntegral+"米豆");
			}
			
			if(intent.getAction().equals("cn.telnolio.telnolio.action.SELECT_ADDRESS_ACTION"))
			{
				// Reads the address the list just stored in GLOBAL.SHIPPING_ADDRESS_OBJ. Filling
				// the name is what lets the confirm check pass.
				tv_address_name.setText(GLOBAL.SHIPPING_ADDRESS_OBJ.ShippingName);
				tv_address_phone.setText(GLOBAL.SHIPPING_ADDRESS_OBJ.Telephone);
				tv_address_detail.setText(GLOBAL.SHIPPING_ADDRESS_OBJ.DetailAddress);
				
				address_add_into_layout.setVisibility(View.INVISIBLE);
				address_info_layout.setVisibility(View.VISIBLE);
			}
		}
	}
}
