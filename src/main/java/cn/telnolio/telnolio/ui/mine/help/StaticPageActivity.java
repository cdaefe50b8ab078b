/*
 * Shows one help page fetched from the server, keyed by the Intent extra "TYPE", with "TITLE" as
 * the title until the reply arrives. onCreate registers a receiver, binds views, wires listeners,
 * then loads data, and the views must exist before initListener and initData touch them.
 * GetStaticPageTask's reply replaces the title and fills the body, and a mask layout is shown
 * while the request runs. The page closes on back, on the title bar's back area, or when the
 * storage-full broadcast arrives.
 */
package cn.telnolio.telnolio.ui.mine.help;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.telnolio.telnolio.R;
import cn.telnolio.telnolio.model.object.additional.Additional;
import cn.telnolio.telnolio.task.api.static_page.GetStaticPageTask;
import cn.telnolio.telnolio.task.common.AsyncTaskDelegate;
import cn.telnolio.telnolio.ui.common.base.BaseActivity;
import cn.telnolio.telnolio.ui.common.views.CommonTitleBar;

import java.util.List;

public class StaticPageActivity extends BaseActivity {
    private TextView tv_title_bar;
    private LinearLayout masklayout;
    private CommonTitleBar mTitleBar;
    private TextView tv_content;
    private CommonReceiver mCommonReceiver;


    /**
     * The page key sent to the server and the title shown until the reply comes; both are read
     * from the launching Intent.
     */
    private String TYPE;
    private String TITLE;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the soft keyboard hidden when the window gets focus, since the page has no input.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        setContentView(R.layout.mine_help_static_page);
        // mContext must be set before initData, because the task is started with it.
        mContext = this;
        mCommonReceiver = new CommonReceiver();
        mCommonReceiver.register();
        initUI();
        initListener();
        initData();
    }

    private void initData() {
        try {
            // getStringExtra gives null when the extra is absent; only a thrown exception falls
            // back to an empty string.
            TYPE = getIntent().getStringExtra("TYPE");
        } catch (Exception e) {
            TYPE="";
        }
        try {
            TITLE = getIntent().getStringExtra("TITLE");
        } catch (Exception e) {
            TITLE="";
        }
        // Shows the caller's title at once so the bar is not blank while the request runs.
        tv_title_bar.setText(TITLE);
        StaticPageTask(TYPE);
    }
    /**
     * Builds the request with callbacks that drive the mask and fill the views, then starts it
     * with the inherited database handle, the context and the page key.
     */
    private void StaticPageTask(String type) {
        GetStaticPageTask listTask = new GetStaticPageTask(new AsyncTaskDelegate<List<Additional>>() {
            @Override
            public void willStart(AsyncTask<?, ?, ?> asyncTask) {
                masklayout.setVisibility(View.VISIBLE);
            }

            @Override
            public void onSuccess(AsyncTask<?, ?, ?> asyncTask, List<Additional> dataList) {
                try {
                    // Only the first result is used; a null or empty list keeps the Intent title
                    // and leaves the content empty.
                    if (dataList != null && dataList.size() != 0) {
                        // Title and Content are parsed as HTML, so markup in the server's text is
                        // rendered as styled text instead of shown raw.
                        tv_title_bar.setText(Html.fromHtml(dataList.get(0).StaticPage.Title));
                        tv_content.setText(Html.fromHtml(dataList.get(0).StaticPage.Content));
                    }
                } catch (Exception e) {
                }
                // Placed after the try so the mask is hidden even when reading the reply throws.
                masklayout.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onFailed(AsyncTask<?, ?, ?> asyncTask, Throwable t, String errMsg) {
                // On failure only the mask is hidden; the Intent title stays and no message is
                // shown.
                masklayout.setVisibility(View.INVISIBLE);
            }
        });
        listTask.start(
                mDB,
                mContext,
                type

        );
    }


    private void initUI() {
        mTitleBar = (CommonTitleBar) findViewById(R.id.mine_help_titlebar);
        tv_title_bar = mTitleBar.getTitlebar();
        tv_content = (TextView) findViewById(R.id.tv_content);
        masklayout = (LinearLayout) findViewById(R.id.masklayout);
    }

    private void initListener() {
        mTitleBar.setBackLayoutOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
                activityRightOut();
            }
        });
        // Setting a listener makes the mask clickable, so while it is visible it consumes taps
        // instead of passing them on.
        masklayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with register in onCreate; unregistering a receiver that was never registered
        // throws.
        mCommonReceiver.unRegister();
    }

    /**
     * Closes this page when the storage-full action is broadcast.
     */
    private class CommonReceiver extends BroadcastReceiver {
        public void register() {
            IntentFilter filter = new IntentFilter();
            filter.addAction("cn.telnolio.telnolio.action.APP_SDCARD_NOSPACE_ACTION");
            registerReceiver(this, filter);
        }

        public void unRegister() {
            unregisterReceiver(this);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("cn.telnolio.telnolio.action.APP_SDCARD_NOSPACE_ACTION")) {
                StaticPageActivity.this.finish();
            }
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean ret;
        // The back key is consumed on both down and up; finishing only on ACTION_DOWN keeps one
        // press from finishing and animating twice.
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
}
