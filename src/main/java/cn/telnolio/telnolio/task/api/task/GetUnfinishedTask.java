/*
 * Fetches a user's unfinished task count and the points still available from those tasks, and
 * hands both to a delegate as a one-element list of Additional. start must receive the DB adapter,
 * since doInBackground passes the server reply and URL through it before parsing. onPostExecute
 * then calls onSuccess or onFailed on the UI thread. A reply with IsSuccess false is still a
 * normal result, so callers check data.isSuccess.
 */
package cn.telnolio.telnolio.task.api.task;

import android.content.Context;
import android.os.AsyncTask;

import cn.telnolio.telnolio.db.sqlite.DBAdapter;
import cn.telnolio.telnolio.model.object.additional.Additional;
import cn.telnolio.telnolio.task.common.AsyncTaskDelegate;
import cn.telnolio.telnolio.task.common.AsyncTaskResult;
import cn.telnolio.telnolio.util.network.connect.ConnectServer;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 获取积分和未完成任务
 * 
 */
public class GetUnfinishedTask extends
		AsyncTask<String, Void, AsyncTaskResult<List<Additional>>> {
	private List<Additional> mCommentList = new ArrayList<Additional>();
	private AsyncTaskDelegate<List<Additional>> mDelegate;
	private Context mContext;
	private DBAdapter mDB;
	private String URL = "";
	private String userId;
	private ConnectServer mServer = new ConnectServer();
	

	public GetUnfinishedTask(AsyncTaskDelegate<List<Additional>> delegate) {
		mDelegate = delegate;
	}

	@Override
	protected void onPreExecute() {
		mDelegate.willStart(this);
	}

	public void start(DBAdapter aDB, Context ctx, String a_userId) {
		this.mDB = aDB;
		this.mContext = ctx;
		this.userId = a_userId;
		this.execute();
	}

	@Override
	protected AsyncTaskResult<List<Additional>> doInBackground(String... params) {
		String result = null;
		AsyncTaskResult<List<Additional>> asyncTaskResult;
		try {
			URL = "http://api.example/api/Task/GetUnfinishedTask" + "?userId=" + userId;
			String json = mServer.httpGet(URL);
			// Whatever the DB adapter returns for this URL and reply replaces the downloaded text
			// before it is parsed.
			json = mDB.GetCacheJsonWhenGetNullFromServer(URL, json);
			result = parseJson(json);

			if (result != null) {
				asyncTaskResult = AsyncTaskResult.createNormalResult(mCommentList);
			} else {
				asyncTaskResult = AsyncTaskResult.createErrorResult(result, null);
			}
		} catch (JSONException ex) {
			asyncTaskResult = AsyncTaskResult.createErrorResult(result, null);
		}
		return asyncTaskResult;
	}

	@Override
	protected void onPostExecute(AsyncTaskResult<List<Additional>> result) {
		if (result.isError()) {
			mDelegate.onFailed(this, result.getThrowable(), result.getErrorMsg());
		} else {
			mDelegate.onSuccess(this, result.getContent());
		}
	}

	private String parseJson(String jsonString) throws JSONException {

		String result = null;

		// Null or empty text, including a null returned by the adapter, yields null and so an
		// error result.
		if (jsonString == null || jsonString.equals("")) {
			result = null;
		} else {
			try {
				// Parse result
				JSONObject jsonRootObj = new JSONObject(jsonString);

				// Get the element of type
				int Code = jsonRootObj.getInt("Code");
				String Message = jsonRootObj.getString("Message");
				boolean IsSuccess = jsonRootObj.getBoolean("IsSuccess");
				Additional data = new Additional();
				data.code = Code;
				data.isSuccess = IsSuccess;
				data.message = Message;
				if (IsSuccess) {
					// 获取积分和未完成任务
					JSONObject jsonObj = jsonRootObj.getJSONObject("AdditionalObject");
					// Each count has its own try, so a missing value keeps the Task default
					// without failing the parse. A missing AdditionalObject, by contrast, throws
					// to the outer catch.
					try {
						data.Task.UnfinishedTaskCount = jsonObj.getInt("UnfinishedTaskCount");
					} catch (Exception e) {
					}
					
					try {
						data.Task.UnfinishedTaskIntegral = jsonObj.getInt("UnfinishedTaskIntegral");
					} catch (Exception e) {
					}
				}

				mCommentList.add(data);
				result = "OK";
			} catch (Exception e) {
				// No cache record is removed on failure. The list is discarded and result stays
				// null, which produces an error result.
				mCommentList = null;
			}
		}
		return result;
	}
}
