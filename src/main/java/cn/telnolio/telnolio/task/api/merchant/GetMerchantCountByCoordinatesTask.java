/*
 * Asks the server how many merchants lie near a longitude/latitude pair and, when the reply
 * reports success, stores that count in shared preferences through DBSP. A caller constructs the
 * task with a delegate and then calls start once with the database, context and coordinates.
 * onPreExecute reports willStart on the UI thread. doInBackground sends the GET request, passes
 * the reply through the DBAdapter cache call and parses it. onPostExecute then hands the result to
 * onSuccess or onFailed.
 */
package cn.telnolio.telnolio.task.api.merchant;

import android.content.Context;
import android.os.AsyncTask;

import cn.telnolio.telnolio.db.sp.DBSP;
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

public class GetMerchantCountByCoordinatesTask extends AsyncTask<String, Void, AsyncTaskResult<List<Additional>>> {

	private DBAdapter mDB;
	private Context mContext;
	/**
	 * Receives the single Additional built by a successful parse and is set to null when parsing
	 * fails.
	 */
	private List<Additional> mCommentList = new ArrayList<Additional>();
	private AsyncTaskDelegate<List<Additional>> mDelegate;
	private String URL = "";
	
	private ConnectServer mServer = new ConnectServer();
	
	private String 	Longitude;
	private String  Latitude;
	
	public GetMerchantCountByCoordinatesTask(AsyncTaskDelegate<List<Additional>> delegate) {
		// The delegate must not be null, because onPreExecute and onPostExecute call it without a
		// check.
		mDelegate = delegate;
	}
	
	@Override
    protected void onPreExecute() {
		mDelegate.willStart(this);
    }
	
    /**
     * 启动Task，与execute方法功能相同。
     */
    public void start(DBAdapter aDB, Context ctx, String a_Longitude, String a_Latitude) {
    	// start stores the inputs in fields so that doInBackground can read them on the worker
    	// thread; an AsyncTask can execute only once, so each run needs a new instance.
    	mDB = aDB;
    	mContext = ctx;
    	Longitude = a_Longitude;
    	Latitude = a_Latitude;
		execute();
    }
    
	@Override
	protected AsyncTaskResult<List<Additional>> doInBackground(String... params) {
		String err = null;
		try{
			// The coordinates are appended as given, so "116.4" and "39.9" give
			// "...?Longitude=116.4&Latitude=39.9". URL must be set before parseJson runs, because
			// its failure path hashes this string.
			URL = "http://api.service.example/api/Merchant/GetMerchantCountByCoordinates?Longitude=" + Longitude + "&Latitude=" + Latitude;
			String json = mServer.httpGet(URL);
			json = mDB.GetCacheJsonWhenGetNullFromServer(URL, json);
			err = parseJson(json);	
			// parseJson returns "OK" on success and null on failure, so a non-null err is the
			// success branch.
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
		
		// An empty or null response counts as a failure.
		if (jsonString == null || jsonString.equals("")) {
			return null;
		}
		
		try{
			jsonRootObj 		= new JSONObject(jsonString);
			Code 				= jsonRootObj.getInt("Code");
			Message 			= jsonRootObj.getString("Message");
			IsSuccess 			= jsonRootObj.getBoolean("IsSuccess");
			// AdditionalObject must be an integer even when IsSuccess is false; if it is missing
			// or not a number, the whole parse drops into the catch below.
			int MerchantCount 	= jsonRootObj.getInt("AdditionalObject");
			
			if(IsSuccess == true){
				DBSP.saveMerchantCountSpData(mContext, MerchantCount);
			}
			
			data 				= new Additional();
			data.code 			= Code;
			data.isSuccess 		= IsSuccess;
			data.message 		= Message;
			mCommentList.add(data);
			// A reply whose IsSuccess is false still ends here and goes to onSuccess, so the
			// delegate must read isSuccess and message on the Additional to tell the two cases
			// apart.
			err = "OK";
		}catch(Exception e){
			// Removes the cache record stored under the MD5 of the request URL and nulls the list,
			// so the null err makes doInBackground return an error result.
			mDB.deleteTableJsonCacheRecord(UTIL.MD5(URL));
			mCommentList = null;
		}	
		
		return err;
	}
}
