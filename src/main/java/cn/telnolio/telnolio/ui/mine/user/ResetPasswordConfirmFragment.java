/*
 * Collects a new password twice and sends it to PutUpdateUserTask, along with the phone number and
 * verification code held by the hosting ResetPasswordActivity. onCreate reads those two values
 * from the activity, so the earlier step must store them before this fragment is created. While
 * the request runs, a mask layout covers the screen. A success reported in the first result
 * element shows a toast and closes the activity; any other outcome shows a toast and leaves the
 * screen open. The activity reference set in onAttach is cleared in onDetach, and the static
 * instance is cleared in onDestroy.
 */
package cn.telnolio.telnolio.ui.mine.user;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.telnolio.telnolio.R;
import cn.telnolio.telnolio.model.object.additional.Additional;
import cn.telnolio.telnolio.task.api.user.PutUpdateUserTask;
import cn.telnolio.telnolio.task.common.AsyncTaskDelegate;
import cn.telnolio.telnolio.ui.common.views.CommonTitleBar;
import cn.telnolio.telnolio.ui.gift.BaseFragment;
import cn.telnolio.telnolio.util.common.UTIL;

import java.util.List;

/**
 * 确认新密码界面类
 */

public class ResetPasswordConfirmFragment extends BaseFragment {
	/**
	 * Shared by newInstance and onDestroy; onDestroy resets it only when the fragment being
	 * destroyed is the one held here.
	 */
	private static ResetPasswordConfirmFragment mInstance;
	private ResetPasswordActivity mActivity;
	private CommonTitleBar mTitlebar;
	private TextView mRightText;
	private EditText mSetNewPasswordEt;
	private EditText mRepeatPasswordEt;
	private String mPhoneNumber;
	private String mIndentifyingCode;
	private LinearLayout masklayout;
	/**
	 * Returns the one instance kept in a static field. It is created on the first call, and later
	 * calls return that same object until it is destroyed.
	 */
	public static ResetPasswordConfirmFragment newInstance(){
		if(mInstance==null){
			mInstance = new ResetPasswordConfirmFragment();
		}
		return mInstance;
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The cast requires the host to be a ResetPasswordActivity, or it throws
		// ClassCastException; its dmw and dmh fields and argument getters are used throughout.
		mActivity = (ResetPasswordActivity) activity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mActivity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		// Read once here, so values stored on the activity later are not seen until onCreate runs
		// again.
		mPhoneNumber = mActivity.getPhoneNumberArgument();
		mIndentifyingCode = mActivity.getIndentifyingCodeArgument();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflating with a null parent means layout parameters on the layout's root that depend on
		// a parent are not applied.
		View view = inflater.inflate(R.layout.mine_user_reset_password_confirm_fragment, null);
		mTitlebar = (CommonTitleBar) view.findViewById(R.id.user_reset_confirm_titlebar);
		mTitlebar.setTitlebarText(getResources().getString(R.string.titlebar_reset_password));
		// The title bar's right-hand text serves as the submit button.
		mRightText = mTitlebar.getRightText();
		mRightText.setText(getResources().getString(R.string.reset_ok));
		mRightText.setTextColor(getResources().getColor(R.color.common_button_text_color));
		mSetNewPasswordEt = (EditText) view.findViewById(R.id.et_set_new_password);
		mRepeatPasswordEt = (EditText) view.findViewById(R.id.et_repeat_password);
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
		
		mRightText.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Trimmed before the checks, so input of only spaces counts as empty, and the
				// trimmed values are what is sent.
				String newPassWord = mSetNewPasswordEt.getText().toString().trim();
				String repeatPassWord = mRepeatPasswordEt.getText().toString().trim();
				// Only emptiness is checked here; the two passwords are not compared on this
				// screen, and both are passed to the task.
				if(newPassWord.equals("")){
					UTIL.showToast(mActivity,mActivity.dmw,mActivity.dmh,"请输入新密码!");
				}else if(repeatPassWord.equals("")){
					UTIL.showToast(mActivity,mActivity.dmw,mActivity.dmh,"请输入重复密码!");
				}else{
					// The phone number is passed both as the user name and as the telephone, and
					// no invitation code is entered on this screen.
					String UserName = mPhoneNumber;
					String PassWord = newPassWord;
					String PassWord2 = repeatPassWord;
					String Telephone = mPhoneNumber;
					String VerificationCode = mIndentifyingCode;
					String BeInvitedCode = "";
					PutUpdateUserTask(UserName,PassWord,PassWord2,Telephone,VerificationCode,BeInvitedCode);
				}
			}
		});
	}

	private void PutUpdateUserTask(String UserName, String PassWord,
			String PassWord2, String Telephone,String VerificationCode,String BeInvitedCode) {

		PutUpdateUserTask listTask = new PutUpdateUserTask(
				new AsyncTaskDelegate<List<Additional>>() {
					@Override
					public void willStart(AsyncTask<?, ?, ?> task) {
						masklayout.setVisibility(View.VISIBLE);
					}

					@Override
					public void onSuccess(AsyncTask<?, ?, ?> task,List<Additional> response_object) {
						// The request can complete after onDetach has cleared the activity;
						// returning here also leaves the mask visible.
						if (mActivity == null) return;
						try {
							if (response_object != null&& response_object.size() != 0) {
								// Only the first element is read, so a list like [
								// {isSuccess=false, message=m} ] shows m and keeps the screen
								// open.
								if (response_object.get(0).isSuccess) {
									UTIL.showToast(mActivity,mActivity.dmw,mActivity.dmh,mActivity.getString(R.string.notice_user_resetpassword_sucess));
									mActivity.finish();
									mActivity.activityRightOut();
								} else {
									UTIL.showToast(mActivity,mActivity.dmw,mActivity.dmh,response_object.get(0).message);
								}
							} else {
								UTIL.showToast(mActivity,mActivity.dmw,mActivity.dmh,mActivity.getString(R.string.err_exec_failed));
							}
						} catch (Exception ex) {
							// Any exception while reading the result collapses into the generic
							// failure toast.
							UTIL.showToast(mActivity,mActivity.dmw,mActivity.dmh,mActivity.getString(R.string.err_exec_failed));
						}
						masklayout.setVisibility(View.GONE);
					}

					@Override
					public void onFailed(AsyncTask<?, ?, ?> task, Throwable error, String message) {
						// The mask is hidden before the activity check, unlike onSuccess, so it is
						// cleared even after detach.
						masklayout.setVisibility(View.GONE);
						if (mActivity == null) return;
						UTIL.showToast(mActivity,mActivity.dmw,mActivity.dmh,mActivity.getString(R.string.err_exec_failed));
					}
				});
		listTask.start(mActivity,UserName,PassWord,PassWord2,Telephone,VerificationCode,BeInvitedCode);
	}


	@Override
	public boolean onBackPressed() {
		return false;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mInstance == this) mInstance = null;
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
		// Cleared so that request callbacks arriving later take their early-return path.
		mActivity = null;
	}
}
