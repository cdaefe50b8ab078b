/*
 * Fetches one page of gifts that match a list of filters on a background thread, then hands the
 * parsed page to a delegate. start stores the DB adapter, user, paging values and filters in
 * fields and calls execute. onPreExecute notifies the delegate. doInBackground posts the request,
 * passes the reply through the DB adapter's cache lookup and parses it. onPostExecute reports
 * success or failure on the UI thread. parseJson fills mCommentList with at most one Additional,
 * which wraps the page metadata and its GiftDetail items.
 */
package cn.telnolio.telnolio.task.api.gift;

import android.content.Context;
import android.os.AsyncTask;

import cn.telnolio.telnolio.db.sqlite.DBAdapter;
import cn.telnolio.telnolio.model.context.GiftListByFilterContext;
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

public class PostGiftListByFilterTask extends
		AsyncTask<String, Void, AsyncTaskResult<List<Additional>>> 
{
	/**
	 * Receives the single parsed Additional; parseJson sets it to null when it meets a
	 * JSONException.
	 */
	private List<Additional> mCommentList = new ArrayList<Additional>();

	
	private DBAdapter mDB;
	private Context mContext;
	
	private String UserId;
	
	private int PageIndex;
	
	private int PageSize;
	
	private List<String> Filters;
	
	private String URL = "";
	
	/**
	 * Built in doInBackground from the URL and every request parameter. It is the key for the
	 * cache lookup, and hashed with UTIL.MD5 it is the key of the record deleted when parsing
	 * fails.
	 */
	private String mCacheKey = "";
	
	private ConnectServer mServer = new ConnectServer();
	
	private AsyncTaskDelegate<List<Additional>> mDelegate;
	

	
	public PostGiftListByFilterTask(AsyncTaskDelegate<List<Additional>> delegate)
	{
		mDelegate = delegate;
	}

	@Override
	protected void onPreExecute() 
	{
		mDelegate.willStart(this);
	}

	/**
	 * AsyncTask expects execute to be called on the UI thread and only once per instance, so each
	 * page needs a new task. The fields set here are read later by doInBackground on the worker
	 * thread.
	 */
	public void start(DBAdapter aDB, Context ctx, String a_userId, int a_pageIndex, int a_pageSize, List<String> a_filters) 
	{
		this.mDB = aDB;
		this.mContext = ctx;
		this.UserId = a_userId;
		this.PageIndex = a_pageIndex;
		this.PageSize = a_pageSize;
		Filters = a_filters;
		this.execute();
		
	}

	
	@Override
	protected AsyncTaskResult<List<Additional>> doInBackground(String... params) 
	{
		URL = "http://api2.service.example/api/Gift/PostGiftListByFilter";
		
		// The request body comes from the context's getRpcParam, built from the same four values
		// that later form the cache key.
		GiftListByFilterContext doGiftListByFilterContext = new GiftListByFilterContext(
				UserId, PageIndex, PageSize, Filters);
		
		String json = mServer.httpPost(URL, doGiftListByFilterContext.getRpcParam());
		
		// Filters is appended through List.toString. For example, a list of "a" and "b" adds
		// "&Filters=[a, b]", so the same filters in another order give a different key.
		mCacheKey = URL + "?UserId=" + UserId + "&PageIndex=" + PageIndex
				+ "&PageSize=" + PageSize + "&Filters=" + Filters;
		
		/* ----从数据库获取---- */
		json = mDB.GetCacheJsonWhenGetNullFromServer(mCacheKey, json);
		
		
		// The string parsed is whatever the DB adapter returns for this key and server reply.
		// parseJson returns "OK" after a full parse and null for a null, empty or unreadable
		// string. A non-null value therefore yields the normal result with mCommentList, and null
		// yields an error result with a null message and no throwable.
		String err = parseJson(json);
		if (err != null)
		{
			return AsyncTaskResult.createNormalResult(mCommentList);
		}
		else
		{
			return AsyncTaskResult.createErrorResult(err, null);
		}
		
	}


	@Override
	protected void onPostExecute(AsyncTaskResult<List<Additional>> result) 
	{
		// Runs on the UI thread, and the if/else makes each run call exactly one of onFailed or
		// onSuccess.
		if (result.isError()) 
		{
			mDelegate.onFailed(this, result.getThrowable(),
					result.getErrorMsg());
		} 
		else 
		{
			mDelegate.onSuccess(this, result.getContent());
		}
	}
	
	
	/**
	 * Returns "OK" once the root object has been parsed and added to mCommentList, and null
	 * otherwise. Code, Message and IsSuccess are required: a missing or mistyped one throws
	 * JSONException, which deletes the cached record and clears mCommentList.
	 */
	private String parseJson(String jsonString)
	{
		
		if (jsonString == null)
		{
			return null;
		}
		if (jsonString.equals(""))
		{
			return null;
		}
		
		try
		{			
			
			JSONObject jsonRootObj = new JSONObject(jsonString);

			
			int Code = jsonRootObj.getInt("Code");
			String Message = jsonRootObj.getString("Message");
			boolean IsSuccess = jsonRootObj.getBoolean("IsSuccess");
			
			
			Additional data = new Additional();
			data.code = Code;
			data.isSuccess = IsSuccess;
			data.message = Message;
			
			// When IsSuccess is false the Additional is still added, carrying only the code,
			// message and flag and no items.
			if (IsSuccess)
			{
				// AdditionalObject and its Items array have no guard like the paging fields do, so
				// if either is missing, parsing takes the JSONException path even when IsSuccess
				// is true.
				JSONObject jsonObj = jsonRootObj.getJSONObject("AdditionalObject");
				
				// Each paging field is read in its own try. A missing or non-numeric field stays
				// at its default while the rest still parse.
				try
				{
					data.TotalPages = jsonObj.getInt("TotalPages");
				}
				catch(Exception ex){}
				
				try
				{
					data.TotalCount = jsonObj.getInt("TotalCount");
				}
				catch(Exception ex){}
				
				try
				{
					data.PageIndex = jsonObj.getInt("PageIndex");
				}
				catch(Exception ex){}
				
				try
				{
					data.PageSize = jsonObj.getInt("PageSize");
				}
				catch(Exception ex){}
				
				
				
				
				JSONArray jsonObjs = jsonObj.getJSONArray("Items");
				for (int i = 0; i < jsonObjs.length(); i++)
				{
					
					JSONObject jsonObj1 = (JSONObject)jsonObjs.opt(i);
					GiftDetail itemObj = new GiftDetail();
					// Defaults to true and stays true unless the item carries an IsAttention
					// boolean, read below.
					itemObj.IsAttention = true;
					
					try
					{
						itemObj.GiftId = jsonObj1.getString("GiftId");
					}
					catch(Exception ex){}
					
					try
					{
						itemObj.GiftName = jsonObj1.getString("GiftName");
					}
					catch(Exception ex){}
					
					try
					{
						itemObj.ShortTitle = jsonObj1.getString("ShortTitle");
					}
					catch(Exception ex){}
					
					try
					{
						itemObj.GiftImage = jsonObj1.getString("GiftImage");
					}
					catch(Exception ex){}
					
					try
					{
						itemObj.MarketPrice = jsonObj1.getString("MarketPrice");
					}
					catch(Exception ex){}
					
					try
					{
						itemObj.MemberPrice = jsonObj1.getString("MemberPrice");
					}
					catch(Exception ex){}
					
					try
					{
						itemObj.SurplusTotalNumber = jsonObj1.getInt("SurplusTotalNumber");
					}
					catch(Exception ex){}
					
					try
					{
						itemObj.Describe = jsonObj1.getString("Describe");
					}
					catch(Exception ex){}
					
					try
					{
						itemObj.TotalNumber = jsonObj1.getString("TotalNumber");
					}
					catch(Exception ex){}
					
					try
					{
						itemObj.IsAttention = jsonObj1.getBoolean("IsAttention");
					}
					catch(Exception ex){}
					
					try
					{
						itemObj.IsSetArrivalRemind = jsonObj1.getBoolean("IsSetArrivalRemind");
					}
					catch(Exception ex){}
					
					try
					{
						itemObj.Introduction = jsonObj1.getString("Introduction");
					}
					catch(Exception ex){}

					try
					{
						// Images are collected in a local list and attached only after the loop.
						// If any element lacks Image, the whole list is dropped and GiftImages
						// stays unset for this item.
						JSONArray jsonObjs2 = jsonObj1.getJSONArray("GiftImages");
						
						List<GiftImage> GiftImages = new ArrayList<GiftImage>();
						for (int j = 0; j < jsonObjs2.length(); j++)
						{
							
							JSONObject jsonObj2 = (JSONObject)jsonObjs2.opt(j);
							GiftImage giftImage = new GiftImage();
							
							giftImage.Image = jsonObj2.getString("Image");
							GiftImages.add(giftImage);
						}
						itemObj.GiftImages = GiftImages;
					}
					catch(Exception ex){}
					
					data.GiftDetailList.add(itemObj);
					
				}
			}
			mCommentList.add(data);
		}
		catch(JSONException e)
		{
			/* ---操作数据库，删除这个key对应的所有记录--- */
			/* ---返回空数据情况--- */
			mDB.deleteTableJsonCacheRecord(UTIL.MD5(mCacheKey));
			mCommentList = null;
			return null;
		}
		return "OK";		
	}
	
}
