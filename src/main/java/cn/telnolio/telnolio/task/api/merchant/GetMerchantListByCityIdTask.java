/*
 * Runs a paged merchant search for a city. It POSTs a JSON body built from the city id, page,
 * keyword, integer filter ids and the caller's coordinates, and parses the reply into an
 * Additional holding paging totals and Merchant entries. A caller constructs the task with a
 * delegate and calls start once, which stores all inputs and executes. On the worker thread
 * getRpcParam builds the body, and the reply passes through the DBAdapter cache call under a key
 * of URL plus body. onPostExecute reports onSuccess or onFailed.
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
import cn.telnolio.telnolio.util.others.Logger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetMerchantListByCityIdTask extends AsyncTask<String, Void, AsyncTaskResult<List<Additional>>> {

	/**
	 * log tag for the class
	 */
	private static final String TAG = "GetMerchantListByCityIdTask";
	
	private DBAdapter mDB;
	private Context mContext;
	/**
	 * Receives the single parsed Additional and is set to null when parsing fails.
	 */
	private List<Additional> mCommentList = new ArrayList<Additional>();
	private AsyncTaskDelegate<List<Additional>> mDelegate;
	private String URL = "";
	/**
	 * Holds the URL followed by the request body. It is assigned in doInBackground before parsing,
	 * and the failure path deletes the record under its MD5.
	 */
	private String mCacheKey = "";
	
	private String 	CityId = "";
	private int 	pageIndex = 0;
	private int 	pageSize = 0;
	private String 	Keyword = "";
	private String 	Longitude = "";
	private String 	Latitude = "";
	/**
	 * Each entry must be a decimal integer string, because getRpcParam converts every one with
	 * Integer.parseInt.
	 */
	private List<String> filterList;
	
	private ConnectServer mServer = new ConnectServer();
	
	public GetMerchantListByCityIdTask(AsyncTaskDelegate<List<Additional>> delegate) {
		mDelegate = delegate;
	}
	
	@Override
    protected void onPreExecute() {
		mDelegate.willStart(this);
    }
	
    /**
     * 启动Task，与execute方法功能相同。
     */
    public void start(DBAdapter aDB, Context ctx, String a_CityId, int a_pageIndex, int a_pageSize, String a_keyword, List<String> a_filterList, String a_longitude, String a_latitude) {
    	// All inputs are kept in fields because getRpcParam and doInBackground read them later on
    	// the worker thread; execute can run only once per instance.
    	mDB = aDB;
    	mContext = ctx;
    	CityId = a_CityId;
    	pageIndex = a_pageIndex;
    	pageSize = a_pageSize;
    	Keyword = a_keyword;
    	filterList = a_filterList;
    	Longitude = a_longitude;
    	Latitude = a_latitude;
		execute();
    }
    
    /**
     * Builds the JSON request body. Any failure here yields "": a non-integer filter, or a null or
     * non-numeric Longitude or Latitude. The task then fails without sending the request.
     */
    private String getRpcParam(){
    	String rpcParam = "";
		try {
			
	        JSONObject params = new JSONObject();               
	        params.put("CityId", CityId);               
	        params.put("PageIndex", pageIndex);  
	        params.put("PageSize", pageSize);
	        params.put("Keyword", Keyword);
	        
	        JSONArray filterArrayObj = new JSONArray();
	        // A null or empty list sends a JSON null. Android's org.json removes any key put with
	        // null, so the body then carries no Filters field at all; the same holds for a null
	        // CityId or Keyword.
	        if (filterList != null && filterList.size() > 0) {
	        	Logger.d(TAG, "filterList size=" + filterList.size());
	        	for (int i = 0; i < filterList.size(); i++) {
	        		// For example ["3","12"] gives Filters [3,12]. A value such as "a" throws
	        		// NumberFormatException, and the whole body becomes "".
	        		int filter = Integer.parseInt(filterList.get(i));
	        		filterArrayObj.put(i, filter);
				}
		        params.put("Filters", filterArrayObj);
			} else {
				params.put("Filters", (Object) null);
			}
	        
	        // The coordinates are sent as numbers, so "116.4" becomes 116.4. A null string throws
	        // NullPointerException and a non-numeric one NumberFormatException; both turn the
	        // result into "".
	        params.put("Longitude", Double.parseDouble(Longitude));
	        params.put("Latitude", Double.parseDouble(Latitude));
	
	        rpcParam = new String (params.toString().getBytes(), "utf-8");   
		} catch (Exception e) {
			e.printStackTrace();
		}
				
		return rpcParam;
	}
    
	@Override
	protected AsyncTaskResult<List<Additional>> doInBackground(String... params) {
		String err = null;
		try{
			// Set before parseJson because its failure path hashes mCacheKey, which is this fixed
			// URL plus the request body, so each search has its own cache record.
			URL = "http://api.service.example/api/Merchant/MerchantListBySearchCondition";
			String rpcParam = getRpcParam();
			// Returning here also skips the cache call, and this text is what onFailed receives as
			// its error message.
			if (rpcParam.equals("")) {
				return AsyncTaskResult.createErrorResult("invalid request parameters", null);
			}
			mCacheKey = URL + rpcParam;
			// The body sent is the same string that forms part of mCacheKey, so the cache lookup
			// and the later deletion both refer to this exact request.
			String json = mServer.httpPost(URL, rpcParam);
			
			Logger.d(TAG, "param=" + rpcParam);
			
			json = mDB.GetCacheJsonWhenGetNullFromServer(mCacheKey, json);
			Logger.d(TAG, "json=" + json);
			err = parseJson(json);	
			// parseJson gives "OK" on success and null otherwise, so non-null is the success
			// branch.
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
                jsonRootObj                     = new JSONObject(jsonString);
                Code                             = jsonRootObj.getInt("Code");
                Message                         = jsonRootObj.getString("Message");
                IsSuccess                         = jsonRootObj.getBoolean("IsSuccess");
                // The Additional is created before IsSuccess is checked, so a reply with IsSuccess
                // false still reaches onSuccess as one Additional carrying code and message and no
                // merchants.
                data                                 = new Additional();
                data.code                         = Code;
                data.isSuccess                 = IsSuccess;
                data.message                 = Message;
                
                if(IsSuccess == true){
                        // When IsSuccess is true, AdditionalObject must be an object with an Items
                        // array; if either is missing, the outer catch discards the whole result.
                        JSONObject jsonObj = jsonRootObj.getJSONObject("AdditionalObject");
                        
                        // The paging values are copied from the reply, not computed here. A
                        // missing or non-integer one is skipped and leaves its field at its
                        // default.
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
                                // An Items entry that is not a JSON object fails this cast and
                                // ends the whole parse in the outer catch.
                                JSONObject jsonObj1 = (JSONObject) jsonObjs.opt(i);
                                Merchant Merchant1 = new Merchant();
                                
                                // Every merchant field is optional and read as text. Android's
                                // getString also turns a number into its text, so a JuLi of 1.5
                                // becomes "1.5", and an item with only MerchantId still yields a
                                // Merchant.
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
                                
                                // Merchants are added in the order of the Items array.
                                data.MerchantlList.add(Merchant1);
                        }
                }                
                mCommentList.add(data);
                err = "OK";
        }catch(Exception e){
                // Drops the cache record keyed by the MD5 of the cache key and marks the parse as failed.
                mDB.deleteTableJsonCacheRecord(UTIL.MD5(mCacheKey));
                // With the list nulled and err still null, doInBackground returns an error result
                // and the delegate gets onFailed.
                mCommentList = null;
        }       
        
        return err;
}
}
