/*
 * Loads one page of a user's gift orders on a background thread and hands the parsed page to a
 * delegate. start stores the DB adapter, user and paging values, then calls execute.
 * doInBackground builds a GET URL from them, which also serves as the cache key, passes the reply
 * through the DB adapter and parses it. onPostExecute calls onFailed or onSuccess on the UI
 * thread. parseJson builds at most one Additional holding page metadata and one GiftOrder per
 * item, each with an optional line record, its optional gift and a status object.
 */
package cn.telnolio.telnolio.task.api.gift_order;

import android.content.Context;
import android.os.AsyncTask;

import cn.telnolio.telnolio.db.sqlite.DBAdapter;
import cn.telnolio.telnolio.model.object.additional.Additional;
import cn.telnolio.telnolio.model.object.gift_order.Gift;
import cn.telnolio.telnolio.model.object.gift_order.GiftLineNum;
import cn.telnolio.telnolio.model.object.gift_order.GiftOrder;
import cn.telnolio.telnolio.model.object.gift_order.GiftOrderStatu;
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

public class GetGiftOrderListByUserIdTask extends AsyncTask<String, Void, AsyncTaskResult<List<Additional>>>{

	private static final String TAG = "GetGiftOrderListByUserIdTask";
	
	private List<Additional> mCommentList = new ArrayList<Additional>();
	
	private DBAdapter mDB;
	private Context mContext;
	
	private String URL = "";
	
	private String userId = "";
	
	private int pageIndex = 0;
	
	private int pageSize = 0;
	
	private ConnectServer mServer = new ConnectServer();
	
	private AsyncTaskDelegate<List<Additional>> mDelegate;

	public GetGiftOrderListByUserIdTask(AsyncTaskDelegate<List<Additional>> delegate){
		mDelegate = delegate;
	}
	
	@Override
	protected void onPreExecute() {
		mDelegate.willStart(this);
	}
	
	/**
	 * Sets every field that doInBackground reads, then calls execute. AsyncTask allows execute
	 * once per instance, so each page needs a new task.
	 */
	public void start(DBAdapter aDB ,Context ctx, String a_userId, int a_pageIndex, int a_pageSize) {
		mDB = aDB;
		mContext = ctx;
		
		this.pageIndex = a_pageIndex;
		this.pageSize = a_pageSize;
		this.userId = a_userId;
	
		this.execute();
	}
	
	@Override
	protected AsyncTaskResult<List<Additional>> doInBackground(String... params) {
		
		try{
			// Parameters go into the query string verbatim. For example, user "u1", page 2 and
			// size 10 give ...?userId=u1&pageIndex=2&pageSize=10. That exact string is the cache
			// key and, through UTIL.MD5, names the record removed on a parse failure.
			URL = "http://api2.service.example/api/GiftOrder/GetGiftOrderListByUserId?userId=" + userId + "&pageIndex=" + pageIndex + "&pageSize=" + pageSize;
			Logger.d(TAG, "URL=" + URL);
			String json = mServer.httpGet(URL);
			
			/* ----从数据库获取---- */
			json = mDB.GetCacheJsonWhenGetNullFromServer(URL, json);
			
			// parseJson returns "OK" after a successful parse and null for a null, empty or
			// unreadable reply. Only the non-null case returns mCommentList; the null case becomes
			// an error result with a null message and throwable.
			String err = parseJson(json);
			if (err != null) {
				return AsyncTaskResult.createNormalResult(mCommentList);
			}
			else {
				return AsyncTaskResult.createErrorResult(err, null);
			}
			
		} catch (JSONException e){
			// Gives the same error result as a null parse, with no message and no throwable.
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
	
	/**
	 * Code, Message and IsSuccess must be present with the right types, and so must
	 * AdditionalObject and its Items array when IsSuccess is true. Any failure there lands in the
	 * JSONException branch, which deletes the cached record for this URL and sets mCommentList to
	 * null. Every other field is optional and keeps its default when absent.
	 */
	private String parseJson(String jsonString) throws JSONException{
		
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
			
			if (IsSuccess) {
				JSONObject jsonObj = jsonRootObj.getJSONObject("AdditionalObject");
				
				// Paging fields are parsed one per try, so one bad value does not stop the rest.
				try {
					data.TotalPages = jsonObj.getInt("TotalPages");
				} catch (Exception ex) {}
				
				try {
					data.TotalCount = jsonObj.getInt("TotalCount");
				} catch (Exception ex) {}
				
				try {
					data.PageIndex = jsonObj.getInt("PageIndex");
				} catch (Exception ex) {}
				
				try {
					data.PageSize = jsonObj.getInt("PageSize");
				} catch (Exception ex) {}
				
				JSONArray jsonObjs = jsonObj.getJSONArray("Items");
				for (int i = 0; i < jsonObjs.length(); i++){
					JSONObject jsonObj1 = (JSONObject)jsonObjs.opt(i);
					GiftOrder itemObj = new GiftOrder();
					
					// All of the order's scalar fields are read as strings, including PayType,
					// TotalIntegral and the times, and each is skipped on its own if absent.
					try {
						itemObj.OrderId = jsonObj1.getString("OrderId");
					} catch (Exception ex) {}
					
					try {
						itemObj.UserId = jsonObj1.getString("UserId");
					} catch (Exception ex) {}
					
					try {
						itemObj.MerchantId = jsonObj1.getString("MerchantId");
					} catch (Exception ex) {}
					
					try {
						itemObj.ProvinceId = jsonObj1.getString("ProvinceId");
					} catch (Exception ex) {}
					
					try {
						itemObj.CityId = jsonObj1.getString("CityId");
					} catch (Exception ex) {}
					
					try {
						itemObj.CountyId = jsonObj1.getString("CountyId");
					} catch (Exception ex) {}
					
					try {
						itemObj.AreaAddress = jsonObj1.getString("AreaAddress");
					} catch (Exception ex) {}
					
					try {
						itemObj.ShippingAddress = jsonObj1.getString("ShippingAddress");
					} catch (Exception ex) {}
					
					try {
						itemObj.ShippingName= jsonObj1.getString("ShippingName");
					} catch (Exception ex) {}
					
					try {
						itemObj.Telephone1= jsonObj1.getString("Telephone1");
					} catch (Exception ex) {}
					
					try {
						itemObj.Telephone2= jsonObj1.getString("Telephone2");
					} catch (Exception ex) {}
					
					try {
						itemObj.Postcode= jsonObj1.getString("Postcode");
					} catch (Exception ex) {}
					
					try {
						itemObj.PayType= jsonObj1.getString("PayType");
					} catch (Exception ex) {}
					
					try {
						itemObj.TotalIntegral= jsonObj1.getString("TotalIntegral");
					} catch (Exception ex) {}
					
					try {
						itemObj.PaymentTime= jsonObj1.getString("PaymentTime");
					} catch (Exception ex) {}
					
					try {
						itemObj.CreateTime= jsonObj1.getString("CreateTime");
					} catch (Exception ex) {}
					
					try {
						itemObj.LastUpdateTime= jsonObj1.getString("LastUpdateTime");
					} catch (Exception ex) {}
					
					// The line record is optional. Without a GiftLineNum object the order keeps
					// the value GiftOrder starts with, and no Gift is read.
					try{
						JSONObject jsonObj2 = jsonObj1.getJSONObject("GiftLineNum");
						
						GiftLineNum lineNum = new GiftLineNum();
						
						try {
							lineNum.LineNumId = jsonObj2.getString("LineNumId");
						} catch (Exception ex) {}
						
						try {
							lineNum.OrderId = jsonObj2.getString("OrderId");
						} catch (Exception ex) {}
						
						try {
							lineNum.GiftId = jsonObj2.getString("GiftId");
						} catch (Exception ex) {}
						
						try {
							lineNum.Quantity = jsonObj2.getString("Quantity");
						} catch (Exception ex) {}
						
						try {
							lineNum.UnitIntegral = jsonObj2.getString("UnitIntegral");
						} catch (Exception ex) {}
						
						try {
							lineNum.Status = jsonObj2.getString("Status");
						} catch (Exception ex) {}
						
						try {
							lineNum.CreateTime = jsonObj2.getString("CreateTime");
						} catch (Exception ex) {}
						
						// Attached before the nested Gift is read, so the Gift can be set through
						// itemObj.GiftLineNum. A missing or bad Gift still leaves the line record
						// in place.
						itemObj.GiftLineNum = lineNum;
						
						try{
							JSONObject jsonObj3 = jsonObj2.getJSONObject("Gift");
							
							Gift gift = new Gift();
							
							try {
								gift.GiftId = jsonObj3.getString("GiftId");
							} catch (Exception ex) {}
							
							try {
								gift.GiftName = jsonObj3.getString("GiftName");
							} catch (Exception ex) {}
							
							try {
								gift.GiftImage = jsonObj3.getString("GiftImage");
							} catch (Exception ex) {}
							
							try {
								gift.MarketPrice = jsonObj3.getString("MarketPrice");
							} catch (Exception ex) {}
							
							itemObj.GiftLineNum.Gift = gift;
						}catch (Exception ex) {}
						
					}catch (Exception ex) {}
					
					// The order always gets a status object, empty when the JSON has none
					GiftOrderStatu orderStatus = new GiftOrderStatu();
					// If the GiftOrderStatu object is missing, orderStatus keeps its defaults;
					// fields that are present are copied one by one.
					try{
						JSONObject jsonObj2 = jsonObj1.getJSONObject("GiftOrderStatu");
						
						try {
							orderStatus.OrderId = jsonObj2.getString("OrderId");
						} catch (Exception ex) {}
						
						try {
							orderStatus.Status = jsonObj2.getString("Status");
						} catch (Exception ex) {}
						
						try {
							orderStatus.LastUpdateTime = jsonObj2.getString("LastUpdateTime");
						} catch (Exception ex) {}
						
					}catch (Exception ex) {}
					itemObj.GiftOrderStatu = orderStatus;
					
					
					// Items are appended in array order, so GiftOrderList matches the order of
					// Items.
					data.GiftOrderList.add(itemObj);
					
				}
			}
			// Added even when IsSuccess is false, in which case it carries only the code, message
			// and flag.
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
