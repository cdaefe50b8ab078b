/*
 * Runs the app's first start as one Robolectric test that prints what each screen shows rather
 * than asserting on its content. It dumps the launched welcome screen, expects GuideActivity next
 * and steps through every guide page. It then taps enter, expects MainTabActivity and waits with
 * settle for its tasks. Last it dumps that screen with its banner and merchant counts; show walks
 * each view tree depth-first through collect.
 */
package cn.telnolio.telnolio;

import android.app.Activity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.telnolio.telnolio.ui.main.GuideActivity;
import cn.telnolio.telnolio.ui.main.MainTabActivity;

import org.junit.Test;

/**
 * The start (mvn -B test -Dtest=Start): with the backend stand-in running, launches the manifest's
 * launcher intent under Robolectric, as on a first start, follows the app and prints what each screen shows.
 */
public class Start extends AppTestBase {

	@Test
	public void start() throws Exception {
		Activity welcome = launch();
		show(welcome);
		GuideActivity guide = next(welcome, GuideActivity.class);
		ViewPager pages = (ViewPager) guide.findViewById(R.id.viewpager);
		for (int i = 0; i < pages.getAdapter().getCount(); i++) {
			pages.setCurrentItem(i);
			// Idles the main looper until the pager holds at least one page view, so each page has
			// been built before it is reported.
			waitUntil("guide page " + (i + 1), () -> pages.getChildCount() > 0);
			System.out.println("GuideActivity: page " + (i + 1) + " of " + pages.getAdapter().getCount());
		}
		System.out.println("  tap the enter button");
		guide.findViewById(R.id.iv_enter_app).performClick();
		MainTabActivity main = next(guide, MainTabActivity.class);
		settle();
		show(main);
		System.out.println("  banner adverts: " + ((ViewGroup) main.findViewById(R.id.vp_tab01_banner_indexLayout)).getChildCount()
				+ ", preferred merchants: " + ((ViewGroup) main.findViewById(R.id.PreferredMerchantListArea)).getChildCount());
	}

	/** The screen's name and the texts and images it shows. */
	private static void show(Activity activity) {
		StringBuilder texts = new StringBuilder();
		collect(activity.getWindow().getDecorView(), texts);
		System.out.println(activity.getClass().getSimpleName() + ":" + texts);
	}

	private static void collect(View view, StringBuilder texts) {
		// A view that is not VISIBLE is skipped along with its whole subtree, so hidden texts
		// never reach the output.
		if (view.getVisibility() != View.VISIBLE) return;
		// Empty texts are left out, and images are listed only when they carry a content
		// description.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) texts.append(" [").append(((TextView) view).getText()).append(']');
		if (view instanceof ImageView && view.getContentDescription() != null) texts.append(" (image: ").append(view.getContentDescription()).append(')');
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), texts);
		}
	}
}
