/*
 * Searches gifts by keyword for a user, one page at a time, in the background and delivers the
 * page to a delegate. start stores the adapter, keyword, paging values and user, then runs
 * execute. doInBackground encodes the keyword and user into the URL, fetches the body, passes it
 * through the adapter's cache lookup and parses it into one Additional with a GiftDetailList.
 * onPostExecute calls onSuccess or onFailed on the UI thread, after willStart was called from
 * onPreExecute.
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

public class GetGiftByKeywordTask extends
        AsyncTask<String, Void, AsyncTaskResult<List<Additional>>> {

	/**
	 * Holds the one parsed Additional on success and is nulled when the body cannot be parsed.
	 */
	private List<Additional> mCommentList = new ArrayList<Additional>();
	private AsyncTaskDelegate<List<Additional>> mDelegate;
	private Context mContext;
	private DBAdapter mDB;
	/**
	 * Built in doInBackground before parsing because the parse failure path reads it to find the
	 * cache record to delete.
	 */
	private String URL = "";
	/**
	 * Unlike userId, Keyword starts as null; if start passes null, encodeParam sends the text
	 * "null".
	 */
	private String Keyword;
	private String userId = "";
	private int pageIndex = 0;
	private int pageSize = 0;
	
	private ConnectServer mServer = new ConnectServer();

	public GetGiftByKeywordTask(AsyncTaskDelegate<List<Additional>> delegate) {
		this.mDelegate = delegate;
	}

	protected void onPreExecute() {
		this.mDelegate.willStart(this);
	}
	
	/**
	 * Each search needs a new task instance, since an AsyncTask executes only once; call this from
	 * the UI thread.
	 */
	public void start(DBAdapter aDB , Context ctx, String a_keyword, int a_pageIndex, int a_pageSize, String a_userId) {
		this.mDB = aDB;
		this.mContext = ctx;
		this.Keyword = a_keyword;
		this.pageIndex = a_pageIndex;
		this.pageSize = a_pageSize;
		this.userId = a_userId;
		execute();
	}

	@Override
	protected AsyncTaskResult<List<Additional>> doInBackground(
			String... params) {
		
		// For example, keyword "red box", page 2 and size 10 give
		// Keyword=red+box&pageIndex=2&pageSize=10 before the userId part.
		URL = "http://api2.giftshop.example/api/Gift?Keyword=" + encodeParam(Keyword) + "&pageIndex=" + pageIndex + "&pageSize=" + pageSize + "&userId=" + encodeParam(userId);
		String json = mServer.httpGet(URL);
		json = mDB.GetCacheJsonWhenGetNullFromServer(URL, json);
		// parseJson handles JSONException itself, so no try is needed here; "OK" means parsed, and
		// null means an empty or malformed body.
		String err = parseJson(json);
		AsyncTaskResult<List<Additional>> res = null;
		if (err != null) {
			res = AsyncTaskResult
					.createNormalResult(this.mCommentList);
			return res;
		} else {
			return AsyncTaskResult.createErrorResult(err, null);
		}
	}

	private static String encodeParam(String value) {
		try {
			// A null value becomes the text "null" before encoding; UTF-8 support is required by
			// Java, so the fallback should not be reached.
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

	/**
	 * Unlike the other three tasks, this parseJson declares no exception, because its own catch
	 * handles every JSONException.
	 */
	private String parseJson(String jsonString) {
		// A null or empty body gives a failure.
		if (jsonString != null && !jsonString.equals("")) {
			try {
				JSONObject jsonRootObj = new JSONObject(jsonString);
				int Code = jsonRootObj.getInt("Code");
				String Message = jsonRootObj.getString("Message");
				boolean IsSuccess = jsonRootObj.getBoolean("IsSuccess");

				// Built before the IsSuccess check, so a response with IsSuccess false still
				// returns "OK" with code and message only.
				Additional data = new Additional();
				data.code = Code;
				data.isSuccess = IsSuccess;
				data.message = Message;

				// 如果没有错误
				if (IsSuccess) {

					JSONObject jsonObj = jsonRootObj
							.getJSONObject("AdditionalObject");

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
						JSONObject jsonObj1 = (JSONObject) jsonObjs.opt(i);

						GiftDetail itemObj = new GiftDetail();
						
						// Set before the fields are read, so an entry without a readable
						// IsAttention counts as true; a value in the entry overwrites it below.
						itemObj.IsAttention = true;
						
						try {
							itemObj.GiftId = jsonObj1.getString("GiftId");
						} catch (Exception e) {
						}										
						
						try {
							// GiftName is read here, though the category task does not read it.
							itemObj.GiftName = jsonObj1.getString("GiftName");
						} catch (Exception e) {
						}	
						
						try {
							itemObj.ShortTitle = jsonObj1.getString("ShortTitle");
						} catch (Exception e) {
						}						
						
						try {
							itemObj.GiftImage = jsonObj1.getString("GiftImage");
						} catch (Exception e) {
						}	
						
						try {
							itemObj.MarketPrice = jsonObj1.getString("MarketPrice");
						} catch (Exception e) {
						}	
						
						try {
							itemObj.MemberPrice = jsonObj1.getString("MemberPrice");
						} catch (Exception e) {
						}	
						
						try {
							itemObj.SurplusTotalNumber = jsonObj1.getInt("SurplusTotalNumber");
						} catch (Exception e) {
						}	
						
						// 商品描述
						try {
							itemObj.Describe = jsonObj1.getString("Describe");
						} catch (Exception e) {
						}	
						
						try {
							itemObj.TotalNumber = jsonObj1.getString("TotalNumber");
						} catch (Exception e) {
						}	
						
						try {
							itemObj.IsAttention = jsonObj1.getBoolean("IsAttention");
						} catch (Exception e) {
						}	
						
						try {
							itemObj.IsSetArrivalRemind = jsonObj1.getBoolean("IsSetArrivalRemind");
						} catch (Exception e) {
						}	
						
						try {
							itemObj.Introduction = jsonObj1.getString("Introduction");
						} catch (Exception e) {
						}	
						
						// An image entry without Image aborts this block before GiftImages is
						// assigned, so the item keeps its default list instead of a partial one.
						try {
							JSONArray jsonObjs2 = jsonObj1.getJSONArray("GiftImages");

							List<GiftImage> GiftImages = new ArrayList<GiftImage>();
						    for (int j = 0; j < jsonObjs2.length(); j++) {
						    	JSONObject jsonObj2 = (JSONObject) jsonObjs2.opt(j);

								GiftImage GiftImage = new GiftImage();
								
								GiftImage.Image = jsonObj2.getString("Image");

								GiftImages.add(GiftImage);
						    }
						    
						    itemObj.GiftImages = GiftImages;
						} catch (Exception e) {
						}
						
						data.GiftDetailList.add(itemObj);
					}

				}

				this.mCommentList.add(data);
				return "OK";

			} catch (JSONException e) {
				// Removes the cached body stored under UTIL.MD5 of the URL and nulls the list, so
				// the delegate gets the error result with no content.
				this.mDB.deleteTableJsonCacheRecord(UTIL.MD5(URL));
				this.mCommentList = null;
				return null;
			}
		}

		return null;

	}
}
