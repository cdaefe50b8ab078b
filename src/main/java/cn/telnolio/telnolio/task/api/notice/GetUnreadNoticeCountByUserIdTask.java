/*
 * Fetches the unread-count URL for the user id stored by start, passes the reply through the
 * DBAdapter cache call and parses it into one Additional. parseJson returns "OK" on success and
 * null for empty or malformed input, which doInBackground turns into an error result with null
 * message and throwable; the delegate is then told on the UI thread.
 */
package cn.telnolio.telnolio.task.api.notice;

import android.content.Context;
import android.os.AsyncTask;

import cn.telnolio.telnolio.db.sqlite.DBAdapter;
import cn.telnolio.telnolio.model.object.additional.Additional;
import cn.telnolio.telnolio.task.common.AsyncTaskDelegate;
import cn.telnolio.telnolio.task.common.AsyncTaskResult;
import cn.telnolio.telnolio.util.common.UTIL;
import cn.telnolio.telnolio.util.network.connect.ConnectServer;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches the number of unread notices of one user. The count comes back as text in
 * AdditionalObject of the one-element list.
 */
public class GetUnreadNoticeCountByUserIdTask extends AsyncTask<String, Void, AsyncTaskResult<List<Additional>>> {
	private AsyncTaskDelegate<List<Additional>> mDelegate;
	private List<Additional> mCommentList = new ArrayList<Additional>();
	private String URL = "";
	private String userId = "";
	private ConnectServer mServer = new ConnectServer();
	private DBAdapter mDB;
	private Context mContext;

	public GetUnreadNoticeCountByUserIdTask(AsyncTaskDelegate<List<Additional>> delegate) {
		mDelegate = delegate;
	}

	@Override
	protected void onPreExecute() {
		mDelegate.willStart(this);
	}

	/**
	 * Use this instead of execute, because doInBackground takes its input from the fields set
	 * here; each instance can run only once.
	 */
	public void start(DBAdapter aDB, Context ctx, final String a_userId) {
		mDB = aDB;
		mContext = ctx;
		userId = a_userId;
		execute();
	}

	@Override
	protected AsyncTaskResult<List<Additional>> doInBackground(String... params) {
		URL = "http://api.shop.example/api/Notice/GetUnreadNoticeCountByUserId?userId=" + userId;
		String json = mServer.httpGet(URL);
		json = mDB.GetCacheJsonWhenGetNullFromServer(URL, json);
		String err = parseJson(json);
		if (err != null) {
			return AsyncTaskResult.createNormalResult(mCommentList);
		} else {
			return AsyncTaskResult.createErrorResult(err, null);
		}
	}

	@Override
	protected void onPostExecute(AsyncTaskResult<List<Additional>> result) {
		if (result.isError()) {
			mDelegate.onFailed(this, result.getThrowable(), result.getErrorMsg());
		} else {
			mDelegate.onSuccess(this, result.getContent());
		}
	}

	private String parseJson(String jsonString) {
		try {
			if (jsonString != null && !jsonString.equals("")) {
				JSONObject jsonRootObj = new JSONObject(jsonString);
				Additional data = new Additional();
				data.code = jsonRootObj.getInt("Code");
				data.message = jsonRootObj.getString("Message");
				data.isSuccess = jsonRootObj.getBoolean("IsSuccess");
				// getString also accepts a number and returns its text, so a count of 3 arrives as
				// "3"; a missing key throws and ends as an error.
				data.AdditionalObject = jsonRootObj.getString("AdditionalObject");
				mCommentList.add(data);
				return "OK";
			}
			return null;
		} catch (JSONException e) {
			// On malformed JSON the record keyed by the MD5 of this URL is deleted and the list
			// dropped before the error result is built.
			mDB.deleteTableJsonCacheRecord(UTIL.MD5(URL));
			mCommentList = null;
			return null;
		}
	}
}
