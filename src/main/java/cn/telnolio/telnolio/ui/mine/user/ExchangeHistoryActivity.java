/*
 * Shows the user's available integral value and a paged list of IntegralSerial records, loaded 20
 * per page through GetIntegralSerialTask. initData resets the page index and the list, then
 * requests page 0. XListView pull-to-refresh and load-more call onRefresh and onLoadMore, which
 * adjust GET_LIST_INDEX and mRefreshCount before dispatching the same request. Each successful
 * reply appends the first Additional's records to mObjectList for ListViewAdapter to render, and
 * hideListViewFooter turns load-more off at the last page. A receiver closes the screen on
 * broadcast actions.
 */
package cn.telnolio.telnolio.ui.mine.user;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.telnolio.telnolio.R;
import cn.telnolio.telnolio.db.sp.DBSP;
import cn.telnolio.telnolio.model.object.additional.Additional;
import cn.telnolio.telnolio.model.object.integral_serial.IntegralSerial;
import cn.telnolio.telnolio.task.api.integral_serial.GetIntegralSerialTask;
import cn.telnolio.telnolio.task.common.AsyncTaskDelegate;
import cn.telnolio.telnolio.ui.common.base.BaseActivity;
import cn.telnolio.telnolio.ui.common.views.CommonTitleBar;
import cn.telnolio.telnolio.ui.common.views.xlistview.XListView;
import cn.telnolio.telnolio.util.common.GLOBAL;
import cn.telnolio.telnolio.util.common.UTIL;

import java.util.ArrayList;
import java.util.List;

public class ExchangeHistoryActivity extends BaseActivity implements XListView.IXListViewListener{
     
	private CommonReceiver mCommonReceiver;
	
	private CommonTitleBar mTitleBar;
	
	private TextView tv_user_available_integral;
	private TextView tv_goto_exchange;
	private LinearLayout masklayout;
    
	private ListViewAdapter mListViewAdapter;
	private XListView mListView;
	/**
	 * Holds IntegralSerial items typed as Object. It is cleared on the initial load and on
	 * refresh, and appended to after each successful page.
	 */
	private List<Object> mObjectList = new ArrayList<Object>();
	/**
	 * GET_LIST_INDEX is the zero-based page the next request asks for. mTotalPages comes from the
	 * latest successful reply.
	 */
	private int GET_LIST_INDEX = 0,mTotalPages;
	/**
	 * While this is true, requests skip the full-screen mask and rely on the list's own header or
	 * footer. Both gestures set it, and nothing in this class sets it back to false.
	 */
	private boolean mIsPullRefreshOrLoad = false;//下拉刷新或加载flag
	/**
	 * Bumped by each pull refresh. Each request captures the value when it starts, so replies that
	 * began before a refresh are dropped.
	 */
	private int mRefreshCount = 0;

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mine_user_exchange_history_list);
        
        mContext = ExchangeHistoryActivity.this;
        
        mCommonReceiver = new CommonReceiver();
		mCommonReceiver.register();    
        
        initUI();
        initListener();
        
        initData();
    }

	private void initUI() {
		mTitleBar = (CommonTitleBar)findViewById(R.id.mine_user_exchange_history_list_titlebar);
        mTitleBar.setTitlebarText(R.string.titlebar_mine_user_exchange_history_list);
        
        masklayout = (LinearLayout) findViewById(R.id.masklayout);
        
        tv_goto_exchange = (TextView) findViewById(R.id.tv_goto_exchange);
        tv_user_available_integral = (TextView) findViewById(R.id.tv_user_available_integral);
        
        mListView = (XListView) findViewById(R.id.lv_list); 
	    tv_goto_exchange.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG); 
		mListView.setPullLoadEnable(true);
		mListView.setPullRefreshEnable(true);
		mListView.setXListViewListener(this);
		
		mListViewAdapter = new ListViewAdapter(this);
		mListView.setDivider(null);
	    mListView.setAdapter(mListViewAdapter);
	}
	
	private void initData() {
		//现有米豆额度
		tv_user_available_integral.setText("现可用米豆 "+DBSP.loadUserAvailableIntegralSpData(mContext));
				
        // Starting at page 0 with an empty list makes the first reply fill the list from scratch.
        GET_LIST_INDEX = 0;
        mObjectList.clear();
        dispatchTask();
	}
	
	private void dispatchTask() {
        GetIntegralSerialTask();
    }
	
	private void initListener() {
		mTitleBar.setBackLayoutOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
            	ExchangeHistoryActivity.this.finish();
            	activityRightOut();
            }
        });
		
		tv_goto_exchange.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				//跳转兑换界面第二个tab
				mContext.sendBroadcast(new Intent("cn.telnolio.telnolio.action.EXCHANGE_HISTORY_WILL_GOTO_MAIN_TAB_02_ACTION"));
			}
        });
		
	}
	
	private void setHistoryListCell(List<Additional> List) {
		// Reads only the first element's IntegralSerialList and appends each record in order, with
		// no duplicate check. The caller has already ruled out a null or empty result, and a null
		// inner list would throw into onSuccess's catch.
		for(int i=0;i<List.get(0).IntegralSerialList.size();i++) {
			IntegralSerial obj = List.get(0).IntegralSerialList.get(i);
			mObjectList.add(obj);
		}
	}
	private void GetIntegralSerialTask() {
        // Example: page 0 is requested with count 0, then the user pulls to refresh and the count
        // becomes 1. The old reply sees 0 != 1 and returns before appending to the cleared list;
        // it also skips the stop-load and mask steps.
        final int refreshCount = mRefreshCount;
        GetIntegralSerialTask listTask = new GetIntegralSerialTask(new AsyncTaskDelegate<List<Additional>>() {
            @Override
            public void willStart(AsyncTask<?, ?, ?> task) {
            	if (!mIsPullRefreshOrLoad) {
					masklayout.setVisibility(View.VISIBLE);
				}
            }
            @Override
            public void onSuccess(AsyncTask<?, ?, ?> task, List<Additional> result) {
            	if (refreshCount != mRefreshCount) {
            		return;
            	}
            	try {
                	if (result == null || result.size() == 0) {
                		
                	} else if (result.get(0).isSuccess) {
                		// Must be stored before hideListViewFooter, because the clamping there
                		// uses this value.
                		mTotalPages = result.get(0).TotalPages;
                		hideListViewFooter();
                		
                		setHistoryListCell(result) ;
                		mListViewAdapter.notifyDataSetChanged();
                		
                		// The server message is also shown on success, once for every page loaded.
                		UTIL.showToast(ExchangeHistoryActivity.this, dmw, dmh, result.get(0).message);
                	} else {
                		UTIL.showToast(ExchangeHistoryActivity.this, dmw, dmh, result.get(0).message);
                	}
                } catch (Exception e) {
                	
                }
            	
            	// Stops both the header and footer animations whatever the outcome, and updates
            	// the refresh-time label.
            	onStopLoad();
        		if (!mIsPullRefreshOrLoad) {
        			masklayout.setVisibility(View.GONE);
				}
            }
            
            @Override
			public void onFailed(AsyncTask<?, ?, ?> task, Throwable t, String strMsg) {
            	if (refreshCount != mRefreshCount) {
            		return;
            	}
            	// Rolls back the index that onLoadMore advanced, so the next load-more asks for
            	// the same page again. Page 0 stays at 0, as after a failed refresh.
            	if (GET_LIST_INDEX > 0) {
            		GET_LIST_INDEX--;
            		mListView.setPullLoadEnable(true);
            	}
            	onStopLoad();
        		if (!mIsPullRefreshOrLoad) {
        			masklayout.setVisibility(View.GONE);
				}
        		UTIL.showToast(ExchangeHistoryActivity.this, dmw, dmh , mContext.getString(R.string.err_connect_server_failed));
            }
        });
        // The page size is fixed at 20, and GET_LIST_INDEX is read at this moment.
        listTask.start(mDB, mContext, DBSP.loadUserIdSpData(mContext), GET_LIST_INDEX, 20);
    }
	
	/**
	 * View holder stored in each row's tag, so recycled rows skip the findViewById lookups.
	 */
	public final class ListData{
  		public LinearLayout layout_frame;
  		public TextView tv_SerialType;
  		public TextView tv_IntegralDetails;
  		public TextView tv_CreateTime;
  		public TextView tv_Integral;
  	}
     
     public class ListViewAdapter extends BaseAdapter {
     	private LayoutInflater mInflater;
      	public ListViewAdapter(Context context){
          	mInflater = LayoutInflater.from(context);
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
      	public View getView(int position, View convertView, ViewGroup parent) {
      		ListData holder = null;
      		// With no recycled view, a row is inflated without a parent and its holder is
      		// attached. Otherwise the holder is taken back from the tag.
      		if (convertView == null) {
      			holder=new ListData();
      			convertView = mInflater.inflate(R.layout.mine_user_exchange_history_list_item, null);
      			
      			holder.layout_frame = (LinearLayout) convertView.findViewById(R.id.layout_frame);
      			
      			holder.tv_SerialType = (TextView) convertView.findViewById(R.id.tv_SerialType); //收支类型
      			
      			holder.tv_IntegralDetails = (TextView) convertView.findViewById(R.id.tv_IntegralDetails);
      			
      			holder.tv_CreateTime = (TextView) convertView.findViewById(R.id.tv_CreateTime); 
                holder.tv_Integral = (TextView) convertView.findViewById(R.id.tv_Integral); 
                
      			convertView.setTag(holder);
      		} else {
      			holder = (ListData)convertView.getTag();
      		}
      		
      		// Any exception while binding a row, such as a cast failure, is swallowed. The row
      		// then keeps its freshly inflated or recycled text.
      		try {
      			final IntegralSerial obj = (IntegralSerial)mObjectList.get(position);
              	holder.tv_SerialType.setText(obj.SerialType);
              	holder.tv_IntegralDetails.setText(obj.IntegralDetails);
          		holder.tv_CreateTime.setText(obj.CreateTime);
            	holder.tv_Integral.setText(obj.Integral);
            	
            	holder.layout_frame.setOnClickListener(new OnClickListener(){
            		public void onClick(View v){
            			
            		}
            	});
			} catch (Exception e) {
				
			}
      		
      		return convertView;
      	}     
     }
     
     private void hideListViewFooter(){  
			// Example: with mTotalPages 3, index 3 is clamped to 2 and load-more is disabled,
			// while index 1 keeps it enabled. With mTotalPages 0, the index becomes -1 and
			// load-more is disabled.
			if (GET_LIST_INDEX > mTotalPages - 1) {  
				GET_LIST_INDEX = mTotalPages - 1;  
			}  
			if (GET_LIST_INDEX == mTotalPages - 1) {  
				mListView.setPullLoadEnable(false);  
			} else {
				mListView.setPullLoadEnable(true);
			}
		}
     
  	@Override
  	public void onRefresh() {
  		// Bumping the counter makes in-flight replies ignore themselves. The list is cleared and
  		// the adapter notified before the request, so old rows vanish at once.
  		mIsPullRefreshOrLoad = true;
  		mRefreshCount++;
  		GET_LIST_INDEX = 0;
  		mObjectList.clear();
  		mListViewAdapter.notifyDataSetChanged();
  		dispatchTask();
  	}
    
  	@Override
  	public void onLoadMore() {
  		mIsPullRefreshOrLoad = true;
  		// The index must advance before dispatch, because the task reads it when it starts.
  		// hideListViewFooter then runs against mTotalPages from the previous reply, so asking past
  		// the last page clamps the index back and disables load-more.
  		GET_LIST_INDEX++;
  		dispatchTask();
  		hideListViewFooter();  
  	}
    
  	private void onStopLoad() {
  		mListView.stopRefresh();
  		mListView.stopLoadMore();
  		mListView.setRefreshTime(getString(R.string.xlistview_footer_hint_last_time));
  	}
		
	//广播
		private class CommonReceiver extends BroadcastReceiver {

			/**
			 * Registered in onCreate and removed in onDestroy; both actions are handled in
			 * onReceive.
			 */
			public void register() {
				IntentFilter intentFilter = new IntentFilter();
				intentFilter.addAction("cn.telnolio.telnolio.action.ACTIVITY_CLOSE_ACTION");
				intentFilter.addAction("cn.telnolio.telnolio.action.USER_INFO_CLOSE_ACTION");				
				
				registerReceiver(this, intentFilter);
			}

			public void unRegister() {
				unregisterReceiver(this);
			}

			@Override
			public void onReceive(Context context, Intent intent) {
				if (intent.getAction().equals("cn.telnolio.telnolio.action.ACTIVITY_CLOSE_ACTION")) {
					ExchangeHistoryActivity.this.finish();
				}
				if (intent.getAction().equals("cn.telnolio.telnolio.action.USER_INFO_CLOSE_ACTION")) {
					// Closes only when GLOBAL.USER_INFO_ACTIVITY_DESTROYED is true. In that case
					// it first broadcasts the main-tab action, then finishes with the slide-out
					// animation; otherwise it ignores the action.
					if (GLOBAL.USER_INFO_ACTIVITY_DESTROYED) {
						mContext.sendBroadcast(new Intent("cn.telnolio.telnolio.action.GOTO_MAIN_TAB_02_ACTION"));

						ExchangeHistoryActivity.this.finish();
						activityRightOut();
					}
				}	
			}
		}
	
		@Override
		public void onDestroy() {
			super.onDestroy();
			// Pairs with the register call in onCreate, so the receiver is never left registered
			// after the activity is gone.
			mCommonReceiver.unRegister();
		}
	
		@Override
		public boolean dispatchKeyEvent(KeyEvent event) {
			// Finishing only on ACTION_DOWN avoids a second finish on key-up. Returning true for
			// both events stops the default back handling.
			if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
				if (event.getAction() == KeyEvent.ACTION_DOWN) {
		            ExchangeHistoryActivity.this.finish();
	            	activityRightOut();
				}
				return true;
			} else {
				return super.dispatchKeyEvent(event);
			}
		}
}
