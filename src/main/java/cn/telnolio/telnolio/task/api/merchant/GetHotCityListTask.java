/*
 * Fetches the hot city list over HTTP GET in the background and reports it to an
 * AsyncTaskDelegate, through start, willStart, a background fetch and parse, then onSuccess or
 * onFailed. The response must be an object whose AdditionalObject is an array, and each element
 * becomes a HotCity in a single Additional's HotCityList. A failed parse removes the DB record
 * keyed by the URL's UTIL.MD5, nulls the result list and yields an error result.
 */
package cn.telnolio.telnolio.task.api.merchant;

import android.content.Context;
import android.os.AsyncTask;

import cn.telnolio.telnolio.db.sqlite.DBAdapter;
import cn.telnolio.telnolio.model.object.additional.Additional;
import cn.telnolio.telnolio.model.object.merchant.HotCity;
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

/**
 * 获取热点城市列表
 * 
 *
 */

public class GetHotCityListTask extends AsyncTask<String, Void, AsyncTaskResult<List<Additional>>>{
	private final static String TAG = "GetHotCityListTask";
	private List<Additional> mCommentList;
	
	private DBAdapter mDB;
	private Context mContext;
	private AsyncTaskDelegate<List<Additional>> mDelegate;
	
	private String URL="";
	private ConnectServer mServer;

	public GetHotCityListTask(AsyncTaskDelegate<List<Additional>> delegate) {
		mCommentList = new ArrayList<Additional>();
		mServer = new ConnectServer();
		mDelegate = delegate;
	}

	protected void onPreExecute() {
		mDelegate.willStart(this);
	}

	/**
	 * Takes no request parameters; call once per instance, as an AsyncTask runs only once.
	 */
	public  void start(DBAdapter aDB,Context ctx){
		//DB
	    mDB = aDB;
	    //Context
	    mContext = ctx;
	    //执行
	    execute();
	}

	protected AsyncTaskResult<List<Additional>> doInBackground(String... params) {
		AsyncTaskResult<List<Additional>> result ;		
		String err=null;
		try {
			URL="http://api.example/api/Merchant/GetHotCityList";
			String json = mServer.httpGet(URL);
			json=mDB.GetCacheJsonWhenGetNullFromServer(URL, json);
			// Logs the body after the DB adapter has replaced it, so the log shows exactly what
			// parseJson receives.
			Logger.d(TAG,"json="+json);
			err=parseJson(json);
			// Non-null means parseJson returned "OK"; null means the body was empty or failed to
			// parse.
			if(err!=null){
				result = AsyncTaskResult.createNormalResult(mCommentList);
			}else{
				result = AsyncTaskResult.createErrorResult(err,null);
			}
		} catch (Exception e) {
			result = AsyncTaskResult.createErrorResult(err,null);
		}
		return result;
	}

	protected void onPostExecute(AsyncTaskResult<List<Additional>> result) {
		if (result.isError()) {
			mDelegate.onFailed(this, result.getThrowable(), result.getErrorMsg());
		} else {
			mDelegate.onSuccess(this, result.getContent());
		}
	}
	
	@SuppressWarnings({ "unused", "static-access" })
	private String parseJson(String jsonString) {
		String err=null;
		
		// A null or empty body returns null, a failure.
		if(jsonString!=null&&!jsonString.equals("")){
			try {
				JSONObject jsonRootObj=new JSONObject(jsonString);
				//Code
				int Code=jsonRootObj.getInt("Code");
				//Message
				String Message=jsonRootObj.getString("Message");
				//IsSuccess
				boolean IsSuccess=jsonRootObj.getBoolean("IsSuccess");
				
				Additional data=new Additional();
				data.code=Code;
				data.isSuccess=IsSuccess;
				data.message=Message;
				
				if(IsSuccess){
					//AdditionalObject
					JSONArray AdditionalObjectObjs=jsonRootObj.getJSONArray("AdditionalObject");
					for(int i=0;i<AdditionalObjectObjs.length();i++){
						JSONObject jsonObj=(JSONObject)AdditionalObjectObjs.opt(i);
						
						HotCity aHotCity=new HotCity();
						//Id
						aHotCity.Id=jsonObj.getString("Id");
						//CityId
						aHotCity.CityId=jsonObj.getString("CityId");
						//CityName
						aHotCity.CityName=jsonObj.getString("CityName");
						
						data.HotCityList.add(aHotCity);
					}
				}
				
				// Also added when IsSuccess is false, with no cities added, so onSuccess may see a
				// server-side failure.
				mCommentList.add(data);
				err="OK";
			} catch (JSONException e) {
				mDB.deleteTableJsonCacheRecord(UTIL.MD5(URL));
				mCommentList=null;
			}
		}else{
			err=null;
		}
		return err;
	}
}
