/*
 * Sends the app's current version string to the server and passes the returned version record to a
 * delegate. start stores the version and executes the task. doInBackground issues a GET, and
 * parseJson builds one Additional from the Code/Message/IsSuccess envelope plus, on success, the
 * AppVersion fields. onPostExecute then routes the result to onSuccess or onFailed on the UI
 * thread.
 */
package cn.telnolio.telnolio.task.api.user;

import android.content.Context;
import android.os.AsyncTask;

import cn.telnolio.telnolio.model.object.additional.Additional;
import cn.telnolio.telnolio.task.common.AsyncTaskDelegate;
import cn.telnolio.telnolio.task.common.AsyncTaskResult;
import cn.telnolio.telnolio.util.network.connect.ConnectServer;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class GetAppVersionTask extends
		AsyncTask<String, Void, AsyncTaskResult<List<Additional>>> {

	private AsyncTaskDelegate<List<Additional>> mDelegate;
	private Context mContext;

	private List<Additional> mCommentList = new ArrayList<Additional>();

	private String URL = "";
	private String version = "";

	private ConnectServer mServer = new ConnectServer();

	public GetAppVersionTask(AsyncTaskDelegate<List<Additional>> delegate) {
		mDelegate = delegate;
	}

	@Override
	protected void onPreExecute() {
		mDelegate.willStart(this);
	}

	public void start(Context ctx, String a_version) {
		mContext = ctx;
		version = a_version;

		execute();
	}

	@Override
	protected AsyncTaskResult<List<Additional>> doInBackground(String... params) {
		String err = null;
		try {
			// The version is appended without URL encoding, so characters such as '&' or spaces in
			// it would change the query.
			URL = "http://api.shop.example/api/AppVersion?version="
					+ version;
			String json = mServer.httpGet(URL);
			err = parseJson(json);
			// A non-null value means parseJson returned "OK" and filled mCommentList.
			if (err != null) {
				return AsyncTaskResult.createNormalResult(mCommentList);
			} else {
				return AsyncTaskResult.createErrorResult(err, null);
			}
		} catch (JSONException e) {
			return AsyncTaskResult.createErrorResult(err, null);
		}
	}

	@Override
	protected void onPostExecute(AsyncTaskResult<List<Additional>> result) {
		if (result.isError()) {
			mDelegate.onFailed(this, result.getThrowable(),
					result.getErrorMsg());
		} else {
			mDelegate.onSuccess(this, result.getContent());
		}
	}

	private String parseJson(String jsonString) throws JSONException {
		try {
			if (jsonString != null && !jsonString.equals("")) {
				JSONObject jsonRootObj = new JSONObject(jsonString);
				int Code = jsonRootObj.getInt("Code");
				String Message = jsonRootObj.getString("Message");
				boolean IsSuccess = jsonRootObj.getBoolean("IsSuccess");
				
				Additional data = new Additional();
				data.code = Code;
				data.isSuccess = IsSuccess;
				data.message = Message;
				
				// AdditionalObject is read only when IsSuccess is true. If it is absent,
				// getJSONObject throws, the outer catch clears the list, and the task fails.
				if (IsSuccess) {
					//AdditionalObject对象
					JSONObject jsonObj = jsonRootObj.getJSONObject("AdditionalObject");
					// Each field has its own try, so a missing VersionNum, DownloadAddress or
					// CreateTime leaves only that field at its default.
					try {
						data.AppVersion.VersionNum = jsonObj.getString("VersionNum");
					} catch(Exception e) { }
					try {
						data.AppVersion.DownloadAddress = jsonObj.getString("DownloadAddress");
					} catch(Exception e) { }
					try {
						data.AppVersion.CreateTime = jsonObj.getString("CreateTime");
					} catch(Exception e) { }
				}
				
				mCommentList.add(data);
				return "OK";

			} else {
				return null;
			}
		} catch (Exception e) {
			mCommentList = null;
			return null;
		}
	}
}
