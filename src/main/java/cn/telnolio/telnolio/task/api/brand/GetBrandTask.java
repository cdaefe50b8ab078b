/*
 * Fetches one page of the brand list off the UI thread and passes it to a delegate. The caller
 * creates the task with a delegate, then calls start, which stores the database adapter and paging
 * values and runs execute. onPreExecute calls willStart. doInBackground builds the URL, fetches
 * the body, passes it through the adapter's cache lookup and parses it. onPostExecute sends the
 * outcome to onSuccess or onFailed. The parsed page is a single Additional held in mCommentList.
 */
package cn.telnolio.telnolio.task.api.brand;

import android.content.Context;
import android.os.AsyncTask;

import cn.telnolio.telnolio.db.sqlite.DBAdapter;
import cn.telnolio.telnolio.model.object.additional.Additional;
import cn.telnolio.telnolio.model.object.brand.Brand;
import cn.telnolio.telnolio.task.common.AsyncTaskDelegate;
import cn.telnolio.telnolio.task.common.AsyncTaskResult;
import cn.telnolio.telnolio.util.common.UTIL;
import cn.telnolio.telnolio.util.network.connect.ConnectServer;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetBrandTask extends
        AsyncTask<String, Void, AsyncTaskResult<List<Additional>>> {

	/**
	 * Holds one Additional after a successful parse; it is set to null when parsing fails, so it
	 * only matters on the success path.
	 */
	private List<Additional> mCommentList = new ArrayList<Additional>();
	private AsyncTaskDelegate<List<Additional>> mDelegate;
	private Context mContext;
	private DBAdapter mDB;
	/**
	 * Assigned in doInBackground before parsing and read again by parseJson's failure path, so it
	 * must be built first.
	 */
	private String URL = "";
	private int pageIndex = 0;
	private int pageSize = 0;
	
	private ConnectServer mServer = new ConnectServer();

	public GetBrandTask(AsyncTaskDelegate<List<Additional>> delegate) {
		this.mDelegate = delegate;
	}

	protected void onPreExecute() {
		this.mDelegate.willStart(this);
	}
	
	/**
	 * Android runs a task instance only once, so each page request needs a new GetBrandTask,
	 * started from the UI thread.
	 */
	public void start(DBAdapter aDB , Context ctx, int a_pageIndex, int a_pageSize) {
		this.mDB = aDB;
		this.mContext = ctx;
		this.pageIndex = a_pageIndex;
		this.pageSize = a_pageSize;
		execute();
	}

	@Override
	protected AsyncTaskResult<List<Additional>> doInBackground(
			String... params) {
		String err = null;

		try {
			// For example, pageIndex 1 and pageSize 20 give the query ?pageIndex=1&pageSize=20.
			URL = "http://api2.giftshop.example/api/Brand/GetBrandList?pageIndex=" + pageIndex + "&pageSize=" + pageSize;
			String json = mServer.httpGet(URL);
			json = mDB.GetCacheJsonWhenGetNullFromServer(URL, json);
			err = parseJson(json);
			AsyncTaskResult<List<Additional>> res = null;
			// parseJson returns "OK" when it parsed a body and null otherwise, so a non-null value
			// selects the normal result.
			if (err != null) {
				res = AsyncTaskResult
						.createNormalResult(this.mCommentList);
				return res;
			} else {
				return AsyncTaskResult.createErrorResult(err,
						null);
			}

		} catch (JSONException e) {
			return AsyncTaskResult.createErrorResult(err,
					null);
		}
	}

	@Override
	protected void onPostExecute(AsyncTaskResult<List<Additional>> result) {

		if (result.isError()) {
			this.mDelegate.onFailed(this, result.getThrowable(),
					result.getErrorMsg());
		} else {
			this.mDelegate.onSuccess(this, result.getContent());
		}
	}

	private String parseJson(String jsonString) throws JSONException {
		// A null or empty body skips parsing and reports a failure.
		if (jsonString != null && !jsonString.equals("")) {
			try {
				JSONObject jsonRootObj = new JSONObject(jsonString);
				int Code = jsonRootObj.getInt("Code");
				String Message = jsonRootObj.getString("Message");
				boolean IsSuccess = jsonRootObj.getBoolean("IsSuccess");

				// Built before the IsSuccess check, so a response with IsSuccess false still
				// yields an Additional with code and message and returns "OK"; onSuccess handlers
				// must check isSuccess.
				Additional data = new Additional();
				data.code = Code;
				data.isSuccess = IsSuccess;
				data.message = Message;

				// 如果没有错误
				if (IsSuccess) {

					// A missing AdditionalObject or Items throws JSONException and fails the whole
					// parse, while each paging field below keeps its default when absent.
					JSONObject jsonObj = jsonRootObj
							.getJSONObject("AdditionalObject");

					try {
						data.TotalPages = jsonObj.getInt("TotalPages");
					} catch (Exception e) {
					}

					try {
						data.TotalCount = jsonObj.getInt("TotalCount");
					} catch (Exception e) {
					}

					try {
						data.PageIndex = jsonObj.getInt("PageIndex");
					} catch (Exception e) {
					}

					try {
						data.PageSize = jsonObj.getInt("PageSize");
					} catch (Exception e) {
					}

					JSONArray jsonObjs = jsonObj.getJSONArray("Items");

					for (int i = 0; i < jsonObjs.length(); i++) {
						JSONObject jsonObj1 = (JSONObject) jsonObjs.opt(i);

						Brand aBrandItemObj = new Brand();

						// Each brand field is read in its own try, so a missing field leaves only
						// that field at its default and the item is still added.
						try {
							aBrandItemObj.Id = jsonObj1.getString("Id");
						} catch (Exception e) {
						}

						try {
							aBrandItemObj.BrandName = jsonObj1.getString("BrandName");
						} catch (Exception e) {
						}
						
						try {
							aBrandItemObj.LOGO = jsonObj1.getString("LOGO");
						} catch (Exception e) {
						}
						
						try {
							aBrandItemObj.Describe = jsonObj1.getString("Describe");
						} catch (Exception e) {
						}
						
						data.BrandItemList.add(aBrandItemObj);
					}

				}

				this.mCommentList.add(data);
				return "OK";

			} catch (JSONException e) {
				// Removes the cache record stored under UTIL.MD5 of the URL, then drops the list
				// so no partial page reaches the delegate.
				this.mDB.deleteTableJsonCacheRecord(UTIL.MD5(URL));
				this.mCommentList = null;
				return null;
			}
		}

		return null;

	}
}
