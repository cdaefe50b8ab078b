/*
 * Drives phone-number registration: a captcha button requests an SMS code and locks itself for a
 * 60-second countdown, and the register button validates the form and starts a chain of four
 * asynchronous calls. A successful account creation triggers a login with the typed phone and
 * password, whose returned user id feeds a user-info request, whose success sends
 * REGISTER_SUCCESS_ACTION as a broadcast. Each request shows masklayout in willStart, and failure
 * paths hide it again with a toast. A broadcast receiver registered in onCreate and unregistered
 * in onDestroy lets other screens close this one, and the timer is cancelled on destroy.
 */
package cn.telnolio.telnolio.ui.mine.user;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.telnolio.telnolio.R;
import cn.telnolio.telnolio.model.object.additional.Additional;
import cn.telnolio.telnolio.task.api.user.GetLoginTask;
import cn.telnolio.telnolio.task.api.user.GetUserInfoTask;
import cn.telnolio.telnolio.task.api.user.PostCreateUserTask;
import cn.telnolio.telnolio.task.api.user.PostTelephoneCaptchaTask;
import cn.telnolio.telnolio.task.common.AsyncTaskDelegate;
import cn.telnolio.telnolio.ui.common.base.BaseActivity;
import cn.telnolio.telnolio.ui.common.views.CommonTitleBar;
import cn.telnolio.telnolio.util.common.GLOBAL;
import cn.telnolio.telnolio.util.common.UTIL;

import com.androidquery.AQuery;

import java.util.List;

/**
 * 用户注册Activity
 */
public class RegisterActivity extends BaseActivity {

    private CommonTitleBar mTitlebar;

    private TextView tv_title_bar;
    private LinearLayout masklayout;
    private TextView iv_yanzhengma;
    private TextView iv_register_btn;
    private EditText et_phone;
    private EditText et_yanzhengma;
    private EditText et_password;
    private EditText et_password2;
    private EditText et_invitation_code;
    private TextView iv_back_login_btn;

    /**
     * Locks the captcha button after each request; built in onCreate with 60000 ms total and a
     * 1000 ms step, so the lock lasts one minute with a label update every second.
     */
    private CountTimerTask mCountTimerTask;

    /**
     * Read from the launching intent in initData; a missing extra leaves it null, and the empty
     * fallback applies only when reading throws.
     */
    private String MODE;

    private CommonReceiver mCommonReceiver;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.mine_user_register);

        // Keeps the soft keyboard closed when the screen opens, so the form is visible before any
        // field is tapped.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        mContext = this;
        AQ = new AQuery(mContext);

        // Registered here and unregistered in onDestroy; the two calls must stay paired, since
        // unregistering a receiver that was never registered throws IllegalArgumentException.
        mCommonReceiver = new CommonReceiver();
        mCommonReceiver.register();

        mCountTimerTask = new CountTimerTask(60000,1000);

        // initUI must run first because initListener and initData both use the views it looks up.
        initUI();
        initListener();
        initData();
    }

    private void initUI() {

        mTitlebar = (CommonTitleBar) findViewById(R.id.user_register_titlebar);
        tv_title_bar = mTitlebar.getTitlebar();
        tv_title_bar.setText(R.string.titlebar_user_register);
        masklayout = (LinearLayout) findViewById(R.id.masklayout);
        iv_yanzhengma = (TextView) findViewById(R.id.iv_yanzhengma);
        iv_register_btn = (TextView) findViewById(R.id.iv_register_btn);
        et_phone = (EditText) findViewById(R.id.et_phone);
        et_yanzhengma = (EditText) findViewById(R.id.et_yanzhengma);
        et_password = (EditText) findViewById(R.id.et_password);
        et_password2 = (EditText) findViewById(R.id.et_password2);
        et_invitation_code = (EditText) findViewById(R.id.et_invitation_code);
        iv_back_login_btn = (TextView) findViewById(R.id.iv_back_login_btn);

    }

    private void initData() {
        try{
            MODE = getIntent().getStringExtra("MODE");
        }catch (Exception ex){
            MODE = "";
        }
        // Runs after initUI, so this literal replaces the string-resource title set there.
        tv_title_bar.setText("注册");
        iv_register_btn.setText("注册");
    }

    private void initListener() {

        mTitlebar.setBackLayoutOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                activityRightOut();
            }
        });
        iv_yanzhengma.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(et_phone.getWindowToken(), 0);
                imm.hideSoftInputFromWindow(et_yanzhengma.getWindowToken(), 0);
                imm.hideSoftInputFromWindow(et_password.getWindowToken(), 0);
                imm.hideSoftInputFromWindow(et_password2.getWindowToken(), 0);

                // Only a blank phone (after trimming) is rejected; any other text is sent as-is
                // with no format check.
                if(et_phone.getText().toString().trim().equals("")){
                    UTIL.showToast(RegisterActivity.this, dmw, dmh, "请输入手机号!");
                }else{
                    // The countdown starts before the request and is not stopped when the request
                    // fails, so the button stays locked for the full minute either way.
                    mCountTimerTask.start();
                    PostTelephoneCaptchaTask(et_phone.getText().toString().trim());
                }
            }
        });
        iv_register_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(et_phone.getWindowToken(), 0);
                imm.hideSoftInputFromWindow(et_yanzhengma.getWindowToken(), 0);
                imm.hideSoftInputFromWindow(et_password.getWindowToken(), 0);
                imm.hideSoftInputFromWindow(et_password2.getWindowToken(), 0);

                // UserName and Telephone both come from the phone field, so the account name sent
                // to the server is the phone number.
                String UserName = et_phone.getText().toString().trim();
                String PassWord = et_password.getText().toString().trim();
                String PassWord2 = et_password2.getText().toString().trim();
                String Telephone = et_phone.getText().toString().trim();
                String VerificationCode = et_yanzhengma.getText().toString().trim();
                String BeInvitedCode = et_invitation_code.getText().toString().trim();


                // Checks run in order and only the first failure is shown; e.g. with a phone
                // filled in but an empty code, the toast is 请输入验证码! and nothing is sent. The
                // invitation code is never checked and may be sent empty.
                if(et_phone.getText().toString().trim().equals("")){
                    UTIL.showToast(RegisterActivity.this, dmw, dmh,"请输入手机号!");
                }else if(et_yanzhengma.getText().toString().trim().equals("")){
                    UTIL.showToast(RegisterActivity.this, dmw, dmh,"请输入验证码!");
                }else if(PassWord.trim().equals("")){
                    UTIL.showToast(RegisterActivity.this, dmw, dmh,"请输入设置密码!");
                }else if(PassWord2.equals("")){
                    UTIL.showToast(RegisterActivity.this, dmw, dmh,"请输入确认密码!");
                }else if(!PassWord.equals(PassWord2)){
                    UTIL.showToast(RegisterActivity.this, dmw, dmh,"两次输入的密码不一致！");
                }else{
                    PostCreateUserTask(UserName,PassWord,PassWord2,Telephone,VerificationCode,BeInvitedCode);
                }
            }
        });

        iv_back_login_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(RegisterActivity.this, LoginActivity.class);
                startActivity(intent);
                activityLeftIn();
            }
        });

    }

    private void PostCreateUserTask(final String UserName,
                                    final String PassWord,
                                    final String PassWord2,
                                    final String Telephone,
                                    final String VerificationCode,
                                    final String BeInvitedCode) {

        PostCreateUserTask listTask = new PostCreateUserTask(new AsyncTaskDelegate<List<Additional>>() {

            @Override
            public void willStart(AsyncTask<?,?,?> asyncTask) {
                masklayout.setVisibility(View.VISIBLE);
            }

            @Override
            public void onSuccess(AsyncTask<?,?,?> asyncTask, List<Additional> result) {
                try{
                    // Only the first element of the result is read; a null or empty list is
                    // treated as a failed registration.
                    if(result!=null && result.size()!=0)
                    {
                        if (result.get(0).isSuccess) {
                            UTIL.showToast(RegisterActivity.this, dmw, dmh, mContext.getString(R.string.notice_user_register_sucess));
                            // The mask is left visible because the login step continues the chain
                            // and shows it again in its own willStart.
                            GetLoginTask();
                        }else{
                            UTIL.showToast(RegisterActivity.this, dmw, dmh, result.get(0).message);
                            masklayout.setVisibility(View.GONE);
                        }
                    }else{
                        UTIL.showToast(RegisterActivity.this, dmw, dmh, mContext.getString(R.string.err_exec_failed));
                        masklayout.setVisibility(View.GONE);
                    }
                }catch(Exception ex){
                    UTIL.showToast(RegisterActivity.this, dmw, dmh, mContext.getString(R.string.err_exec_failed));
                    masklayout.setVisibility(View.GONE);
                }
            }

            @Override
            public void onFailed(AsyncTask<?,?,?> asyncTask, Throwable t, String errMsg) {
                masklayout.setVisibility(View.GONE);
                UTIL.showToast(RegisterActivity.this, dmw, dmh, mContext.getString(R.string.err_exec_failed));
            }
        });
        listTask.start(mContext,UserName,PassWord,PassWord2,Telephone,VerificationCode,BeInvitedCode);
    }

    /**
     * Requests the SMS code; a successful send shows nothing, a result marked unsuccessful shows
     * its server message, thrown exceptions are swallowed, and the mask is hidden in every
     * outcome, including onFailed, which shows no toast.
     */
    private void PostTelephoneCaptchaTask(String phone) {

        PostTelephoneCaptchaTask listTask = new PostTelephoneCaptchaTask(new AsyncTaskDelegate<List<Additional>>() {

            @Override
            public void willStart(AsyncTask<?,?,?> asyncTask) {
                masklayout.setVisibility(View.VISIBLE);
            }

            @Override
            public void onSuccess(AsyncTask<?,?,?> asyncTask, List<Additional> result) {
                try{
                    if(result!=null && result.size()!=0)
                    {
                        if (!result.get(0).isSuccess) {
                            UTIL.showToast(RegisterActivity.this, dmw, dmh, result.get(0).message);
                        }
                    }
                }catch(Exception ex){
                }
                masklayout.setVisibility(View.GONE);
            }

            @Override
            public void onFailed(AsyncTask<?,?,?> asyncTask, Throwable t, String errMsg) {
                masklayout.setVisibility(View.GONE);
            }
        });
        listTask.start(mContext , phone);
    }

    private void GetLoginTask() {

        GetLoginTask listTask = new GetLoginTask(new AsyncTaskDelegate<List<Additional>>() {

            @Override
            public void willStart(AsyncTask<?,?,?> asyncTask) {
                masklayout.setVisibility(View.VISIBLE);
            }

            @Override
            public void onSuccess(AsyncTask<?,?,?> asyncTask, List<Additional> result) {
                try{
                    if(result!=null && result.size()!=0)
                    {
                        if (result.get(0).isSuccess) {
                            // The user id from the login result is the only value handed to the
                            // next step.
                            GetUserInfoTask(result.get(0).User.UserId);
                        }else{
                            masklayout.setVisibility(View.GONE);
                            UTIL.showToast(RegisterActivity.this, dmw, dmh, "登陆失败!");
                        }
                    }else{
                        masklayout.setVisibility(View.GONE);
                        UTIL.showToast(RegisterActivity.this, dmw, dmh, "登陆失败!");
                    }
                }catch(Exception ex){
                    masklayout.setVisibility(View.GONE);
                    UTIL.showToast(RegisterActivity.this, dmw, dmh, "登陆失败!");
                }
            }

            @Override
            public void onFailed(AsyncTask<?,?,?> asyncTask, Throwable t, String errMsg) {
                masklayout.setVisibility(View.GONE);
                UTIL.showToast(RegisterActivity.this, dmw, dmh, "登陆失败!");
            }
        });
        // Phone and password are re-read from the fields at this moment rather than passed from
        // the registration call, so edits made while that request ran are what get used.
        listTask.start(mDB,mContext, et_phone.getText().toString().trim(), et_password.getText().toString().trim());
    }

    private void GetUserInfoTask(String UserId) {

        GetUserInfoTask listTask = new GetUserInfoTask(new AsyncTaskDelegate<List<Additional>>() {

            @Override
            public void willStart(AsyncTask<?,?,?> asyncTask) {
                masklayout.setVisibility(View.VISIBLE);
            }

            @Override
            public void onSuccess(AsyncTask<?,?,?> asyncTask, List<Additional> result) {
                try{
                    if(result!=null && result.size()!=0)
                    {
                        if (result.get(0).isSuccess) {

                            // Last step of the chain: the mask stays visible on this path, and
                            // onDestroy hides it.
                            mContext.sendBroadcast(new Intent("cn.telnolio.telnolio.action.REGISTER_SUCCESS_ACTION"));
                        }else{
                            masklayout.setVisibility(View.GONE);
                            UTIL.showToast(RegisterActivity.this, dmw, dmh, "登陆失败!");
                        }
                    }else{
                        masklayout.setVisibility(View.GONE);
                        UTIL.showToast(RegisterActivity.this, dmw, dmh, "登陆失败!");
                    }
                }catch(Exception ex){
                    masklayout.setVisibility(View.GONE);
                    UTIL.showToast(RegisterActivity.this, dmw, dmh, "登陆失败!");
                }
            }

            @Override
            public void onFailed(AsyncTask<?,?,?> asyncTask, Throwable t, String errMsg) {
                masklayout.setVisibility(View.GONE);
                UTIL.showToast(RegisterActivity.this, dmw, dmh, "登陆失败!");
            }
        });
        listTask.start(mDB, mContext,UserId);
    }

    /**
     * 捕获返回键
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {

        boolean handled;

        // The back key is consumed for both down and up events, but finishing happens only on
        // down, so one press finishes the screen once and never reaches the superclass.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {

            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                finish();
                activityRightOut();

            }
            handled = true;
        } else {
            handled = super.dispatchKeyEvent(event);
        }
        return handled;
    }

    @Override
    public void onDestroy(){
        super.onDestroy();

        mCommonReceiver.unRegister();

        // Cancels a running countdown so its callbacks no longer touch the views of a destroyed
        // activity.
        mCountTimerTask.cancel();

        // Hides the mask in case the request chain left it visible.
        masklayout.setVisibility(View.GONE);
    }

    /**
     * Lets other screens close this one through two broadcast actions.
     */
    private class CommonReceiver extends BroadcastReceiver {

        public void register() {
            IntentFilter filter = new IntentFilter();
            filter.addAction("cn.telnolio.telnolio.action.ACTIVITY_CLOSE_ACTION");
            filter.addAction("cn.telnolio.telnolio.action.LOGIN_CLOSE_ACTION");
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

            // LOGIN_CLOSE_ACTION closes this screen only while GLOBAL.LOGIN_ACTIVITY_DESTROYED is
            // set; otherwise the broadcast is ignored. An intent carries one action, so at most
            // one of the two checks matches.
            if(intent.getAction().equals("cn.telnolio.telnolio.action.LOGIN_CLOSE_ACTION")){
                if(GLOBAL.LOGIN_ACTIVITY_DESTROYED){
                    finish();
                    activityRightOut();
                }
            }
        }
    }

    /**
     * 定义一个倒计时的内部类
     * 验证码获取倒计时线程
     */
    private class CountTimerTask extends CountDownTimer {

        public CountTimerTask(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
            //millisInFuture:总时间；countDownInterval:间隔时间
        }
        @Override
        public void onTick(long millisUntilFinished) {
            // Disabled again on every tick, so taps during the countdown do nothing until
            // onFinish.
            iv_yanzhengma.setClickable(false);
            iv_yanzhengma.setBackgroundResource(R.drawable.icon_register_get_identifying_code_timer_bg);
            // Subtracting 1 before dividing rounds down to whole seconds; e.g. 60000 ms left shows
            // 59秒, 30500 shows 30秒, and exactly 1000 shows 0秒.
            iv_yanzhengma.setText((millisUntilFinished-1) / 1000 +"秒");
        }

        @Override
        public void onFinish() {
            // Restores the clickable state, background and label that the ticks replaced.
            iv_yanzhengma.setClickable(true);
            iv_yanzhengma.setBackgroundResource(R.drawable.icon_register_get_identifying_code);
            iv_yanzhengma.setText(getResources().getString(R.string.register_get_identifying_code));
        }
    }
}
