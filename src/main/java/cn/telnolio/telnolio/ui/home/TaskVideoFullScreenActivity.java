/*
 * Plays the video whose URL arrives in the "VideoUrl" intent extra full screen in a BVideoView,
 * and offers a replay button once playback reaches its end. Each start is queued as EVENT_PLAY to
 * EventHandler on a background HandlerThread, which waits on SYNC_Playing until mPlayerStatus is
 * idle, marks it preparing, then sets the path and starts. onCompletion and onError set the status
 * back to idle and notify, releasing the next start. onResume queues a start and begins sampling
 * position; onPause stops both. A completion near the end sends a broadcast that this activity's
 * own CommonReceiver turns into a visible replay button, whose click queues another start.
 */
package cn.telnolio.telnolio.ui.home;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import cn.telnolio.telnolio.R;
import cn.telnolio.telnolio.ui.common.base.BaseActivity;
import cn.telnolio.telnolio.util.common.UI;

import com.baidu.cyberplayer.core.BVideoView;

public class TaskVideoFullScreenActivity extends BaseActivity implements BVideoView.OnPreparedListener,
		BVideoView.OnCompletionListener, BVideoView.OnErrorListener,
		BVideoView.OnInfoListener, BVideoView.OnPlayingBufferCacheListener {

	/**
	 * Hidden until the play-end broadcast arrives.
	 */
	private ImageView iv_repaly;
	private String mVideoSource = null;
	private BVideoView mVV = null;
	private RelativeLayout view_holder = null;
	private EventHandler mEventHandler;
	/**
	 * Lock and wait/notify monitor shared by the handler thread and the player callbacks for
	 * mPlayerStatus.
	 */
	private final Object SYNC_Playing = new Object();
	private HandlerThread mHandlerThread;
	private final int EVENT_PLAY = 0;
	private enum PLAYER_STATUS {
		PLAYER_IDLE, PLAYER_PREPARING, PLAYER_PREPARED,
	}
	/**
	 * Only PLAYER_IDLE lets a queued start proceed; any other value makes EVENT_PLAY wait.
	 */
	private PLAYER_STATUS mPlayerStatus = PLAYER_STATUS.PLAYER_IDLE;
	private int mLastPos = 0;
	private int mVideoDuration = 0;
	// Samples duration and position each second while the screen is shown, so onCompletion sees
	// how far playback got even when no info event came near the end.
	private Handler mUIHandler = new Handler();
	private final Runnable mUpdatePosition = new Runnable() {
		public void run() {
			mVideoDuration = mVV.getDuration();
			mLastPos = mVV.getCurrentPosition();
			mUIHandler.postDelayed(this, 1000);
		}
	};

	private CommonReceiver mCommonReceiver;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, or the window feature request fails.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.home_task_video_fullscreen);
		mContext = this;
		mCommonReceiver = new CommonReceiver();
		// Registered before any playback can finish, so the end broadcast is never missed;
		// onDestroy unregisters it.
		mCommonReceiver.register();
		initData();
		initUI();
		// Needs iv_repaly from initUI and mEventHandler from initVideoPlayer, so it must run last.
		initListener();
	}

	private void initUI() {
		iv_repaly = (ImageView) findViewById(R.id.iv_repaly);
		view_holder = (RelativeLayout) findViewById(R.id.view_holder);
		iv_repaly.setLayoutParams(UI.getLinearLayoutPararmW2(dmw, dmh, 120));
		iv_repaly.setVisibility(View.GONE);
		// Uses view_holder found just above to host the player view.
		initVideoPlayer();
	}

	private void initData() {
		mVideoSource = this.getIntent().getStringExtra("VideoUrl");
	}

	private void initListener() {
		iv_repaly.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (mVideoSource != null && !mVideoSource.equals("")) {
					iv_repaly.setVisibility(View.GONE);
					mEventHandler.sendEmptyMessage(EVENT_PLAY);
				}
			}
		});
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean flag = false;
		// Both down and up are consumed so finish runs only once per press.
		if(event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			flag = true;
			if(event.getAction() == KeyEvent.ACTION_DOWN) {
				finish();
				activityFadeOut();
			}
		}else {
			flag = super.dispatchKeyEvent(event);
		}
		return flag;
	}

	@Override
	protected void onPause() {
		super.onPause();
		mUIHandler.removeCallbacks(mUpdatePosition);
		mVV.stopPlayback();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Every resume queues a fresh start (onPause stopped the last one). A missing or empty URL
		// plays nothing.
		if (mVideoSource != null && !mVideoSource.equals("")) {
			mEventHandler.sendEmptyMessage(EVENT_PLAY);
		}
		// One sampler loop per resume; onPause removes it, so loops do not pile up.
		mUIHandler.post(mUpdatePosition);
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mCommonReceiver.unRegister();
		// Ends the looper created in initVideoPlayer and wakes a start still waiting.
		mHandlerThread.quit();
		mHandlerThread.interrupt();
	}

	public boolean onInfo(int what, int extra) {
		// Duration and position are written here and by mUpdatePosition, so onCompletion judges the
		// end from the latest of the two.
		mVideoDuration = mVV.getDuration();
		mLastPos = mVV.getCurrentPosition();
		switch (what) {
		default:
			break;
		}
		return false;
	}

	public void onPlayingBufferCache(int percent) {
	}

	public boolean onError(int what, int extra) {
		synchronized (SYNC_Playing) {
			// Releases a start waiting in EventHandler even though playback failed.
			mPlayerStatus = PLAYER_STATUS.PLAYER_IDLE;
			SYNC_Playing.notify();
		}
		return true;
	}

	public void onCompletion() {
		synchronized (SYNC_Playing) {
			mPlayerStatus = PLAYER_STATUS.PLAYER_IDLE;
			SYNC_Playing.notify();
		}
		// With duration 120 and last sampled position 117, the gap is 3 ≤ 5, so the end is
		// reported; at 100 the gap is 20 and nothing is sent, and a zero position or duration
		// never counts.
		if (mLastPos > 0 && mVideoDuration - mLastPos <= 5
				&& mVideoDuration != 0) {
			// Received by this activity's CommonReceiver, which shows the replay button.
			Intent intent = new Intent("cn.telnolio.telnolio.action.TASK_VIDEO_FULLSCREEN_PLAY_END_ACTION");
			sendBroadcast(intent);
		}

	}

	public void onPrepared() {
		// Not idle, so later starts keep waiting until completion or an error.
		mPlayerStatus = PLAYER_STATUS.PLAYER_PREPARED;
	}

	private void initVideoPlayer() {
		BVideoView.setAKSK("YOUR_ACCESS_KEY",
				"YOUR_SECRET_KEY");
		mVV = new BVideoView(this);
		view_holder.addView(mVV);
		mVV.setOnPreparedListener(this);
		mVV.setOnCompletionListener(this);
		mVV.setOnErrorListener(this);
		mVV.setOnInfoListener(this);
		mVV.setDecodeMode(1);
		// Starts run here rather than on the UI thread because handleMessage may block in wait.
		mHandlerThread = new HandlerThread("fullscreen event handler thread",
				Process.THREAD_PRIORITY_BACKGROUND);
		mHandlerThread.start();
		// getLooper waits until the started thread has its looper, so start must come first.
		mEventHandler = new EventHandler(mHandlerThread.getLooper());
	}

	class EventHandler extends Handler {

		public EventHandler(Looper looper) {
			super(looper);
		}

		public void handleMessage(Message msg) {
			switch (msg.what) {
			case EVENT_PLAY:
				// wait until the previous playback has ended or failed
				synchronized (SYNC_Playing) {
					while (mPlayerStatus != PLAYER_STATUS.PLAYER_IDLE) {
						try {
							SYNC_Playing.wait();
						} catch (InterruptedException e) {
							e.printStackTrace();
							// The interrupt from onDestroy lands here and the start is dropped
							// without playing.
							return;
						}
					}
					// Set before start, so a callback during start is kept and a later start still waits.
					mPlayerStatus = PLAYER_STATUS.PLAYER_PREPARING;
				}
				// mVideoSource is read when the message is handled, not when it was queued.
				mVV.setVideoPath(mVideoSource);
				mVV.showCacheInfo(true);
				mVV.start();
				return;
			default:
				return;
			}
		}
	};

	private class CommonReceiver extends BroadcastReceiver {
		public CommonReceiver() {
		}
		public void register() {
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction("cn.telnolio.telnolio.action.TASK_VIDEO_FULLSCREEN_PLAY_END_ACTION");
			registerReceiver(this, intentFilter);
		}
		public void unRegister() {
			unregisterReceiver(this);
		}

		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals("cn.telnolio.telnolio.action.TASK_VIDEO_FULLSCREEN_PLAY_END_ACTION")) {
				// Clicking the button queues EVENT_PLAY again.
				iv_repaly.setVisibility(View.VISIBLE);
			}
		}
	}

}
