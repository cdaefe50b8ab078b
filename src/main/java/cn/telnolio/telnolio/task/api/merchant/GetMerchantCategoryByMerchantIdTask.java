/*
 * Fetches the categories a merchant belongs to, by merchant id, and reports them to an
 * AsyncTaskDelegate via start, willStart, a background fetch and parse, then onSuccess or
 * onFailed. The categories come from AdditionalObject.MerchantCategoryItems, and each becomes a
 * MerchantCategory in a single Additional's MerchantCategorylList. Any of a category's three
 * fields is skipped if absent. Any exception while parsing, not only a JSON one, removes the DB
 * record keyed by the URL's UTIL.MD5 and nulls the list, giving an error result.
 */
package cn.telnolio.telnolio.task.api.merchant;

import android.content.Context;
import android.os.AsyncTask;

import cn.telnolio.telnolio.db.sqlite.DBAdapter;
import cn.telnolio.telnolio.model.object.additional.Additional;
import cn.telnolio.telnolio.model.object.merchant.MerchantCategory;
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
 * 根据商家ID获取商家所在分类列表
 * 
 *
 */

public class GetMerchantCategoryByMerchantIdTask extends AsyncTask<String, Void, AsyncTaskResult<List<Additional>>>{
	private final static String TAG = "GetMerchantCategoryByMerchantIdTask";
	private List<Additional> mCommentList;
	
	private DBAdapter mDB;
	private Context mContext;
	private AsyncTaskDelegate<List<Additional>> mDelegate;
	
	private String URL="";
	private ConnectServer mServer;

	//参数
	private String merchantId="";
	
	public GetMerchantCategoryByMerchantIdTask(AsyncTaskDelegate<List<Additional>> delegate) {
		mCommentList = new ArrayList<Additional>();
		mServer = new ConnectServer();
		mDelegate = delegate;
	}

	protected void onPreExecute() {
		mDelegate.willStart(this);
	}

	/**
	 * Call once per instance; merchantId is stored before execute so doInBackground can build the
	 * URL from it.
	 */
	public  void start(DBAdapter aDB,Context ctx,String a_merchantId){
		//DB
	    mDB = aDB;
	    //Context
	    mContext = ctx;
	    //公共属性
	    merchantId=a_merchantId;
	    //执行
	    execute();
	}
	
	protected AsyncTaskResult<List<Additional>> doInBackground(String... params) {
		AsyncTaskResult<List<Additional>> result ;		
		String err=null;
		try {
			// Example: merchantId "42" gives ...GetMerchantCategoryByMerchantId?merchantId=42.
			URL="http://api.example/api/Merchant/GetMerchantCategoryByMerchantId?merchantId="+merchantId;
			String json = mServer.httpGet(URL);
			json=mDB.GetCacheJsonWhenGetNullFromServer(URL, json);
			err= parseJson(json);
			// Logged after parsing, so the body still shows when the parse fails; it is the DB
			// adapter's output, not necessarily the raw response.
			Logger.d(TAG,"json="+json);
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
				
				Additional data=new Additional();
				data.code=Code;
				data.isSuccess=IsSuccess;
				data.message=Message;
				
				if(IsSuccess){
					// AdditionalObject must be an object holding a MerchantCategoryItems array. If
					// either is missing, the whole parse fails and no categories are returned.
					JSONObject jsonObj=jsonRootObj.getJSONObject("AdditionalObject");
					//Items
					JSONArray jsonObjs=jsonObj.getJSONArray("MerchantCategoryItems");
					for(int i=0;i<jsonObjs.length();i++){
						// If an element is not an object, the cast throws, and the catch below
						// handles it because it takes any Exception.
						JSONObject jsonObj1=(JSONObject)jsonObjs.opt(i);
						MerchantCategory MerchantCategory1=new MerchantCategory();
						
						//CategoryId
						try{ MerchantCategory1.CategoryId   =jsonObj1.getString("CategoryId"   ); }catch(Exception e){ }
						//CategoryName
						try{ MerchantCategory1.CategoryName =jsonObj1.getString("CategoryName" ); }catch(Exception e){ }
						//MerchantId
						try{ MerchantCategory1.MerchantId   =jsonObj1.getString("MerchantId"   ); }catch(Exception e){ }
						
						data.MerchantCategorylList.add(MerchantCategory1);
					}
				}
				// Also added when IsSuccess is false, with no categories, so onSuccess must check
				// isSuccess.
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
