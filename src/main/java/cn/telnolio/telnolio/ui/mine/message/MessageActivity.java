/*
 * Shows the signed-in user's notices in a pull-to-refresh list that loads them 20 per page. A
 * refresh goes through onRefresh to initData, which resets the page index and clears the list, and
 * load-more goes through onLoadMore, which advances the index. Both then reach
 * GetNoticeListByUserIdTask through dispatchTask, and its reply appends notices to mObjectList,
 * which the adapter reads directly. GET_LIST_INDEX and mTotalPages are shared by the request, its
 * callbacks and hideListViewFooter, which stops load-more on the last page. The screen closes on
 * back, on the title bar's back area, or on the close broadcast.
 */
package cn.telnolio.telnolio.ui.mine.message;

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
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.telnolio.telnolio.R;
import cn.telnolio.telnolio.db.sp.DBSP;
import cn.telnolio.telnolio.model.object.additional.Additional;
import cn.telnolio.telnolio.model.object.notice.Notice;
import cn.telnolio.telnolio.task.api.notice.GetNoticeListByUserIdTask;
import cn.telnolio.telnolio.task.common.AsyncTaskDelegate;
import cn.telnolio.telnolio.ui.common.base.BaseActivity;
import cn.telnolio.telnolio.ui.common.views.CommonTitleBar;
import cn.telnolio.telnolio.ui.common.views.xlistview.XListView;
import cn.telnolio.telnolio.util.common.UTIL;

import java.util.ArrayList;
import java.util.List;

public class MessageActivity extends BaseActivity implements XListView.IXListViewListener {
    private CommonReceiver mCommonReceiver;
    private CommonTitleBar mTitlebar;
    private XListView mListView;
    private LinearLayout masklayout;
    private ListViewAdapter mListViewAdapter;
    /**
     * Backing list for the adapter; holds Notice objects appended page after page, and only
     * initData clears it.
     */
    private List<Object> mObjectList = new ArrayList<Object>();
    /**
     * Zero-based page index sent with the next request.
     */
    private int GET_LIST_INDEX = 0;
    /**
     * Page count from the last successful reply; zero until one arrives, which onLoadMore uses to
     * tell whether any page has loaded.
     */
    private int mTotalPages;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mine_message_list);
        mContext = this;
        mCommonReceiver = new CommonReceiver();
        mCommonReceiver.register();
        initUI();
        initListener();
        initData();
    }

    private void initUI() {
        mTitlebar = (CommonTitleBar) findViewById(R.id.message_titlebar);
        mTitlebar.setTitlebarText(R.string.titlebar_message);
        masklayout = (LinearLayout) findViewById(R.id.masklayout);
        mListView = (XListView) findViewById(R.id.lv_list);
        // Both gestures are on, and their callbacks are this activity's onRefresh and onLoadMore.
        mListView.setPullLoadEnable(true);
        mListView.setPullRefreshEnable(true);
        mListView.setXListViewListener(MessageActivity.this);
        mListViewAdapter = new ListViewAdapter(this);
        mListView.setDivider(null);
        mListView.setAdapter(mListViewAdapter);
    }

    /**
     * Used at start and on every pull-to-refresh, so both begin again from page 0.
     */
    private void initData() {
        GET_LIST_INDEX = 0;
        // The list is cleared and the adapter told before the request, so old notices vanish at
        // once and the reply starts a fresh list.
        mObjectList.clear();
        mListViewAdapter.notifyDataSetChanged();
        dispatchTask();
        // Load-more is on again for the new first page; its reply turns it off on the last.
        mListView.setPullLoadEnable(true);
    }

    private void dispatchTask() {
        GetNoticeListByUserIdTask();
    }

    private void initListener() {
        mTitlebar.setBackLayoutOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                activityRightOut();
            }
        });
        masklayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
    }
    /**
     * Appends every Notice in the first result's NoticeList in order; a null NoticeList throws,
     * and the caller's catch absorbs it.
     */
    private void setListCell(List<Additional> dataList) {
        for (int i=0;i<dataList.get(0).NoticeList.size();i++){
            Notice obj=dataList.get(0).NoticeList.get(i);
            mObjectList.add(obj);
        }
    }
    private void GetNoticeListByUserIdTask() {
        GetNoticeListByUserIdTask listTask = new GetNoticeListByUserIdTask(new AsyncTaskDelegate<List<Additional>>() {
            @Override
            public void willStart(AsyncTask<?, ?, ?> asyncTask) {
                masklayout.setVisibility(View.VISIBLE);
            }

            @Override
            public void onSuccess(AsyncTask<?, ?, ?> asyncTask, List<Additional> dataList) {
                try {
                    if (dataList != null && dataList.size() != 0) {
                        // A reply with isSuccess false shows the server's message and leaves the
                        // list and the index as they are.
                        if (dataList.get(0).isSuccess) {
                            // The page count is stored before hideListViewFooter, which clamps the
                            // index against it. With TotalPages 0 the last index is -1, so the
                            // index becomes -1 and load-more is turned off.
                            mTotalPages=dataList.get(0).TotalPages;
                            hideListViewFooter();
                            setListCell(dataList);
                            mListViewAdapter.notifyDataSetChanged();
                        }else {
                            UTIL.showToast(MessageActivity.this,dmw,dmh,dataList.get(0).message);
                        }
                    }
                } catch (Exception e) {
                }
                // Placed after the try, so the list indicators stop and the mask hides even when
                // reading the reply throws.
                onStopLoad();
                masklayout.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onFailed(AsyncTask<?, ?, ?> asyncTask, Throwable t, String errMsg) {
                // Undoes the advance made by onLoadMore so the same page is asked for again on the
                // next pull. It also turns load-more back on, which onLoadMore may have turned
                // off. A failed refresh leaves the index at 0.
                if (GET_LIST_INDEX > 0) {
                    GET_LIST_INDEX--;
                    mListView.setPullLoadEnable(true);
                }
                onStopLoad();
                masklayout.setVisibility(View.INVISIBLE);
                UTIL.showToast(MessageActivity.this,dmw,dmh,mContext.getString(R.string.err_connect_server_failed));
            }
        });
        // Sends the stored user id, the current page index and a page size of 20.
        listTask.start(
                mDB,
                mContext,
                DBSP.loadUserIdSpData(mContext),
                GET_LIST_INDEX,
                20
        );
    }



    @Override
    public void onDestroy() {
        super.onDestroy();
        mCommonReceiver.unRegister();
    }

    /**
     * Closes this screen when the activity-close action is broadcast.
     */
    private class CommonReceiver extends BroadcastReceiver {
        public void register() {
            IntentFilter filter = new IntentFilter();
            filter.addAction("cn.telnolio.telnolio.action.ACTIVITY_CLOSE_ACTION");
            registerReceiver(this, filter);
        }

        public void unRegister() {
            unregisterReceiver(this);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("cn.telnolio.telnolio.action.ACTIVITY_CLOSE_ACTION")) {
                finish();
            }
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean ret;
        // The back key is consumed on both down and up; finishing only on down keeps one press
        // from acting twice.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                finish();
                activityRightOut();
            }
            ret = true;
        } else {
            ret = super.dispatchKeyEvent(event);
        }
        return ret;
    }

    /**
     * Clamps the index to the last page and turns off load-more there. With mTotalPages 3 the last
     * index is 2, so an index of 3 becomes 2 and pull-load is disabled. It runs once each page's
     * TotalPages has come back.
     */
    private void hideListViewFooter() {
        if (GET_LIST_INDEX>mTotalPages-1) {
            GET_LIST_INDEX=mTotalPages-1;
        }
        if (GET_LIST_INDEX==mTotalPages-1) {
            mListView.setPullLoadEnable(false);
        }
    }

    /**
     * View holder kept as each row's tag, so recycled rows skip the findViewById lookups.
     */
    public final class ListData{
        public  LinearLayout layout_frame;
        public  TextView tv_Message;
        public  TextView tv_CreateTime;
    }

    @Override
    public void onRefresh() {
        initData();
    }

    @Override
    public void onLoadMore() {
        // The index is advanced before the request so the next page is fetched and appended;
        // until a page has come back, the first page is fetched again.
        if (mTotalPages > 0) {
            GET_LIST_INDEX++;
        }
        dispatchTask();
        // This runs before the reply and uses the count from the previous page. With mTotalPages 3
        // and the index moving from 1 to 2, page 2 is requested and load-more is turned off at
        // once, since 2 is the last index.
        if (mTotalPages > 0) {
            hideListViewFooter();
        }
    }
    public class ListViewAdapter extends BaseAdapter {
        private LayoutInflater mInflater;//得到一个LayoutInfalter对象用来导入布局
        public ListViewAdapter(Context context) {
            this.mInflater =LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            // Reads the activity's list directly, so every change to that list must be followed by
            // notifyDataSetChanged.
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
        public View getView(final int position, View convertView, ViewGroup parent) {
            ListData holder;
            if (convertView == null) {
                holder = new ListData();
                convertView = mInflater.inflate(R.layout.mine_message_list_item, null);
                holder.layout_frame=(LinearLayout)convertView.findViewById(R.id.layout_frame);
                holder.tv_Message = (TextView)convertView.findViewById(R.id.tv_Message);
                holder.tv_CreateTime = (TextView)convertView.findViewById(R.id.tv_CreateTime);
                convertView.setTag(holder);//通过setTag将ViewHolder和convertView绑在一起
            } else {
                holder = (ListData)convertView.getTag();
            }
            try{
                // Each item is cast to Notice. Any failure while binding a row is swallowed and
                // the recycled view is returned unchanged, so it may still show an earlier notice.
                Notice obj=(Notice)mObjectList.get(position);
                holder.tv_Message.setText(obj.Message);
                holder.tv_CreateTime.setText(UTIL.getFormatMd_Hi(obj.CreateTime));
                holder.layout_frame.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                    }
                });
            }catch(Exception e){}
            return convertView;
        }
    }


    /**
     * Ends both the refresh and the load-more indicators, since either gesture may have started
     * the request, and sets the header's time label from a string resource.
     */
    private void onStopLoad() {
        mListView.stopRefresh();
        mListView.stopLoadMore();
        mListView.setRefreshTime(getString(R.string.xlistview_footer_hint_last_time));
    }
}
