/*
 * Shows the signed-in user's profile screen, with avatar, user name and available integral read
 * from DBSP, and lets the user replace the avatar from the gallery or the camera. In the gallery
 * path the picked image goes to the system crop screen, and setImageToHeadView saves the crop as a
 * JPEG and stores it as Base64 in DBSP. It then broadcasts UPDATE_ACCOUNT_PHOTO_ACTION, which this
 * activity's own CommonReceiver catches to start the upload in PostUserImageTask. A successful
 * upload chains into GetUserInfoTask to refresh the avatar. In the camera path the captured file
 * goes to PhotoMoveAndScaleActivity, and its path survives activity recreation through the
 * saved-instance state.
 */
package cn.telnolio.telnolio.ui.mine.user;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.telnolio.telnolio.R;
import cn.telnolio.telnolio.db.sp.DBSP;
import cn.telnolio.telnolio.model.object.additional.Additional;
import cn.telnolio.telnolio.task.api.user.GetUserInfoTask;
import cn.telnolio.telnolio.task.api.user.PostUserImageTask;
import cn.telnolio.telnolio.task.common.AsyncTaskDelegate;
import cn.telnolio.telnolio.ui.common.base.BaseActivity;
import cn.telnolio.telnolio.ui.common.views.CommonTitleBar;
import cn.telnolio.telnolio.ui.mine.user.photo.PhotoMoveAndScaleActivity;
import cn.telnolio.telnolio.ui.mine.user.shipping_address.ShippingAddressListActivity;
import cn.telnolio.telnolio.util.common.CONFIG;
import cn.telnolio.telnolio.util.common.GLOBAL;
import cn.telnolio.telnolio.util.common.UTIL;
import cn.telnolio.telnolio.util.others.ImageUtil;

import com.androidquery.AQuery;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

public class UserInfoActivity extends BaseActivity {

	private CommonReceiver mCommonReceiver;
	private CommonTitleBar mTitlebar;
	/**
	 * Busy overlay. Both tasks show it in willStart, and the upload leaves it visible on success,
	 * so it stays up from the upload through the refresh.
	 */
	private LinearLayout masklayout;
	private LinearLayout user_photo_layout;
	private LinearLayout shipping_address_layout;
	private LinearLayout iv_exchange_history_layout;
	private LinearLayout change_password_layout;

	private ImageView iv_photo;
	private TextView tv_phone;
	private TextView tv_midou_total;
	
	/**
	 * These request codes are the only way onActivityResult tells the three returning screens
	 * apart, so they must stay distinct.
	 */
	private static final int CODE_GALLERY_REQUEST = 0;
	private static final int CODE_CAMERA_REQUEST = 1;
	private static final int CODE_RESULT_REQUEST = 2;
	/**
	 * Passed to the crop intent as outputX/outputY; with aspect 1:1 the crop comes back as a
	 * 480x480 square.
	 */
	private static int output_X = 480;
	private static int output_Y = 480;
	private String photoId = "";
	private String PHOTO_MODE = "";

	/**
	 * Target of the camera capture. It is set in the dialog, saved in onSaveInstanceState,
	 * restored in onCreate and read in onActivityResult.
	 */
	private File file;
	private Uri photoUri;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Restored before anything else so that a camera result delivered to a recreated instance
		// still knows where the photo was written.
		if (savedInstanceState != null && savedInstanceState.getString("PHOTO_FILE") != null) {
			file = new File(savedInstanceState.getString("PHOTO_FILE"));
		}
		setContentView(R.layout.mine_user_userinfo);
		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		// Set false here and true in onDestroy, so other code can check whether this screen is
		// alive.
		GLOBAL.USER_INFO_ACTIVITY_DESTROYED = false;

		mContext = this;
		AQ = new AQuery(mContext);
		mCommonReceiver = new CommonReceiver();
		// Registered here and unregistered in onDestroy. Unregistering a receiver that was never
		// registered throws IllegalArgumentException, so the two must stay paired.
		mCommonReceiver.register();

		// initUI must run first because initListener and initData both use the views it finds.
		initUI();
		initListener();
		initData();

	}

	private void initUI() {

		mTitlebar = (CommonTitleBar) findViewById(R.id.mine_user_info_titlebar);
		mTitlebar.setTitlebarText(R.string.titlebar_mine_user_info);
		
		masklayout = (LinearLayout) findViewById(R.id.masklayout);
		user_photo_layout = (LinearLayout) findViewById(R.id.user_photo_layout);
		shipping_address_layout = (LinearLayout) findViewById(R.id.shipping_address_layout);
		iv_exchange_history_layout = (LinearLayout) findViewById(R.id.iv_exchange_history_layout);
		change_password_layout = (LinearLayout) findViewById(R.id.change_password_layout);
		
		iv_photo = (ImageView) findViewById(R.id.iv_photo);
		tv_phone = (TextView) findViewById(R.id.tv_phone);
		tv_midou_total = (TextView) findViewById(R.id.tv_midou_total);

	}

	private void initData() {

		// Loads the stored head image with both memory and file caching enabled in AQuery.
		AQ.id(iv_photo).image(DBSP.loadUserHeadImageSpData(mContext), true, true);
		tv_phone.setText(DBSP.loadUserNameSpData(mContext));
		// The StringBuilder turns the stored integral value into text, whatever its type.
		tv_midou_total.setText(new StringBuilder().append(DBSP.loadUserAvailableIntegralSpData(mContext)).toString());
		
	}

	private void initListener() {

		mTitlebar.setBackLayoutOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {

				finish();
				activityRightOut();

			}
		});
		
		shipping_address_layout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				
				Intent intent = new Intent(UserInfoActivity.this, ShippingAddressListActivity.class);
				intent.putExtra("LIST_MODE", "MANAGE");
				startActivity(intent);
				activityLeftIn();

			}
		});

		user_photo_layout.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				
				showSetPostImageDialog();
				
			}
		});

		change_password_layout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {

				Intent intent = new Intent(UserInfoActivity.this, ResetPasswordActivity.class);
				intent.putExtra("MODE", "CHANGE_PASSWORD");
				startActivity(intent);
				activityLeftIn();
				
			}
		});

		iv_exchange_history_layout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {

				Intent intent = new Intent(UserInfoActivity.this, ExchangeHistoryActivity.class);
				startActivity(intent);
				activityLeftIn();

			}
		});
		
	}

	public void showSetPostImageDialog() {
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setIcon(android.R.drawable.ic_dialog_info);
		builder.setTitle(getString(R.string.txt_post_dialog_photo_option_title));
		
		// The order of these items decides the which index below: 0 is the gallery and 1 is the
		// camera.
		final CharSequence[] items = { getString(R.string.txt_userinfo_dialog_album), getString(R.string.txt_userinfo_dialog_camera) };
		
		builder.setItems(items, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {

				switch (which) {

				case 0:
					Intent intentFromGallery = new Intent( Intent.ACTION_PICK, null);
					intentFromGallery.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
					startActivityForResult(intentFromGallery, CODE_GALLERY_REQUEST);
					break;

				case 1:
					// The timestamp in the name gives each capture a new file instead of
					// overwriting the last one.
					String filename = "TelnoLio" + System.currentTimeMillis() + ".jpg";
					
					file = new File(CONFIG.SD_CARD, "TelnoLio/" + filename);
					File dir = new File(CONFIG.SD_CARD, "TelnoLio");
					// Creates the TelnoLio directory so the camera app has somewhere to write; the
					// result of mkdirs is not checked.
					dir.mkdirs(); 
					
					// With EXTRA_OUTPUT set, the camera writes the image to this file and may
					// return no data Intent. That is why the camera branch checks file, not data.
					photoUri = Uri.fromFile(file);
					Intent intentFromCapture = new Intent("android.media.action.IMAGE_CAPTURE");
					intentFromCapture.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
					startActivityForResult(intentFromCapture, CODE_CAMERA_REQUEST);
					break;
				}
				
				dialog.dismiss();
				
			}
		});
		
		builder.setNegativeButton(getString(R.string.txt_post_dialog_cancel_button), new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
				dialog.dismiss();
				
			}
		});
		
		builder.create().show();
		
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		if (requestCode == CODE_CAMERA_REQUEST) {
			
			if (resultCode == RESULT_OK && file != null) {
				
				Intent intent = new Intent(UserInfoActivity.this, PhotoMoveAndScaleActivity.class);
				// These extras go to PhotoMoveAndScaleActivity. It is started with startActivity,
				// not for a result, so nothing comes back to onActivityResult from it.
				intent.putExtra("PHOTO_MODE", "ACCOUNT");
				intent.putExtra("ID", "1");
				intent.putExtra("ACTION", "POST");
				intent.putExtra("PATH", file.getPath());
				startActivity(intent);
				
			}
			
		} else if (requestCode == CODE_GALLERY_REQUEST) {
		
			// data is null when the user backs out of the picker, in which case nothing is
			// cropped.
			if (data != null) {
				
				cropRawPhoto(data.getData());
				
			}
		
		} else if (requestCode == CODE_RESULT_REQUEST) {
			
			if (data != null) {
				
				setImageToHeadView(data);
				
			}
			
		}
		
	}

	private void setImageToHeadView(Intent data) {

		// A fixed path, so each new crop overwrites the previous one.
		String path = CONFIG.SD_CARD + "/" + "TelnoLio" + "/" + "movescalephoto_account.jpg";
		
		Bundle extras = data.getExtras();
		if (extras != null) {

			try {
				
				// The crop was asked for return-data, so the cropped bitmap arrives in the "data"
				// extra. When it is missing, nothing is saved or uploaded.
				Bitmap bitmap = extras.getParcelable("data");
				if (bitmap == null) {
					return;
				}
				
				File file = new File(path);
				if (!file.getParentFile().exists()) {
					file.getParentFile().mkdirs();
				}
				FileOutputStream fos = new FileOutputStream(file);
				if (bitmap != null) { 
					iv_photo.setImageBitmap(bitmap);
					// Writes the bitmap as a JPEG at quality 100 to the fixed path, which the
					// lines after the try block read back.
					bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
				}
				fos.close();
				
			} catch (Exception e) {
				e.printStackTrace(); 
				return;
			}
			
			// The file is read back, Base64-encoded and stored before the broadcast, because the
			// receiver reads this stored value to upload it.
			Bitmap mPhotoBitmap = ImageUtil.readBitmap(path, ImageUtil.getBitmapSizeOptionS(path));
			DBSP.saveUserHeadImageDataSpData(mContext, ImageUtil.getBitmapStrBase64(mPhotoBitmap));
			this.mContext.sendBroadcast(new Intent("cn.telnolio.telnolio.action.UPDATE_ACCOUNT_PHOTO_ACTION"));
			
		}
		
	}

	private void cropRawPhoto(Uri uri) {
		
		// Asks the system crop screen for a 1:1 square scaled to output_X by output_Y, with the
		// bitmap returned in the result Intent.
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", output_X);
		intent.putExtra("outputY", output_Y);
		intent.putExtra("return-data", true);

		startActivityForResult(intent, CODE_RESULT_REQUEST);
		
	}

	/**
	 * Uploads the Base64 avatar. On success it calls GetUserInfoTask and leaves the overlay for
	 * that task to hide. An empty list, a reported failure, an exception or onFailed hides the
	 * overlay and shows a toast.
	 */
	private void PostUserImageTask(String UserId, String byData) {

		PostUserImageTask listTask = new PostUserImageTask(new AsyncTaskDelegate<List<Additional>>() {

			@Override
			public void willStart(AsyncTask<?, ?, ?> asyncTask) {

				masklayout.setVisibility(View.VISIBLE);

			}

			@Override
			public void onSuccess(AsyncTask<?, ?, ?> asyncTask, List<Additional> e) {
				try {
					if (e != null && e.size() != 0) {
						// Only the first element of the list is read for the success flag and
						// message.
						if (e.get(0).isSuccess) {
							GetUserInfoTask(DBSP.loadUserIdSpData(mContext));
						} else {
							masklayout.setVisibility(View.GONE);
							UTIL.showToast(UserInfoActivity.this, dmw, dmh, e.get(0).message);
						}
					} else {
						masklayout.setVisibility(View.GONE);
						UTIL.showToast(UserInfoActivity.this, dmw, dmh, mContext.getString(R.string.err_exec_failed));
					}
				} catch (Exception exc) {
					masklayout.setVisibility(View.GONE);
					UTIL.showToast(UserInfoActivity.this, dmw, dmh, mContext.getString(R.string.err_exec_failed));
				}

			}

			@Override
			public void onFailed(AsyncTask<?, ?, ?> asyncTask, Throwable t, String errMsg) {

				masklayout.setVisibility(View.GONE);
				UTIL.showToast(UserInfoActivity.this, dmw, dmh, mContext.getString(R.string.err_exec_failed));

			}
		});

		listTask.start(mContext, UserId, byData);

	}
	
	/**
	 * Refreshes user info after an upload. On success it tells the main tab the photo changed and
	 * reloads the avatar from DBSP. The overlay is hidden in every outcome, and exceptions are
	 * ignored.
	 */
	private void GetUserInfoTask(String UserId) {

		GetUserInfoTask listTask = new GetUserInfoTask(new AsyncTaskDelegate<List<Additional>>() {

			@Override
			public void willStart(AsyncTask<?, ?, ?> asyncTask) {

				masklayout.setVisibility(View.VISIBLE);

			}

			@Override
			public void onSuccess(AsyncTask<?, ?, ?> asyncTask, List<Additional> e) {
				try {
					if (e != null && e.size() != 0) {
						if (e.get(0).isSuccess) {
							
							mContext.sendBroadcast(new Intent("cn.telnolio.telnolio.action.MAIN_TAB_ACCOUNT_PHOTO_UPDATED_ACTION"));
							AQ.id(iv_photo).image(DBSP.loadUserHeadImageSpData(mContext), true, true);
							
						}
					} 
				} catch (Exception exc) {}
				masklayout.setVisibility(View.GONE);
			}

			@Override
			public void onFailed(AsyncTask<?, ?, ?> asyncTask, Throwable t, String errMsg) {

				masklayout.setVisibility(View.GONE);

			}
		});

		listTask.start(mDB, mContext, UserId);

	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Only set once the camera option has been chosen, so without it no PHOTO_FILE key is
		// written.
		if (file != null) {
			outState.putString("PHOTO_FILE", file.getPath());
		}
	}

	@Override
	public void onDestroy() {

		super.onDestroy();

		// Undoes the registration made in onCreate, then marks the screen destroyed and announces
		// its closing.
		mCommonReceiver.unRegister();
		masklayout.setVisibility(View.GONE);
		GLOBAL.USER_INFO_ACTIVITY_DESTROYED = true;
		mContext.sendBroadcast(new Intent("cn.telnolio.telnolio.action.USER_INFO_CLOSE_ACTION"));

	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {

		boolean ret = true;
		// Back is consumed on both its down and up events, but finish runs only on down, so the
		// exit transition runs once. Other keys go to the superclass.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			if (event.getAction() == KeyEvent.ACTION_DOWN) {
				finish();
				activityRightOut();
			}
		} else {
			ret = super.dispatchKeyEvent(event);
		}
		return ret;

	}

	/**
	 * Listens for three app actions. Two of them close this screen; the third is the photo-update
	 * broadcast this activity sends itself from setImageToHeadView, which starts the upload.
	 */
	private class CommonReceiver extends BroadcastReceiver {

		public void register() {

			IntentFilter filter = new IntentFilter();
			filter.addAction("cn.telnolio.telnolio.action.ACTIVITY_CLOSE_ACTION");
			filter.addAction("cn.telnolio.telnolio.action.UPDATE_ACCOUNT_PHOTO_ACTION");
			filter.addAction("cn.telnolio.telnolio.action.EXCHANGE_HISTORY_WILL_GOTO_MAIN_TAB_02_ACTION");
			
			UserInfoActivity.this.registerReceiver(this, filter);

		}

		public void unRegister() {

			UserInfoActivity.this.unregisterReceiver(this);

		}

		@Override
		public void onReceive(Context context, Intent intent) {

			if (intent.getAction().equals("cn.telnolio.telnolio.action.ACTIVITY_CLOSE_ACTION")) {
				finish();
			}

			if (intent.getAction().equals("cn.telnolio.telnolio.action.UPDATE_ACCOUNT_PHOTO_ACTION")) {

				// Uploads the Base64 image that setImageToHeadView stored just before
				// broadcasting.
				PostUserImageTask(DBSP.loadUserIdSpData(mContext), DBSP.loadUserHeadImageDataSpData(mContext));

			}

			if (intent.getAction().equals("cn.telnolio.telnolio.action.EXCHANGE_HISTORY_WILL_GOTO_MAIN_TAB_02_ACTION")) {
			
				finish();
			
			}
			
		}
	}

}
