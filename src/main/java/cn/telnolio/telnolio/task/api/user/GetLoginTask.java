/*
 * Logs a user in with a name and password through a GET request, then records the outcome in
 * shared preferences and passes it to a delegate. doInBackground encodes both credentials into the
 * query. parseJson reads the response envelope and the user id carried in AdditionalObject, then
 * saves that id, or "0" when the login is rejected. onPostExecute routes the result.
 */
package cn.telnolio.telnolio.task.api.user;

import android.content.Context;
import android.os.AsyncTask;

import cn.telnolio.telnolio.db.sp.DBSP;
import cn.telnolio.telnolio.db.sqlite.DBAdapter;
import cn.telnolio.telnolio.model.object.additional.Additional;
import cn.telnolio.telnolio.task.common.AsyncTaskDelegate;
import cn.telnolio.telnolio.task.common.AsyncTaskResult;
import cn.telnolio.telnolio.util.network.connect.ConnectServer;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class GetLoginTask extends
		AsyncTask<String, Void, AsyncTaskResult<List<Additional>>> {

	private AsyncTaskDelegate<List<Additional>> mDelegate;
	private DBAdapter mDB;
	private Context mContext;

	private List<Additional> mCommentList = new ArrayList<Additional>();

	private String URL = "";
	private String userName = "";
	private String passWord = "";

	private ConnectServer mServer = new ConnectServer();

	public GetLoginTask(AsyncTaskDelegate<List<Additional>> delegate) {
		mDelegate = delegate;
	}

	@Override
	protected void onPreExecute() {
		mDelegate.willStart(this);
	}

	public void start(DBAdapter aDB, Context ctx, String a_userName,
			String a_passWord) {
		mDB = aDB;
		mContext = ctx;
		userName = a_userName;
		passWord = a_passWord;

		execute();
	}

	@Override
	protected AsyncTaskResult<List<Additional>> doInBackground(String... params) {
		String err = null;
		try {
			// Both values go through encode, so characters such as '&', '=' or spaces cannot split
			// the query.
			URL = "http://api.shop.example/api/User/GetLogin?userName="
					+ encode(userName) + "&passWord=" + encode(passWord);
			String json = mServer.httpGet(URL);
			err = parseJson(json);
			if (err != null) {
				return AsyncTaskResult.createNormalResult(mCommentList);
			} else {
				return AsyncTaskResult.createErrorResult(err, null);
			}
		} catch (JSONException e) {
			return AsyncTaskResult.createErrorResult(err, null);
		}
	}

	// Escapes a query parameter value so characters like '&' or '#' stay part of it
	private static String encode(String value) {
		// A null value is sent as the text "null", the same string plain concatenation would give.
		if (value == null) {
			return "null";
		}
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return value;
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

				// AdditionalObject is read as a string even on failure. If the key is missing,
				// getString throws and the task ends as an error without touching preferences.
				String UserId = jsonRootObj.getString("AdditionalObject");
				
				Additional data = new Additional();
				data.code = Code;
				data.isSuccess = IsSuccess;
				data.message = Message;
				data.User.UserId = UserId;

				mCommentList.add(data);
				// The stored id is overwritten on every parsed reply, so a failed login replaces
				// any earlier id with "0".
				if (IsSuccess) {
					DBSP.saveUserIdSpData(mContext, UserId);
				} else {
					DBSP.saveUserIdSpData(mContext, "0");
				}
				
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
