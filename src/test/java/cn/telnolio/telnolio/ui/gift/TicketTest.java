package cn.telnolio.telnolio.ui.gift;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import cn.telnolio.telnolio.AppTestBase;
import cn.telnolio.telnolio.R;
import cn.telnolio.telnolio.ui.common.base.BaseApplication;
import cn.telnolio.telnolio.ui.main.MainTabActivity;

import java.util.Collections;
import java.util.Locale;

import org.junit.Test;

public class TicketTest extends AppTestBase {

	@Test
	public void explore() throws Exception {
		GiftTicketOnlineActivity tickets = tickets();
		View home = tickets.findViewById(R.id.main_fragment_container);
		waitUntil("the location", () -> "王府井大街".equals(((TextView) home.findViewById(R.id.tv_current_location)).getText().toString()));
		ViewGroup strip = (ViewGroup) ((ViewGroup) home.findViewById(R.id.horizontal_scrollview)).getChildAt(0);
		System.out.println("strip children " + strip.getChildCount());
		ListView list = (ListView) home.findViewById(R.id.cinemas_listview);
		dump(list);
		home.findViewById(R.id.tv_movie_near).performClick();
		dump(list);
		home.findViewById(R.id.tv_movie_all).performClick();
		dump(list);
		home.findViewById(R.id.tv_movie_near).performClick();
		dump(list);
		strip.getChildAt(1).performClick();
		settle();
		GiftTicketFilmDetailFragment detail = GiftTicketFilmDetailFragment.newInstance();
		System.out.println("detail title " + text(detail.getView(), R.id.tv_common_title_bar_text) + " grid adapter " + ((android.widget.GridView) detail.getView().findViewById(R.id.film_still_gridview)).getAdapter());
		detail.getView().findViewById(R.id.buy_ticket).performClick();
		settle();
		GiftTicketCinemasFragment cinemas = GiftTicketCinemasFragment.newInstance();
		dump((ListView) cinemas.getView().findViewById(R.id.all_cinemas_listview));
		cinemas.getView().findViewById(R.id.tv_cinemas_movie_near).performClick();
		dump((ListView) cinemas.getView().findViewById(R.id.near_cinemas_listview));
		tickets.onBackPressed();
		settle();
		tickets.onBackPressed();
		settle();
		strip.getChildAt(2).performClick();
		settle();
		detail = GiftTicketFilmDetailFragment.newInstance();
		System.out.println("detail title " + text(detail.getView(), R.id.tv_common_title_bar_text));
		detail.getView().findViewById(R.id.buy_ticket).performClick();
		settle();
		cinemas = GiftTicketCinemasFragment.newInstance();
		dump((ListView) cinemas.getView().findViewById(R.id.all_cinemas_listview));
		cinemas.getView().findViewById(R.id.tv_cinemas_movie_near).performClick();
		dump((ListView) cinemas.getView().findViewById(R.id.near_cinemas_listview));
	}

	private void dump(ListView list) {
		HeaderViewListAdapter adapter = (HeaderViewListAdapter) list.getAdapter();
		System.out.println("headers " + list.getHeaderViewsCount() + " count " + adapter.getWrappedAdapter().getCount());
		for (int i = 0; i < adapter.getWrappedAdapter().getCount(); i++) {
			View row = adapter.getWrappedAdapter().getView(i, null, list);
			System.out.println(text(row, R.id.tv_cinema_name) + " " + text(row, R.id.tv_cinema_ticket_price) + " " + text(row, R.id.tv_cinema_address) + " " + text(row, R.id.tv_cinema_distance));
		}
	}

	/** The ticket home, opened from the gifts tab's tile, here at the 王府井 fix. */
	private GiftTicketOnlineActivity tickets() throws Exception {
		LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		Location fix = new Location(LocationManager.NETWORK_PROVIDER);
		fix.setLatitude(39.9100);
		fix.setLongitude(116.4050);
		fix.setTime(System.currentTimeMillis());
		shadowOf(manager).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix);
		Address address = new Address(Locale.CHINA);
		address.setLocality("北京市");
		address.setAddressLine(0, "王府井大街");
		shadowOf(((BaseApplication) app).mLocationClient.geocoder).setFromLocation(Collections.singletonList(address));
		MainTabActivity main = startApp();
		main.findViewById(R.id.menu_new_layout).performClick();
		settle();
		main.findViewById(R.id.iv_tab02_image05).performClick();
		GiftTicketOnlineActivity tickets = next(main, GiftTicketOnlineActivity.class);
		settle();
		return tickets;
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}
}
