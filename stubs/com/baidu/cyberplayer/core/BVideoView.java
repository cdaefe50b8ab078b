// Stand-in for the unavailable Baidu video SDK (cyberplayer): a SurfaceView that plays its video
// path through android.media.MediaPlayer on the main thread and passes MediaPlayer's prepared,
// info, completion and error events on to the listeners the code sets. Like the SDK's view it
// counts position and duration in seconds. stopPlayback ends a playback under way with
// onCompletion, so a caller waiting for the end of one playback goes on.
package com.baidu.cyberplayer.core;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public class BVideoView extends SurfaceView implements SurfaceHolder.Callback,
		MediaPlayer.OnPreparedListener, MediaPlayer.OnInfoListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	public interface OnPreparedListener {
		void onPrepared();
	}

	public interface OnCompletionListener {
		void onCompletion();
	}

	public interface OnErrorListener {
		boolean onError(int what, int extra);
	}

	public interface OnInfoListener {
		boolean onInfo(int what, int extra);
	}

	public interface OnPlayingBufferCacheListener {
		void onPlayingBufferCache(int percent);
	}

	private final MediaPlayer mPlayer = new MediaPlayer();
	private final Handler mMainHandler = new Handler(Looper.getMainLooper());
	private OnPreparedListener mOnPreparedListener;
	private OnCompletionListener mOnCompletionListener;
	private OnErrorListener mOnErrorListener;
	private OnInfoListener mOnInfoListener;
	private SurfaceHolder mSurfaceHolder;
	private volatile String mPath;
	private boolean mActive, mPrepared;

	/** MediaPlayer needs no access key. */
	public static void setAKSK(String ak, String sk) {
	}

	public BVideoView(Context context) {
		super(context);
		getHolder().addCallback(this);
		mPlayer.setOnPreparedListener(this);
		mPlayer.setOnInfoListener(this);
		mPlayer.setOnCompletionListener(this);
		mPlayer.setOnErrorListener(this);
	}

	public void setOnPreparedListener(OnPreparedListener listener) {
		mOnPreparedListener = listener;
	}

	public void setOnCompletionListener(OnCompletionListener listener) {
		mOnCompletionListener = listener;
	}

	public void setOnErrorListener(OnErrorListener listener) {
		mOnErrorListener = listener;
	}

	public void setOnInfoListener(OnInfoListener listener) {
		mOnInfoListener = listener;
	}

	/** MediaPlayer picks its own decoder. */
	public void setDecodeMode(int mode) {
	}

	/** MediaPlayer shows no cache info. */
	public void showCacheInfo(boolean show) {
	}

	public void setVideoPath(String path) {
		mPath = path;
	}

	/** Prepares the path set last and plays it once prepared; callable from any thread. */
	public void start() {
		mMainHandler.post(new Runnable() {
			@Override
			public void run() {
				mPlayer.reset();
				mPrepared = false;
				try {
					mPlayer.setDataSource(mPath);
				} catch (Exception e) {
					onError(mPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
					return;
				}
				mActive = true;
				if (mSurfaceHolder != null) {
					mPlayer.setDisplay(mSurfaceHolder);
				}
				mPlayer.prepareAsync();
			}
		});
	}

	public void stopPlayback() {
		if (mActive) {
			mPlayer.reset();
			onCompletion(mPlayer);
		}
	}

	public int getDuration() {
		return mPrepared ? mPlayer.getDuration() / 1000 : 0;
	}

	public int getCurrentPosition() {
		return mPrepared ? mPlayer.getCurrentPosition() / 1000 : 0;
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		mPrepared = true;
		mp.start();
		if (mOnPreparedListener != null) {
			mOnPreparedListener.onPrepared();
		}
	}

	@Override
	public boolean onInfo(MediaPlayer mp, int what, int extra) {
		return mOnInfoListener != null && mOnInfoListener.onInfo(what, extra);
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		mActive = mPrepared = false;
		if (mOnCompletionListener != null) {
			mOnCompletionListener.onCompletion();
		}
	}

	/** Always handled here, so MediaPlayer does not add a completion after an error. */
	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		mActive = mPrepared = false;
		if (mOnErrorListener != null) {
			mOnErrorListener.onError(what, extra);
		}
		return true;
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		mSurfaceHolder = holder;
		mPlayer.setDisplay(holder);
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		mSurfaceHolder = null;
		mPlayer.setDisplay(null);
	}
}
