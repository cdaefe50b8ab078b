/*
 * Downloads the gift filter tree from a fixed endpoint on a background thread, parses it into one
 * Additional entry and reports the outcome to a delegate. Callers build the task with a delegate
 * and then call start, which stores the database adapter and context before calling execute.
 * doInBackground fetches the response, falls back to the cache and parses it, and onPostExecute
 * passes the result to onSuccess or onFailed. The parsed entry travels through mCommentList, which
 * the success result hands to the delegate.
 */
package cn.telnolio.telnolio.task.api.gift;

import android.content.Context;
import android.os.AsyncTask;

import cn.telnolio.telnolio.db.sqlite.DBAdapter;
import cn.telnolio.telnolio.model.object.additional.Additional;
import cn.telnolio.telnolio.model.object.gift.GiftFilter;
import cn.telnolio.telnolio.model.object.gift.SecondGiftFilter;
import cn.telnolio.telnolio.task.common.AsyncTaskDelegate;
import cn.telnolio.telnolio.task.common.AsyncTaskResult;
import cn.telnolio.telnolio.util.common.UTIL;
import cn.telnolio.telnolio.util.network.connect.ConnectServer;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetGiftFilterListTask extends AsyncTask<String, Void, AsyncTaskResult<List<Additional>>> {
	/**
	 * Holds at most one Additional, added by parseJson, and is set to null when parsing fails, so
	 * it only carries data after a successful parse.
	 */
	private List<Additional> mCommentList = new ArrayList<Additional>();

	/**
	 * Assigned in doInBackground before parsing, because parseJson's failure path hashes it to
	 * find the cache row to delete.
	 */
	private String URL = "";

	private Context mContext;

	private DBAdapter mDB;

	private ConnectServer mServer = new ConnectServer();

	private AsyncTaskDelegate<List<Additional>> mDelegate;

	public GetGiftFilterListTask(AsyncTaskDelegate<List<Additional>> delegate) {
		this.mDelegate = delegate;
	}

	@Override
	protected void onPreExecute() {
		mDelegate.willStart(this);
	}

	/**
	 * Use this instead of execute so that mDB is set before doInBackground reads the cache, since
	 * a null adapter there would throw. AsyncTask allows execute only once per instance, so each
	 * fetch needs a new task.
	 */
	public void start(DBAdapter aDB,Context ctx) {
		mDB = aDB;
		mContext = ctx;
		execute();
	}

	@Override
	protected AsyncTaskResult<List<Additional>> doInBackground(String... params) {
		String err = null;
		AsyncTaskResult<List<Additional>> result;
		try {
			URL = "http://api.shop.example/api/Gift/GetGiftFilterList";
			String json = mServer.httpGet(URL);
			// Fall back to the cached response when the server returns nothing
			json = mDB.GetCacheJsonWhenGetNullFromServer(URL, json);
			err = parseJson(json);
			// parseJson returns "OK" on success. It returns null on a null or empty response and
			// on a parse failure. An empty response therefore gives an error result, not a normal
			// one with an empty list.
			if (err != null) {
				result = AsyncTaskResult.createNormalResult(mCommentList);
			} else {
				result = AsyncTaskResult.createErrorResult(err, null);
			}
		} catch (JSONException e) {
			result = AsyncTaskResult.createErrorResult(err, null);
		}

		return result;
	}

	/**
	 * Returns "OK" after adding one Additional to mCommentList, or null on empty input or on any
	 * exception. Code, Message and IsSuccess are required, so if one is missing the response is
	 * treated as a failed parse.
	 */
	private String parseJson(String jsonString) throws JSONException {
		String err = "OK";

		if (jsonString == null || jsonString.equals(""))
			return null;
		try {
			JSONObject jsonRootObj = new JSONObject(jsonString);
			int Code = jsonRootObj.getInt("Code");
			String Message = jsonRootObj.getString("Message");
			boolean IsSuccess = jsonRootObj.getBoolean("IsSuccess");
			
			Additional data = new Additional();
			data.code = Code;
			data.isSuccess = IsSuccess;
			data.message = Message;
			

			// When IsSuccess is false the entry is still added, with no filters, so the delegate
			// gets the server's code and message through onSuccess.
			if(IsSuccess){
				JSONArray jsonFilters =jsonRootObj.getJSONArray("AdditionalObject");
				for(int i=0;i<jsonFilters.length();i++){
					JSONObject jsonFilter = (JSONObject) jsonFilters.opt(i);
					GiftFilter giftFilter=new GiftFilter();
					// Each field is read in its own try, so a missing value leaves only that field
					// unset and the rest of the filter still parses.
					try{
						giftFilter.Id = jsonFilter.getString("Id");
					}catch(Exception ex){}
					
					try{
						giftFilter.Name = jsonFilter.getString("Name");
					}catch(Exception ex){}
					
					try{
						giftFilter.ParentId = jsonFilter.getString("ParentId");
					}catch(Exception ex){}
					
					try{
						giftFilter.Query = jsonFilter.getString("Query");
					}catch(Exception ex){}
					
					// SecondGiftFilters is required, unlike the fields above. If one filter of
					// three lacks it, the outer catch discards the whole response instead of
					// keeping the other two.
					JSONArray jsonSecondFilters = jsonFilter.getJSONArray("SecondGiftFilters");
					for(int j=0;j<jsonSecondFilters.length();j++){
						JSONObject jsonSecondFilter = (JSONObject) jsonSecondFilters.opt(j);
						SecondGiftFilter secondGiftFilter=new SecondGiftFilter();
						
						try{
							secondGiftFilter.Id = jsonSecondFilter.getString("Id");
						}catch(Exception ex){}
						
						try{
							secondGiftFilter.Name = jsonSecondFilter.getString("Name");
						}catch(Exception ex){}
						
						try{
							secondGiftFilter.ParentId = jsonSecondFilter.getString("ParentId");
						}catch(Exception ex){}
						
						try{
							secondGiftFilter.Query = jsonSecondFilter.getString("Query");
						}catch(Exception ex){}
						
						giftFilter.SecondGiftFilters.add(secondGiftFilter);
					}
					
					data.GiftFilterList.add(giftFilter);
				}
			}//end if

			mCommentList.add(data);
		} catch (Exception e) {
			// Drop the broken cache entry
			err = null;
			// The key is the MD5 of URL, so a malformed cached response is not served again when a
			// later download comes back empty.
			mDB.deleteTableJsonCacheRecord(UTIL.MD5(URL));
			mCommentList = null;
		}

		return err;
	}

	@Override
	protected void onPostExecute(AsyncTaskResult<List<Additional>> result) {
		// Runs on the UI thread, so the delegate callbacks can touch views.
		if (result.isError()) {
			mDelegate.onFailed(this, result.getThrowable(), result.getErrorMsg());
		} else {
			mDelegate.onSuccess(this, result.getContent());
		}
	}

}
