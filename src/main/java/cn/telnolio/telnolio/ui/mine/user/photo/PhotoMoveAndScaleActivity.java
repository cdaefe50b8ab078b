/*
 * Loads the image named by the "PATH" extra, lets the user position it in ImgZoomAndCutView inside
 * a square frame, and saves the cut as the account photo. onCreate reads the extras, sizes the
 * buttons and frame, then starts DoReadLocalImageTask, whose callbacks hand the bitmap to the view
 * or finish the screen on a null bitmap, an exception or a failure. The OK button shows the mask
 * and asks the view to save, and onPictureSaved then stores the result and finishes. The mask
 * stays shown during loading and saving and swallows taps, and isCanceled decides in onDestroy
 * whether the close-gallery broadcast goes out.
 */
package cn.telnolio.telnolio.ui.mine.user.photo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import cn.telnolio.telnolio.R;
import cn.telnolio.telnolio.db.sp.DBSP;
import cn.telnolio.telnolio.task.common.AsyncTaskDelegate;
import cn.telnolio.telnolio.task.common.DoReadLocalImageTask;
import cn.telnolio.telnolio.ui.common.base.BaseActivity;
import cn.telnolio.telnolio.ui.common.views.ImgZoomAndCutView;
import cn.telnolio.telnolio.util.common.CONFIG;
import cn.telnolio.telnolio.util.common.UI;
import cn.telnolio.telnolio.util.others.ImageUtil;

import java.io.File;

/**
 * @描述 裁剪图片界面
 * 
 */
public class PhotoMoveAndScaleActivity extends BaseActivity implements ImgZoomAndCutView.OnPictureSavedListener {

	private Context mContext;
	private ImgZoomAndCutView photo;
	private RelativeLayout buttommenu;
	private ImageView cancelbotton;
	private ImageView okbutton;
	private Bitmap mBitmapObject = null;
	private LinearLayout masklayout;
	private LinearLayout bgframelayout;
	/**
	 * Holds the frame bounds in the order left, right, top, bottom, not Android's usual left, top,
	 * right, bottom.
	 */
	private int[] location = new int[4];
	private String PATH = "";
	private String PHOTO_MODE = "";
	private String ACTION = "";
	private String ID = "";
	private CommonReceiver mCommonReceiver;
	private Boolean isCanceled=false;//如果从裁剪页面上返回，返回不销毁系统图片浏览器页面，点击确定则销毁

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.photo_move_scale_activity);
		mContext = this;
		mCommonReceiver = new CommonReceiver();
		mCommonReceiver.register();
		PHOTO_MODE = getIntent().getStringExtra("PHOTO_MODE");
		ACTION = getIntent().getStringExtra("ACTION");
		ID = getIntent().getStringExtra("ID");
		PATH = getIntent().getStringExtra("PATH");
		buttommenu = (RelativeLayout) findViewById(R.id.buttommenu);
		masklayout = (LinearLayout) findViewById(R.id.masklayout);
		bgframelayout = (LinearLayout) findViewById(R.id.bgframelayout);
		cancelbotton = (ImageView) findViewById(R.id.cancelbotton);
		okbutton = (ImageView) findViewById(R.id.okbutton);
		photo = (ImgZoomAndCutView) findViewById(R.id.photo);
		// 显示遮罩层
		masklayout.setVisibility(View.VISIBLE);
		// Buttons are 100 by 60 units pinned left and right, the menu 480 by 80 and the frame a
		// 470 by 470 square, all scaled by dmw and dmh.
		cancelbotton.setLayoutParams(UI.getLinearLayoutPararmWHLT(dmw, dmh, 100, 60, 0, 0));
		okbutton.setLayoutParams(UI.getLinearLayoutPararmWHRT(dmw, dmh, 100, 60, 0, 0));
		buttommenu.setLayoutParams(UI.getLinearLayoutPararmWH(dmw, dmh, 480, 80));
		bgframelayout.setLayoutParams(UI.getSquareLinearLayoutPararmWH3(dmw, dmh, 470, 470));
		initListener();
		// Must follow the read of the "PATH" extra, since the task loads from PATH.
		actionDoReadLocalImageTask();

	}

	private void initListener() {

		cancelbotton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Set before finish so onDestroy skips the close broadcast.
				isCanceled=true;
				finish();
			}
		});

		okbutton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The mask blocks further taps while saving; the view reports back through
				// onPictureSaved because this activity is passed as the listener.
				masklayout.setVisibility(View.VISIBLE);
				photo.saveScreenshot(PhotoMoveAndScaleActivity.this);
			}
		});

		// 遮罩层拦截点击
		masklayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
			}
		});

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Every exit except the cancel button sends the broadcast: OK, load failure, the close
		// broadcast and the system back key.
		if (!isCanceled) {
			// 发送广播，关闭系统图片浏览页面
			sendBroadcast(new Intent("cn.telnolio.telnolio.action.CLOSE_SYS_PHOTO_GALLER_ACTION"));
		} 
		// 解除注册广播
		mCommonReceiver.unRegister();
		// The loaded bitmap is recycled unless it already was; the view must not draw it after
		// this.
		if (mBitmapObject != null && !mBitmapObject.isRecycled()) {
			mBitmapObject.recycle();
		}

	}

	// 窗口获取焦点时被调用。 当窗口失去焦点活得焦点时被调用
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// View bounds are only valid after layout, which has happened by the time the window gains
		// focus; they are re-read on every focus change.
		location[0] = bgframelayout.getLeft();
		location[1] = bgframelayout.getRight();
		location[2] = bgframelayout.getTop();
		location[3] = bgframelayout.getBottom();
		photo.setLocation(location);
	}

	@Override
	public void onPictureSaved(File localFile) {
		// Reads back the image from the fixed file
		// CONFIG.SD_CARD/TelnoLio/movescalephoto_account.jpg rather than from localFile, stores it
		// Base64-encoded, and broadcasts so the account photo is refreshed.
		PATH = CONFIG.SD_CARD + "/" + "TelnoLio" + "/" + "movescalephoto_account.jpg";
		// Reads the file through size options computed from the same path, then Base64-encodes the
		// decoded bitmap for storage.
		Bitmap mPhotoBitmap = ImageUtil.readBitmap(PATH, ImageUtil.getBitmapSizeOptionS(PATH));
		// 保存头像图片数据
		DBSP.saveUserHeadImageDataSpData(mContext, ImageUtil.getBitmapStrBase64(mPhotoBitmap));
		// 发送广播，更新个人中心大头像
		mContext.sendBroadcast(new Intent("cn.telnolio.telnolio.action.UPDATE_ACCOUNT_PHOTO_ACTION"));
		// isCanceled is still false here, so onDestroy also sends the close-gallery broadcast.
		finish();

	}

	// 启动异步任务，读取本地图片
	public void actionDoReadLocalImageTask() {
		DoReadLocalImageTask listTask = new DoReadLocalImageTask(new AsyncTaskDelegate<Bitmap>() {
			@Override
			public void willStart(AsyncTask<?, ?, ?> task) {
				masklayout.setVisibility(View.VISIBLE);
			}

			@Override
			public void onSuccess(AsyncTask<?, ?, ?> task, Bitmap mBitmap) {
				// 判断数据是否为空
				if (mBitmap != null) {
					try {
						// Kept in a field so onDestroy can recycle it.
						mBitmapObject = mBitmap;
						photo.setBitmap(mBitmapObject);
						masklayout.setVisibility(View.INVISIBLE);
					} catch (Exception e) {
						masklayout.setVisibility(View.INVISIBLE);
						finish();
					}
				} else {
					masklayout.setVisibility(View.INVISIBLE);
					finish();
				}

			}

			@Override
			public void onFailed(AsyncTask<?, ?, ?> task, Throwable ex, String strMsg) {
				masklayout.setVisibility(View.INVISIBLE);
				finish();
			}

		});
		listTask.start(PATH);
	}

	private class CommonReceiver extends BroadcastReceiver {

		// 注册广播接收者
		public void register() {
			// 创建IntentFilter对象，主要用于存放将要接收的Intent
			IntentFilter filter = new IntentFilter();
			// Only this action is handled, so any sender of it can close this screen.
			filter.addAction("cn.telnolio.telnolio.action.CLOSE_PHOTO_MOVE_SCALE_ACTIVITY_ACTION");
			// 将BroadcastReceiver注册给Context
			registerReceiver(this, filter);
		}

		// 注销广播接收者
		public void unRegister() {
			unregisterReceiver(this);
		}

		// 完成广播接收的相关动作，主要用于接收Intent
		public void onReceive(Context context, Intent intent) {

			if (intent.getAction().equals("cn.telnolio.telnolio.action.CLOSE_PHOTO_MOVE_SCALE_ACTIVITY_ACTION")) {
				PhotoMoveAndScaleActivity.this.finish();
			}

		}
	}
}
