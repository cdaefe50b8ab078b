/*
 * Collects free-text feedback and optional contact text, then posts them with the stored user id
 * through PostFeedBackTask. onCreate keeps the keyboard hidden on entry, registers a receiver,
 * wires the views and listeners, and then loads the user id. The send button in the title bar
 * copies both fields into instance fields, and FeedBackTask reads those fields when it starts the
 * request. A mask layout covers the screen while the request runs, and a successful reply closes
 * the screen.
 */
package cn.telnolio.telnolio.ui.mine.setting.feedback;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.telnolio.telnolio.R;
import cn.telnolio.telnolio.db.sp.DBSP;
import cn.telnolio.telnolio.model.object.additional.Additional;
import cn.telnolio.telnolio.task.api.user.PostFeedBackTask;
import cn.telnolio.telnolio.task.common.AsyncTaskDelegate;
import cn.telnolio.telnolio.ui.common.base.BaseActivity;
import cn.telnolio.telnolio.ui.common.views.CommonTitleBar;
import cn.telnolio.telnolio.util.common.UI;
import cn.telnolio.telnolio.util.common.UTIL;

import java.util.List;

public class FeedBackActivity extends BaseActivity{
     
	/**
	 * Registered in onCreate and unregistered in onDestroy. The two calls must stay paired: if
	 * they don't, the receiver leaks or unregisterReceiver throws.
	 */
	private CommonReceiver mCommonReceiver;

	private EditText et_content;
	private EditText et_phone;
	private LinearLayout masklayout;

	private CommonTitleBar mTitlebar;
	private TextView tvSendBtn;

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the soft keyboard hidden when the screen opens, even though the screen has two
        // editable fields.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        setContentView(R.layout.mine_setting_feedback);
        
        // Must be set before initData, because DBSP.loadUserIdSpData reads through mContext.
        mContext = FeedBackActivity.this;
        
        mCommonReceiver = new CommonReceiver();
		mCommonReceiver.register();    
        
        initUI();
        initListener();
        
        initData();        
    }

    private void initData() {
        UserId = DBSP.loadUserIdSpData(mContext);        
    }

    /**
     * FeedBackTask passes whatever these three hold when it runs. UserId is filled once in
     * initData, and the other two are refilled on each send tap.
     */
    private String UserId;
    private String FeedBackContent;
    private String ContactInformation;
    private void FeedBackTask() {
        // willStart shows the mask, and every outcome below hides it again, so the screen stays
        // blocked only while the request is in flight.
        PostFeedBackTask listTask = new PostFeedBackTask(new AsyncTaskDelegate<List<Additional>>() {
            @Override
            public void willStart(AsyncTask<?, ?, ?> task) {
            	masklayout.setVisibility(View.VISIBLE);
            }
            @Override
            public void onSuccess(AsyncTask<?, ?, ?> task, List<Additional> result) {
            	try {
                	// A null or empty reply counts as a failure. Otherwise the first element's
                	// isSuccess decides the result, and a refusal shows that element's message as
                	// given. Any exception while reading the reply falls back to the generic
                	// failure toast.
                	if (result == null || result.size() == 0) {
                		UTIL.showToast(FeedBackActivity.this, dmw, dmh, "发送失败!");
                	} else if (result.get(0).isSuccess) {
                		UTIL.showToast(FeedBackActivity.this, dmw, dmh, "发送成功！");

                		// The activity finishes before the mask line below runs, but the mask is
                		// still hidden on the finishing activity.
                		FeedBackActivity.this.finish();
                		activityRightOut();
                	} else {
                		UTIL.showToast(FeedBackActivity.this, dmw, dmh, result.get(0).message);
                	}
                } catch (Exception e) {
                	UTIL.showToast(FeedBackActivity.this, dmw, dmh, "发送失败!");
                }
            	masklayout.setVisibility(View.INVISIBLE);
            }
            @Override
            public void onFailed(AsyncTask<?, ?, ?> task, Throwable t, String strMsg) {
            	masklayout.setVisibility(View.INVISIBLE);
            	UTIL.showToast(FeedBackActivity.this, dmw, dmh, "发送失败!");
            }
        });
        // Only the content was checked before this call, so the contact text may be empty.
        listTask.start(mDB, mContext,UserId,FeedBackContent,ContactInformation);
    }

	private void initUI() {
		mTitlebar = (CommonTitleBar)findViewById(R.id.mine_setting_feedback_titlebar);
        mTitlebar.setTitlebarText(R.string.titlebar_mine_setting_feedback);

        tvSendBtn = mTitlebar.getRightText();
        tvSendBtn.setText(R.string.txt_send);

        et_content = (EditText) findViewById(R.id.et_content);
        et_phone = (EditText) findViewById(R.id.et_phone);
        masklayout = (LinearLayout) findViewById(R.id.masklayout);
        // Starts hidden; willStart in FeedBackTask makes it visible.
        masklayout.setVisibility(View.INVISIBLE);

        et_content.setLayoutParams(UI.getLinearLayoutPararmH_WFILL(dmw, dmh, 350));//输入反馈内容editview
        
	}
	
	private void initListener() {
		mTitlebar.setBackLayoutOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                FeedBackActivity.this.finish();
                activityRightOut();
            }
        });
		
		tvSendBtn.setOnClickListener(new OnClickListener() {
            
			@Override
            public void onClick(View v) {
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(et_content.getWindowToken(), 0);
                imm.hideSoftInputFromWindow(et_phone.getWindowToken(), 0);
                
                FeedBackContent = et_content.getText().toString();
                ContactInformation = et_phone.getText().toString();
                // Whitespace-only content is rejected with a toast and no request is sent. For
                // example, "  " trims to "" and takes the else branch.
                if (!FeedBackContent.trim().equals("")) {
                    FeedBackTask();
                } else {
                	UTIL.showToast(FeedBackActivity.this, dmw, dmh, "请输入反馈意见!");
                }                
            }
        });
		
		// swallows taps while the mask is shown
		masklayout.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
    		}			
		});
		
	}
	
	//广播
		private class CommonReceiver extends BroadcastReceiver {

			/**
			 * Listens for a single action, and receiving it closes the screen without the
			 * slide-out animation.
			 */
			public void register() {
				IntentFilter intentFilter = new IntentFilter();
				intentFilter.addAction("cn.telnolio.telnolio.action.APP_SDCARD_NOSPACE_ACTION");
				
				registerReceiver(this, intentFilter);
			}

			public void unRegister() {
				unregisterReceiver(this);
			}

			@Override
			public void onReceive(Context context, Intent intent) {
				if (intent.getAction().equals("cn.telnolio.telnolio.action.APP_SDCARD_NOSPACE_ACTION")) {
					FeedBackActivity.this.finish();
				}	
			}
		}
	
		@Override
		public void onDestroy() {
			super.onDestroy();
			// Pairs with the register call in onCreate.
			mCommonReceiver.unRegister();
		}
	
		@Override
		public boolean dispatchKeyEvent(KeyEvent event) {
			// Handles back itself. It finishes only on ACTION_DOWN, so one press finishes once. It
			// returns true for both down and up, so the default back handling never runs.
			if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
				if (event.getAction() == KeyEvent.ACTION_DOWN) {
					FeedBackActivity.this.finish();
	            	activityRightOut();
				}
				return true;
			} else {
				return super.dispatchKeyEvent(event);
			}
		}
}
