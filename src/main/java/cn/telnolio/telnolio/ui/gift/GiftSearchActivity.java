/*
 * Lets the user search gifts either by typed keyword or by a filter query that arrives as a
 * broadcast, and shows the results in a pull-to-refresh list. On creation it loads the filter
 * categories into a panel of header and item views. The search button and the broadcast each start
 * a request for one page, and every successful page is grouped into rows of one or two gifts
 * appended to mObjectList, which ListViewAdapter renders. mRefreshCount stamps each request so
 * callbacks from a superseded search are dropped, and GET_LIST_INDEX tracks the page. The filter
 * panel and the gift list are swapped so that one of them is visible at a time.
 */
package cn.telnolio.telnolio.ui.gift;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.telnolio.telnolio.R;
import cn.telnolio.telnolio.db.sp.DBSP;
import cn.telnolio.telnolio.model.object.additional.Additional;
import cn.telnolio.telnolio.model.object.gift.GiftDetail;
import cn.telnolio.telnolio.model.object.gift.GiftFilter;
import cn.telnolio.telnolio.model.object.gift.SecondGiftFilter;
import cn.telnolio.telnolio.task.api.gift.GetGiftByKeywordTask;
import cn.telnolio.telnolio.task.api.gift.GetGiftFilterListTask;
import cn.telnolio.telnolio.task.api.gift.PostGiftListByFilterTask;
import cn.telnolio.telnolio.task.api.user.DeleteCancelGiftAttentionTask;
import cn.telnolio.telnolio.task.api.user.PostCreatGiftAttentionTask;
import cn.telnolio.telnolio.task.common.AsyncTaskDelegate;
import cn.telnolio.telnolio.ui.common.base.BaseActivity;
import cn.telnolio.telnolio.ui.common.views.GiftSearchCategoryGroupHeaderStyle;
import cn.telnolio.telnolio.ui.common.views.GiftSearchCategoryItemStyle;
import cn.telnolio.telnolio.ui.common.views.xlistview.XListView;
import cn.telnolio.telnolio.util.common.UTIL;

import com.androidquery.AQuery;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements IXListViewListener so that pulling the list down calls onRefresh and pulling it up
 * calls onLoadMore.
 */
public class GiftSearchActivity extends BaseActivity implements XListView.IXListViewListener{

	private TextView mSearchTxt,mCancelTxt;
	private EditText mInputEt;
	
	private LinearLayout mSearchDeleteLayout;
	
	private ImageButton mSearchDeleteBtn;

	/**
	 * masklayout is shown in each task's willStart and hidden when the task ends.
	 * gift_search_filter_list and gift_list are toggled as a pair.
	 */
	private LinearLayout masklayout,gift_search_filter_list,gift_list;
	
	
	private XListView mListView;
	private ListViewAdapter mListViewAdapter;
	
	private AQuery aq_list;
	
	/**
	 * Page index sent with each request. onRefresh and the broadcast reset it to 0, onLoadMore
	 * adds one, and a failed request takes one back. For example, at page 2 a load-more request
	 * asks for page 3, and if it fails the index returns to 2 so the next pull retries page 3.
	 */
	private int GET_LIST_INDEX = 0;
	/**
	 * Generation counter. onRefresh and the broadcast increment it, and each request copies it
	 * when it starts. Suppose a request starts at 1 and the user refreshes to 2: the late callback
	 * still holds 1 and returns early, so old rows never land in the cleared list. onLoadMore does
	 * not increment it, so its pages are appended.
	 */
	private int mRefreshCount = 0;
	
	/**
	 * Each element is a List<GiftDetail> of one or two gifts (one list row). The adapter and the
	 * attention callback cast it back.
	 */
	private List<Object> mObjectList = new ArrayList<Object>();
	
    private CommonReceiver mCommonReceiver;

    private String mKeyword;
    
    /**
     * Set only by the broadcast receiver; onRefresh and onLoadMore resend it for filter searches.
     */
    private List<String> mFilters = new ArrayList<String>();
    
    /**
     * Starts empty, so onRefresh and onLoadMore request nothing until the search button or a
     * task's willStart sets it to "KEYWORD" or "FILTER".
     */
    private String mSearchType = "";
    
	private Handler mHandler = new Handler();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
    	// The keyboard stays hidden when the window opens. initUI then focuses the input and shows
    	// the keyboard after a short delay.
    	getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN); 

		mContext = GiftSearchActivity.this;
		
		setContentView(R.layout.home_gift_search);
		
	    mCommonReceiver = new CommonReceiver();
	    mCommonReceiver.register();
		
		initUI(); 
		initListener();
		initData();
	}

	private void initUI(){
		mSearchTxt = (TextView) findViewById(R.id.tv_search);
		mCancelTxt = (TextView) findViewById(R.id.tv_cancel);
		mInputEt = (EditText) findViewById(R.id.et_input);
		
		mInputEt.setFocusable(true);
		mInputEt.setFocusableInTouchMode(true);
		mInputEt.requestFocus();
		// Passes the focus state just requested, so the keyboard is forced open only if the edit
		// text actually took focus.
		onFocusChange(mInputEt.isFocused());
		
		mSearchDeleteLayout = (LinearLayout) findViewById(R.id.layout_search_delete);
		mSearchDeleteBtn = (ImageButton) findViewById(R.id.btn_search_delete);
		masklayout = (LinearLayout) findViewById(R.id.masklayout);
		gift_search_filter_list = (LinearLayout) findViewById(R.id.gift_search_filter_list);
		gift_list = (LinearLayout) findViewById(R.id.gift_list);
		
		mListView = (XListView) findViewById(R.id.lv_list);
		
		gift_search_filter_list.setVisibility(View.GONE);
		gift_list.setVisibility(View.VISIBLE);
		
		mListView.setPullLoadEnable(true);
		mListView.setPullRefreshEnable(true);
		mListView.setXListViewListener(GiftSearchActivity.this);
		mListViewAdapter = new ListViewAdapter(GiftSearchActivity.this);
		mListView.setDivider(null);
		mListView.setAdapter(mListViewAdapter);
	};
	
	/**
	 * Waits 100 ms before touching the input method. True toggles the keyboard with SHOW_FORCED;
	 * false hides it using the edit text's window token.
	 */
	private void onFocusChange(final boolean isFocused){
		mHandler.postDelayed(new Runnable() {              
			@Override   
			public void run() {
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				if(isFocused) {
					imm.toggleSoftInput(0, InputMethodManager.SHOW_FORCED);
				} else {
					imm.hideSoftInputFromWindow(mInputEt.getWindowToken(), 0);
				}
			}
		},100);
	}
	
	/**
	 * Only the filter categories are loaded at start; no gift request is made until a search is
	 * triggered.
	 */
	private void initData(){
		GetGiftFilterListTask();
	}
	
	private void initListener(){
		mSearchTxt.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// Hides the keyboard, then refreshes as a keyword search. onRefresh clears the
				// rows and reads the trimmed input text for page 0.
				onFocusChange(false);
				mSearchType = "KEYWORD";
				onRefresh();
			}
		});
		mCancelTxt.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				finish();
				activityRightOut();
			}
		});
		mSearchDeleteBtn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// Clearing the text fires the watcher, which brings back the cancel button and
				// hides search and delete.
				mInputEt.setText("");
			}
		});
		mInputEt.addTextChangedListener(new EditTextChangedListener());
	}
	
	/**
	 * Fills the filter panel from the first Additional. Each GiftFilter gets a header view
	 * followed by item views holding up to two subfilters each. Exceptions and failures are
	 * ignored, so the gift list set visible in initUI stays on screen.
	 */
	private void GetGiftFilterListTask(){
		GetGiftFilterListTask listTask = new GetGiftFilterListTask(new AsyncTaskDelegate<List<Additional>>() {
			@Override
			public void willStart(AsyncTask<?, ?, ?> asyncTask) {}
			@Override
			public void onSuccess(AsyncTask<?, ?, ?> asyncTask,
					List<Additional> result) {
				try{
					if (result == null || result.size() == 0){ return; }

					if(result.get(0).isSuccess == true){
						// Clears any views from an earlier load so categories are not added twice.
						gift_search_filter_list.removeAllViews();
						for(int i = 0;i<result.get(0).GiftFilterList.size();i++){
							GiftFilter giftFilter = result.get(0).GiftFilterList.get(i);

							GiftSearchCategoryGroupHeaderStyle head_view = new GiftSearchCategoryGroupHeaderStyle(GiftSearchActivity.this,mContext, dmw, dmh,giftFilter.Name);
							gift_search_filter_list.addView(head_view.convertView);
				            // group_max is one more than the number of subfilters held for the
				            // pending row, so reaching 3 means two are held and a row view is
				            // added; the last subfilter closes its row even when alone.
				            int group_max = 1;
				            boolean canSetDataFlag = false;
				            List<SecondGiftFilter> data_obj = new ArrayList<SecondGiftFilter>();
				            for (int j = 0; j < giftFilter.SecondGiftFilters.size(); j++) {
				            	// A fresh list is started only at the beginning of each row, so a
				            	// row already handed to its view keeps its own list. Tracing five
				            	// subfilters: j=0 makes group_max 2; j=1 makes it 3 and emits
				            	// [0,1]; j=3 emits [2,3]; j=4 is last and emits [4].
				            	if(group_max == 1){data_obj = new ArrayList<SecondGiftFilter>();}
				                if(j < giftFilter.SecondGiftFilters.size()){data_obj.add(giftFilter.SecondGiftFilters.get(j));group_max++;}
				                canSetDataFlag = j == giftFilter.SecondGiftFilters.size() - 1;
				                if(group_max == 3 || canSetDataFlag){
				        			GiftSearchCategoryItemStyle cell_view = new GiftSearchCategoryItemStyle(GiftSearchActivity.this,mContext, dmw, dmh,data_obj);
				        			gift_search_filter_list.addView(cell_view.convertView);
				        			group_max = 1;canSetDataFlag = false;   
				       			}
				            }
						}
						// The filter panel replaces the gift list only if at least one view was
						// added; an empty filter list leaves the gift list showing.
						if(gift_search_filter_list.getChildCount() > 0){
				            gift_search_filter_list.setVisibility(View.VISIBLE);
				            gift_list.setVisibility(View.GONE);
						}
					}
				}catch(Exception ex){}
			}
			@Override
			public void onFailed(AsyncTask<?, ?, ?> asyncTask, Throwable t, String errMsg) {}
		});
		listTask.start(mDB, mContext);
	}
	
	/**
	 * Filter search for one page. willStart marks the type as FILTER so later refreshes repeat it.
	 * On success the rows are appended, and on a negative answer the server's message is toasted.
	 * In every non-stale case the list's load indicators stop and the mask is hidden.
	 */
	private void PostGiftListByFilterTask(List<String> filters){
		final int refreshCount = mRefreshCount;
		PostGiftListByFilterTask listTask = new PostGiftListByFilterTask(new AsyncTaskDelegate<List<Additional>>() {
			@Override
			public void willStart(AsyncTask<?, ?, ?> asyncTask) {
		    	mSearchType = "FILTER";
				masklayout.setVisibility(View.VISIBLE);
			}
			@Override
			public void onSuccess(AsyncTask<?, ?, ?> asyncTask,
					List<Additional> result) {
				// Drops the callback if a newer refresh or broadcast has started since this
				// request began.
				if(refreshCount != mRefreshCount){ return; }
				try{
					if (result == null || result.size() == 0){
						UTIL.showToast(GiftSearchActivity.this,dmw, dmh, mContext.getString(R.string.err_search_data_failed));
					}else if(result.get(0).isSuccess == true){
						setCategoryListCell(result);
						
						gift_search_filter_list.setVisibility(View.GONE);
						gift_list.setVisibility(View.VISIBLE);
						mListViewAdapter.notifyDataSetChanged();
					}else{
						UTIL.showToast(GiftSearchActivity.this,dmw, dmh, result.get(0).message);
					}
				}catch(Exception ex){
					UTIL.showToast(GiftSearchActivity.this,dmw, dmh, mContext.getString(R.string.err_search_data_failed));
				}
				onStopLoad();
				masklayout.setVisibility(View.INVISIBLE);
				// Checks the whole accumulated list, not this page, so the toast appears only when
				// no rows are shown at all.
				if(mObjectList.size()<=0){
					UTIL.showToast(GiftSearchActivity.this,dmw, dmh,mContext.getString(R.string.err_search_data_failed));
				}
			}
			@Override
			public void onFailed(AsyncTask<?, ?, ?> asyncTask, Throwable t, String errMsg) {
				if(refreshCount != mRefreshCount){ return; }
				// Returns the index to the failed page so the next load-more asks for it again;
				// page 0 stays 0.
				if(GET_LIST_INDEX > 0){ GET_LIST_INDEX--; }
				onStopLoad();
				masklayout.setVisibility(View.INVISIBLE);
				UTIL.showToast(GiftSearchActivity.this,dmw, dmh,mContext.getString(R.string.err_search_data_failed));
			}
		});
		// Sends the stored user id, the current page index, 20 and the filter strings.
		listTask.start(mDB,mContext,DBSP.loadUserIdSpData(mContext),GET_LIST_INDEX,20,filters);
	}
	
	/**
	 * Keyword search for one page. It follows the same flow as the filter search, except that an
	 * empty result brings the filter panel back in place of the list and a failure uses the
	 * err_get_data_failed message.
	 */
	private void GetGiftByKeywordTask(String keyword){
		final int refreshCount = mRefreshCount;
		GetGiftByKeywordTask listTask = new GetGiftByKeywordTask(new AsyncTaskDelegate<List<Additional>>() {
			@Override
			public void willStart(AsyncTask<?, ?, ?> asyncTask) {
		    	mSearchType = "KEYWORD";
				masklayout.setVisibility(View.VISIBLE);
			}
			@Override
			public void onSuccess(AsyncTask<?, ?, ?> asyncTask,
					List<Additional> result) {
				if(refreshCount != mRefreshCount){ return; }
				try{
					if (result == null || result.size() == 0){
						UTIL.showToast(GiftSearchActivity.this,dmw, dmh, mContext.getString(R.string.err_search_data_failed));
					}else if(result.get(0).isSuccess == true){
						setCategoryListCell(result);
						
						gift_search_filter_list.setVisibility(View.GONE);
						gift_list.setVisibility(View.VISIBLE);
						mListViewAdapter.notifyDataSetChanged();
					}else{
						UTIL.showToast(GiftSearchActivity.this,dmw, dmh, result.get(0).message);
					}
				}catch(Exception ex){
					UTIL.showToast(GiftSearchActivity.this,dmw, dmh, mContext.getString(R.string.err_search_data_failed));
				}
				onStopLoad();
				masklayout.setVisibility(View.INVISIBLE);
				if(mObjectList.size()<=0){
					gift_search_filter_list.setVisibility(View.VISIBLE);
					gift_list.setVisibility(View.GONE);
					UTIL.showToast(GiftSearchActivity.this,dmw, dmh,mContext.getString(R.string.err_search_data_failed));
				}
			}
			@Override
			public void onFailed(AsyncTask<?, ?, ?> asyncTask, Throwable t, String errMsg) {
				if(refreshCount != mRefreshCount){ return; }
				if(GET_LIST_INDEX > 0){ GET_LIST_INDEX--; }
				onStopLoad();
				masklayout.setVisibility(View.INVISIBLE);
				UTIL.showToast(GiftSearchActivity.this,dmw, dmh,mContext.getString(R.string.err_get_data_failed));
			}
		});
		// Argument order differs from the filter task: keyword before page index and 20, user id
		// last.
		listTask.start(mDB,mContext,keyword,GET_LIST_INDEX,20,DBSP.loadUserIdSpData(mContext));
	}
	
	// Groups the returned gifts into rows of up to two items each
	private void setCategoryListCell(List<Additional> dataList){
		GiftDetail obj = null;
		int count = dataList.get(0).GiftDetailList.size();
		int i=0;
		
		while (i<count){
			
			List<GiftDetail> obj_list = new ArrayList<GiftDetail>();
			
			if( i<count ) {
				obj = dataList.get(0).GiftDetailList.get(i);
				obj_list.add(obj);
				i+=1;
			}
			if( i<count ){ 
				obj = dataList.get(0).GiftDetailList.get(i);
				obj_list.add(obj);
				i+=1;
			}

			mObjectList.add(obj_list);
		}
	}
	
	/**
	 * On a successful answer, every row is scanned for the gift whose id matches the returned
	 * GiftDetail, IsAttention is set to true, and the list is redrawn. The break only ends the
	 * inner loop, so later rows are still checked. The mask is hidden whether or not the update
	 * succeeds.
	 */
	private void CreateGiftAttentionTask(String GiftId){
		PostCreatGiftAttentionTask listTask = new PostCreatGiftAttentionTask(new AsyncTaskDelegate<List<Additional>>() {
			@Override
			public void willStart(AsyncTask<?, ?, ?> asyncTask) {
				masklayout.setVisibility(View.VISIBLE);
			}
			@Override
			public void onSuccess(AsyncTask<?, ?, ?> asyncTask,
					List<Additional> result) {
				try{
					if(result != null && result.size() != 0 && result.get(0).isSuccess){
						for (int i = 0; i < mObjectList.size(); i++) {
							List<GiftDetail> data_obj_list = (List<GiftDetail>) mObjectList.get(i);
							for(int j = 0;j<data_obj_list.size();j++){
								if(data_obj_list.get(j).GiftId.equals(result.get(0).GiftDetail.GiftId)){
									((List<GiftDetail>) mObjectList.get(i)).get(j).IsAttention = true;
									break;
								}
							}
						}
						mListViewAdapter.notifyDataSetChanged();
					}
				}catch(Exception ex){}
				masklayout.setVisibility(View.INVISIBLE);
			}
			@Override
			public void onFailed(AsyncTask<?, ?, ?> asyncTask, Throwable t, String errMsg) {
				masklayout.setVisibility(View.INVISIBLE);
			}
		});
		listTask.start(mContext,GiftId,DBSP.loadUserIdSpData(mContext));
	}
	
	/**
	 * Shows the mask while the cancel request runs and hides it on success or failure; the shown
	 * rows keep their IsAttention values.
	 */
	private void CancelGiftAttentionTask(String GiftId){
		DeleteCancelGiftAttentionTask listTask = new DeleteCancelGiftAttentionTask(new AsyncTaskDelegate<List<Additional>>() {
			@Override
			public void willStart(AsyncTask<?, ?, ?> asyncTask) {
	    		masklayout.setVisibility(View.VISIBLE);
			}
			@Override
			public void onSuccess(AsyncTask<?, ?, ?> asyncTask,
					List<Additional> result) {
				try{
					if (result != null && result.size() != 0){
						boolean isSuccess = result.get(0).isSuccess;
					}
				}catch(Exception ex){}
				masklayout.setVisibility(View.INVISIBLE);
			}
			@Override
			public void onFailed(AsyncTask<?, ?, ?> asyncTask, Throwable t, String errMsg) {
				masklayout.setVisibility(View.INVISIBLE);
			}
		});
		listTask.start(mContext,GiftId,DBSP.loadUserIdSpData(mContext));
	}
	
	/**
	 * onTextChanged stores the trimmed text, and afterTextChanged uses it to swap the buttons.
	 * Empty or all-space input shows cancel; anything else shows search and the delete button. The
	 * keyword search itself rereads the edit text rather than mKeyword.
	 */
	private class EditTextChangedListener implements TextWatcher{

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			mKeyword = s.toString().trim();
		}

		@Override
		public void afterTextChanged(Editable s) {
			if(mKeyword == null || "".equals(mKeyword)){
				mCancelTxt.setVisibility(View.VISIBLE);
				mSearchTxt.setVisibility(View.GONE);
				mSearchDeleteLayout.setVisibility(View.GONE);
			}else{
				mCancelTxt.setVisibility(View.GONE);
				mSearchTxt.setVisibility(View.VISIBLE);
				mSearchDeleteLayout.setVisibility(View.VISIBLE);
				mSearchDeleteLayout.setFocusable(true);
			}
		}
		
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
        // Pairs with the register call in onCreate.
        mCommonReceiver.unRegister();
	}
	
	/**
	 * Registered at runtime for one action only, for the lifetime of the activity.
	 */
	private class CommonReceiver extends BroadcastReceiver {
		
        public void register() {
            IntentFilter filter = new IntentFilter();
            filter.addAction( "cn.telnolio.telnolio.action.GIFT_KEYWORD_SERACH_ACTION" );
            GiftSearchActivity.this.registerReceiver(this, filter);
        }

        public void unRegister() {
        	GiftSearchActivity.this.unregisterReceiver(this);
        }

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if(action.equals("cn.telnolio.telnolio.action.GIFT_KEYWORD_SERACH_ACTION")){
		    	// A broadcast replaces the whole filter list with the single "Query" extra and
		    	// starts a filter search from page 0, clearing the rows shown.
		    	mSearchType = "FILTER";
				// Bumping the generation drops callbacks from any search still in flight.
				mRefreshCount++;
				GET_LIST_INDEX = 0;
				mObjectList.clear();
				mListViewAdapter.notifyDataSetChanged();
				mFilters = new ArrayList<String>();
				mFilters.add(intent.getStringExtra("Query"));
				PostGiftListByFilterTask(mFilters);
			}
		}   
	}
	
	/**
	 * Consumes the back key on both down and up so the default back handling never runs; finishing
	 * happens once, on ACTION_DOWN. Other keys go to the base class.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean dispatch;
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			if (event.getAction() == KeyEvent.ACTION_DOWN) {
				finish();
				activityRightOut();
			}
			dispatch = true;
		} else {
			dispatch = super.dispatchKeyEvent(event);
		}
		return dispatch;
	}
	
	@Override
	public void onRefresh() {
		mRefreshCount++;
		GET_LIST_INDEX = 0;
		mObjectList.clear();
		mListViewAdapter.notifyDataSetChanged();
    	if(mSearchType.equals("KEYWORD")){
    		GetGiftByKeywordTask(mInputEt.getText().toString().trim());
    	}else if(mSearchType.equals("FILTER")){
			PostGiftListByFilterTask(mFilters);
    	}
	}

	@Override
	public void onLoadMore() {
		GET_LIST_INDEX ++;
    	if(mSearchType.equals("KEYWORD")){
    		GetGiftByKeywordTask(mInputEt.getText().toString().trim());
    	}else if(mSearchType.equals("FILTER")){
			PostGiftListByFilterTask(mFilters);
    	}
	}
	
	/**
	 * Both indicators are stopped because either pull may be in progress. The refresh-time label
	 * is set from a fixed string resource.
	 */
	private void onStopLoad() {
		mListView.stopRefresh();
		mListView.stopLoadMore();
		mListView.setRefreshTime(getString(R.string.xlistview_footer_hint_last_time));
    }
	
	/**
	 * Binds mObjectList rows to two-slot list items. Each row shows one or two gifts, and tapping
	 * a slot opens GiftDetailActivity for that gift.
	 */
	public class ListViewAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		
		public ListViewAdapter(Context context){
			this.mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {return mObjectList.size();}

		@Override
		public Object getItem(int position) {return mObjectList.get(position);}

		@Override
		public long getItemId(int position) {return position;}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			ListData holder;
			
			if (convertView == null) {
				holder = new ListData();
				convertView = mInflater.inflate(R.layout.gift_category_list_item, null);
				
				// Arrays of length 2 match the row's two slots and the maximum size of a row list.
				holder.item_layout = new LinearLayout[2];
				holder.iv_photo = new ImageView[2];
				holder.iv_none_item = new ImageView[2];
				holder.tv_GiftName = new TextView[2];
				holder.tv_MemberPrice = new TextView[2];
				holder.phone_res_id_list = new int[2];
				
	            holder.layout_frame = (LinearLayout) convertView.findViewById(R.id.layout_frame);
	            
	            holder.item_layout[0] = (LinearLayout) convertView.findViewById(R.id.item_layout_01);
	            holder.item_layout[1] = (LinearLayout) convertView.findViewById(R.id.item_layout_02);
	            
	            holder.iv_photo[0] = (ImageView) convertView.findViewById(R.id.iv_photo_01);
	            holder.iv_photo[1] = (ImageView) convertView.findViewById(R.id.iv_photo_02);
	            
	            holder.iv_none_item[0] = (ImageView) convertView.findViewById(R.id.iv_none_item_01);
	            holder.iv_none_item[1] = (ImageView) convertView.findViewById(R.id.iv_none_item_02);
	            
	            holder.tv_GiftName[0] = (TextView) convertView.findViewById(R.id.tv_ShortTitle_01);
	            holder.tv_GiftName[1] = (TextView) convertView.findViewById(R.id.tv_ShortTitle_02);
	            
	            holder.tv_MemberPrice[0] = (TextView) convertView.findViewById(R.id.tv_MemberPrice_01);
	            holder.tv_MemberPrice[1] = (TextView) convertView.findViewById(R.id.tv_MemberPrice_02);
	            // Photo view ids are kept so AQuery can address each slot's image by id.
	            holder.phone_res_id_list[0] = R.id.iv_photo_01;
	            holder.phone_res_id_list[1] = R.id.iv_photo_02;
	            
	            holder.iv_none_item[0].setVisibility(View.GONE);
	            holder.iv_none_item[1].setVisibility(View.GONE);
	            
	            holder.item_layout[0].setVisibility(View.INVISIBLE);
	            holder.item_layout[1].setVisibility(View.INVISIBLE);

				convertView.setTag(holder);
			}
			else {
				holder = (ListData) convertView.getTag();
			}
			
            // A new AQuery bound to this row's view, so the id lookups below resolve inside the
            // row.
            aq_list = new AQuery(convertView);
			
            List<GiftDetail> data_obj_list = (List<GiftDetail>) mObjectList.get(position);
            
            // Each row holds one or two gifts, matching the two-slot arrays in ListData. Both slots
            // are hidden first, since a recycled row keeps the last row's; a gift with an empty
            // ShortTitle is skipped and its slot stays hidden.
            holder.item_layout[0].setVisibility(View.INVISIBLE);
            holder.item_layout[1].setVisibility(View.INVISIBLE);
            for(int i = 0;i<data_obj_list.size();i++){
            	if(!data_obj_list.get(i).ShortTitle.equals("")){
            		// Loads the gift image with memory and file caching on and a target width of
            		// 180.
            		aq_list.id(holder.phone_res_id_list[i]).image(data_obj_list.get(i).GiftImage,true, true, 180, 0);
    				holder.tv_GiftName[i].setText(data_obj_list.get(i).GiftName);
    				String member_price = data_obj_list.get(i).MemberPrice;
    				// If MemberPrice contains a '.', only the part before the first one is
    				// shown, so "120.00" becomes "120".
    				if(member_price.indexOf(".") >= 0){
    					member_price = member_price.substring(0,member_price.indexOf("."));
    				}
    				// The price is followed by the txt_midou string.
    				holder.tv_MemberPrice[i].setText(member_price+getString(R.string.txt_midou));
    				holder.iv_none_item[i].setVisibility(View.GONE);
    				holder.item_layout[i].setVisibility(View.VISIBLE);
            	}
            }
            
            for(int i = 0;i<data_obj_list.size();i++){
            	if(!data_obj_list.get(i).ShortTitle.equals("")){
            		// The gift is stored as the slot's tag, so the click handler reads it from the
            		// clicked view and is unaffected when the row view is recycled.
            		holder.item_layout[i].setTag(data_obj_list.get(i));
            		holder.item_layout[i].setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							GiftDetail obj = (GiftDetail) v.getTag();
							
							Intent intent = new Intent(GiftSearchActivity.this,GiftDetailActivity.class);
							// GiftDetailActivity receives only the gift id.
							intent.putExtra("GiftId", obj.GiftId);
							startActivity(intent);
							overridePendingTransition(R.anim.push_left_in,R.anim.push_left_out);
						}
					});
            	}
            }

			return convertView;
		}
	}
	
	/**
	 * View holder kept as the row view's tag, so findViewById runs only when a row is first
	 * inflated. Each array has one entry per slot.
	 */
	public final class ListData {
		
	    public LinearLayout layout_frame;                                                                                                                                                          
	    public LinearLayout item_layout[];
	    public int phone_res_id_list[];
	    public ImageView iv_photo[];
	    public ImageView iv_none_item[];
	    public TextView tv_GiftName[];
	    public TextView tv_MemberPrice[];
	    public List<GiftDetail> data_obj_list; 
	}
}
