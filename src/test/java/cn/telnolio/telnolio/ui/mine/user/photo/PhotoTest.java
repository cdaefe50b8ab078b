package cn.telnolio.telnolio.ui.mine.user.photo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.ListView;

import cn.telnolio.telnolio.AppTestBase;
import cn.telnolio.telnolio.R;

import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;

public class PhotoTest extends AppTestBase {

	/** Hands the album list a folder with one photo as its scan thread reports one; here the scan finds no storage of its own. */
	private static void found(PhotoSelectActivity select, String photo) {
		PhotoSelectActivity.ImageFolderInfo folder = new PhotoSelectActivity.ImageFolderInfo();
		folder.folderName = "DCIM";
		folder.pathList.add(photo);
		folder.photoNum = 1;
		select.handler.obtainMessage(PhotoSelectActivity.UPDATELIST, folder).sendToTarget();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void aFolderFoundByTheRescanAfterADeleteOpensOnATap() {
		Intent intent = new Intent(app, PhotoSelectActivity.class).putExtra("ACTION", "LOCAL_LIB");
		PhotoSelectActivity select = Robolectric.buildActivity(PhotoSelectActivity.class, intent).setup().get();
		app.sendBroadcast(new Intent("cn.telnolio.telnolio.action.DELETE_PHOTO_ACTION"));
		waitUntil("the rescan to end", () -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t instanceof PhotoSelectActivity.MyThread));
		ListView list = (ListView) select.findViewById(R.id.photo_search_list_view);
		found(select, "/sdcard/DCIM/a.jpg");
		// A layout pass, such as a resize brings, between two folders.
		list.requestLayout();
		shadowOf(Looper.getMainLooper()).idle();
		found(select, "/sdcard/DCIM/b.jpg");
		list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(Arrays.asList("/sdcard/DCIM/a.jpg"), shadowOf(select).getNextStartedActivity().getStringArrayListExtra("selectImagePath"));
	}
}
