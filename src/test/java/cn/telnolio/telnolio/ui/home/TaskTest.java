/*
 * Drives the daily task screen end to end under Robolectric. Each test opens the screen through
 * taskScreen, which registers a 10 s shadow video with one info event and follows the home tab's
 * task tile as user 1. Playback and pauses are driven by advancing the main looper's clock. Points
 * and records are then read back from the test backend: the assertions start from 5000, add 10
 * once the video has played to its end and 5 for an answered question, and check that partial
 * playback or a missing answer leaves the backend untouched.
 */
package cn.telnolio.telnolio.ui.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import cn.telnolio.telnolio.AppTestBase;
import cn.telnolio.telnolio.R;
import cn.telnolio.telnolio.db.sqlite.DBAdapter;
import cn.telnolio.telnolio.ui.main.MainTabActivity;
import cn.telnolio.telnolio.util.common.UTIL;

import com.baidu.cyberplayer.core.BVideoView;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

public class TaskTest extends AppTestBase {
	@Test
	public void aVideoWatchedToItsEndThenAnAnsweredQuestionCreditTheirPoints() throws Exception {
		// Here the info event fires at 8 s, inside the video's last seconds; the second test moves
		// it to 2 s to show the credit does not depend on it.
		ActivityController<TaskActivity> controller = taskScreen(8000);
		TaskActivity task = controller.get();
		// Before any playback, the OK button's title shows the video's reward of 10.
		assertEquals("+10米豆", text(task, R.id.tv_task_ok_btn_title));
		playUntil("the video's points", () -> "恭喜您已经获得10米豆！".equals(toast()));
		// 5000 to start plus the video's 10 gives 5010 in user 1's backend record.
		assertEquals(5010, points());
		// With the video credited, OK moves on to the question.
		task.findViewById(R.id.task_ok_btn).performClick();
		assertEquals("米豆可以用来做什么？", text(task, R.id.tvTaskQuestion));
		ViewGroup answers = task.findViewById(R.id.answer_list_layout);
		// Picking the second answer and running the queued main-thread work turns that answer
		// gray1 while the first stays white.
		answers.getChildAt(1).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(task.getResources().getColor(R.color.white), color(answers.getChildAt(0)));
		assertEquals(task.getResources().getColor(R.color.gray1), color(answers.getChildAt(1)));
		task.findViewById(R.id.task_ok_btn).performClick();
		waitUntil("the tasks to be done", () -> "今天的任务都完成了！".equals(toast()));
		// The answer adds 5 more: 5010 + 5 = 5015.
		assertEquals(5015, points());
		// The main tabs fetched the count again after each task.
		String url = "http://api.example/api/Task/GetUnfinishedTask?userId=1";
		DBAdapter db = new DBAdapter(app);
		db.open();
		// The cached response is stored Base64-encoded under the MD5 of its URL; after decoding,
		// it shows a count and reward of zero once both tasks are done.
		waitUntil("the home tab's unfinished count", () -> new String(Base64.decode(db.selectTableJsonCacheByKey(UTIL.MD5(url)), Base64.DEFAULT))
				.contains("\"UnfinishedTaskCount\":0,\"UnfinishedTaskIntegral\":0"));
	}

	@Test
	public void aVideoWatchedToItsEndWithNoInfoNearItsEndCreditsItsPoints() throws Exception {
		TaskActivity task = taskScreen(2000).get();
		playUntil("the video's points", () -> "恭喜您已经获得10米豆！".equals(toast()));
		assertEquals(5010, points());
		assertTrue(task.findViewById(R.id.task_ok_btn).isEnabled());
	}

	@Test
	public void theFullScreenPlaysTheVideoAndItsEndCreditsThePointsWithNoInfoNearItsEnd() throws Exception {
		ActivityController<TaskActivity> controller = taskScreen(2000);
		controller.get().findViewById(R.id.tv_full_screen).performClick();
		// The task screen is paused, as it is when the full screen covers it.
		controller.pause();
		TaskVideoFullScreenActivity full = next(controller.get(), TaskVideoFullScreenActivity.class);
		// The replay icon turning visible marks the end of full-screen playback; the credit toast
		// is awaited after that.
		playUntil("the full screen's end", () -> full.findViewById(R.id.iv_repaly).getVisibility() == View.VISIBLE);
		waitUntil("the video's points", () -> "恭喜您已经获得10米豆！".equals(toast()));
		assertEquals(5010, points());
	}

	@Test
	public void theFullScreenStopsWhenPausedOrLeftSoPartOfTheVideoCreditsNothing() throws Exception {
		ActivityController<TaskActivity> controller = taskScreen(8000);
		controller.get().findViewById(R.id.tv_full_screen).performClick();
		controller.pause();
		Intent intent = shadowOf(controller.get()).getNextStartedActivity();
		// The full screen is built from the recorded intent so the test can drive its lifecycle
		// itself.
		ActivityController<TaskVideoFullScreenActivity> full = Robolectric.buildActivity(TaskVideoFullScreenActivity.class, intent).setup();
		waitUntil("the full screen to play", () -> video(full.get()).getDuration() > 0);
		// Each stretch plays 4 s of the 10 s video, so neither stretch reaches the end.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		full.pause().resume();
		waitUntil("the full screen to play again", () -> video(full.get()).getDuration() > 0);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		full.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		full.pause().stop().destroy();
		controller.resume();
		// 30 more seconds give any leftover playback time to finish; still no points and no
		// TaskUserVideos row, the table whose row marks a watched video.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
		settle();
		assertEquals(5000, points());
		assertEquals(0, backend.table("TaskUserVideos").length());
	}

	@Test
	public void aVideoLeftBeforeItsLastFiveSecondsCreditsNothing() throws Exception {
		ActivityController<TaskActivity> controller = taskScreen(2000);
		TaskActivity task = controller.get();
		// 3 s into the 10 s video is well before the last five seconds, 5 s to 10 s; the 12 s
		// after the pause would have passed the end had playback continued.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		controller.pause();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(12));
		settle();
		assertEquals(0, video(task).getDuration());
		assertFalse(task.findViewById(R.id.task_ok_btn).isEnabled());
		assertEquals(5000, points());
	}

	@Test
	public void okWithNoAnswerChosenAsksForOne() throws Exception {
		// A TaskUserVideos row for user 1 and video 1 marks the video as already watched, so the
		// screen opens on the question.
		backend.table("TaskUserVideos").put(new JSONObject().put("UserId", 1).put("VideoId", 1));
		TaskActivity task = taskScreen(8000).get();
		assertEquals("米豆可以用来做什么？", text(task, R.id.tvTaskQuestion));
		assertFalse(task.findViewById(R.id.task_ok_btn).isEnabled());
		// OK is disabled with no answer picked, yet performClick still reaches its listener, which
		// asks for an answer instead of posting to TaskAnswers.
		task.findViewById(R.id.task_ok_btn).performClick();
		assertEquals("请选择答案！", toast());
		settle();
		assertEquals(0, backend.table("TaskAnswers").length());
	}

	/** The task screen opened from the home tab's tile by user 1, its first task shown; the video sends an info event at infoAtMs of its 10 s. */
	private ActivityController<TaskActivity> taskScreen(int infoAtMs) throws Exception {
		// 10000 ms duration and no preparation delay; the shadow player serves this media only for
		// the exact URL registered, so the app must request that address.
		ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(10000, 0);
		info.scheduleInfoAtOffset(infoAtMs, 702, 0);
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://api.example/video/task1.mp4"), info);
		login("1");
		MainTabActivity main = startApp();
		main.findViewById(R.id.iv_everyday_task).performClick();
		// Robolectric records the started intent rather than starting the activity, so the test
		// checks the target and builds the activity from that intent.
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(TaskActivity.class.getName(), intent.getComponent().getClassName());
		ActivityController<TaskActivity> controller = Robolectric.buildActivity(TaskActivity.class, intent).setup();
		settle();
		// Only a shown video area is waited on, so a screen that opens straight on the question
		// returns at once.
		if (controller.get().findViewById(R.id.task_video_area).getVisibility() == View.VISIBLE) {
			waitUntil("the video to play", () -> video(controller.get()).getDuration() > 0);
		}
		return controller;
	}

	private static BVideoView video(android.app.Activity activity) {
		// The video view must be the first child of view_holder, or the cast fails.
		return (BVideoView) ((ViewGroup) activity.findViewById(R.id.view_holder)).getChildAt(0);
	}

	/** Plays on, a second at a time, until the condition holds. */
	private void playUntil(String what, BooleanSupplier condition) {
		// Each check first advances the main looper's clock by one second, so the shadow media
		// player's position moves on between checks.
		waitUntil(what, () -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			return condition.getAsBoolean();
		});
	}

	private int points() throws Exception {
		// optInt gives 0 if the record lacks AvailableIntegral.
		return backend.user("1").optInt("AvailableIntegral");
	}

	private static int color(View view) {
		// Throws ClassCastException unless the background is a plain ColorDrawable.
		return ((ColorDrawable) view.getBackground()).getColor();
	}
}
