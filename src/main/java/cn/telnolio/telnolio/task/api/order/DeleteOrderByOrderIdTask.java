/*
 * Sends an HTTP DELETE for the order id stored by start and parses the reply into one Additional.
 * Unlike the notice tasks it has no cache step, so a null or empty reply goes straight to an error
 * result. parseJson returns "OK" on success and null otherwise, and doInBackground turns null into
 * an error with null message and throwable.
 */
package cn.telnolio.telnolio.task.api.order;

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

/**
 * Sends a DELETE that cancels one order and hands the server's reply to the delegate as a
 * one-element list of Additional.
 */
public class DeleteOrderByOrderIdTask extends AsyncTask<String, Void, AsyncTaskResult<List<Additional>>> {
	private AsyncTaskDelegate<List<Additional>> mDelegate;
	private List<Additional> mCommentList = new ArrayList<Additional>();
	private String URL = "";
	private String OrderId = "";
	private ConnectServer mServer = new ConnectServer();
	private Context mContext;

	public DeleteOrderByOrderIdTask(AsyncTaskDelegate<List<Additional>> depositDelegate) {
		mDelegate = depositDelegate;
	}

	@Override
	protected void onPreExecute() {
		mDelegate.willStart(this);
	}

	/**
	 * Inputs come from these fields, not from execute params, so call start rather than execute,
	 * once per instance.
	 */
	public void start(Context ctx, final String a_OrderId) {
		mContext = ctx;
		OrderId = a_OrderId;
		execute();
	}

	@Override
	protected AsyncTaskResult<List<Additional>> doInBackground(String... params) {
		AsyncTaskResult<List<Additional>> result = null;
		URL = "http://api.example/api/Order/" + OrderId;
		String jsonString = mServer.httpDelete(URL);
		String err = parseJson(jsonString);
		if (err != null) {
			result = AsyncTaskResult.createNormalResult(mCommentList);
		} else {
			result = AsyncTaskResult.createErrorResult(err, null);
		}
		return result;
	}

	@Override
	protected void onPostExecute(AsyncTaskResult<List<Additional>> result) {
		if (result.isError())
			mDelegate.onFailed(this, result.getThrowable(), result.getErrorMsg());
		else
			mDelegate.onSuccess(this, result.getContent());
	}

	private String parseJson(String jsonString) {
		String err = null;
		if (jsonString != null && !jsonString.equals("")) {
			try {
				JSONObject jsonRootObj = new JSONObject(jsonString);
				Additional data = new Additional();
				// Code, Message and IsSuccess are required, and a missing one throws into the
				// catch; IsSuccess false still counts as "OK", so callers must check isSuccess.
				data.code = jsonRootObj.getInt("Code");
				data.message = jsonRootObj.getString("Message");
				data.isSuccess = jsonRootObj.getBoolean("IsSuccess");
				// optString gives "" when AdditionalObject is absent, so this key alone never
				// fails the parse.
				data.AdditionalObject = jsonRootObj.optString("AdditionalObject");
				mCommentList.add(data);
				err = "OK";
			} catch (JSONException e) {
				mCommentList = null;
				err = null;
			}
		} else {
			err = null;
		}
		return err;
	}
}
