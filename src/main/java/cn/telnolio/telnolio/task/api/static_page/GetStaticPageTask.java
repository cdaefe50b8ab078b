/*
 * Fetches one static page of a given type in the background and hands it to a delegate as a
 * one-element list of Additional. start stores the DB adapter and type, then calls execute.
 * doInBackground downloads the JSON, passes it through the DB adapter together with the URL, and
 * parses the result into mCommentList. onPostExecute then reports onSuccess or onFailed on the UI
 * thread. A reply with IsSuccess false still succeeds, carrying only code, message and flag.
 */
package cn.telnolio.telnolio.task.api.static_page;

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
 * 根据Type获取静态页AsyncTask
 */
public class GetStaticPageTask extends AsyncTask<String, Void, AsyncTaskResult<List<Additional>>>
{
	private List<Additional> mCommentList = new ArrayList<Additional>();
	private AsyncTaskDelegate<List<Additional>> mDelegate;
	private Context mContext;
	private DBAdapter mDB;
	private String URL = "";
	private String TYPE = "";
	private ConnectServer mServer = new ConnectServer();
	
	public GetStaticPageTask(AsyncTaskDelegate<List<Additional>> delegate) {
		mDelegate = delegate;
	}
	
	@Override
	protected void onPreExecute() {
		mDelegate.willStart(this);
	}

	public void start(DBAdapter aDB, Context ctx, String type){
		this.mDB = aDB; 
		this.mContext = ctx; 
		this.TYPE = type;
		this.execute();
	}
	
	@Override
	protected AsyncTaskResult<List<Additional>> doInBackground(String... params) {
		String result = null;
		AsyncTaskResult<List<Additional>> asyncTaskResult;
		try {
			// URL is kept in a field because parseJson reuses it to find the cache record to
			// delete, so it must be set before parsing.
			URL = "http://api.example/api/StaticPage?type="+TYPE;
			String json = mServer.httpGet(URL);
			json = mDB.GetCacheJsonWhenGetNullFromServer(URL, json);
			result = parseJson(json);
			
			// A null from parseJson covers both an empty reply and malformed JSON. Either one
			// becomes an error result built from null arguments.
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

				if (IsSuccess) {
					JSONObject jsonObj = jsonRootObj
							.getJSONObject("AdditionalObject");

					// Each page field has its own try and defaults to an empty string, so a
					// missing Content, Id or Title does not fail the parse.
					String Content = "";
					try {
						Content = jsonObj.getString("Content");
					} catch (Exception e) {
					}

					String Id = "";
					try {
						Id = jsonObj.getString("Id");
					} catch (Exception e) {
					}
					String Title = "";
					try {
						Title = jsonObj
								.getString("Title");
					} catch (Exception e) {
					}

					Additional data = new Additional();
					data.StaticPage.Content = Content;
					data.StaticPage.Id = Id;
					data.StaticPage.Title = Title;
					data.code = Code;
					data.isSuccess = IsSuccess;
					data.message = Message;
					mCommentList.add(data);
				} else {
					Additional data = new Additional();
					data.code = Code;
					data.isSuccess = IsSuccess;
					data.message = Message;
					mCommentList.add(data);
				}

				result = "OK";
			} catch (JSONException e) {
				// Missing Code, Message, IsSuccess or AdditionalObject, or text that does not
				// parse, lands here. The cache record keyed by the MD5 of URL is removed and the
				// list is discarded, leaving result null.
				mDB.deleteTableJsonCacheRecord(UTIL.MD5(URL));
				mCommentList = null;
			}
		}
		return result;
	}
}
