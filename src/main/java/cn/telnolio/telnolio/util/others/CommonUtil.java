/*
 * Static helpers shared across the app. The click debounce keeps one static timestamp shared by
 * all callers and is synchronized on the class. The string comparators all order text by
 * China-locale collation, and the TicketCinema comparators reuse that ordering on a chosen name
 * field.
 */
package cn.telnolio.telnolio.util.others;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import cn.telnolio.telnolio.model.object.gift_ticket.TicketCinema;

import java.text.Collator;
import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Locale;

public class CommonUtil {

	private static final double EARTH_RADIUS_KM = 6371.0;

	/**
	 * Time of the last accepted click; starting at 0 means the first call is accepted.
	 */
	private static long lastClickTime;

	public static boolean isNetworkConnected(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A missing service and no active network both count as not connected.
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/** True when called again within 800 ms of the last call that returned false. */
	public static synchronized boolean isFastDoubleClick() {
		long now = System.currentTimeMillis();
		// Rejected calls leave lastClickTime alone, so a tap every 500 ms goes: accepted at 0,
		// rejected at 500, accepted at 1000.
		if (now - lastClickTime < 800)
			return true;
		lastClickTime = now;
		return false;
	}

	/** Milliseconds of a "yyyy-MM-dd[ HH:mm:ss]" or "yyyy-MM-ddTHH:mm:ss" date, or 0 if it can't be read. */
	public static long dateToMs(String date) {
		try {
			// Turning T into a space lets the ISO form share the spaced pattern; a date-only
			// string is exactly 10 characters, and anything longer takes the time pattern. A null
			// date throws inside the try and yields 0.
			String text = date.replace('T', ' ');
			String pattern = text.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd";
			return new SimpleDateFormat(pattern, Locale.CHINA).parse(text).getTime();
		} catch (Exception e) {
			return 0;
		}
	}

	/** Great-circle distance in km between two latitude/longitude points (degrees). */
	public static double distanceOfTwoPoints(double lat1, double lng1, double lat2, double lng2) {
		double dLat = Math.toRadians(lat2 - lat1);
		double dLng = Math.toRadians(lng2 - lng1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
		// Haversine formula with a as the squared half-chord; min(1, ...) keeps rounding from
		// pushing asin past its domain. One degree of latitude gives 2 × 6371 × asin(sin 0.5°),
		// about 111.2 km.
		return 2 * EARTH_RADIUS_KM * Math.asin(Math.min(1, Math.sqrt(a)));
	}

	/** Orders names the Chinese way (by pinyin). */
	public static Comparator<String> newStringComparatorInstance() {
		// Each comparator gets its own Collator, captured by the anonymous class.
		final Collator collator = Collator.getInstance(Locale.CHINA);
		return new Comparator<String>() {
			@Override
			public int compare(String lhs, String rhs) {
				return collator.compare(lhs, rhs);
			}
		};
	}

	/** Orders TicketCinema items by cinemaName. */
	public static Comparator<Object> newCinemaNameComparatorInstance() {
		final Comparator<String> names = newStringComparatorInstance();
		return new Comparator<Object>() {
			@Override
			public int compare(Object lhs, Object rhs) {
				// Any argument that is not a TicketCinema throws ClassCastException.
				return names.compare(((TicketCinema) lhs).cinemaName, ((TicketCinema) rhs).cinemaName);
			}
		};
	}

	/** Orders TicketCinema items by areaName. */
	public static Comparator<Object> newAreaNameComparatorInstance() {
		final Comparator<String> names = newStringComparatorInstance();
		return new Comparator<Object>() {
			@Override
			public int compare(Object lhs, Object rhs) {
				return names.compare(((TicketCinema) lhs).areaName, ((TicketCinema) rhs).areaName);
			}
		};
	}
}
