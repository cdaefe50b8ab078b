package cn.telnolio.telnolio.util.network.connect;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Every task's HTTP call. Bodies are JSON in UTF-8; each call returns the response body, or null
 * when the request fails or the server answers with a status outside 2xx, so that the tasks fall
 * back to their cache.
 */
public class ConnectServer {

	/**
	 * System property naming the server that all requests go to, e.g. http://127.0.0.1:8080. When it
	 * is set it replaces the scheme, host and port of every request URL; unset, URLs go out as written.
	 */
	public static final String SERVER_PROPERTY = "telnolio.server";

	private static final int CONNECT_TIMEOUT = 10000;
	private static final int READ_TIMEOUT = 20000;

	/** The URL with its scheme://host:port replaced by the server setting, when that is set. */
	public static String rewriteUrl(String url) {
		String server = System.getProperty(SERVER_PROPERTY);
		int start = url == null ? -1 : url.indexOf("://");
		if (server == null || server.isEmpty() || start < 0) {
			return url;
		}
		int end = start + 3;
		while (end < url.length() && "/?#".indexOf(url.charAt(end)) < 0) {
			end++;
		}
		return (server.endsWith("/") ? server.substring(0, server.length() - 1) : server) + url.substring(end);
	}

	public String httpGet(String url) {
		return request("GET", url, null);
	}

	public String httpPost(String url, String json) {
		return request("POST", url, json == null ? "" : json);
	}

	public String httpPut(String url, String json) {
		return request("PUT", url, json == null ? "" : json);
	}

	public String httpDelete(String url) {
		return request("DELETE", url, null);
	}

	private String request(String method, String url, String json) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(rewriteUrl(url)).openConnection();
			conn.setRequestMethod(method);
			conn.setConnectTimeout(CONNECT_TIMEOUT);
			conn.setReadTimeout(READ_TIMEOUT);
			conn.setUseCaches(false);
			conn.setRequestProperty("Accept", "application/json");
			if (json != null) {
				byte[] body = json.getBytes(StandardCharsets.UTF_8);
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
				conn.setFixedLengthStreamingMode(body.length);
				OutputStream out = conn.getOutputStream();
				try {
					out.write(body);
				} finally {
					out.close();
				}
			}
			int status = conn.getResponseCode();
			if (status < 200 || status >= 300) {
				return null;
			}
			InputStream in = conn.getInputStream();
			try {
				ByteArrayOutputStream buffer = new ByteArrayOutputStream();
				byte[] chunk = new byte[8192];
				for (int n; (n = in.read(chunk)) > 0;) {
					buffer.write(chunk, 0, n);
				}
				return new String(buffer.toByteArray(), StandardCharsets.UTF_8);
			} finally {
				in.close();
			}
		} catch (Exception e) {
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
