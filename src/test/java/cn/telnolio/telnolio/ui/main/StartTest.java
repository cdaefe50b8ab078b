/*
 * Checks the first and later launches. A first start opens the four-page guide, and its enter
 * button on the last page finishes the guide and opens the main tabs; a later start skips the
 * guide. The home tab is checked against the test backend's stored adverts and merchants, and
 * again with a merchant endpoint that answers an empty object.
 */
package cn.telnolio.telnolio.ui.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.LinearLayout;

import backend.BackendServer;
import cn.telnolio.telnolio.AppTestBase;
import cn.telnolio.telnolio.R;
import cn.telnolio.telnolio.model.object.advert.Advert;

import java.time.Duration;

import org.junit.Test;

public class StartTest extends AppTestBase {

	@Test
	public void firstStartShowsTheGuideWhoseEnterButtonOpensTheHomeTabSecondStartGoesStraightThere() throws Exception {
		GuideActivity guide = next(launch(), GuideActivity.class);
		ViewPager pages = (ViewPager) guide.findViewById(R.id.viewpager);
		assertEquals(4, pages.getAdapter().getCount());
		pages.setCurrentItem(3);
		// The enter button belongs to the fourth page, whose view exists only once the pager has
		// built that page.
		waitUntil("the fourth guide page", () -> guide.findViewById(R.id.iv_enter_app) != null);
		guide.findViewById(R.id.iv_enter_app).performClick();
		assertTrue(guide.isFinishing());

		MainTabActivity main = next(guide, MainTabActivity.class);
		settle();
		assertEquals(View.VISIBLE, main.findViewById(R.id.tab01_content_layout).getVisibility());
		// With no city chosen, the home tab names 北京市.
		assertEquals("北京市", text(main, R.id.tv_city_name));
		// The banner: one page and one dot an advert of the store's HomeAdverts, ticking on every 4 s.
		assertEquals(backend.table("HomeAdverts").length(), ((LinearLayout) main.findViewById(R.id.vp_tab01_banner_indexLayout)).getChildCount());
		ViewPager banner = (ViewPager) main.findViewById(R.id.vp_tab01_banner);
		// Four seconds on the clock move the banner from item 0 to item 1.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		assertEquals(1, banner.getCurrentItem());
		// The preferred merchants of the store, in order.
		LinearLayout merchants = (LinearLayout) main.findViewById(R.id.PreferredMerchantListArea);
		assertEquals(2, merchants.getChildCount());
		for (int i = 0; i < 2; i++) {
			// Each merchant tile's photo is tagged with its Advert, whose Id shows the order 1
			// then 2.
			assertEquals(String.valueOf(i + 1), ((Advert) merchants.getChildAt(i).findViewById(R.id.iv_photo).getTag()).Id);
		}

		// The second launch must open the main tabs directly.
		next(launch(), MainTabActivity.class);
	}

	@Test
	public void homeTabShowsWhenThePreferredMerchantsFail() throws Exception {
		// An empty JSON object is served in place of the merchant list.
		backend.route("GET", "/api/Advert/GetPreferredMerchant", r -> new BackendServer.Raw("{}"));
		MainTabActivity main = startApp();
		assertEquals(View.VISIBLE, main.findViewById(R.id.tab01_content_layout).getVisibility());
		// The home tab still shows, with no merchant tiles.
		assertEquals(0, ((LinearLayout) main.findViewById(R.id.PreferredMerchantListArea)).getChildCount());
	}
}
