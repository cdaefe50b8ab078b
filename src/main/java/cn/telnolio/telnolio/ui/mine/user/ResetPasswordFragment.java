/*
 * Acts as the first step of a password reset. It requests a verification code for a phone number
 * through PostTelephoneCaptchaTask. Once both the phone number and the code are entered, it stores
 * them on ResetPasswordActivity and switches to ResetPasswordConfirmFragment. A 60-second
 * CountTimerTask created in onCreate keeps the send button disabled and shows the seconds left,
 * and showCaptchaFailed ends it early. The code is not checked here; it travels with the new
 * password to the next step.
 */
package cn.telnolio.telnolio.ui.mine.user;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.telnolio.telnolio.R;
import cn.telnolio.telnolio.model.object.additional.Additional;
import cn.telnolio.telnolio.task.api.user.PostTelephoneCaptchaTask;
import cn.telnolio.telnolio.task.common.AsyncTaskDelegate;
import cn.telnolio.telnolio.ui.common.views.CommonTitleBar;
import cn.telnolio.telnolio.ui.gift.BaseFragment;
import cn.telnolio.telnolio.util.common.UTIL;

import java.util.List;

public class ResetPasswordFragment extends BaseFragment {
	/**
	 * Shared by newInstance and onDestroy; onDestroy resets it only when the fragment being
	 * destroyed is the one held here.
	 */
	private static ResetPasswordFragment mInstance;
	private ResetPasswordActivity mActivity;
	private CommonTitleBar mTitlebar;
	private TextView mRightText;
	private EditText mPhoneNumberEt;
	private EditText mIdentifyingCodeEt;
	private TextView mSendIdentifyingCodeBtn;
	private CountTimerTask mCountTimerTask;
	private LinearLayout masklayout;
	
	/**
	 * Double-checked locking inside the class lock means at most one instance exists at a time. All
	 * callers share that one object.
	 */
	public static ResetPasswordFragment newInstance(){
		if(mInstance==null){
			synchronized(ResetPasswordFragment.class){
			      if(mInstance==null){
			    	  mInstance = new ResetPasswordFragment();
			      }
			}
		}
		return mInstance;
	}
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The cast requires the host to be a ResetPasswordActivity; its dmw and dmh fields,
		// argument setters and switchContent are used below.
		mActivity = (ResetPasswordActivity) activity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mActivity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		//倒计时60000ms,间隔时1000ms
		mCountTimerTask = new CountTimerTask(60000, 1000);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflating with a null parent means layout parameters on the layout's root that depend on
		// a parent are not applied.
		View view = inflater.inflate(R.layout.mine_user_reset_password_fragment, null);
		mTitlebar = (CommonTitleBar) view.findViewById(R.id.user_reset_titlebar);
		mTitlebar.setTitlebarText(getResources().getString(R.string.titlebar_reset_password));
		mRightText = mTitlebar.getRightText();
		mRightText.setText(getResources().getText(R.string.next_step));
		mRightText.setTextColor(getResources().getColor(R.color.common_button_text_color));
		
		mPhoneNumberEt = (EditText) view.findViewById(R.id.et_phone_number);
		// A TextView used as the send-code button; CountTimerTask changes its clickability,
		// background and label.
		mSendIdentifyingCodeBtn = (TextView) view.findViewById(R.id.iv_yanzhengma);
		mIdentifyingCodeEt = (EditText) view.findViewById(R.id.et_identifying_code);
		masklayout=(LinearLayout)view.findViewById(R.id.masklayout);
		initListener();
		return view;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}
	
	private void initListener(){
		mTitlebar.setBackLayoutOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mActivity.finish();
				mActivity.activityRightOut();
			}
		});
		
		mSendIdentifyingCodeBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				//隐藏软键盘
				InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(mPhoneNumberEt.getWindowToken(), 0);
				imm.hideSoftInputFromWindow(mIdentifyingCodeEt.getWindowToken(), 0);
				String phoneNumber = mPhoneNumberEt.getText().toString().trim();
				// Only an empty trimmed number is rejected; no format check is made before the
				// countdown and request start.
				if(phoneNumber.equals("")){
					UTIL.showToast(mActivity,mActivity.dmw,mActivity.dmh,"请输入手机号!");
				}else{
					// The countdown starts before the request is sent. It is cancelled only when
					// the request fails or the answer is empty; otherwise the button stays
					// disabled for the full 60 seconds.
					mCountTimerTask.start();
					PostTelephoneCaptchaTask(phoneNumber);					
				}
			}
		});
		
		mRightText.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				//隐藏软键盘
				InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(mPhoneNumberEt.getWindowToken(), 0);
				imm.hideSoftInputFromWindow(mIdentifyingCodeEt.getWindowToken(), 0);
				String phoneNumber = mPhoneNumberEt.getText().toString().trim();
				String indentifyingCode = mIdentifyingCodeEt.getText().toString().trim();
				if(phoneNumber.equals("")){
					UTIL.showToast(mActivity,mActivity.dmw,mActivity.dmh,"请输入手机号!");
				}else if(indentifyingCode.equals("")){
					UTIL.showToast(mActivity,mActivity.dmw,mActivity.dmh,"请输入验证码!");
				}else{
					// The arguments are stored on the activity before switching, because the
					// confirm fragment reads them in its onCreate.
					ResetPasswordConfirmFragment info = ResetPasswordConfirmFragment.newInstance();
					mActivity.setPhoneNumberArgument(phoneNumber);
					mActivity.setIndentifyingCodeArgument(indentifyingCode);
					mActivity.switchContent(ResetPasswordFragment.this, info);
				}			
			}
		});
	}
	
	private void PostTelephoneCaptchaTask(String phone) {
		PostTelephoneCaptchaTask listTask = new PostTelephoneCaptchaTask(
				new AsyncTaskDelegate<List<Additional>>() {
					@Override
					public void willStart(AsyncTask<?, ?, ?> task) {
						// The mask covers the screen for the duration of the request and is hidden
						// in both callbacks.
						masklayout.setVisibility(View.VISIBLE);
					}

					@Override
					public void onSuccess(AsyncTask<?, ?, ?> task,List<Additional> response_object) {
						try {
							// A failure reported by the server is shown, using the first
							// element's message. Success shows nothing. A null or empty list, or
							// an exception, shows a failure message and restores the button.
							if (response_object != null&& response_object.size() != 0) {
								if (!response_object.get(0).isSuccess) {
									UTIL.showToast(mActivity,mActivity.dmw,mActivity.dmh,response_object.get(0).message);
								}
							} else {
								showCaptchaFailed();
							}
						} catch (Exception ex) {
							showCaptchaFailed();
						}		
						// Runs on every path through onSuccess, including after the exception
						// branch.
						masklayout.setVisibility(View.GONE);
					}

					@Override
					public void onFailed(AsyncTask<?, ?, ?> task, Throwable error, String message) {
						// A transport failure hides the mask, shows a message and stops the
						// countdown.
						masklayout.setVisibility(View.GONE);
						showCaptchaFailed();
					}
				});
		listTask.start(mActivity, phone);
	}
	
	
	private void showCaptchaFailed() {
		// When the activity is already detached, this returns before touching the timer, so the
		// countdown runs on and no toast is shown.
		if (mActivity == null) return;
		// CountDownTimer.cancel does not call onFinish, so onFinish is called directly to make the
		// button clickable again and restore its background and label.
		mCountTimerTask.cancel();
		mCountTimerTask.onFinish();
		UTIL.showToast(mActivity,mActivity.dmw,mActivity.dmh,"验证码发送失败!");
	}
	
	@Override
	public boolean onBackPressed() {
		return false;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Stops the countdown so that its callbacks do not update this fragment's views after
		// destruction.
		mCountTimerTask.cancel();
		if (mInstance == this) {
			mInstance = null;
		}
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
		mActivity = null;
	}
	
	/**
	 * An inner class, so its callbacks reach the fragment's send button and resources directly.
	 */
	private class CountTimerTask extends CountDownTimer {
		public CountTimerTask(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onTick(long millisUntilFinished) {
			// Set on every tick rather than once, so the button stays unclickable throughout the
			// countdown.
			mSendIdentifyingCodeBtn.setClickable(false);
			mSendIdentifyingCodeBtn.setBackgroundResource(R.drawable.icon_register_get_identifying_code_timer_bg);
			// Subtracting 1 before dividing lets an exact multiple drop to the lower second: 60000
			// gives 59999/1000 = 59, shown as "59秒", and 1000 gives 999/1000 = 0.
			mSendIdentifyingCodeBtn.setText((millisUntilFinished - 1)/1000+"秒");
		}

		@Override
		public void onFinish() {
			// Reached both when the 60 seconds run out and when showCaptchaFailed calls it
			// directly.
			mSendIdentifyingCodeBtn.setClickable(true);
			mSendIdentifyingCodeBtn.setBackgroundResource(R.drawable.icon_register_get_identifying_code);
			mSendIdentifyingCodeBtn.setText(getResources().getString(R.string.register_get_identifying_code));
		}
	}
}
