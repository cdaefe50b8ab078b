/*
 * Downloads one page of gift details on a background thread, parses it into one Additional entry
 * carrying paging totals and items, and reports the outcome to a delegate. start stores the
 * adapter, context and paging values and then executes. doInBackground builds the paged URL,
 * fetches the response, falls back to the cache and parses it, and onPostExecute calls onSuccess
 * or onFailed. The parsed entry reaches the delegate through mCommentList.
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

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetGiftTodayTask extends AsyncTask<String, Void, AsyncTaskResult<List<Additional>>> {
	/**
	 * Holds at most one Additional after a successful parse, and is set to null when parsing
	 * fails.
	 */
	private List<Additional> mCommentList = new ArrayList<Additional>();

	/**
	 * Includes the paging values, so each page has its own cache key. With pageIndex 2 and
	 * pageSize 10 it ends in "?pageIndex=2&pageSize=10", and a failed parse drops only that page's
	 * cache row.
	 */
	private String URL = "";

	private Context mContext;

	private DBAdapter mDB;

	/**
	 * Set only through start and sent to the server unchanged, including the default 0.
	 */
	private int pageIndex=0;

	private int pageSize=0;

	private ConnectServer mServer = new ConnectServer();

	private AsyncTaskDelegate<List<Additional>> mDelegate;

	public GetGiftTodayTask(AsyncTaskDelegate<List<Additional>> delegate) {
		this.mDelegate = delegate;
	}

	@Override
	protected void onPreExecute() {
		mDelegate.willStart(this);
	}

	/**
	 * Must be called instead of execute so that mDB and the paging values are set before
	 * doInBackground builds the URL. A task instance can run only once.
	 */
	public void start(DBAdapter aDB,Context ctx,int a_pageIndex,int a_pageSize) {
		mDB = aDB;
		mContext = ctx;
		pageIndex=a_pageIndex;
		pageSize=a_pageSize;
		execute();
	}

	@Override
	protected AsyncTaskResult<List<Additional>> doInBackground(String... params) {
		String err = null;
		AsyncTaskResult<List<Additional>> result;
		try {
			URL = "http://api.shop.example/api/Gift?pageIndex="+pageIndex+"&pageSize="+pageSize;
			String json = mServer.httpGet(URL);
			// Fall back to the cached response when the server returns nothing
			json = mDB.GetCacheJsonWhenGetNullFromServer(URL, json);
			err = parseJson(json);
			// A non-null value ("OK") means success. Null means a null or empty response or a
			// failed parse.
			if (err != null) {
				result = AsyncTaskResult.createNormalResult(mCommentList);
			} else {
				result = AsyncTaskResult.createErrorResult(err, null);
			}
		} catch (JSONException e) {
			result = AsyncTaskResult.createErrorResult(err, null);
		}

		return result;
	}

	/**
	 * Returns "OK" after adding one Additional, or null on empty input or on malformed JSON. The
	 * top-level fields, AdditionalObject and its Items array are required. The paging and item
	 * fields are optional.
	 */
	private String parseJson(String jsonString) throws JSONException {
		String err = "OK";

		if (jsonString == null || jsonString.equals(""))
			return null;
		try {
			JSONObject jsonRootObj = new JSONObject(jsonString);
			int Code = jsonRootObj.getInt("Code");
			String Message = jsonRootObj.getString("Message");
			boolean IsSuccess = jsonRootObj.getBoolean("IsSuccess");
			
			Additional data = new Additional();
			data.code = Code;
			data.isSuccess = IsSuccess;
			data.message = Message;
			

			if(IsSuccess){

				JSONObject jsonObj = jsonRootObj.getJSONObject("AdditionalObject");
				try{
					// A missing paging total leaves the field at its initial value and the items
					// still parse.
					data.TotalPages = jsonObj.getInt("TotalPages");
				}catch(Exception ex){}
				
				try{
					data.TotalCount = jsonObj.getInt("TotalCount");
				}catch(Exception ex){}
				
				try{
					data.PageIndex = jsonObj.getInt("PageIndex");
				}catch(Exception ex){}
				
				try{
					data.PageSize = jsonObj.getInt("PageSize");
				}catch(Exception ex){}
				
				
				JSONArray jsonItems = jsonObj.getJSONArray("Items");
				for(int i=0;i<jsonItems.length();i++){
					JSONObject jsonItem = (JSONObject) jsonItems.opt(i);
					GiftDetail itemObj = new GiftDetail();
					
					try{
						itemObj.GiftId = jsonItem.getString("GiftId");
					}catch(Exception ex){}
					
					try{
						itemObj.ShortTitle = jsonItem.getString("ShortTitle");
					}catch(Exception ex){}
					
					try{
						itemObj.GiftImage = jsonItem.getString("GiftImage");
					}catch(Exception ex){}
					
					try{
						itemObj.MarketPrice = jsonItem.getString("MarketPrice");
					}catch(Exception ex){}
					
					try{
						itemObj.MemberPrice = jsonItem.getString("MemberPrice");
					}catch(Exception ex){}
					
					try{
						itemObj.SurplusTotalNumber = jsonItem.getInt("SurplusTotalNumber");
					}catch(Exception ex){}
					
					try{
						itemObj.Describe = jsonItem.getString("Describe");
					}catch(Exception ex){}
					
					try{
						itemObj.TotalNumber = jsonItem.getString("TotalNumber");
					}catch(Exception ex){}
					
					try{
						itemObj.IsAttention = jsonItem.getBoolean("IsAttention");
					}catch(Exception ex){}

					try{
						itemObj.IsSetArrivalRemind = jsonItem.getBoolean("IsSetArrivalRemind");
					}catch(Exception ex){}
					
					try{
						// Introduction falls back to an empty string when missing, while the other
						// item fields keep their initial values.
						itemObj.Introduction=jsonItem.getString("Introduction");
					}catch(Exception ex){
						itemObj.Introduction="";
					}
					
					
					// A single image without an Image string ends this loop, and GiftImages is
					// assigned only after the loop. An item therefore gets either every image in
					// its array or none of them.
					try{
						JSONArray jsonImages = jsonItem.getJSONArray("GiftImages");
						List<GiftImage> GiftImges = new ArrayList<GiftImage>();
						for(int j=0;j<jsonImages.length();j++){
							JSONObject jsonImage = (JSONObject) jsonImages.opt(j);
							GiftImage giftImage = new GiftImage();
							giftImage.Image = jsonImage.getString("Image");
							GiftImges.add(giftImage);
						}
						
						itemObj.GiftImages = GiftImges;
					}catch(Exception ex){}
					
					// An item is added even when all of its fields failed to read.
					data.GiftDetailList.add(itemObj);
					
				}
				
			}//end if

			mCommentList.add(data);
		} catch (JSONException e) {
			// Drop the broken cache entry
			err = null;
			mDB.deleteTableJsonCacheRecord(UTIL.MD5(URL));
			mCommentList = null;
		}

		return err;
	}

	@Override
	protected void onPostExecute(AsyncTaskResult<List<Additional>> result) {
		// Runs on the UI thread. Failed and empty responses both arrive at onFailed.
		if (result.isError()) {
			mDelegate.onFailed(this, result.getThrowable(), result.getErrorMsg());
		} else {
			mDelegate.onSuccess(this, result.getContent());
		}
	}

}
