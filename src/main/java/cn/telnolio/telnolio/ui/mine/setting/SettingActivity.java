/*
 * Runs a settings screen whose five option rows open feedback (or login), two static pages, a
 * version check and logout. The version check shows a touch-blocking mask while GetAppVersionTask
 * runs. It stores the download URL, status and message in the APK_* fields, compares the server
 * version numerically with the installed one, and shows a confirm dialog when the server's is
 * newer. Confirming starts DownloadApkThread with this activity's handler, which on message 1
 * checks that the downloaded apk has the same package name and signatures before opening the
 * installer. GLOBAL.UPDATE_APK_DOWNLOADING is raised before the download and lowered on any
 * handler message.
 */
package cn.telnolio.telnolio.ui.mine.setting;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.telnolio.telnolio.R;
import cn.telnolio.telnolio.db.sp.DBSP;
import cn.telnolio.telnolio.model.object.additional.Additional;
import cn.telnolio.telnolio.task.api.user.GetAppVersionTask;
import cn.telnolio.telnolio.task.common.AsyncTaskDelegate;
import cn.telnolio.telnolio.ui.common.base.BaseActivity;
import cn.telnolio.telnolio.ui.common.views.CommonTitleBar;
import cn.telnolio.telnolio.ui.mine.help.StaticPageActivity;
import cn.telnolio.telnolio.ui.mine.setting.feedback.FeedBackActivity;
import cn.telnolio.telnolio.ui.mine.user.LoginActivity;
import cn.telnolio.telnolio.util.common.CONFIG;
import cn.telnolio.telnolio.util.common.GLOBAL;
import cn.telnolio.telnolio.util.common.UI;
import cn.telnolio.telnolio.util.common.UTIL;
import cn.telnolio.telnolio.util.network.download.DownloadApkThread;

import java.io.File;
import java.util.Arrays;
import java.util.List;

/**
 * Screen sizes dmw and dmh, plus mContext and mDB, are not declared here and so come from
 * BaseActivity.
 */
public class SettingActivity extends BaseActivity {

    private CommonTitleBar mTitlebar;
    private ProgressBar    pb_progressHUD;

    private LinearLayout masklayout;
    private LinearLayout progressHUD;
    
    /**
     * All three stay empty until a version response reports success; the OK button treats only
     * APK_ERROR "0" as leave to download, and otherwise toasts APK_MSG.
     */
    private String APK_ERROR = "";
    private String APK_URL   = "";
    private String APK_MSG   = "";
    
    private CommonReceiver mCommonReceiver;
    
    private RelativeLayout option_01_layout;
    private RelativeLayout option_02_layout;
    private RelativeLayout option_03_layout;
    private RelativeLayout option_04_layout;
    private RelativeLayout option_05_layout;
    private ImageView iv_tab04_arrow_02;
    private ImageView iv_tab04_arrow_03;
    private ImageView iv_tab04_arrow_04;
    private ImageView iv_tab04_arrow_05;
    
    private LinearLayout comfirm_msg_dialog_layout;
    private RelativeLayout comfirm_msg_context_bg;
    private ImageView iv_comfirm_msg_dialog_ok_btn;
    private ImageView iv_comfirm_msg_dialog_close_btn;
    private TextView tv_comfirm_dialog_msg;
    
    /** 定义Handler对象 */
     public Handler handler = new Handler() {
         // Any message lowers the downloading flag, but only what == 1 goes on to look for the
         // apk, so another code ends the download state without installing anything.
         public void handleMessage(Message msg) {
             super.handleMessage(msg);
             if (msg.what == 1) {
                 // The apk is looked up by a fixed file name inside CONFIG.UPDATE_APK_FILE_PATH.
                 File apkFile = new File(CONFIG.UPDATE_APK_FILE_PATH + "/", "TelnoLio_Update.apk");
                 // If the archive fails the package and signature check, nothing is shown and the
                 // file is left in place.
                 if (isSignedLikeThisApp(apkFile)) {
                     Intent intent = new Intent(Intent.ACTION_VIEW);
                     intent.setDataAndType(Uri.fromFile(apkFile),
                             "application/vnd.android.package-archive");
                     startActivity(intent);
                 }
             }
             GLOBAL.UPDATE_APK_DOWNLOADING = false;
         }
     };
     
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        setContentView(R.layout.mine_setting_main);
        
        // The receiver is registered here and unregistered in onDestroy, so the pair spans the
        // activity's whole life.
        mCommonReceiver = new CommonReceiver();
        mCommonReceiver.register();
        
        // initUI must run before initListener, because the listeners are attached to the views
        // that initUI looks up.
        initUI();
        initListener();
        initData();
    }

    private void initUI() {
        mTitlebar = (CommonTitleBar) findViewById(R.id.setting_titlebar);
        
        mTitlebar.setTitlebarText(R.string.titlebar_setting);
        
    	masklayout      = (LinearLayout) findViewById(R.id.masklayout);
    	progressHUD     = (LinearLayout) findViewById(R.id.progressHUD);
    	option_01_layout = (RelativeLayout) findViewById(R.id.option_01_layout);
    	option_02_layout = (RelativeLayout) findViewById(R.id.option_02_layout);
    	option_03_layout = (RelativeLayout) findViewById(R.id.option_03_layout);
    	option_04_layout = (RelativeLayout) findViewById(R.id.option_04_layout);
    	option_05_layout = (RelativeLayout) findViewById(R.id.option_05_layout);
    	
    	pb_progressHUD  = (ProgressBar) findViewById(R.id.pb_progressHUD);
    	
    	iv_tab04_arrow_02= (ImageView) findViewById(R.id.iv_tab04_arrow_02);
    	iv_tab04_arrow_03= (ImageView) findViewById(R.id.iv_tab04_arrow_03);
    	iv_tab04_arrow_04= (ImageView) findViewById(R.id.iv_tab04_arrow_04);
    	iv_tab04_arrow_05= (ImageView) findViewById(R.id.iv_tab04_arrow_05);
    	
    	// Each size is scaled from the screen's width and height, with the last numbers giving the
    	// design size in layout units.
    	progressHUD.setLayoutParams(UI.getLinearLayoutPararmW2(dmw, dmh, 90));
    	pb_progressHUD.setLayoutParams(UI.getLinearLayoutPararmW2(dmw, dmh, 55));
    	
    	iv_tab04_arrow_02.setLayoutParams(UI.getLinearLayoutPararmW2(dmw, dmh, 30));
    	iv_tab04_arrow_03.setLayoutParams(UI.getLinearLayoutPararmW2(dmw, dmh, 30));
    	iv_tab04_arrow_04.setLayoutParams(UI.getLinearLayoutPararmW2(dmw, dmh, 30));
    	iv_tab04_arrow_05.setLayoutParams(UI.getLinearLayoutPararmW2(dmw, dmh, 30));
    	
        comfirm_msg_dialog_layout = (LinearLayout) findViewById(R.id.comfirm_msg_dialog_layout);
        comfirm_msg_context_bg = (RelativeLayout) findViewById(R.id.comfirm_msg_context_bg);
        iv_comfirm_msg_dialog_ok_btn = (ImageView) findViewById(R.id.iv_comfirm_msg_dialog_ok_btn);
        iv_comfirm_msg_dialog_close_btn = (ImageView) findViewById(R.id.iv_comfirm_msg_dialog_close_btn);
        tv_comfirm_dialog_msg = (TextView) findViewById(R.id.tv_comfirm_dialog_msg);
        
        tv_comfirm_dialog_msg.setText(getString(R.string.txt_find_new_version_apk));
        // INVISIBLE keeps the dialog's space in the layout while hiding it; it becomes visible
        // only when a newer version is found.
        comfirm_msg_dialog_layout.setVisibility(View.INVISIBLE);
        tv_comfirm_dialog_msg.setLayoutParams(UI.getLinearLayoutPararmW(dmw, dmh, 355));
        
        comfirm_msg_context_bg.setLayoutParams(UI.getLinearLayoutPararmWH(dmw, dmh, 360, 250));
        iv_comfirm_msg_dialog_ok_btn.setLayoutParams(UI.getLinearLayoutPararmWH(dmw, dmh, 130, 50));
        iv_comfirm_msg_dialog_close_btn.setLayoutParams(UI.getLinearLayoutPararmWH(dmw, dmh, 130, 50));
        
    	// The mask stays GONE until a version request starts; willStart then shows it.
    	masklayout.setVisibility(View.GONE);
    }

    private void initData() {
        
    }
    
    private void initListener() {
        mTitlebar.setBackLayoutOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	finish();
            	activityRightOut();
            }
        });
        
        option_01_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent;
                // A stored user id of "0" opens the login screen instead of feedback; any other id
                // goes straight to feedback.
                if(DBSP.loadUserIdSpData(mContext).equals("0"))
                	intent = new Intent(SettingActivity.this, LoginActivity.class);
                else {
                	intent = new Intent(SettingActivity.this, FeedBackActivity.class);
                }
                startActivity(intent);
                activityLeftIn();
            }
        });
        
        option_02_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	Intent intent = new Intent(SettingActivity.this, StaticPageActivity.class);
            	// StaticPageActivity gets a title and a TYPE code; this row sends "2" and the row
            	// for option 4 sends "3".
            	intent.putExtra("TITLE", "服务条款");
            	intent.putExtra("TYPE", "2");
            	startActivity(intent);
                activityLeftIn();
            }
        });
        
        option_03_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	GetAppVersionTask();
            }
        });
        
        option_04_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	Intent intent = new Intent(SettingActivity.this, StaticPageActivity.class);
            	intent.putExtra("TITLE", "关于我们");
            	intent.putExtra("TYPE", "3");
            	startActivity(intent);
                activityLeftIn();
            }
        });
        
        option_05_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	// Logout clears the shared preferences, then deletes every cached JSON record. It
            	// then broadcasts the logout action so registered receivers can react, and only
            	// then closes this screen.
            	DBSP.clearSpData(mContext);
            	
            	mDB.deleteTableJsonCacheAllRecord();
            	
            	mContext.sendBroadcast(new Intent("cn.telnolio.telnolio.action.LOGOUT_ACTION"));
            	
            	finish();
            	activityRightOut();
            }
        });
        
        // An empty listener still consumes taps, so while the mask is shown the option rows
        // beneath it cannot be pressed twice.
        masklayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	
            }
        });
        
        // Tapping outside the dialog's content closes it without starting a download.
        comfirm_msg_dialog_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                comfirm_msg_dialog_layout.setVisibility(View.INVISIBLE);
            }
        });
        
        // An empty listener on the content stops taps inside it from reaching the outer layout and
        // closing the dialog.
        comfirm_msg_context_bg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                
            }
        });
        
        iv_comfirm_msg_dialog_ok_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                comfirm_msg_dialog_layout.setVisibility(View.INVISIBLE);
                
                if(APK_ERROR.equals("0")) {
                    UTIL.showToast(SettingActivity.this, dmw, dmh, mContext.getString(R.string.txt_new_version_apk_downloading_wait));
                    goToDownloadApk(APK_URL);
                }else
                    UTIL.showToast(SettingActivity.this, dmw, dmh, APK_MSG);
            }
        });
        
        iv_comfirm_msg_dialog_close_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                comfirm_msg_dialog_layout.setVisibility(View.INVISIBLE);
            }
        });
    }
    
    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mCommonReceiver.unRegister();
    }

  //网络请求Task获取数据==========================================================
    private void GetAppVersionTask() {
    	 // The delegate's willStart shows the mask, and both onSuccess and onFailed hide it again,
    	 // so the mask spans exactly one request.
    	 GetAppVersionTask listTask = new GetAppVersionTask(new AsyncTaskDelegate<List<Additional>>() {          
		   @Override
		   public void willStart(AsyncTask<?, ?, ?> task) {
			    masklayout.setVisibility(View.VISIBLE);
		   }
		
		   @Override
		   public void onSuccess(AsyncTask<?, ?, ?> task, List<Additional> result) {
			    try {
			    	// A null or empty list, a result not marked isSuccess, and any exception while
			    	// reading it each end in a toast instead of the dialog.
			    	if (result != null && result.size() != 0) {
			    		if (result.get(0).isSuccess) {
			    			String server_version = result.get(0).AppVersion.VersionNum;
			    			String current_version = UTIL.getAppVersionName(mContext);
			    			
			    			// The URL and message are stored before the comparison, so they are
			    			// ready for the OK button if the dialog opens.
			    			APK_URL = result.get(0).AppVersion.DownloadAddress;
			    			APK_ERROR = "0";
			    			APK_MSG = result.get(0).message;
			    			
			    			// Versions are compared part by part as numbers, so "1.10" against an
			    			// installed "1.9" opens the dialog. A non-numeric part throws
			    			// NumberFormatException, which the catch reports with a toast.
			    			if(compareVersions(server_version, current_version) > 0)
			    				comfirm_msg_dialog_layout.setVisibility(View.VISIBLE);
			    			else
			    			    UTIL.showToast(SettingActivity.this, dmw, dmh, mContext.getString(R.string.notice_last_version));
			    		}else 
			    		    UTIL.showToast(SettingActivity.this, dmw, dmh, result.get(0).message);
			    	} else 
			    	    UTIL.showToast(SettingActivity.this, dmw, dmh, mContext.getString(R.string.err_get_data_failed));
			    } catch (Exception e) {
			        UTIL.showToast(SettingActivity.this, dmw, dmh, mContext.getString(R.string.err_get_data_failed));
			    }
			    
			    // The mask is hidden after the try block so that it clears even when parsing
			    // threw.
			    masklayout.setVisibility(View.INVISIBLE);
		   }
		
		   @Override
		   public void onFailed(AsyncTask<?, ?, ?> task, Throwable e, String errMsg) {
			    masklayout.setVisibility(View.INVISIBLE);
			    UTIL.showToast(SettingActivity.this, dmw, dmh, mContext.getString(R.string.err_get_data_failed));
		   	}
        });
        
        // The installed version name is sent with the request.
        listTask.start(mContext, UTIL.getAppVersionName(mContext));
    }
    
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Back is handled here for both key actions. It finishes with the right-out animation on
        // ACTION_DOWN, and returning true for the up event too keeps the base class from handling
        // back a second time.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                finish();
                activityRightOut();
            }
            return true;
        } else {
            return super.dispatchKeyEvent(event);
        }
    }

    /**
     * Guards the installer launch: the archive must parse and declare this app's package name. Its
     * signature array must be non-empty and equal to the installed app's array element by element,
     * in order. A failed parse yields null and so false, and a missing installed package returns
     * false from the catch.
     */
    private boolean isSignedLikeThisApp(File apkFile) {
        try {
            PackageManager pm = getPackageManager();
            PackageInfo archive = pm.getPackageArchiveInfo(apkFile.getAbsolutePath(), PackageManager.GET_SIGNATURES);
            PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            return archive != null && getPackageName().equals(archive.packageName)
                    && archive.signatures != null && archive.signatures.length > 0
                    && Arrays.equals(archive.signatures, installed.signatures);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Returns -1, 0 or 1 by comparing dot-separated parts as longs, with missing parts counted as
     * 0. For example, "1.2" vs "1.2.0" compares 1=1, 2=2, then 0=0 and returns 0, while "1.10" vs
     * "1.9" stops at 10 > 9 and returns 1. An empty part such as in "1..2" makes Long.parseLong
     * throw NumberFormatException.
     */
    private static int compareVersions(String a, String b) {
        String[] pa = a.trim().split("\\.");
        String[] pb = b.trim().split("\\.");
        for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
            long x = i < pa.length ? Long.parseLong(pa[i].trim()) : 0;
            long y = i < pb.length ? Long.parseLong(pb[i].trim()) : 0;
            if (x != y) return x < y ? -1 : 1;
        }
        return 0;
    }

    private void goToDownloadApk(String apk_url) {
        // The flag is set before the thread starts, so it is already true while the download runs;
        // the handler clears it when the thread posts back.
        GLOBAL.UPDATE_APK_DOWNLOADING = true;
        new Thread(new DownloadApkThread(handler, apk_url)).start();
   }
    
    /**
     * Listens only for the activity-close action; register and unRegister must be called once
     * each, because unregistering a receiver that is not registered throws
     * IllegalArgumentException.
     */
    private class CommonReceiver extends BroadcastReceiver {

        public void register() {
            IntentFilter filter = new IntentFilter();
            filter.addAction("cn.telnolio.telnolio.action.ACTIVITY_CLOSE_ACTION");
            SettingActivity.this.registerReceiver(this, filter);
        }

        public void unRegister() {
            SettingActivity.this.unregisterReceiver(this);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // The filter admits only the close action, so any intent reaching here carries that
            // action.
            String action = intent.getAction();

            if (action.equals("cn.telnolio.telnolio.action.ACTIVITY_CLOSE_ACTION")) {
            }
        }
    }
}
