/*
 * Loads a user's shipping-address list on a background thread and hands it to a delegate. start
 * stores the database, context and user id, then executes; onPreExecute calls the delegate's
 * willStart, and doInBackground builds the GET URL, sends the request, passes the reply through
 * the database cache helper and parses it. onPostExecute then calls onSuccess or onFailed on the
 * UI thread. parseJson fills mCommentList, and it reads the URL field that doInBackground set, so
 * the URL must be assigned before parsing.
 */
package cn.telnolio.telnolio.task.api.shipping_address;

import android.content.Context;
import android.os.AsyncTask;

import cn.telnolio.telnolio.db.sqlite.DBAdapter;
import cn.telnolio.telnolio.model.object.additional.Additional;
import cn.telnolio.telnolio.model.object.shipping_address.ShippingAddressItem;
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
 * 获取收货地址列表
 */
public class GetShippingAddressListByUserIdTask extends
		AsyncTask<String, Void, AsyncTaskResult<List<Additional>>> {

	/**
	 * Gets willStart before the request and then one of onSuccess or onFailed, whichever
	 * onPostExecute picks.
	 */
	private AsyncTaskDelegate<List<Additional>> mDelegate;
	
	private Context mContext;
	
	/**
	 * Ends with exactly one Additional when parsing succeeds, or is set to null when it fails; a
	 * null list only ever goes out inside an error result.
	 */
	private List<Additional> mCommentList = new ArrayList<Additional>();
	
	/**
	 * Assigned in doInBackground and read again by parseJson's failure branch to find the cache
	 * record to delete.
	 */
	private String URL = "";
	
	/**
	 * Appended to the query string as is, with no encoding.
	 */
	private String userId = "";
	
	private ConnectServer mServer = new ConnectServer();
	
	private DBAdapter mDB;
	
	public GetShippingAddressListByUserIdTask(AsyncTaskDelegate<List<Additional>> delegate){
		mDelegate = delegate;
	}
	
	@Override
	protected void onPreExecute() {
		mDelegate.willStart(this);
	}
	
	/**
	 * Use this instead of calling execute directly, because it sets the fields that doInBackground
	 * reads. AsyncTask allows only one execute per instance, so each request needs a new task.
	 */
	public void start(DBAdapter aDB, final Context ctx ,final String a_userId) {
		mDB = aDB;
		mContext = ctx;
		userId = a_userId;
		this.execute();
	}
	
	@Override
	protected AsyncTaskResult<List<Additional>> doInBackground(String... params) {
		String err = null;
		try {
			URL = "http://api.shop.example/api/ShippingAddress/GetShippingAddressListByUserId?userId=" + userId;
			String json = mServer.httpGet(URL);
			// fall back to the cached response when the server returns nothing
			json = mDB.GetCacheJsonWhenGetNullFromServer(URL, json);
			// parseJson returns "OK" on success and null otherwise, so a non-null err means
			// success. For example, an empty reply with no cache gives null, which produces an
			// error result with a null message.
			err = parseJson(json);
			if (err != null) {
				return AsyncTaskResult.createNormalResult(mCommentList);
			} else {
				return AsyncTaskResult.<List<Additional>> createErrorResult(err,
						null);
			}
		} catch (JSONException e) {
			// err is still null at this point, so the error result carries no message.
			return AsyncTaskResult.<List<Additional>> createErrorResult(err,
					null);
		}
	}
	
	@Override
	protected void onPostExecute(AsyncTaskResult<List<Additional>> result) {
		if (result.isError()) {
			mDelegate.onFailed(this, result.getThrowable(),
					result.getErrorMsg());
		} else {
			mDelegate.onSuccess(this, result.getContent());
		}
	}
	
	/**
	 * Null or empty input returns null at once, leaving the list empty and the cache untouched.
	 */
	private String parseJson(String jsonString) throws JSONException {
		if (jsonString == null || jsonString.equals("")) {
			return null;
		}
		String s = null;
		try {
			JSONObject jsonRootObj = new JSONObject(jsonString);
			// Code, Message and IsSuccess must all be present; a missing key throws into the catch
			// below.
			int Code = jsonRootObj.getInt("Code");
			String Message = jsonRootObj.getString("Message");
			boolean IsSuccess = jsonRootObj.getBoolean("IsSuccess");
			Additional data = new Additional();
			data.code = Code;
			data.isSuccess = IsSuccess;
			data.message = Message;
			// When IsSuccess is false, the entry is still added with no items and the task reports
			// success, so callers must check isSuccess themselves.
			if(IsSuccess){
				JSONObject jsonShippingAddressItems = jsonRootObj.getJSONObject("AdditionalObject");	
				JSONArray jsonObjs = jsonShippingAddressItems.getJSONArray("ShippingAddressItems");
				for (int i = 0; i < jsonObjs.length(); i++) {
					// An element that is not an object makes this cast throw, and the whole parse
					// fails.
					JSONObject jsonObj1 = (JSONObject) jsonObjs.opt(i);
					ShippingAddressItem itemObj = new ShippingAddressItem();
					// Each field has its own try, so a missing or mistyped field only leaves that
					// field unset and the item is still added.
					try{itemObj.ShippingAddressId = jsonObj1.getString("ShippingAddressId");}catch(Exception e){}
					try{itemObj.ShippingName = jsonObj1.getString("ShippingName");}catch(Exception e){}
					try{itemObj.UserId = jsonObj1.getString("UserId");}catch(Exception e){}
					try{itemObj.ProvinceId = jsonObj1.getString("ProvinceId");}catch(Exception e){}
					try{itemObj.CityId = jsonObj1.getString("CityId");}catch(Exception e){}
					try{itemObj.CountyId = jsonObj1.getString("CountyId");}catch(Exception e){}
					try{itemObj.DetailAddress = jsonObj1.getString("DetailAddress");}catch(Exception e){}
					try{itemObj.ZipCode = jsonObj1.getString("ZipCode");}catch(Exception e){}
					try{itemObj.Telephone = jsonObj1.getString("Telephone");}catch(Exception e){}
					try{itemObj.ProvinceName = jsonObj1.getString("ProvinceName");}catch(Exception e){}
					try{itemObj.CityName = jsonObj1.getString("CityName");}catch(Exception e){}
					try{itemObj.CountyName = jsonObj1.getString("CountyName");}catch(Exception e){}
					try{itemObj.Default = jsonObj1.getBoolean("Default");}catch(Exception e){}
					data.ShippingAddressItemList.add(itemObj);
				}
			}
			mCommentList.add(data);
			s = "OK";
		} catch (Exception e) {
			// drop the cached response that could not be parsed
			mDB.deleteTableJsonCacheRecord(UTIL.MD5(URL));	
			// s stays null here, so doInBackground returns an error result.
			mCommentList = null;
		}
		return s;
	}
	
}
