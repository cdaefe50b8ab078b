/*
 * Sends an HTTP DELETE that cancels a user's attention on one gift, then reports the outcome to a
 * delegate. start stores the ids and runs the task. doInBackground builds the request, parseJson
 * turns the reply into one Additional, and onPostExecute passes either that list or an error to
 * the delegate on the UI thread.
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

public class DeleteCancelGiftAttentionTask extends
		AsyncTask<String, Void, AsyncTaskResult<List<Additional>>> {

	private AsyncTaskDelegate<List<Additional>> mDelegate;
	private Context mContext;

	/**
	 * parseJson adds exactly one entry here on success. It sets the field to null when the reply
	 * cannot be parsed, which happens only on the error path.
	 */
	private List<Additional> mCommentList = new ArrayList<Additional>();

	private String URL = "";
	private String userId, giftId;

	private ConnectServer mServer = new ConnectServer();

	public DeleteCancelGiftAttentionTask(AsyncTaskDelegate<List<Additional>> delegate) {
		mDelegate = delegate;
	}

	@Override
	protected void onPreExecute() {
		mDelegate.willStart(this);
	}

	/**
	 * The gift id comes first, then the user id. An AsyncTask instance can be executed only once,
	 * so each request needs a new task.
	 */
	public void start(Context ctx, String a_giftId, String a_userId) {
		mContext = ctx;
		userId = a_userId;
		giftId = a_giftId;

		execute();
	}

	@Override
	protected AsyncTaskResult<List<Additional>> doInBackground(String... params) {
		String err = null;
		try {
			URL = "http://api.shop.example/api/User/CancelGiftAttention?giftId="
					+ giftId + "&userId=" + userId;
			String json = mServer.httpDelete(URL);
			err = parseJson(json);
			// parseJson returns "OK" on success and null otherwise, so a non-null value means
			// success. On the other branch the error result carries a null message.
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
				// The reply carries no gift data, so the requested gift id is copied in to let the
				// delegate tell which gift was affected.
				data.GiftDetail.GiftId = giftId;

				mCommentList.add(data);
				return "OK";

			} else {
				return null;
			}
		} catch (JSONException e) {
			mCommentList = null;
			return null;
		}
	}
}
