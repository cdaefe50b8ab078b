/*
 * Builds the notice-list URL from the user id, page index and page size stored by start, then
 * fetches it on a background thread. The reply goes through the DBAdapter cache call and is parsed
 * into one Additional that holds the notice items. parseJson returns "OK" on success and null for
 * empty or malformed input, which doInBackground turns into an error result with null message and
 * throwable. The delegate hears willStart before the fetch and onSuccess or onFailed after it.
 */
package cn.telnolio.telnolio.task.api.notice;

import android.content.Context;
import android.os.AsyncTask;

import cn.telnolio.telnolio.db.sqlite.DBAdapter;
import cn.telnolio.telnolio.model.object.additional.Additional;
import cn.telnolio.telnolio.model.object.notice.Notice;
import cn.telnolio.telnolio.task.common.AsyncTaskDelegate;
import cn.telnolio.telnolio.task.common.AsyncTaskResult;
import cn.telnolio.telnolio.util.common.UTIL;
import cn.telnolio.telnolio.util.network.connect.ConnectServer;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches one page of a user's notices into NoticeList and TotalPages of the one-element list.
 */
public class GetNoticeListByUserIdTask extends AsyncTask<String, Void, AsyncTaskResult<List<Additional>>> {
	private AsyncTaskDelegate<List<Additional>> mDelegate;
	private List<Additional> mCommentList = new ArrayList<Additional>();
	private String URL = "";
	private String userId = "";
	private int pageIndex = 0;
	private int pageSize = 0;
	private ConnectServer mServer = new ConnectServer();
	private DBAdapter mDB;
	private Context mContext;

	public GetNoticeListByUserIdTask(AsyncTaskDelegate<List<Additional>> delegate) {
		mDelegate = delegate;
	}

	@Override
	protected void onPreExecute() {
		mDelegate.willStart(this);
	}

	/**
	 * Call this instead of execute, since doInBackground reads these fields and gets no params; an
	 * AsyncTask runs only once, so each fetch needs a new instance.
	 */
	public void start(DBAdapter aDB, Context ctx, final String a_userId, final int a_pageIndex, final int a_pageSize) {
		mDB = aDB;
		mContext = ctx;
		userId = a_userId;
		pageIndex = a_pageIndex;
		pageSize = a_pageSize;
		execute();
	}

	@Override
	protected AsyncTaskResult<List<Additional>> doInBackground(String... params) {
		URL = "http://api.shop.example/api/Notice/GetNoticeListByUserId?userId=" + userId + "&pageIndex="
				+ pageIndex + "&pageSize=" + pageSize;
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

				// A reply whose IsSuccess is false still returns "OK" and reaches onSuccess with
				// only code, message and the flag set, so callers must check isSuccess.
				if (data.isSuccess) {
					// getJSONObject throws when AdditionalObject is missing or not an object,
					// which ends in the JSONException branch as an error.
					JSONObject jsonObj = jsonRootObj.getJSONObject("AdditionalObject");
					// The list carries its own success flag and message.
					try {
						// Each of these three reads keeps the top-level value when its key is
						// missing or of the wrong type, because the exception is swallowed.
						data.isSuccess = jsonObj.getBoolean("IsSuccess");
					} catch (Exception e) {
					}
					try {
						data.message = jsonObj.getString("Message");
					} catch (Exception e) {
					}
					try {
						data.TotalPages = jsonObj.getInt("TotalPages");
					} catch (Exception e) {
					}
					JSONArray jsonObjs = jsonObj.optJSONArray("NoticeList");
					// A missing NoticeList gives null and leaves the list empty; missing item
					// fields fall back to "" or false.
					for (int i = 0; jsonObjs != null && i < jsonObjs.length(); i++) {
						JSONObject jsonObj1 = jsonObjs.getJSONObject(i);
						Notice itemObj = new Notice();
						itemObj.Id = jsonObj1.optString("Id");
						itemObj.UserId = jsonObj1.optString("UserId");
						itemObj.Message = jsonObj1.optString("Message");
						itemObj.CreateTime = jsonObj1.optString("CreateTime");
						itemObj.IsSee = jsonObj1.optBoolean("IsSee");
						data.NoticeList.add(itemObj);
					}
				}
				mCommentList.add(data);
				return "OK";
			}
			return null;
		} catch (JSONException e) {
			// The deleted record is keyed by the MD5 of the exact request URL, so the key differs
			// for each user, page index and page size.
			mDB.deleteTableJsonCacheRecord(UTIL.MD5(URL));
			mCommentList = null;
			return null;
		}
	}
}
