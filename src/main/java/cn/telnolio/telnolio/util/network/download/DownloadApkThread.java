/*
 * Downloads the update package on a background thread and reports the outcome to the handler as
 * message 1 or 0. download sends the URL through ConnectServer.rewriteUrl, so the configured
 * server applies here too. It needs a 200 reply, creates the target directory and streams the body
 * to the fixed file. A thrown exception deletes that file, and an opened connection is
 * disconnected on every path.
 */
package cn.telnolio.telnolio.util.network.download;

import android.os.Handler;

import cn.telnolio.telnolio.util.common.CONFIG;
import cn.telnolio.telnolio.util.network.connect.ConnectServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads the update package to CONFIG.UPDATE_APK_FILE_PATH/TelnoLio_Update.apk, going to the
 * same server as ConnectServer. Sends what 1 to the handler when the file is complete, else what 0.
 */
public class DownloadApkThread implements Runnable {

	private static final String APK_FILE_NAME = "TelnoLio_Update.apk";

	private final Handler mHandler;
	private final String mUrl;

	public DownloadApkThread(Handler handler, String url) {
		mHandler = handler;
		mUrl = url;
	}

	@Override
	public void run() {
		mHandler.sendEmptyMessage(download() ? 1 : 0);
	}

	private boolean download() {
		HttpURLConnection conn = null;
		File dir = new File(CONFIG.UPDATE_APK_FILE_PATH);
		File apk = new File(dir, APK_FILE_NAME);
		try {
			conn = (HttpURLConnection) new URL(ConnectServer.rewriteUrl(mUrl)).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(30000);
			// Only an exact 200 counts: any other status, other 2xx codes included, returns false
			// before the directory or file is touched.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
				return false;
			dir.mkdirs();
			InputStream in = conn.getInputStream();
			OutputStream out = new FileOutputStream(apk);
			try {
				byte[] buffer = new byte[8192];
				// Copies in 8 KB chunks until read returns -1 at the end of the stream.
				for (int n; (n = in.read(buffer)) > 0;)
					out.write(buffer, 0, n);
			} finally {
				out.close();
				in.close();
			}
			return true;
		} catch (Exception e) {
			// Removes whatever was written so far, so a failed transfer leaves no partial file at
			// the path.
			apk.delete();
			return false;
		} finally {
			if (conn != null)
				conn.disconnect();
		}
	}
}
