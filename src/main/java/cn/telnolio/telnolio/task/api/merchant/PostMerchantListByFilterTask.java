/*
 * Posts a location, a page and a filter list to fetch one page of merchants, then parses the reply
 * into one Additional holding paging totals and a merchant list. The call order follows the other
 * tasks: start stores the arguments and executes, onPreExecute calls willStart, doInBackground
 * posts, consults the cache and parses, and onPostExecute calls onFailed or onSuccess. Unlike a
 * throwing parser, parseJson stores a failure in mParseException, and doInBackground reports that
 * exception with its message. The cache key is built from the URL, page index, page size and
 * filters, and the parser reuses that same key when a response fails to parse.
 */
package cn.telnolio.telnolio.task.api.merchant;

import android.content.Context;
import android.os.AsyncTask;

import cn.telnolio.telnolio.db.sqlite.DBAdapter;
import cn.telnolio.telnolio.model.context.MerchantListByFilterContext;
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
import org.json.JSONObject;

/**
 * 按条件获取商户列表
 * 
 */
public class PostMerchantListByFilterTask extends
		AsyncTask<String, Void, AsyncTaskResult<List<Additional>>> {
	private static final String TAG = "PostMerchantListByFilterTask";
	/**
	 * 回调委托类
	 */
	private AsyncTaskDelegate<List<Additional>> mDelegate;

	/**
	 * 返回的结果的集合实体,当然集合中只有一项
	 */
	private List<Additional> mCommentList = new ArrayList<Additional>();
	private String URL = "";
	/**
	 * Set in doInBackground before parsing, so the record deleted after a parse failure is the
	 * same one that was looked up.
	 */
	private String mCacheKey = "";
	/**
	 * Set only in parseJson's catch block. When it is non-null, the error result carries this
	 * exception and its message.
	 */
	private Exception mParseException;

	/**
	 * http连接类
	 */
	private ConnectServer mServer = new ConnectServer();
	private DBAdapter mDB;
	private Context mContext;

	private String Longitude;
	private String Latitude;
	private int PageIndex;
	private int PageSize;
	private List<String> Filters;

	/**
	 * 构造函数, 创建委托类
	 * 
	 * @param delegate
	 */
	public PostMerchantListByFilterTask(
			AsyncTaskDelegate<List<Additional>> delegate) {
		mDelegate = delegate;
	}

	@Override
	protected void onPreExecute() {
		// 通知委托类,任务开始
		mDelegate.willStart(this);
	}

	/**
	 * All request fields are captured here before execute, because doInBackground builds the
	 * request body from them.
	 */
	public void start(DBAdapter db, Context ctx, String Longitude,
			String Latitude, int PageIndex, int PageSize, List<String> Filters) {
		this.mDB = db;
		mContext = ctx;
		this.Longitude = Longitude;
		this.Latitude = Latitude;
		this.PageIndex = PageIndex;
		this.PageSize = PageSize;
		this.Filters = Filters;
		this.execute();
	}

	/**
	 * 开始执行异步任务
	 * 
	 * @param params
	 * @return
	 */
	@Override
	protected AsyncTaskResult<List<Additional>> doInBackground(String... params) {

		URL = "http://api2.shop.example/api/Merchant/PostMerchantListByFilter";
		MerchantListByFilterContext doMerchantListByFilterContext = new MerchantListByFilterContext(
				Longitude, Latitude, PageIndex, PageSize, Filters);

		// The POST body is the JSON parameter string produced by MerchantListByFilterContext from
		// the stored fields.
		String jsonString = mServer.httpPost(URL,
				doMerchantListByFilterContext.getRpcParam());
		// For example, PageIndex 2, PageSize 10 and an ArrayList of "a" and "b" give a key ending
		// in "|2|10|[a, b]". Longitude and Latitude are not part of the key, so requests from
		// different positions share one cache entry.
		mCacheKey = URL + "|" + PageIndex + "|" + PageSize + "|" + Filters;
		jsonString = mDB.GetCacheJsonWhenGetNullFromServer(mCacheKey, jsonString);
		Logger.d(TAG, "param=" + doMerchantListByFilterContext.getRpcParam());
		Logger.d(TAG, "jsonString=" + jsonString);
		String err = parseJson(jsonString);
		// err is non-null only after a completed parse. A null err means either an empty response,
		// with a null message and throwable, or a caught parse failure.
		if (err != null) {
			return AsyncTaskResult.createNormalResult(mCommentList);
		} else {
			// The exception's message is used when there is one; otherwise err, which is null at
			// this point, becomes the message.
			return AsyncTaskResult.createErrorResult(
					mParseException != null ? mParseException.getMessage() : err,
					mParseException);
		}
	}

	@Override
	protected void onPostExecute(AsyncTaskResult<List<Additional>> result) {
		// 通知委托类,出现错误,结束任务
		if (result.isError()) {
			mDelegate.onFailed(this, result.getThrowable(),
					result.getErrorMsg());
		} else {
			// 通知委托类,操作成功,结束任务
			mDelegate.onSuccess(this, result.getContent());
		}
	}

	private String parseJson(String jsonString) {
		String err = null;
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
				if (IsSuccess) {
					JSONObject jsonObj = jsonRootObj
							.getJSONObject("AdditionalObject");
					// Each paging field is optional; a missing or non-integer value leaves that
					// field at its default.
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
					// Items is required, and a missing array sends control to the outer catch,
					// failing the whole page.
					JSONArray jsonObjs = jsonObj.getJSONArray("Items");

					// A non-object element makes the cast throw, which also fails the whole page,
					// not just that merchant.
					for (int i = 0; i < jsonObjs.length(); i++) {
						JSONObject jsonObj1 = (JSONObject) jsonObjs.opt(i);
						Merchant merchant = new Merchant();
						try {
							merchant.MerchantId = jsonObj1
									.getString("MerchantId");
						} catch (Exception e) {
						}
						try {
							merchant.MerchantName = jsonObj1
									.getString("MerchantName");
						} catch (Exception e) {
						}
						try {
							merchant.MerchantImage = jsonObj1
									.getString("MerchantImage");
						} catch (Exception e) {
						}
						try {
							merchant.MerchantCategory = jsonObj1
									.getString("MerchantCategory");
						} catch (Exception e) {
						}
						try {
							merchant.OpenTime = jsonObj1.getString("OpenTime");
						} catch (Exception e) {
						}
						try {
							merchant.Phone = jsonObj1.getString("Phone");
						} catch (Exception e) {
						}
						try {
							merchant.ProviceName = jsonObj1
									.getString("ProviceName");
						} catch (Exception e) {
						}
						try {
							merchant.CityName = jsonObj1.getString("CityName");
						} catch (Exception e) {
						}
						try {
							merchant.AreaName = jsonObj1.getString("AreaName");
						} catch (Exception e) {
						}
						try {
							merchant.BusinessName = jsonObj1
									.getString("BusinessName");
						} catch (Exception e) {
						}
						try {
							merchant.StreetAddress = jsonObj1
									.getString("StreetAddress");
						} catch (Exception e) {
						}
						try {
							merchant.JuLi = jsonObj1.getString("JuLi");
						} catch (Exception e) {
						}
						try {
							merchant.IsTakeout = jsonObj1.getString("IsTakeout");
						} catch (Exception e) {
						}
						try {
							merchant.IsCooperation = jsonObj1
									.getString("IsCooperation");
						} catch (Exception e) {
						}
						try {
							merchant.PerCapitaConsumption = jsonObj1
									.getString("PerCapitaConsumption");
						} catch (Exception e) {
						}

						// Coordinates are read per merchant as strings, separate from the
						// request's own Longitude and Latitude.
						try {
							merchant.Longitude = jsonObj1
									.getString("Longitude");
						} catch (Exception e) {
						}
						try {
							merchant.Latitude = jsonObj1
									.getString("Latitude");
						} catch (Exception e) {
						}

						data.MerchantlList.add(merchant);
					}

				}
				// A successful parse always leaves exactly one Additional in the list.
				mCommentList.add(data);
				err = "OK";
			} catch (Exception e) {
				// Deletes the record keyed by the MD5 of mCacheKey, the same key used for the
				// lookup.
				mDB.deleteTableJsonCacheRecord(UTIL.MD5(mCacheKey));
				mCommentList = null;
				// err stays null here, which makes doInBackground take the error branch and report
				// this exception.
				mParseException = e;
			}
		} else {
			err = null;
		}
		return err;
	}
}
