/*
 * Loads the reward question for a user, with its answer choices, and delivers it to a delegate as
 * a one-element list of Additional. start stores the user id and calls execute. doInBackground
 * builds the query URL, downloads the JSON and parses it into mCommentList, and onPostExecute
 * reports onSuccess or onFailed on the UI thread. No cache is consulted, and an empty reply counts
 * as success with an empty list.
 */
package cn.telnolio.telnolio.task.api.task;

import android.content.Context;
import android.os.AsyncTask;

import cn.telnolio.telnolio.model.object.additional.Additional;
import cn.telnolio.telnolio.model.object.task.TaskAnswer;
import cn.telnolio.telnolio.task.common.AsyncTaskDelegate;
import cn.telnolio.telnolio.task.common.AsyncTaskResult;
import cn.telnolio.telnolio.util.network.connect.ConnectServer;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 获取任务问题列表AsyncTask--答题奖积分
 * 
 */
public class GetTaskQuestionTask extends
		AsyncTask<String, Void, AsyncTaskResult<List<Additional>>> {
	/**
	 * Stays empty when the server returns nothing, and becomes null only when parsing throws.
	 */
	private List<Additional> mCommentList = new ArrayList<Additional>();
	private AsyncTaskDelegate<List<Additional>> mDelegate;
	private Context mContext;
	private String URL = "";
    private String userId;
	private ConnectServer mServer = new ConnectServer();

	public GetTaskQuestionTask(AsyncTaskDelegate<List<Additional>> delegate) {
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
			URL = "http://api.example/api/Task/GetTaskQuestionByUserId" + "?userId=" + userId;
			String json = mServer.httpGet(URL);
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

	@SuppressWarnings("unused")
	private String parseJson(String jsonString) throws JSONException {

		String result = null;

		if (jsonString == null || jsonString.equals("")) {
			// Null or empty text is reported as "OK", so the delegate receives onSuccess with an
			// empty list rather than onFailed.
			result = "OK";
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
					JSONObject jsonObj = jsonRootObj.getJSONObject("AdditionalObject");
					// Id, Question and Integral are read in separate tries, so a missing one is
					// skipped and the others still load.
					try {
						data.Task.Id = jsonObj.getString("Id");
					} catch (Exception e) {
					}
					try {
						data.Task.Question = jsonObj.getString("Question");
					} catch (Exception e) {
					}
					try {
						data.Task.Integral = jsonObj.getString("Integral");
					} catch (Exception e) {
					}

					// 获取任务答案列表
					JSONArray jsonObjs = jsonObj.getJSONArray("TaskAnswers");
					for (int i = 0; i < jsonObjs.length(); i++) {
						// An entry that is not a JSON object makes this cast throw, which fails
						// the whole parse. A missing key inside an entry only leaves that one
						// field unset.
						JSONObject jsonObj1 = (JSONObject) jsonObjs.opt(i);
						TaskAnswer itemObj = new TaskAnswer();
						try {
							itemObj.Id = jsonObj1.getString("Id");
						} catch (Exception e) {
						}
						try {
							itemObj.Answer = jsonObj1.getString("Answer");
						} catch (Exception e) {
						}

						try {
							itemObj.QuestionId = jsonObj1.getString("QuestionId");
						} catch (Exception e) {
						}
						data.Task.TaskAnswers.add(itemObj);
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
