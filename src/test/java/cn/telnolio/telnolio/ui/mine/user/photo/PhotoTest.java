package cn.telnolio.telnolio.ui.mine.user.photo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;

import cn.telnolio.telnolio.AppTestBase;
import cn.telnolio.telnolio.R;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowBitmapFactory;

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

	@Test
	public void aLateThumbnailLeavesTheCellItWasForOnceScrolledAway() throws Exception {
		// As on a device, a file that is no image decodes to nothing, so its cell loads on its own.
		ShadowBitmapFactory.setAllowInvalidImageData(false);
		File broken = new File(app.getCacheDir(), "broken.jpg");
		new FileOutputStream(broken).close();
		File good = new File(app.getCacheDir(), "good.jpg");
		try (FileOutputStream out = new FileOutputStream(good)) {
			Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		Intent intent = new Intent(app, PhotoChoiceActivity.class)
				.putStringArrayListExtra("selectImagePath", new ArrayList<>(Arrays.asList(broken.getPath(), good.getPath())));
		GridView grid = (GridView) Robolectric.buildActivity(PhotoChoiceActivity.class, intent).setup().get().findViewById(R.id.photo_choice_grid_view);
		settle();
		// The first cell's load is still pending when scrolling reuses its view for the good photo.
		View cell = grid.getAdapter().getView(0, null, grid);
		ImageView image = (ImageView) grid.getAdapter().getView(1, cell, grid).findViewById(R.id.photo_grid_view_photo);
		Bitmap shown = ((BitmapDrawable) image.getDrawable()).getBitmap();
		settle();
		assertSame(shown, ((BitmapDrawable) image.getDrawable()).getBitmap());
	}
}
