/*
 * Fetches one page of merchants near a longitude/latitude pair with a GET request and parses the
 * reply into an Additional with paging totals and Merchant entries. A caller constructs the task
 * with a delegate and calls start once with the database, context, page index, page size and
 * coordinates. doInBackground builds the query URL, passes the reply through the DBAdapter cache
 * call and parses it, and onPostExecute sends the outcome to onSuccess or onFailed. An empty reply
 * makes parseJson return null, while a parse failure is rethrown as a JSONException, so in that
 * case the delegate receives the exception itself.
 */
package cn.telnolio.telnolio.task.api.merchant;

import android.content.Context;
import android.os.AsyncTask;

import cn.telnolio.telnolio.db.sqlite.DBAdapter;
import cn.telnolio.telnolio.model.object.additional.Additional;
import cn.telnolio.telnolio.model.object.merchant.Merchant;
import cn.telnolio.telnolio.task.common.AsyncTaskDelegate;
import cn.telnolio.telnolio.task.common.AsyncTaskResult;
import cn.telnolio.telnolio.util.common.UTIL;
import cn.telnolio.telnolio.util.network.connect.ConnectServer;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetMerchantListByCoordinatesTask extends AsyncTask<String, Void, AsyncTaskResult<List<Additional>>> {

	private DBAdapter mDB;
	private Context mContext;
	/**
	 * Receives the one parsed Additional and is set to null when parsing fails.
	 */
	private List<Additional> mCommentList = new ArrayList<Additional>();
	private AsyncTaskDelegate<List<Additional>> mDelegate;
	private String URL = "";
	
	private ConnectServer mServer = new ConnectServer();
	
	private int 	pageIndex = 0;
	private int 	pageSize = 0;
	private String 	Longitude;
	private String  Latitude;
	
	public GetMerchantListByCoordinatesTask(AsyncTaskDelegate<List<Additional>> delegate) {
		mDelegate = delegate;
	}
	
	@Override
    protected void onPreExecute() {
		mDelegate.willStart(this);
    }
	
    /**
     * 启动Task，与execute方法功能相同。
     */
    public void start(DBAdapter aDB, Context ctx, int a_pageIndex, int a_pageSize, String a_Longitude, String a_Latitude) {
    	// The inputs are kept in fields for doInBackground; execute can run only once, so each
    	// page request needs a new instance.
    	mDB = aDB;
    	mContext = ctx;
    	pageIndex = a_pageIndex;
    	pageSize = a_pageSize;
		Longitude = a_Longitude;
    	Latitude = a_Latitude;
		execute();
    }
    
	@Override
	protected AsyncTaskResult<List<Additional>> doInBackground(String... params) {
		String err = null;
		try{
			// Values are appended as given: page 1 and size 20 at "116.4","39.9" give
			// "...?PageIndex=1&PageSize=20&Longitude=116.4&Latitude=39.9". This string is the
			// cache key, and its hash names the record that the failure path deletes.
			URL = "http://api.service.example/api/Merchant/GetMerchantListByCoordinates?PageIndex=" + pageIndex + "&PageSize=" + pageSize + "&Longitude=" + Longitude + "&Latitude=" + Latitude;
			String json = mServer.httpGet(URL);
			json = mDB.GetCacheJsonWhenGetNullFromServer(URL, json);
			err = parseJson(json);	
			// A non-null err ("OK") is success. Null comes only from an empty or null reply and
			// yields an error result with a null message and no throwable.
			if (err != null) {
				return AsyncTaskResult.createNormalResult(mCommentList);
			}
			else {
				return AsyncTaskResult.createErrorResult(err, null);
			}
		} catch (JSONException e) {
			// Reached when parseJson rethrows, so onFailed gets the wrapped exception and its
			// message, which is the original exception's toString text.
			return AsyncTaskResult.createErrorResult(e.getMessage(), e);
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
                jsonRootObj                     = new JSONObject(jsonString);
                Code                             = jsonRootObj.getInt("Code");
                Message                         = jsonRootObj.getString("Message");
                IsSuccess                         = jsonRootObj.getBoolean("IsSuccess");
                // Built before the IsSuccess check, so a server-reported failure still reaches
                // onSuccess with code and message but no merchants.
                data                                 = new Additional();
                data.code                         = Code;
                data.isSuccess                 = IsSuccess;
                data.message                 = Message;
                
                if(IsSuccess == true){
                        // With IsSuccess true, AdditionalObject must be an object holding an Items
                        // array, or the catch below fails the whole parse.
                        JSONObject jsonObj = jsonRootObj.getJSONObject("AdditionalObject");
                        
                        // Paging values are optional and copied from the reply; a missing or
                        // non-integer one leaves its field at its default.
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
                                // A non-object entry in Items fails this cast and ends the whole
                                // parse in the catch.
                                JSONObject jsonObj1 = (JSONObject) jsonObjs.opt(i);
                                Merchant Merchant1 = new Merchant();
                                
                                // Each field is optional and read as text; getString turns a
                                // number such as a JuLi of 1.5 into "1.5".
                                try {
                                	Merchant1.MerchantId = jsonObj1.getString("MerchantId");
                                } catch (Exception e) {
                                }     
                                try {
                                	Merchant1.MerchantName = jsonObj1.getString("MerchantName");
                                } catch (Exception e) {
                                }     
                                try {
                                	Merchant1.MerchantImage = jsonObj1.getString("MerchantImage");
                                } catch (Exception e) {
                                }     
                                try {
                                	Merchant1.MerchantCategory = jsonObj1.getString("MerchantCategory");
                                } catch (Exception e) {
                                }     
                                try {
                                	Merchant1.OpenTime = jsonObj1.getString("OpenTime");
                                } catch (Exception e) {
                                }     
                                try {
                                	Merchant1.Phone = jsonObj1.getString("Phone");
                                } catch (Exception e) {
                                }     
                                try {
                                	Merchant1.ProviceName = jsonObj1.getString("ProviceName");
                                } catch (Exception e) {
                                }     
                                try {
                                	Merchant1.CityName = jsonObj1.getString("CityName");
                                } catch (Exception e) {
                                }     
                                try {
                                	Merchant1.AreaName = jsonObj1.getString("AreaName");
                                } catch (Exception e) {
                                }     
                                try {
                                	Merchant1.BusinessName = jsonObj1.getString("BusinessName");
                                } catch (Exception e) {
                                }     
                                try {
                                	Merchant1.StreetAddress = jsonObj1.getString("StreetAddress");
                                } catch (Exception e) {
                                }     
                                try {
                                	Merchant1.JuLi = jsonObj1.getString("JuLi");
                                } catch (Exception e) {
                                }     
                                try {
                                	Merchant1.IsTakeout = jsonObj1.getString("IsTakeout");
                                } catch (Exception e) {
                                }     
                                try {
                                	Merchant1.IsCooperation = jsonObj1.getString("IsCooperation");
                                } catch (Exception e) {
                                }     
                                try {
                                	Merchant1.PerCapitaConsumption = jsonObj1.getString("PerCapitaConsumption");
                                } catch (Exception e) {
                                }     
                                try {
                                	Merchant1.Longitude = jsonObj1.getString("Longitude");
                                } catch (Exception e) {
                                }     
                                try {
                                	Merchant1.Latitude = jsonObj1.getString("Latitude");
                                } catch (Exception e) {
                                }     
                                
                                // Merchants keep the order of the Items array.
                                data.MerchantlList.add(Merchant1);
                        }
                }                
              
                mCommentList.add(data);
                err = "OK";
        }catch(Exception e){
                // Deletes the cache record under the MD5 of the request URL and clears the list
                // before the failure is reported.
                mDB.deleteTableJsonCacheRecord(UTIL.MD5(URL));
                mCommentList = null;
                // The original exception, whatever its type, is wrapped as a JSONException with
                // itself as the cause. That fits the declared throws clause and lets the catch in
                // doInBackground pass it on to onFailed.
                JSONException je = new JSONException(e.toString());
                je.initCause(e);
                throw je;
        }       
        
        return err;
}
}
