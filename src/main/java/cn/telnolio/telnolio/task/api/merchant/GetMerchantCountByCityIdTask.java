/*
 * Fetches the number of merchants in a city by city id and, when the server reports success, saves
 * that count through DBSP rather than returning it. It follows the start, willStart, background
 * fetch and parse, then onSuccess or onFailed flow of an AsyncTaskDelegate. The Additional passed
 * to onSuccess carries only code, success flag and message. On any parse exception the DB record
 * keyed by the URL's UTIL.MD5 is removed and an error result is produced.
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

/**
 * 根据城市ID获取所在城市商家总数
 * 
 *
 */

public class GetMerchantCountByCityIdTask extends AsyncTask<String, Void, AsyncTaskResult<List<Additional>>>{
	private List<Additional> mCommentList;
	
	private DBAdapter mDB;
	private Context mContext;
	private AsyncTaskDelegate<List<Additional>> mDelegate;
	
	private String URL="";
	private ConnectServer mServer;
	//参数部分
	private String CityId="";
	
	public GetMerchantCountByCityIdTask(AsyncTaskDelegate<List<Additional>> delegate) {
		mCommentList = new ArrayList<Additional>();
		mServer = new ConnectServer();
		mDelegate = delegate;
	}

	protected void onPreExecute() {
		mDelegate.willStart(this);
	}

	/**
	 * The context set here is what parseJson passes to DBSP when saving the count.
	 */
	public  void start(DBAdapter aDB,Context ctx,String a_CityId){
		//DB
	    mDB = aDB;
	    //Context
	    mContext = ctx;
	    //输入参数
	    CityId=a_CityId;
	    //执行
	    execute();
	}

	protected AsyncTaskResult<List<Additional>> doInBackground(String... params) {
		AsyncTaskResult<List<Additional>> result ;		
		String err=null;
		try {
			// Example: CityId "110" gives ...GetMerchantCountByCityId?cityId=110.
			URL="http://api.example/api/Merchant/GetMerchantCountByCityId?cityId="+CityId;
			String json = mServer.httpGet(URL);
			json=mDB.GetCacheJsonWhenGetNullFromServer(URL, json);
			err= parseJson(json);
			if(err!=null){
				result = AsyncTaskResult.createNormalResult(mCommentList);
			}else{
				result = AsyncTaskResult.createErrorResult(err,null);
			}
		} catch (JSONException e) {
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
	private String parseJson(String jsonString) throws JSONException {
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
				
				// Read before IsSuccess is checked, so every response, failed ones included, must
				// carry a numeric AdditionalObject. Otherwise the parse fails and the stored
				// record is dropped.
				int MerchantCount=jsonRootObj.getInt("AdditionalObject");
				if(IsSuccess){
					// DBSP is called only on success; a failure response leaves it untouched.
					DBSP.saveMerchantCountSpData(mContext, MerchantCount);
				}
				Additional data=new Additional();
				data.code=Code;
				data.isSuccess=IsSuccess;
				data.message=Message;
				
				// The count is not stored in this Additional; it goes only through DBSP.
				mCommentList.add(data);
				err="OK";
			} catch (Exception e) {
				mDB.deleteTableJsonCacheRecord(UTIL.MD5(URL));
				mCommentList=null;
			}
		}else{
			err=null;
		}
		return err;
	}
}
