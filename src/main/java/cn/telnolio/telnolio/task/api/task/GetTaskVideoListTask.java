/*
 * Fetches a user's task videos in the background and delivers them to a delegate as a one-element
 * list of Additional whose Task.TaskVideoList holds only entries not yet pushed. start stores the
 * user id and calls execute. doInBackground downloads the JSON, parses it into mCommentList, logs
 * the raw reply and builds a normal or error result. onPostExecute passes that result to onSuccess
 * or onFailed on the UI thread. Null, empty or malformed replies end as errors.
 */
package cn.telnolio.telnolio.task.api.task;

import android.content.Context;
import android.os.AsyncTask;

import cn.telnolio.telnolio.model.object.additional.Additional;
import cn.telnolio.telnolio.model.object.task.TaskVideo;
import cn.telnolio.telnolio.task.common.AsyncTaskDelegate;
import cn.telnolio.telnolio.task.common.AsyncTaskResult;
import cn.telnolio.telnolio.util.network.connect.ConnectServer;
import cn.telnolio.telnolio.util.others.Logger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 获取视频列表AsyncTask
 * 
 */
public class GetTaskVideoListTask extends AsyncTask<String, Void, AsyncTaskResult<List<Additional>>> {
	private static final String TAG = "GetTaskVideoListTask";
	private List<Additional> mCommentList = new ArrayList<Additional>();
	private AsyncTaskDelegate<List<Additional>> mDelegate;
	private Context mContext;
	private String URL = "";
	private String userId;
	private ConnectServer mServer = new ConnectServer();

	public GetTaskVideoListTask(AsyncTaskDelegate<List<Additional>> delegate) {
		mDelegate = delegate;
	}

	@Override
	protected void onPreExecute() {
		mDelegate.willStart(this);
	}

	public void start(Context ctx, String a_userId) {
		this.mContext = ctx;
		this.userId = a_userId;
		this.execute();
	}

	@Override
	protected AsyncTaskResult<List<Additional>> doInBackground(String... params) {
		String result = null;
		AsyncTaskResult<List<Additional>> asyncTaskResult;
		try {
			URL = "http://api.example/api/Task/GetTaskVideoList"+"?userId=" + userId;
			String json = mServer.httpGet(URL);
			result = parseJson(json);
			// The reply is logged after parsing, so the raw text appears in the log even when it
			// failed to parse.
			Logger.d(TAG, "json=" + json);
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

	@SuppressWarnings("unused")
	private String parseJson(String jsonString) throws JSONException {

		String result = null;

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
					// 获取任务视频列表，只保留未推送的视频
					JSONArray jsonObjs = jsonRootObj.getJSONArray("AdditionalObject");
					for (int i = 0; i < jsonObjs.length(); i++) {
						JSONObject jsonObj1 = (JSONObject) jsonObjs.opt(i);
						TaskVideo itemObj = new TaskVideo();
						// All seven fields share one try, so the first missing key stops every
						// read after it. For example, an entry lacking Integral never gets IsPush,
						// StartTime, EndTime or CreateTime set, and the filter below sees IsPush's
						// initial value.
						try {
							itemObj.Id = jsonObj1.getString("Id");
							itemObj.VideoUrl = jsonObj1.getString("VideoUrl");
							itemObj.Integral = jsonObj1.getString("Integral");
							itemObj.IsPush = jsonObj1.getBoolean("IsPush");
							itemObj.StartTime = jsonObj1.getString("StartTime");
							itemObj.EndTime = jsonObj1.getString("EndTime");
							itemObj.CreateTime = jsonObj1.getString("CreateTime");
						} catch (Exception e) {
						}
						// Entries the server marks as already pushed are dropped. With three
						// entries of which one has IsPush true, the list ends with two.
						if (!itemObj.IsPush) {
							data.Task.TaskVideoList.add(itemObj);
						}
					}
				}

				mCommentList.add(data);
				result = "OK";
			} catch (Exception e) {
				mCommentList = null;
			}
		}
		return result;
	}
}
