/*
 * Fetches the details of a single gift for a user in the background and gives them to a delegate.
 * start stores the adapter, gift id and user id, then runs execute. doInBackground encodes both
 * ids into the URL, fetches the body, passes it through the adapter's cache lookup and parses it.
 * The parser stores the gift in data.GiftDetail of the single Additional in mCommentList, and
 * onPostExecute routes the outcome to onSuccess or onFailed.
 */
package cn.telnolio.telnolio.task.api.gift;

import android.content.Context;
import android.os.AsyncTask;

import cn.telnolio.telnolio.db.sqlite.DBAdapter;
import cn.telnolio.telnolio.model.object.additional.Additional;
import cn.telnolio.telnolio.model.object.gift.GiftDetail;
import cn.telnolio.telnolio.model.object.gift.GiftImage;
import cn.telnolio.telnolio.task.common.AsyncTaskDelegate;
import cn.telnolio.telnolio.task.common.AsyncTaskResult;
import cn.telnolio.telnolio.util.common.UTIL;
import cn.telnolio.telnolio.util.network.connect.ConnectServer;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetGiftDetailTask extends
        AsyncTask<String, Void, AsyncTaskResult<List<Additional>>> {

	/**
	 * Holds one Additional after a successful parse and is set to null if the body is malformed.
	 */
	private List<Additional> mCommentList = new ArrayList<Additional>();
	private AsyncTaskDelegate<List<Additional>> mDelegate;
	private Context mContext;
	private DBAdapter mDB;
	/**
	 * Must be assigned before parseJson runs, because the failure path uses it to find the cache
	 * record to delete.
	 */
	private String URL = "";
	private String giftId;
	private String userId;
	
	private ConnectServer mServer = new ConnectServer();

	public GetGiftDetailTask(AsyncTaskDelegate<List<Additional>> delegate) {
		this.mDelegate = delegate;
	}

	protected void onPreExecute() {
		this.mDelegate.willStart(this);
	}
	
	/**
	 * A new instance is needed for each gift lookup, since an AsyncTask executes only once.
	 */
	public void start(DBAdapter aDB , Context ctx, String a_giftId, String a_userId) {
		this.mDB = aDB;
		this.mContext = ctx;
		this.giftId = a_giftId;
		this.userId = a_userId;
		execute();
	}

	@Override
	protected AsyncTaskResult<List<Additional>> doInBackground(
			String... params) {
		String err = null;

		try {						
			// For example, giftId "g 1" becomes giftId=g+1; a null id or userId is sent as the
			// text "null".
			URL = "http://api2.giftshop.example/api/Gift?giftId=" + encodeParam(giftId) + "&userId=" + encodeParam(userId);		
			
			String json = mServer.httpGet(URL);
			json = mDB.GetCacheJsonWhenGetNullFromServer(URL, json);		
			
			err = parseJson(json);
			
			
			AsyncTaskResult<List<Additional>> res = null;
			// parseJson returns "OK" after any successful parse, including IsSuccess false, so a
			// non-null value selects the normal result.
			if (err != null) {
				res = AsyncTaskResult
						.createNormalResult(this.mCommentList);
				return res;
			} else {
				return AsyncTaskResult.createErrorResult(err,
						null);
			}

		} catch (JSONException e) {
			return AsyncTaskResult.createErrorResult(err,
					null);
		}
	}

	private static String encodeParam(String value) {
		try {
			return URLEncoder.encode(String.valueOf(value), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return String.valueOf(value);
		}
	}

	@Override
	protected void onPostExecute(AsyncTaskResult<List<Additional>> result) {

		if (result.isError()) {
			this.mDelegate.onFailed(this, result.getThrowable(),
					result.getErrorMsg());
		} else {
			this.mDelegate.onSuccess(this, result.getContent());
		}
	}

	private String parseJson(String jsonString) throws JSONException {
		// A null or empty body gives a failure.
		if (jsonString != null && !jsonString.equals("")) {
			try {
				JSONObject jsonRootObj = new JSONObject(jsonString);
				int Code = jsonRootObj.getInt("Code");
				String Message = jsonRootObj.getString("Message");
				boolean IsSuccess = jsonRootObj.getBoolean("IsSuccess");
				
				Additional data = new Additional();
				data.code = Code;
				data.isSuccess = IsSuccess;
				data.message = Message;

				// 如果没有错误
				if (IsSuccess) {					

					JSONObject jsonObj = jsonRootObj
							.getJSONObject("AdditionalObject");							
							
					// The detail response carries the gift directly as AdditionalObject, so fields
					// are read from it rather than from an Items array, each in its own try.
					GiftDetail itemObj = new GiftDetail();
					try {
						itemObj.GiftId = jsonObj.getString("GiftId");
					} catch (Exception e) {
					}																	

					try {
						itemObj.ShortTitle = jsonObj.getString("ShortTitle");
					} catch (Exception e) {
					}						
					
					try {
						itemObj.GiftImage = jsonObj.getString("GiftImage");
					} catch (Exception e) {
					}	
					
					try {
						itemObj.MarketPrice = jsonObj.getString("MarketPrice");
					} catch (Exception e) {
					}	
					
					try {
						itemObj.MemberPrice = jsonObj.getString("MemberPrice");
					} catch (Exception e) {
					}	
					
					try {
						itemObj.SurplusTotalNumber = jsonObj.getInt("SurplusTotalNumber");
					} catch (Exception e) {
					}	
					
					// 商品描述
					try {
						itemObj.Describe = jsonObj.getString("Describe");
					} catch (Exception e) {
					}	
					
					try {
						itemObj.TotalNumber = jsonObj.getString("TotalNumber");
					} catch (Exception e) {
					}	
					
					try {
						itemObj.IsAttention = jsonObj.getBoolean("IsAttention");
					} catch (Exception e) {
					}	
					
					try {
						itemObj.IsSetArrivalRemind = jsonObj.getBoolean("IsSetArrivalRemind");
					} catch (Exception e) {
					}	
					
					try {
						itemObj.Introduction = jsonObj.getString("Introduction");
					} catch (Exception e) {
					}											
					
					try {
						JSONArray jsonObjs2 = jsonObj.getJSONArray("GiftImages");

						List<GiftImage> GiftImages = new ArrayList<GiftImage>();
					    for (int j = 0; j < jsonObjs2.length(); j++) {
					    	JSONObject jsonObj3 = (JSONObject) jsonObjs2.opt(j);

							GiftImage GiftImage = new GiftImage();
							
							GiftImage.Image = jsonObj3.getString("Image");

							GiftImages.add(GiftImage);
					    }
					    
					    // Images are gathered in a local list and appended in one step after the
					    // loop, so an entry missing Image leaves GiftImages unchanged.
					    itemObj.GiftImages.addAll(GiftImages);
					} catch (Exception e) {
					}
					
					// Set only when IsSuccess is true; otherwise data.GiftDetail stays as the
					// model left it while "OK" is still returned.
					data.GiftDetail = itemObj;
				}

				this.mCommentList.add(data);
				return "OK";

			} catch (JSONException e) {
				// Deletes the cache record stored under UTIL.MD5 of the URL and nulls the list, so
				// the caller gets the error result.
				this.mDB.deleteTableJsonCacheRecord(UTIL.MD5(URL));
				this.mCommentList = null;
				return null;
			}
		}

		return null;

	}
}
