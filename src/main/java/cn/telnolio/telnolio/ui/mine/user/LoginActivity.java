/*
 * Runs a two-step sign-in. Once the phone and password fields are non-blank, a login request runs,
 * and on success a user-info request follows for the returned user id; only when both report
 * success does the screen broadcast a login action and close. A mask layout is shown when either
 * request starts and is hidden, with the same failure toast, on any failed step. The same DB
 * adapter opened in onCreate is passed to both requests, and an inner receiver closes the screen
 * on two broadcast actions.
 */
package cn.telnolio.telnolio.ui.mine.user;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.telnolio.telnolio.R;
import cn.telnolio.telnolio.db.sqlite.DBAdapter;
import cn.telnolio.telnolio.model.object.additional.Additional;
import cn.telnolio.telnolio.task.api.user.GetLoginTask;
import cn.telnolio.telnolio.task.api.user.GetUserInfoTask;
import cn.telnolio.telnolio.task.common.AsyncTaskDelegate;
import cn.telnolio.telnolio.ui.common.base.BaseActivity;
import cn.telnolio.telnolio.ui.common.views.CommonTitleBar;
import cn.telnolio.telnolio.util.common.GLOBAL;
import cn.telnolio.telnolio.util.common.UTIL;

import java.util.List;

public class LoginActivity extends BaseActivity {

	private CommonTitleBar mTitlebar;
	private CommonReceiver mCommonReceiver;
	private TextView iv_register_btn, iv_login_btn;
	private EditText et_password, et_phone;
	private LinearLayout masklayout;
	private TextView tv_forget_password;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The keyboard starts hidden, so the form is visible before the user taps a field.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		setContentView(R.layout.mine_user_login);
		mContext = this;
		// The flag stays false while this screen lives and is set true again only in onDestroy.
		GLOBAL.LOGIN_ACTIVITY_DESTROYED = false;
		mDB = new DBAdapter(mContext);
		mDB.open();
		// The receiver registered here is unregistered in onDestroy, so the two calls must stay
		// paired.
		mCommonReceiver = new CommonReceiver();
		mCommonReceiver.register();
		initUI();
		initListener();
		initData();
	}

	private void initData() {
		et_phone.setText("");
		et_password.setText("");
	}

	/**
	 * The trimmed field values are read when the task starts, not when the button was tapped. A
	 * success result hands off to GetUserInfoTask and returns with the mask still visible, so the
	 * second request's willStart keeps it shown.
	 */
	private void GetLoginTask() {
		GetLoginTask listTask = new GetLoginTask(
				new AsyncTaskDelegate<List<Additional>>() {
					@Override
					public void willStart(AsyncTask<?, ?, ?> task) {
						masklayout.setVisibility(View.VISIBLE);
					}

					@Override
					public void onSuccess(AsyncTask<?, ?, ?> task, List<Additional> result) {
                        try {
                            // Only the first list element counts: for example, a one-element list
                            // whose isSuccess is false falls through to the toast. A null User on
                            // that element throws, and the catch gives the same outcome.
                            if (result != null && result.size() != 0 && result.get(0).isSuccess){
                                GetUserInfoTask(result.get(0).User.UserId);
                                return;
                            }
                            masklayout.setVisibility(View.INVISIBLE);
                            UTIL.showToast(LoginActivity.this, dmw, dmh, "登陆失败!");
                        }catch (Exception e){
                            masklayout.setVisibility(View.INVISIBLE);
                            UTIL.showToast(LoginActivity.this, dmw, dmh, "登陆失败!");
                        }
					}

					@Override
					public void onFailed(AsyncTask<?, ?, ?> task, Throwable t, String errMsg) {
						masklayout.setVisibility(View.INVISIBLE);
						UTIL.showToast(LoginActivity.this, dmw, dmh, "登陆失败!");
					}
				});
		listTask.start(mDB, mContext, et_phone.getText().toString().trim(), et_password.getText().toString().trim());
	}

	/**
	 * Second step, reached only from a successful login. Its delegate repeats the first step's
	 * rules: the first element's isSuccess decides, and a null or empty list or an exception shows
	 * the failure toast.
	 */
	private void GetUserInfoTask(String UserId) {
		GetUserInfoTask listTask = new GetUserInfoTask(
				new AsyncTaskDelegate<List<Additional>>() {
					@Override
					public void willStart(AsyncTask<?, ?, ?> task) {
						masklayout.setVisibility(View.VISIBLE);
					}

					@Override
					public void onSuccess(AsyncTask<?, ?, ?> task, List<Additional> result) {
                        try {
                            if (result != null && result.size() != 0 && result.get(0).isSuccess){
                                // The login action is broadcast before finish so receivers learn
                                // of the sign-in even though this screen is closing. The mask is
                                // left visible because the screen goes away.
                                mContext.sendBroadcast(new Intent("cn.telnolio.telnolio.action.LOGIN_ACTION"));
                                finish();
                                activityRightOut();
                                return;
                            }
                            masklayout.setVisibility(View.INVISIBLE);
                            UTIL.showToast(LoginActivity.this, dmw, dmh, "登陆失败!");
                        }catch (Exception e){
                            masklayout.setVisibility(View.INVISIBLE);
                            UTIL.showToast(LoginActivity.this, dmw, dmh, "登陆失败!");
                        }
					}

					@Override
					public void onFailed(AsyncTask<?, ?, ?> task, Throwable t, String errMsg) {
						masklayout.setVisibility(View.INVISIBLE);
						UTIL.showToast(LoginActivity.this, dmw, dmh, "登陆失败!");
					}
				});
		listTask.start(mDB, mContext, UserId);
	}

	private void initUI() {
		mTitlebar = (CommonTitleBar) findViewById(R.id.user_login_titlebar);
		// initUI must run before initListener, which attaches listeners to these views.
		mTitlebar.setTitlebarText(R.string.titlebar_user_login);
		iv_register_btn = (TextView) findViewById(R.id.iv_register_btn);
		iv_login_btn = (TextView) findViewById(R.id.iv_login_btn);
		et_password = (EditText) findViewById(R.id.et_password);
		et_phone = (EditText) findViewById(R.id.et_phone);
		tv_forget_password = (TextView) findViewById(R.id.tv_forget_password);
		masklayout = (LinearLayout) findViewById(R.id.masklayout);
	}

	private void initListener() {
		mTitlebar.setBackLayoutOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
				activityRightOut();
			}
		});
		iv_register_btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(LoginActivity.this,RegisterActivity.class);
				// The MODE extra tells the opened screen which flow to run. The login screen stays
				// open underneath.
				intent.putExtra("MODE", "REGISTER");
				startActivity(intent);
				activityLeftIn();
			}
		});

		tv_forget_password.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(LoginActivity.this,ResetPasswordActivity.class);
				intent.putExtra("MODE", "CHANGE_PASSWORD");
				startActivity(intent);
				activityLeftIn();
			}
		});

		iv_login_btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Both fields' window tokens are passed so the keyboard closes whichever field had
				// focus.
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(et_password.getWindowToken(), 0);
				imm.hideSoftInputFromWindow(et_phone.getWindowToken(), 0);
				// The blank checks use trimmed text, as the login request sends it.
				if (et_phone.getText().toString().trim().equals("")) {
					UTIL.showToast(LoginActivity.this, dmw, dmh, "请输入手机号!");
				} else if (et_password.getText().toString().trim().equals("")) {
					UTIL.showToast(LoginActivity.this, dmw, dmh, "请输入密码!");
				} else {
					// Reached only when both trimmed fields are non-empty; the phone check runs
					// first, so an empty form shows only the phone prompt.
					GetLoginTask();
				}
			}
		});
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		mCommonReceiver.unRegister();
		// The destroyed flag is set before the close action is broadcast, so a receiver reading it
		// on that action sees true.
		GLOBAL.LOGIN_ACTIVITY_DESTROYED = true;
		mContext.sendBroadcast(new Intent("cn.telnolio.telnolio.action.LOGIN_CLOSE_ACTION"));
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Back is consumed on both press and release, but the screen finishes only on ACTION_DOWN.
		// One press therefore closes it once, and super never sees the back key. Every other key
		// goes to super.
		boolean back = false;
		switch (event.getKeyCode()) {
		case KeyEvent.KEYCODE_BACK:
			if (event.getAction() == KeyEvent.ACTION_DOWN) {
				finish();
				activityRightOut();
				back = true; // 已处理
			} else {
				back = true;
			}
			break;
		}
		return back ? true : super.dispatchKeyEvent(event);
	}

	private class CommonReceiver extends BroadcastReceiver {
		public void register() {
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction("cn.telnolio.telnolio.action.ACTIVITY_CLOSE_ACTION");
			intentFilter.addAction("cn.telnolio.telnolio.action.REGISTER_SUCCESS_ACTION");
			registerReceiver(this, intentFilter);
		}

		public void unRegister() {
			unregisterReceiver(this);
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			// Either action closes the screen with a plain finish and no activityRightOut
			// transition. A registration success also ends this screen.
			if (intent.getAction().equals("cn.telnolio.telnolio.action.ACTIVITY_CLOSE_ACTION")) {
				finish();
			}
			if (intent.getAction().equals("cn.telnolio.telnolio.action.REGISTER_SUCCESS_ACTION")) {
				finish();
			}
		}
	}
}
