/*
 * Loads gift adverts of a given type on a background thread and hands them to a delegate. start
 * saves the DB adapter, context and type, then calls execute. doInBackground builds a GET URL from
 * the type, passes the reply through the DB adapter under that URL, logs it and parses it.
 * onPostExecute reports to the delegate on the UI thread. The at most one parsed Additional holds
 * the adverts in the order of the AdditionalObject array.
 */
package cn.telnolio.telnolio.task.api.gift_advert;

import android.content.Context;
import android.os.AsyncTask;

import cn.telnolio.telnolio.db.sqlite.DBAdapter;
import cn.telnolio.telnolio.model.object.additional.Additional;
import cn.telnolio.telnolio.model.object.advert.Advert;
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

public class GetGiftAdvertTask extends AsyncTask<String, Void, AsyncTaskResult<List<Additional>>> {

	private static final String TAG = "GetGiftAdvertTask";
	
	private List<Additional> mCommentList = new ArrayList<Additional>();

	private DBAdapter mDB;
	private Context mContext;
	
	private String URL = "";
	
	private String TYPE = "";
	
	private ConnectServer mServer = new ConnectServer();
	
	private AsyncTaskDelegate<List<Additional>> mDelegate;

	public GetGiftAdvertTask(AsyncTaskDelegate<List<Additional>> delegate){
		mDelegate = delegate;
	}
	
	@Override
	protected void onPreExecute() {
		mDelegate.willStart(this);
	}
	
	public void start(DBAdapter aDB ,Context ctx, String type) {
		mDB = aDB;
		mContext = ctx;
		this.TYPE = type;
		
		this.execute();
	}
	
	@Override
	protected AsyncTaskResult<List<Additional>> doInBackground(String... params) {
		try{
			// The type is appended as given. The full URL is also the cache key, and hashed by
			// UTIL.MD5 it is the key deleted when parsing fails.
			URL = "http://api2.service.example/api/GiftAdvert?type=" + TYPE;
			String json = mServer.httpGet(URL);
			
			/* ----从数据库获取---- */
			json = mDB.GetCacheJsonWhenGetNullFromServer(URL, json);
			Logger.d(TAG, "json=" + json);
			
			// A non-null return ("OK") gives the normal result. A null return, from a null, empty
			// or unreadable reply, gives an error result with a null message and throwable.
			String err = parseJson(json);
			if (err != null) {
				return AsyncTaskResult.createNormalResult(mCommentList);
			}
			else {
				return AsyncTaskResult.createErrorResult(err, null);
			}
			
		} catch (JSONException e) {
			return AsyncTaskResult.createErrorResult(null, null);
		}
	}
	
	@Override
	protected void onPostExecute(AsyncTaskResult<List<Additional>> result) {
		if (result.isError()){
			mDelegate.onFailed(this, result.getThrowable(), result.getErrorMsg());
		}else{
			mDelegate.onSuccess(this, result.getContent());
		}
		
	}
		
	private String parseJson(String jsonString) throws JSONException {
		
		if (jsonString == null) {
			return null;
		}
		if (jsonString.equals("")) {
			return null;
		}
		
		try {
			
			JSONObject jsonRootObj = new JSONObject(jsonString);
			
			int Code = jsonRootObj.getInt("Code");
			String Message = jsonRootObj.getString("Message");
			boolean IsSuccess = jsonRootObj.getBoolean("IsSuccess");
			
			Additional data = new Additional();
			data.code = Code;
			data.isSuccess = IsSuccess;
			data.message = Message;
			
			if (IsSuccess){
				// Here AdditionalObject is a plain array of adverts rather than a paged object.
				// Each of the four Advert fields is read in its own try, so a missing one stays
				// unset without skipping the advert.
				JSONArray AdditionalObjectObjs = jsonRootObj.getJSONArray("AdditionalObject");
				for (int i = 0; i < AdditionalObjectObjs.length(); i++){
					JSONObject jsonObj = (JSONObject)AdditionalObjectObjs.opt(i);
					Advert Advert1 = new Advert();
					
					try {
						Advert1.ImageUrl = jsonObj.getString("ImageUrl");
					} catch (Exception ex) {}
					
					try {
						Advert1.GiftId = jsonObj.getString("GiftId");
					} catch (Exception ex) {}
					
					try {
						Advert1.Id = jsonObj.getString("Id");
					} catch (Exception ex) {}
					
					try {
						Advert1.MerchantId = jsonObj.getString("MerchantId");
					} catch (Exception ex) {}
					data.AdvertList.add(Advert1);
				}
			}
			mCommentList.add(data);
		} catch (JSONException e) {
			/* ---操作数据库，删除这个key对应的所有记录--- */
			/* ---返回空数据情况--- */
			mDB.deleteTableJsonCacheRecord(UTIL.MD5(URL));
			mCommentList = null;
			return null;
		}
		return "OK";
		
	}
	
}
