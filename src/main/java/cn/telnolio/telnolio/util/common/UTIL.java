package cn.telnolio.telnolio.util.common;

import android.content.Context;
import android.os.AsyncTask;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import cn.telnolio.telnolio.R;
import cn.telnolio.telnolio.db.sqlite.DBAdapter;
import cn.telnolio.telnolio.model.object.additional.Additional;
import cn.telnolio.telnolio.task.api.user.GetUserInfoTask;
import cn.telnolio.telnolio.task.common.AsyncTaskDelegate;

import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

/**
 * 公共工具: toast, MD5, version name, formats, user refresh
 */
public class UTIL {

	/**
	 * Shows msg in the common_toast layout through the one GLOBAL.TOAST, near the bottom of a
	 * dmw x dmh screen.
	 */
	public static void showToast(Context context, int dmw, int dmh, String msg) {
		View layout = LayoutInflater.from(context.getApplicationContext()).inflate(R.layout.common_toast, null);
		TextView tvForToast = (TextView) layout.findViewById(R.id.tvForToast);
		tvForToast.setMaxWidth(dmw * 4 / 5);
		tvForToast.setText(msg);
		GLOBAL.TOAST.setView(layout);
		GLOBAL.TOAST.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, dmh / 6);
		GLOBAL.TOAST.setDuration(Toast.LENGTH_SHORT);
		GLOBAL.TOAST.show();
	}

	public static void cancelToast() {
		GLOBAL.TOAST.cancel();
	}

	/** Lowercase hex MD5 of the UTF-8 bytes of str. */
	public static String MD5(String str) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(str.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			return "";
		}
	}

	/** The installed versionName, or "" if it can't be read. */
	public static String getAppVersionName(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (Exception e) {
			return "";
		}
	}

	/** "2015-03-12T19:30:00" (or with a space) becomes "03-12 19:30"; other text is returned as given. */
	public static String getFormatMd_Hi(String time) {
		try {
			SimpleDateFormat in = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA);
			return new SimpleDateFormat("MM-dd HH:mm", Locale.CHINA).format(in.parse(time.replace('T', ' ')));
		} catch (Exception e) {
			return time;
		}
	}

	/** Groups a number in fours for reading, e.g. "123456789" becomes "1234 5678 9". */
	public static String getFormatNumberToQuaternion(String number) {
		if (number == null)
			return "";
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < number.length(); i++) {
			if (i > 0 && i % 4 == 0)
				sb.append(' ');
			sb.append(number.charAt(i));
		}
		return sb.toString();
	}

	/**
	 * Refreshes the saved user (name, head image, available points) from the server. The task
	 * itself stores them in DBSP, so nothing is left to do with its result.
	 */
	public static void GetUserInfoTask(DBAdapter db, Context context, String userId) {
		new GetUserInfoTask(new AsyncTaskDelegate<List<Additional>>() {
			@Override
			public void willStart(AsyncTask<?, ?, ?> task) {
			}

			@Override
			public void onSuccess(AsyncTask<?, ?, ?> task, List<Additional> result) {
			}

			@Override
			public void onFailed(AsyncTask<?, ?, ?> task, Throwable t, String msg) {
			}
		}).start(db, context, userId);
	}
}
