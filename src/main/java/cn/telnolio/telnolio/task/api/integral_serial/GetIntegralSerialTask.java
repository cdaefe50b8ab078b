/*
 * Fetches one page of a user's integral serial records over HTTP GET and hands the parsed page to
 * an AsyncTaskDelegate. start stores the DB adapter, context, user id and paging values, then
 * calls execute. onPreExecute then tells the delegate willStart on the calling thread,
 * doInBackground builds the URL, fetches and parses off the main thread, and onPostExecute routes
 * the result to onSuccess or onFailed. parseJson fills mCommentList with a single Additional
 * holding the page counters and one IntegralSerial per item; on a parse failure it removes the DB
 * record keyed by the URL's UTIL.MD5 and nulls the list.
 */
package cn.telnolio.telnolio.task.api.integral_serial;

import android.content.Context;
import android.os.AsyncTask;

import cn.telnolio.telnolio.db.sqlite.DBAdapter;
import cn.telnolio.telnolio.model.object.additional.Additional;
import cn.telnolio.telnolio.model.object.integral_serial.IntegralSerial;
import cn.telnolio.telnolio.task.common.AsyncTaskDelegate;
import cn.telnolio.telnolio.task.common.AsyncTaskResult;
import cn.telnolio.telnolio.util.common.UTIL;
import cn.telnolio.telnolio.util.network.connect.ConnectServer;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 获取积分流水单
 *
 */


public class GetIntegralSerialTask extends AsyncTask<String, Void, AsyncTaskResult<List<Additional>>>{
	private List<Additional> mCommentList;
	
	private DBAdapter mDB;
	private Context mContext;
	private AsyncTaskDelegate<List<Additional>> mDelegate;
	
	/**
	 * Assigned in doInBackground before parseJson runs, because parseJson reuses it as the key for
	 * deleting the stored record.
	 */
	private String URL="";
	private ConnectServer mServer;
	
	private String userId="";
	private int pageIndex=0;
	private int pageSize=0;

	public GetIntegralSerialTask(AsyncTaskDelegate<List<Additional>> delegate) {
		mCommentList = new ArrayList<Additional>();
		mServer = new ConnectServer();
		mDelegate = delegate;
	}

	protected void onPreExecute() {
		mDelegate.willStart(this);
	}

	/**
	 * Call this once per instance, since an AsyncTask can be executed only once; the fields are
	 * set before execute so doInBackground sees them.
	 */
	public  void start(DBAdapter aDB,Context ctx,String a_userId,int a_pageIndex,int a_pageSize){
		//DB
	    mDB = aDB;
	    //Context
	    mContext = ctx;
	    //公共属性
	    userId=a_userId;
	    pageIndex=a_pageIndex;
	    pageSize=a_pageSize;
	    //执行
	    execute();
	}
	
	protected AsyncTaskResult<List<Additional>> doInBackground(String... params) {
		AsyncTaskResult<List<Additional>> result ;		
		String err=null;
		try {
			// Example: userId "u1", pageIndex 2 and pageSize 10 give
			// ...IntegralSerial?userId=u1&pageIndex=2&pageSize=10, with the values appended as
			// given.
			URL="http://api.example/api/IntegralSerial?userId="+userId+"&pageIndex="+pageIndex+"&pageSize="+pageSize;
			String json = mServer.httpGet(URL);
			// The string the DB adapter returns for this URL and server body replaces the raw
			// response, and that string is what gets parsed.
			json=mDB.GetCacheJsonWhenGetNullFromServer(URL, json);
			err= parseJson(json);
			// parseJson returns "OK" when parsing completed and null otherwise, so a non-null err
			// means success here.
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
				
				// Paging fields are optional: a missing or mistyped one is skipped and keeps the
				// Additional's default. A missing AdditionalObject or Items array throws and fails
				// the whole parse.
				if(IsSuccess){
					JSONObject jsonObj=jsonRootObj.getJSONObject("AdditionalObject");
					
					//TotalPages
					try{ data.TotalPages=jsonObj.getInt("TotalPages"); }catch(Exception e){ }
					//TotalCount
					try{ data.TotalCount=jsonObj.getInt("TotalCount"); }catch(Exception e){ }
					//PageIndex
					try{ data.PageIndex =jsonObj.getInt("PageIndex" ); }catch(Exception e){ }
					//PageSize 
					try{ data.PageSize  =jsonObj.getInt("PageSize"  ); }catch(Exception e){ }
					
					//Items
					JSONArray jsonObjs=jsonObj.getJSONArray("Items");
					for(int i=0;i<jsonObjs.length();i++){
						JSONObject jsonObj1=(JSONObject)jsonObjs.opt(i);
						IntegralSerial itemObj=new IntegralSerial();
						
						//IntegralDetails
						try{ itemObj.IntegralDetails=jsonObj1.getString("IntegralDetails"); }catch(Exception e){ }
						//SerialType
						try{ itemObj.SerialType=jsonObj1.getString("SerialType"); }catch(Exception e){ }
						//Integral
						try{ itemObj.Integral=jsonObj1.getString("Integral"); }catch(Exception e){ }
						//CreateTime
						try{ itemObj.CreateTime=jsonObj1.getString("CreateTime"); }catch(Exception e){ }
						
						data.IntegralSerialList.add(itemObj);
					}
				}
				// Added even when IsSuccess is false, so the delegate's onSuccess can receive a
				// response the server flagged as unsuccessful; check isSuccess there.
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
