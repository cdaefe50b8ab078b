/*
 * Posts a user id, video id and points to the task user-video endpoint and reports the server's
 * reply to a delegate. start stores the three values and calls execute. doInBackground wraps them
 * in a CreatTaskUserVideoContext, posts its RPC parameters and parses the reply into a one-element
 * list of Additional carrying Code, Message and IsSuccess. onPostExecute passes that list to
 * onSuccess or onFailed on the UI thread.
 */
package cn.telnolio.telnolio.task.api.task;

import android.content.Context;
import android.os.AsyncTask;

import cn.telnolio.telnolio.model.context.CreatTaskUserVideoContext;
import cn.telnolio.telnolio.model.object.additional.Additional;
import cn.telnolio.telnolio.task.common.AsyncTaskDelegate;
import cn.telnolio.telnolio.task.common.AsyncTaskResult;
import cn.telnolio.telnolio.util.network.connect.ConnectServer;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 提交用户视频观看记录AsyncTask--任务视频
 * 
 */
public class PostCreatTaskUserVideoTask extends AsyncTask<String, Void, AsyncTaskResult<List<Additional>>> {
	private List<Additional> mCommentList = new ArrayList<Additional>();
	private AsyncTaskDelegate<List<Additional>> mDelegate;
	private Context mContext;
	private String URL = "";
	private ConnectServer mServer = new ConnectServer();

	private String UserId;
	private String VideoId;
	private String Integral; // 积分

	public PostCreatTaskUserVideoTask(AsyncTaskDelegate<List<Additional>> delegate) {
		mDelegate = delegate;
	}

	@Override
	protected void onPreExecute() {
		mDelegate.willStart(this);
	}

	/**
	 * Each instance can run only once, since AsyncTask rejects a second execute, so a new task is
	 * needed per submission.
	 */
	public void start(Context ctx, String UserId, String VideoId, String Integral) {
		this.mContext = ctx;
		this.UserId = UserId;
		this.VideoId = VideoId;
		this.Integral = Integral;
		this.execute();
	}

	@Override
	protected AsyncTaskResult<List<Additional>> doInBackground(String... params) {
		String result = null;
		URL = "http://api.example/api/Task/CreatTaskUserVideo";
		CreatTaskUserVideoContext doCreatTaskUserVideoContext = new CreatTaskUserVideoContext(UserId, VideoId, Integral);
		String jsonString = mServer.httpPost(URL, doCreatTaskUserVideoContext.getRpcParam());
		result = parseJson(jsonString);

		AsyncTaskResult<List<Additional>> asyncTaskResult;
		// IsSuccess false still gives a normal result. Only a null, empty or malformed reply
		// becomes an error, built from null arguments.
		if (result != null) {
			asyncTaskResult = AsyncTaskResult.createNormalResult(mCommentList);
		} else {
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

	private String parseJson(String jsonString) {

		String result = null;

		// Null or empty text yields null, and so an error result rather than an empty list.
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
				mCommentList.add(data);
				result = "OK";
			} catch (JSONException e) {
				mCommentList = null;
			}
		}
		return result;
	}
}
