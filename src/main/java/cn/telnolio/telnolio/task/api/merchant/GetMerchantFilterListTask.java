/*
 * Fetches the two-level merchant filter tree from the server and turns it into one Additional
 * whose MerchantFilterList holds MerchantFilter items, each carrying its SecondMerchantFilter
 * children. A caller constructs the task with a delegate and calls start once with the database
 * and context. willStart fires on the UI thread before any work runs. doInBackground issues the
 * GET request, passes the reply through the DBAdapter cache call, logs it and parses it.
 * onPostExecute routes the outcome to onSuccess or onFailed.
 */
package cn.telnolio.telnolio.task.api.merchant;

import android.content.Context;
import android.os.AsyncTask;

import cn.telnolio.telnolio.db.sqlite.DBAdapter;
import cn.telnolio.telnolio.model.object.additional.Additional;
import cn.telnolio.telnolio.model.object.merchant.MerchantFilter;
import cn.telnolio.telnolio.model.object.merchant.SecondMerchantFilter;
import cn.telnolio.telnolio.task.common.AsyncTaskDelegate;
import cn.telnolio.telnolio.task.common.AsyncTaskResult;
import cn.telnolio.telnolio.util.common.UTIL;
import cn.telnolio.telnolio.util.network.connect.ConnectServer;
import cn.telnolio.telnolio.util.others.Logger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetMerchantFilterListTask extends AsyncTask<String, Void, AsyncTaskResult<List<Additional>>> {

	/**
	 * log tag for the class
	 */
	private static final String TAG = "GetMerchantFilterListTask";
	private DBAdapter mDB;
	private Context mContext;
	/**
	 * Receives one Additional per successful parse and is set to null when parsing fails.
	 */
	private List<Additional> mCommentList = new ArrayList<Additional>();
	private AsyncTaskDelegate<List<Additional>> mDelegate;
	private String URL = "";
	
	private ConnectServer mServer = new ConnectServer();
	
	public GetMerchantFilterListTask(AsyncTaskDelegate<List<Additional>> delegate) {
		mDelegate = delegate;
	}
	
	@Override
    protected void onPreExecute() {
		mDelegate.willStart(this);
    }
	
    /**
     * 启动Task，与execute方法功能相同。
     */
    public void start(DBAdapter aDB, Context ctx) {
    	// An AsyncTask can execute only once, so each fetch needs a new instance, and a new list
    	// with it.
    	mDB = aDB;
    	mContext = ctx;
		execute();
    }
    
	@Override
	protected AsyncTaskResult<List<Additional>> doInBackground(String... params) {
		String err = null;
		try{
			// The URL carries no parameters, so every run shares one cache key. It is assigned
			// before parseJson because the failure path hashes it.
			URL = "http://api.service.example/api/Merchant/GetMerchantFilterList";
			String json = mServer.httpGet(URL);
			json = mDB.GetCacheJsonWhenGetNullFromServer(URL, json);
			Logger.d(TAG, "json=" + json);
			err = parseJson(json);	
			// A non-null err ("OK") means success; null, from an empty reply or a parse failure,
			// becomes an error result with a null message and no throwable.
			if (err != null) {
				return AsyncTaskResult.createNormalResult(mCommentList);
			}
			else {
				return AsyncTaskResult.createErrorResult(err, null);
			}
		} catch (JSONException e) {
			return AsyncTaskResult.createErrorResult(err, null);
		}
	}

	@Override
    protected void onPostExecute(AsyncTaskResult<List<Additional>> result) {
        if (result.isError()) {
        	mDelegate.onFailed(this, result.getThrowable(), result.getErrorMsg());
        } else {
        	mDelegate.onSuccess(this, result.getContent());
        }
    }
	
	/**
	* 解析json。
	*/
	private String parseJson(String jsonString) throws JSONException {
		String err = null;
		Additional data;
		JSONObject jsonRootObj;
		int Code = -1;
		String Message = "";
		boolean IsSuccess = false;	
		
		// An empty or null response counts as a failure, so the delegate gets
		// onFailed.
		if (jsonString == null || jsonString.equals("")) {
			return null;
		}
		
		try{
			jsonRootObj 		= new JSONObject(jsonString);
			Code 				= jsonRootObj.getInt("Code");
			Message 			= jsonRootObj.getString("Message");
			IsSuccess 			= jsonRootObj.getBoolean("IsSuccess");			
			// The Additional is built before IsSuccess is checked, so a server-reported failure
			// still yields one entry with code and message but an empty filter list.
			data 				= new Additional();
			data.code 			= Code;
			data.isSuccess 		= IsSuccess;
			data.message 		= Message;
			
			if(IsSuccess == true){
				// When IsSuccess is true, AdditionalObject must be an array; otherwise the
				// exception reaches the outer catch and the whole result is discarded.
				JSONArray jsonObjs = jsonRootObj.getJSONArray("AdditionalObject");
				
				for (int i = 0; i < jsonObjs.length(); i++) {
					// An element that is not a JSON object fails this cast and also ends in the
					// outer catch.
					JSONObject jsonObj1 = (JSONObject) jsonObjs.opt(i);
					MerchantFilter MerchantFilter1 = new MerchantFilter();
					
					// Each scalar field is optional: a missing key is swallowed and leaves the
					// field at its default, unlike SecondMerchantFilters below.
					try {
						MerchantFilter1.Id = jsonObj1.getString("Id");
					} catch (Exception e) {
					}									
					try {
						MerchantFilter1.Name = jsonObj1.getString("Name");
					} catch (Exception e) {
					}									
					try {
						MerchantFilter1.ParentId = jsonObj1.getString("ParentId");
					} catch (Exception e) {
					}									
					try {
						MerchantFilter1.Query = jsonObj1.getString("Query");
					} catch (Exception e) {
					}
					
					//二级筛选项					
					JSONArray jsonObjs2 = jsonObj1.getJSONArray("SecondMerchantFilters");
					
					for (int j = 0; j < jsonObjs2.length(); j++) {
						// A second-level element that is not an object fails the cast and fails
						// the whole parse in the same way.
						JSONObject jsonObj2 = (JSONObject) jsonObjs2.opt(j);
						SecondMerchantFilter SecondMerchantFilter1 = new SecondMerchantFilter();
						
						try {
							SecondMerchantFilter1.Id = jsonObj2.getString("Id");
						} catch (Exception e) {
						}									
						try {
							SecondMerchantFilter1.Name = jsonObj2.getString("Name");
						} catch (Exception e) {
						}									
						try {
							SecondMerchantFilter1.ParentId = jsonObj2.getString("ParentId");
						} catch (Exception e) {
						}									
						try {
							SecondMerchantFilter1.Query = jsonObj2.getString("Query");
						} catch (Exception e) {
						}
						
						// Children keep the order of the server array, and parents keep theirs at
						// the add below.
						MerchantFilter1.SecondMerchantFilters.add(SecondMerchantFilter1);
					}
					
					data.MerchantFilterList.add(MerchantFilter1);
				}
			}
			
			mCommentList.add(data);
			err = "OK";
		}catch(Exception e){
			// Drops the cache record stored under the MD5 of the URL and nulls the list, so the
			// null err sends the delegate to onFailed.
			mDB.deleteTableJsonCacheRecord(UTIL.MD5(URL));
			mCommentList = null;
		}	
		return err;
	}
}
