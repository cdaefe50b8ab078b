/*
 * Runs a daily reward screen that plays task videos and then asks a multiple-choice question,
 * reporting each finished step to the server for points. initData fetches the video task and then
 * the question task, and queues both in mTaskList, whose element 0 is always the task on screen;
 * startNextTask shows that element and completeCurrentTask removes it. Videos play in a BVideoView
 * started from a background HandlerThread, which waits on SYNC_Playing until the player callbacks
 * set mPlayerStatus back to idle. The end of a video and a chosen answer both arrive as broadcasts
 * to CommonReceiver, which enables the confirm button; its click then advances the queue or posts
 * the answer. initUI must run before initListener and initData, because it creates the views, the
 * player and the event handler they use.
 */
package cn.telnolio.telnolio.ui.home;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.telnolio.telnolio.R;
import cn.telnolio.telnolio.db.sp.DBSP;
import cn.telnolio.telnolio.model.object.additional.Additional;
import cn.telnolio.telnolio.model.object.task.Task;
import cn.telnolio.telnolio.model.object.task.TaskAnswer;
import cn.telnolio.telnolio.task.api.task.GetTaskQuestionTask;
import cn.telnolio.telnolio.task.api.task.GetTaskVideoListTask;
import cn.telnolio.telnolio.task.api.task.PostCreatTaskAnswerTask;
import cn.telnolio.telnolio.task.api.task.PostCreatTaskUserVideoTask;
import cn.telnolio.telnolio.task.common.AsyncTaskDelegate;
import cn.telnolio.telnolio.ui.common.base.BaseActivity;
import cn.telnolio.telnolio.ui.common.views.CommonTitleBar;
import cn.telnolio.telnolio.ui.common.views.TaskAnswerItemStyle;
import cn.telnolio.telnolio.util.common.UTIL;
import cn.telnolio.telnolio.util.others.Logger;

import com.baidu.cyberplayer.core.BVideoView;

import java.util.ArrayList;
import java.util.List;

public class TaskActivity extends BaseActivity implements
		BVideoView.OnPreparedListener, BVideoView.OnCompletionListener,
		BVideoView.OnErrorListener, BVideoView.OnInfoListener,
		BVideoView.OnPlayingBufferCacheListener {

	protected static final String TAG = "TaskActivity";

	private CommonTitleBar mTitlebar;

	private RelativeLayout tab_content;
	private LinearLayout masklayout;
	private LinearLayout answer_list_layout;
	private LinearLayout bottombar_layout;
	private LinearLayout task_ok_btn;
	private LinearLayout footer_dummy_layout;
	private LinearLayout task_text_area;
	private ImageView iv_replay;
	private TextView tvTaskQuestion;
	private TextView tv_task_ok_btn_title;
	private TextView tv_full_screen;
	private RelativeLayout task_video_area;

	/**
	 * One row object per answer of the question on screen; it is rebuilt by showNextTaskQuestion
	 * and scanned by the receiver to mark the chosen row.
	 */
	private List<TaskAnswerItemStyle> TaskAnswerItemStyleList = new ArrayList<TaskAnswerItemStyle>();
	private CommonReceiver mCommonReceiver;
	/**
	 * Empty until an answer-selected broadcast stores the chosen id; the confirm button refuses to
	 * post while it is still empty.
	 */
	private String Answer_Id = "";

	/**
	 * Written on the UI thread by showNextTaskVideo before EVENT_PLAY is sent, then read on the
	 * handler thread and passed to the full-screen activity.
	 */
	private String mVideoSource = null;
	private BVideoView mVV = null;
	private RelativeLayout view_holder = null;
	private EventHandler mEventHandler;
	private HandlerThread mHandlerThread;
	/**
	 * Monitor guarding mPlayerStatus between the handler thread, which waits on it, and the
	 * completion and error callbacks, which notify it.
	 */
	private final Object SYNC_Playing = new Object();
	private final int EVENT_PLAY = 0;
	/**
	 * Duration and last position are read in onCompletion; zero means that no sample has been
	 * taken yet.
	 */
	private int mVideoDuration = 0;
	private boolean mCurrentTaskIsCompleted = false;

	/**
	 * IDLE lets the handler thread start the next video, PREPARING is set just before start(), and
	 * PREPARED is set by onPrepared and lets onPause stop playback.
	 */
	private enum PLAYER_STATUS {
		PLAYER_IDLE, PLAYER_PREPARING, PLAYER_PREPARED,
	}

	private PLAYER_STATUS mPlayerStatus = PLAYER_STATUS.PLAYER_IDLE;
	private int mLastPos = 0;

	// Samples duration and position each second while the screen is shown, so onCompletion sees
	// how far playback got even when no info event came near the end.
	private Handler mUIHandler = new Handler();
	private final Runnable mUpdatePosition = new Runnable() {
		@Override
		public void run() {
			mVideoDuration = mVV.getDuration();
			mLastPos = mVV.getCurrentPosition();
			mUIHandler.postDelayed(this, 1000);
		}
	};

	// 任务集合
	private List<Task> mTaskList = new ArrayList<Task>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.home_task);

		// mContext must be set before initData, because every request and toast below uses it.
		mContext = this;
		mCommonReceiver = new CommonReceiver();
		// Registered before any task is shown, so video-end and answer-selected broadcasts always
		// have a receiver.
		mCommonReceiver.register();

		initUI();
		initListener();
		initData();
	}

	/**
	 * Hides every content area and disables the confirm button until the fetched tasks decide what
	 * to show.
	 */
	private void initUI() {

		mTitlebar = (CommonTitleBar) findViewById(R.id.home_task_titlebar);
		mTitlebar.setTitlebarText(R.string.titlebar_everyday_task);

		tab_content = (RelativeLayout) findViewById(R.id.tab_content);
		masklayout = (LinearLayout) findViewById(R.id.masklayout);
		answer_list_layout = (LinearLayout) findViewById(R.id.answer_list_layout);
		bottombar_layout = (LinearLayout) findViewById(R.id.bottombar_layout);
		task_ok_btn = (LinearLayout) findViewById(R.id.task_ok_btn);
		footer_dummy_layout = (LinearLayout) findViewById(R.id.footer_dummy_layout);
		task_text_area = (LinearLayout) findViewById(R.id.task_text_area);

		iv_replay = (ImageView) findViewById(R.id.iv_replay);
		tvTaskQuestion = (TextView) findViewById(R.id.tvTaskQuestion);
		tv_task_ok_btn_title = (TextView) findViewById(R.id.tv_task_ok_btn_title);
		tv_full_screen = (TextView) findViewById(R.id.tv_full_screen);
		task_video_area = (RelativeLayout) findViewById(R.id.task_video_area);
		view_holder = (RelativeLayout) findViewById(R.id.view_holder);

		iv_replay.setVisibility(View.GONE);

		initVideoPlayer();

		// Plays run on their own background-priority thread, because EventHandler blocks in wait()
		// until the previous video ends, and doing that on the UI thread would freeze the screen.
		mHandlerThread = new HandlerThread("event handler thread",
				Process.THREAD_PRIORITY_BACKGROUND);
		mHandlerThread.start();
		mEventHandler = new EventHandler(mHandlerThread.getLooper());

		task_ok_btn.setEnabled(false);

		bottombar_layout.setVisibility(View.GONE);
		tab_content.setVisibility(View.GONE);

		task_video_area.setVisibility(View.GONE);
		task_text_area.setVisibility(View.GONE);

		masklayout.setVisibility(View.GONE);
	}

	/**
	 * Starts the fetch chain: video list, then question, then startNextTask.
	 */
	private void initData() {
		GetTaskVideoListTask();
	}

	private void initListener() {

		mTitlebar.setBackLayoutOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				activityRightOut();
			}
		});

		task_ok_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// A video task moves on at once, because the server was already told in
				// CreatTaskUserVideoTask. A question task leaves the queue only after
				// CreatTaskAnswerTask succeeds.
				if (mTaskList.size() > 0) {
					if (mTaskList.get(0).TaskVideoList.size() > 0) {// 看视频
						completeCurrentTask();
						startNextTask();
					} else {
						if (Answer_Id.equals("")) {
							UTIL.showToast(TaskActivity.this, dmw, dmh,
									"请选择答案！");
						} else {
							String QuestionId = mTaskList.get(0).Id;
							String Integral = mTaskList.get(0).Integral;
							CreatTaskAnswerTask(QuestionId, Answer_Id,
									Integral);
						}
					}
				} else {
					UTIL.showToast(TaskActivity.this, dmw, dmh, "今天的任务都完成了！");
				}
			}
		});

		tv_full_screen.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// Removing the embedded player frees view_holder, so the next showNextTaskVideo
				// sees zero children and builds a new player.
				Intent intent = new Intent(TaskActivity.this,
						TaskVideoFullScreenActivity.class);
				intent.putExtra("VideoUrl", mVideoSource);
				startActivity(intent);
				activityFadeIn();

				iv_replay.setVisibility(View.VISIBLE);
				view_holder.removeAllViews();
			}
		});

		iv_replay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// After a video ends the queue is not advanced until confirm is pressed, so this
				// replays the same front video.
				startNextTask();
			}
		});
	}

	// 获取每日任务视频列表
	private void GetTaskVideoListTask() {
		// Queues the video task only when the server reports success and it holds at least one
		// video; parse errors are swallowed. Success or failure, the question fetch follows, so
		// the video task always precedes the question.
		GetTaskVideoListTask listTask = new GetTaskVideoListTask(
				new AsyncTaskDelegate<List<Additional>>() {
					@Override
					public void willStart(AsyncTask<?, ?, ?> asyncTask) {
						masklayout.setVisibility(View.VISIBLE);
					}

					@Override
					public void onSuccess(AsyncTask<?, ?, ?> asyncTask,
							List<Additional> e) {

						try {
							if (e != null && e.size() != 0) {
								if (e.get(0).isSuccess) {
									if (e.get(0).Task.TaskVideoList.size() > 0) {
										mTaskList.add(e.get(0).Task);
									}
									Logger.d(TAG, "-----1...mTaskList size="
											+ mTaskList.size());
								}
							}
						} catch (Exception e1) {
						}

						GetTaskQuestionTask();
					}

					@Override
					public void onFailed(AsyncTask<?, ?, ?> asyncTask,
							Throwable t, String errMsg) {
						GetTaskQuestionTask();
					}
				});
		listTask.start(mContext, DBSP.loadUserIdSpData(mContext));
	}

	// 获取任务问题
	private void GetTaskQuestionTask() {
		// Queues the question task on any successful reply, even one with an empty question or no
		// answers, because startNextTask hides such a task. Only success reveals the bars and
		// calls startNextTask; failure just lifts the mask, leaving the content hidden.
		GetTaskQuestionTask listTask = new GetTaskQuestionTask(
				new AsyncTaskDelegate<List<Additional>>() {
					@Override
					public void willStart(AsyncTask<?, ?, ?> asyncTask) {
						masklayout.setVisibility(View.VISIBLE);
					}

					@Override
					public void onSuccess(AsyncTask<?, ?, ?> asyncTask,
							List<Additional> e) {

						try {
							if (e != null && e.size() != 0) {

								if (e.get(0).isSuccess) {
									mTaskList.add(e.get(0).Task);
								}
								Logger.d(TAG, "-----2...mTaskList size="
										+ mTaskList.size());
							}
						} catch (Exception e1) {
						}

						if (mTaskList.size() > 0) {
							bottombar_layout.setVisibility(View.VISIBLE);
							tab_content.setVisibility(View.VISIBLE);
						}

						startNextTask();

						masklayout.setVisibility(View.INVISIBLE);
					}

					@Override
					public void onFailed(AsyncTask<?, ?, ?> asyncTask,
							Throwable t, String errMsg) {
						masklayout.setVisibility(View.INVISIBLE);
					}
				});
		listTask.start(mContext, DBSP.loadUserIdSpData(mContext));
	}

	// 完成每日视频任务
	private void CreatTaskUserVideoTask(final String VideoId,
			final String Integral) {
		// Reports one watched video and its points. On success it shows the reward toast and
		// broadcasts a main-tab refresh, but it leaves mTaskList unchanged; the confirm click
		// removes the video.
		PostCreatTaskUserVideoTask listTask = new PostCreatTaskUserVideoTask(
				new AsyncTaskDelegate<List<Additional>>() {
					@Override
					public void willStart(AsyncTask<?, ?, ?> asyncTask) {
						masklayout.setVisibility(View.VISIBLE);
					}

					@Override
					public void onSuccess(AsyncTask<?, ?, ?> asyncTask,
							List<Additional> e) {

						try {
							if (e != null && e.size() != 0) {
								if (e.get(0).isSuccess) {
									UTIL.showToast(TaskActivity.this, dmw, dmh,
											"恭喜您已经获得" + Integral + "米豆！");
									mContext.sendBroadcast(new Intent(
											"cn.telnolio.telnolio.action.UPDATE_MAIN_TAB_TASK_ACTION"));
								} else {
									UTIL.showToast(TaskActivity.this, dmw, dmh,
											e.get(0).message);
								}
							} else {
								UTIL.showToast(
										TaskActivity.this,
										dmw,
										dmh,
										mContext.getString(R.string.err_exec_failed));
							}
						} catch (Exception e1) {
						}

						masklayout.setVisibility(View.INVISIBLE);
					}

					@Override
					public void onFailed(AsyncTask<?, ?, ?> asyncTask,
							Throwable t, String errMsg) {
						masklayout.setVisibility(View.INVISIBLE);
						UTIL.showToast(TaskActivity.this, dmw, dmh, mContext
								.getString(R.string.err_exec_failed));
					}
				});
		listTask.start(mContext, DBSP.loadUserIdSpData(mContext), VideoId,
				Integral);
	}

	// 完成每日答题任务
	private void CreatTaskAnswerTask(String QuestionId, final String AnswerId,
			final String Integral) {
		// On server success it broadcasts the main-tab refresh, drops the question and shows the
		// next task. A server-side refusal only shows its message, so the same question stays for
		// another try.
		PostCreatTaskAnswerTask listTask = new PostCreatTaskAnswerTask(
				new AsyncTaskDelegate<List<Additional>>() {
					@Override
					public void willStart(AsyncTask<?, ?, ?> asyncTask) {
						masklayout.setVisibility(View.VISIBLE);
					}

					@Override
					public void onSuccess(AsyncTask<?, ?, ?> asyncTask,
							List<Additional> e) {

						try {
							if (e != null && e.size() != 0) {
								if (e.get(0).isSuccess) {
									mContext.sendBroadcast(new Intent(
											"cn.telnolio.telnolio.action.UPDATE_MAIN_TAB_TASK_ACTION"));
									completeCurrentTask();
									startNextTask();
								} else {
									UTIL.showToast(TaskActivity.this, dmw, dmh,
											e.get(0).message);
								}
							} else {
								UTIL.showToast(
										TaskActivity.this,
										dmw,
										dmh,
										mContext.getString(R.string.err_exec_failed));
							}
						} catch (Exception e1) {
						}

						masklayout.setVisibility(View.INVISIBLE);
					}

					@Override
					public void onFailed(AsyncTask<?, ?, ?> asyncTask,
							Throwable t, String errMsg) {
						masklayout.setVisibility(View.INVISIBLE);
						UTIL.showToast(TaskActivity.this, dmw, dmh, mContext
								.getString(R.string.err_exec_failed));
					}
				});
		// Argument order here is question, answer, user, points, unlike the video call, which
		// passes the user first.
		listTask.start(mContext, QuestionId, AnswerId,
				DBSP.loadUserIdSpData(mContext), Integral);
	}

	// 开始下一个奖励任务
	private void startNextTask() {
		// Grey marks the button as not yet usable; the receiver turns it orange once the video
		// ends or an answer is picked.
		task_ok_btn.setBackgroundColor(getResources().getColor(R.color.gray));
		if (mTaskList.size() > 0) {
			// Example: with a queue of a video task holding two videos and then a question task,
			// the label first shows the first video's Integral; after two completions the
			// question's own Integral is shown.
			if (mTaskList.get(0).TaskVideoList.size() > 0) // 看视频
			{
				task_video_area.setVisibility(View.VISIBLE);
				task_text_area.setVisibility(View.GONE);
				tv_task_ok_btn_title.setText("+"
						+ mTaskList.get(0).TaskVideoList.get(0).Integral + "米豆");
				showNextTaskVideo(mTaskList.get(0));
			} else if (mTaskList.get(0).Question.equals("")
					|| mTaskList.get(0).TaskAnswers.size() <= 0) { // 没有可做的任务
				task_video_area.setVisibility(View.GONE);
				task_text_area.setVisibility(View.GONE);
				bottombar_layout.setVisibility(View.GONE);
			} else {// 答题
				task_video_area.setVisibility(View.GONE);
				task_text_area.setVisibility(View.VISIBLE);
				tv_task_ok_btn_title.setText("+" + mTaskList.get(0).Integral
						+ "米豆");
				showNextTaskQuestion(mTaskList.get(0));
			}
		} else {
			task_video_area.setVisibility(View.GONE);
			task_text_area.setVisibility(View.GONE);
			bottombar_layout.setVisibility(View.GONE);
			UTIL.showToast(TaskActivity.this, dmw, dmh, "今天的任务都完成了！");
		}
	}

	// 完成当前任务
	private void completeCurrentTask() {
		if (mTaskList.size() > 0) {
			if (mTaskList.get(0).TaskVideoList.size() > 0) {
				mTaskList.get(0).TaskVideoList.remove(0);
				if (mTaskList.get(0).TaskVideoList.size() == 0) {
					mTaskList.remove(0);
				}
			} else {
				mTaskList.remove(0);
			}
		}
	}

	// 展示下一个答题任务
	private void showNextTaskQuestion(Task task) {
		try {
			if (task != null) {

				// Disabled until an answer-selected broadcast arrives, since no answer is chosen
				// for the new question yet.
				task_ok_btn.setEnabled(false);
				tvTaskQuestion.setText(task.Question);

				answer_list_layout.removeAllViews();
				TaskAnswerItemStyleList.clear();

				List<TaskAnswer> TaskAnswers = task.TaskAnswers;
				for (int i = 0; i < TaskAnswers.size(); i++) {

					boolean isLastItem = false;
					// Only the final row is flagged as last.
					if (i == TaskAnswers.size() - 1) {
						isLastItem = true;
					}

					TaskAnswerItemStyle cell_view = new TaskAnswerItemStyle(
							this, mContext, dmw, dmh, TaskAnswers.get(i),
							isLastItem, false);
					answer_list_layout.addView(cell_view.convertView);

					TaskAnswerItemStyleList.add(cell_view);
				}

			}
		} catch (Exception e) {
		}

	}

	// 展示下一个视频任务
	private void showNextTaskVideo(Task task) {
		if (task != null) {
			try {

				// Zero children means the full-screen button removed the old player, so a new one
				// is built before playing.
				if (view_holder.getChildCount() == 0) {
					initVideoPlayer();
				}

				task_ok_btn.setEnabled(false);

				iv_replay.setVisibility(View.GONE);

				mVideoSource = task.TaskVideoList.get(0).VideoUrl;

				// 播放视频
				mEventHandler.sendEmptyMessage(EVENT_PLAY);

			} catch (Exception e1) {
			}
		}
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		int keyCode = event.getKeyCode();
		// Back is consumed on both down and up, finishing only on down; other keys go to the
		// default handling.
		boolean ret = true;

		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (event.getAction() == KeyEvent.ACTION_DOWN) {
				finish();
				activityRightOut();
			}
		} else {
			ret = super.dispatchKeyEvent(event);
		}
		return ret;
	}

	@Override
	protected void onPause() {
		super.onPause();
		mUIHandler.removeCallbacks(mUpdatePosition);

		// Stops only a prepared player; an idle or still-preparing one is left alone.
		if (mPlayerStatus == PLAYER_STATUS.PLAYER_PREPARED) {
			mVV.stopPlayback();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Posts at once, and the runnable then reschedules itself every second until onPause
		// removes it.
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
		mHandlerThread.quit();
		// Interrupting makes a handler thread blocked in wait() throw InterruptedException, so it
		// returns without starting a video.
		mHandlerThread.interrupt();
	}

	@Override
	public boolean onInfo(int what, int extra) {

		// Duration and position are sampled here and by mUpdatePosition. onCompletion relies on
		// these two fields to decide whether the video was watched to the end.
		mVideoDuration = mVV.getDuration();
		mLastPos = mVV.getCurrentPosition();

		switch (what) {
		default:
			break;
		}
		return false;
	}

	@Override
	public void onPlayingBufferCache(int percent) {
	}

	@Override
	public boolean onError(int what, int extra) {
		// An error counts as the end of playback, so a waiting EVENT_PLAY may proceed; returning
		// true marks the error as handled.
		synchronized (SYNC_Playing) {
			mPlayerStatus = PLAYER_STATUS.PLAYER_IDLE;
			SYNC_Playing.notify();
		}
		return true;
	}

	@Override
	public void onCompletion() {

		// 通知播放线程继续播放
		synchronized (SYNC_Playing) {
			mPlayerStatus = PLAYER_STATUS.PLAYER_IDLE;
			SYNC_Playing.notify();
		}

		// 播放完毕
		if (mLastPos > 0 && mVideoDuration - mLastPos <= 5
				&& mVideoDuration != 0) {
			// This activity's own receiver handles this action, reporting the video and enabling
			// confirm.
			sendBroadcast(new Intent("cn.telnolio.telnolio.action.TASK_VIDEO_PLAY_END_ACTION"));
		}
	}

	@Override
	public void onPrepared() {
		// Lets onPause know that stopPlayback applies.
		mPlayerStatus = PLAYER_STATUS.PLAYER_PREPARED;
	}

	private void initVideoPlayer() {

		BVideoView.setAKSK("YOUR_ACCESS_KEY",
				"YOUR_SECRET_KEY");

		// Each call builds a new view, filling view_holder and routing prepared, completion, error
		// and info events to this activity.
		mVV = new BVideoView(this);

		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);

		mVV.setLayoutParams(params);

		view_holder.addView(mVV, params);

		mVV.setOnPreparedListener(this); // 播放准备完毕的事件
		mVV.setOnCompletionListener(this);// 播放完成的事件
		mVV.setOnErrorListener(this); // 播放出错的事件
		mVV.setOnInfoListener(this); // 播放出现信息的事件
		mVV.setDecodeMode(1);
	}

	/**
	 * 广播接受者
	 */
	private class CommonReceiver extends BroadcastReceiver {

		public void register() {
			IntentFilter filter = new IntentFilter();
			filter.addAction("cn.telnolio.telnolio.action.TASK_ANSWER_SELECTED_ACTION");
			filter.addAction("cn.telnolio.telnolio.action.TASK_VIDEO_PLAY_END_ACTION");
			filter.addAction("cn.telnolio.telnolio.action.TASK_VIDEO_FULLSCREEN_PLAY_END_ACTION");
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
				TaskActivity.this.registerReceiver(this, filter,
						Context.RECEIVER_NOT_EXPORTED);
			} else {
				TaskActivity.this.registerReceiver(this, filter);
			}
		}

		public void unRegister() {
			TaskActivity.this.unregisterReceiver(this);
		}

		@Override
		public void onReceive(Context context, Intent intent) {

			if (intent.getAction().equals("cn.telnolio.telnolio.action.TASK_VIDEO_PLAY_END_ACTION")
					|| intent.getAction().equals(
							"cn.telnolio.telnolio.action.TASK_VIDEO_FULLSCREEN_PLAY_END_ACTION")) {
				// The reported video is always the front video of the front task.
				String VideoId = mTaskList.get(0).TaskVideoList.get(0).Id;
				String Integral = mTaskList.get(0).TaskVideoList.get(0).Integral;
				CreatTaskUserVideoTask(VideoId, Integral);

				iv_replay.setVisibility(View.VISIBLE);
				mCurrentTaskIsCompleted = true;

				task_ok_btn.setEnabled(true);
				// The label changes to continue only when the current task has another video after
				// this one. Example: three videos leave 3-1=2, so the label shows continue; on the
				// last video it keeps the reward text.
				if (mTaskList.size() > 0
						&& mTaskList.get(0).TaskVideoList.size() - 1 > 0) {
					tv_task_ok_btn_title.setText("继续 >");
				}

				task_ok_btn.setBackgroundColor(getResources().getColor(
						R.color.base_orange));
			}

			if (intent.getAction().equals("cn.telnolio.telnolio.action.TASK_ANSWER_SELECTED_ACTION")) {

				iv_replay.setVisibility(View.INVISIBLE);
				// The label shows continue when any task is queued after the current one.
				if (mTaskList.size() - 1 > 0) {
					tv_task_ok_btn_title.setText("继续 >");
				}
				task_ok_btn.setBackgroundColor(getResources().getColor(
						R.color.base_orange));

				Answer_Id = intent.getStringExtra("Answer_Id");

				// Exactly the rows whose id matches the chosen answer are marked selected; all
				// others are cleared, so only one appears chosen.
				for (int i = 0; i < TaskAnswerItemStyleList.size(); i++) {
					TaskAnswerItemStyle obj = TaskAnswerItemStyleList.get(i);

					if (obj.getTaskId().equals(Answer_Id)) {
						obj.setSelectedStatus(true);
					} else {
						obj.setSelectedStatus(false);
					}
				}

				task_ok_btn.setEnabled(true);
			}
		}
	}

	/**
	 * Runs on mHandlerThread's looper, so blocking there never stalls the UI thread.
	 */
	class EventHandler extends Handler {

		public EventHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
			case EVENT_PLAY:

				// 上一个视频未结束时等待其完成或出错
				synchronized (SYNC_Playing) {
					while (mPlayerStatus != PLAYER_STATUS.PLAYER_IDLE) {
						try {
							// Woken by notify() in onCompletion or onError; the loop then checks
							// the status again before going on.
							SYNC_Playing.wait();

						} catch (InterruptedException e) {
							e.printStackTrace();
							return;
						}
					}
					// The status is set before start(), so onPrepared can move it to PREPARED. The
					// next EVENT_PLAY will then wait until completion or error returns it to IDLE.
					mPlayerStatus = PLAYER_STATUS.PLAYER_PREPARING;
				}

				// The path is read when the message is handled, not when it was sent.
				mVV.setVideoPath(mVideoSource);
				mVV.showCacheInfo(true);
				mVV.start();
				break;
			}
		}
	}
}
