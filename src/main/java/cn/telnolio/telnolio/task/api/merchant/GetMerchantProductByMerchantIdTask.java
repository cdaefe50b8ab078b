/*
 * Fetches one merchant's product list with an HTTP GET on a background thread and hands it to a
 * delegate on the UI thread. A caller builds the task with a delegate and then calls start, which
 * stores the database adapter, context and merchant id and runs the task. onPreExecute calls
 * willStart. doInBackground builds the URL, fetches the response, passes it through the cache
 * helper and parses it into a single Additional inside mCommentList. onPostExecute then calls
 * either onFailed or onSuccess. The URL and the result list are instance fields shared between
 * doInBackground and parseJson, and AsyncTask runs an instance only once, so each request needs a
 * new task.
 */
package cn.telnolio.telnolio.task.api.merchant;

import android.content.Context;
import android.os.AsyncTask;

import cn.telnolio.telnolio.db.sqlite.DBAdapter;
import cn.telnolio.telnolio.model.object.additional.Additional;
import cn.telnolio.telnolio.model.object.merchant.MerchantProduct;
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
 * API接口类与具体UI隔离
 * 
 * 
 */
public class GetMerchantProductByMerchantIdTask extends
		AsyncTask<String, Void, AsyncTaskResult<List<Additional>>> {

	/**
	 * 回调委托类
	 */
	private AsyncTaskDelegate<List<Additional>> mDelegate;

	/**
	 * 返回的结果的集合实体,当然集合中只有一项
	 */
	private List<Additional> mCommentList = new ArrayList<Additional>();
	/**
	 * Kept as a field because parseJson uses it to build the cache key it deletes when parsing
	 * fails.
	 */
	private String URL = "";

	/**
	 * http连接类
	 */
	private ConnectServer mServer = new ConnectServer();
	private DBAdapter mDB;
	private Context mContext;

	/**
	 * Appended to the query string exactly as given, with no encoding.
	 */
	private String merchantId = "";

	/**
	 * 构造函数, 创建委托类
	 * 
	 * @param delegate
	 */
	public GetMerchantProductByMerchantIdTask(
			AsyncTaskDelegate<List<Additional>> delegate) {
		mDelegate = delegate;
	}

	@Override
	protected void onPreExecute() {
		// 通知委托类,任务开始
		mDelegate.willStart(this);
	}

	/**
	 * Use this instead of calling execute directly, because doInBackground reads mDB and
	 * merchantId, which are set only here.
	 */
	public void start(DBAdapter db, Context ctx, String mMerchantId) {
		mDB = db;
		mContext = ctx;

		merchantId = mMerchantId;
		this.execute();
	}

	@Override
	protected AsyncTaskResult<List<Additional>> doInBackground(String... params) {
		String err = null;
		try {
			URL = "http://api2.shop.example/api/Merchant/GetMerchantProductByMerchantId?merchantId="
					+ merchantId;
			String jsonString = mServer.httpGet(URL);
			// The raw response and the URL go to the DB adapter, and its returned string replaces
			// the response; parseJson later deletes the record keyed by the MD5 of this same URL.
			jsonString = mDB.GetCacheJsonWhenGetNullFromServer(URL, jsonString);
			err = parseJson(jsonString);
		} catch (JSONException e) {
			// parseJson wraps every parse failure in a JSONException, so any malformed response
			// ends here as an error result with the exception's message.
			return AsyncTaskResult.createErrorResult(e.getMessage(), e);
		}

		// A non-null err ("OK") means the parse completed. A null err comes only from a null or
		// empty response, and it yields an error result whose message and throwable are both null.
		if (err != null) {
			return AsyncTaskResult.createNormalResult(mCommentList);
		} else {
			return AsyncTaskResult.createErrorResult(err, null);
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

	/**
	 * Returns "OK" after adding one Additional, or null for a null or empty string. On malformed
	 * input it throws a JSONException after clearing the cache record.
	 */
	private String parseJson(String jsonString) throws JSONException {
		String err = null;
		if (jsonString != null && !jsonString.equals("")) {
			try {
				JSONObject jsonRootObj = new JSONObject(jsonString);
				// Code, Message and IsSuccess are required. If any of them is missing, the outer
				// catch fails the whole response.
				int Code = jsonRootObj.getInt("Code");
				String Message = jsonRootObj.getString("Message");
				boolean IsSuccess = jsonRootObj.getBoolean("IsSuccess");

				Additional data = new Additional();
				data.code = Code;
				data.isSuccess = IsSuccess;
				data.message = Message;

				// The product array is read only when IsSuccess is true. Otherwise the Additional
				// is still added, carrying only the code and the message.
				if (IsSuccess) {
					JSONArray jsonObjs = jsonRootObj.getJSONObject(
							"AdditionalObject").getJSONArray(
							"MerchantProductItem");

					for (int i = 0; i < jsonObjs.length(); i++) {
						// If an element is not a JSON object, the cast throws, and the outer catch
						// turns that into a failure of the whole response.
						JSONObject jsonObj1 = (JSONObject) jsonObjs.opt(i);
						MerchantProduct merchantProduct = new MerchantProduct();

						// Each field is read in its own try block, so a missing key leaves only
						// that field unset and the product is still added.
						try {
							merchantProduct.Id = jsonObj1.getString("Id");
						} catch (Exception e) {
						}
						try {
							merchantProduct.CategoryId = jsonObj1
									.getString("CategoryId");
						} catch (Exception e) {
						}
						try {
							merchantProduct.SubCategoryId = jsonObj1
									.getString("SubCategoryId");
						} catch (Exception e) {
						}
						try {
							merchantProduct.ThirdCategoryId = jsonObj1
									.getString("ThirdCategoryId");
						} catch (Exception e) {
						}
						try {
							merchantProduct.ProductImage = jsonObj1
									.getString("ProductImage");
						} catch (Exception e) {
						}
						try {
							merchantProduct.ProductId = jsonObj1
									.getString("ProductId");
						} catch (Exception e) {
						}
						try {
							merchantProduct.MerchantId = jsonObj1
									.getString("MerchantId");
						} catch (Exception e) {
						}
						try {
							merchantProduct.ProviceId = jsonObj1
									.getString("ProviceId");
						} catch (Exception e) {
						}
						try {
							merchantProduct.CityId = jsonObj1
									.getString("CityId");
						} catch (Exception e) {
						}
						try {
							merchantProduct.AreaId = jsonObj1
									.getString("AreaId");
						} catch (Exception e) {
						}
						try {
							merchantProduct.BusinessId = jsonObj1
									.getString("BusinessId");
						} catch (Exception e) {
						}
						try {
							merchantProduct.Title = jsonObj1.getString("Title");
						} catch (Exception e) {
						}
						try {
							merchantProduct.ShortTitle = jsonObj1
									.getString("ShortTitle");
						} catch (Exception e) {
						}
						try {
							merchantProduct.AdvertTitle = jsonObj1
									.getString("AdvertTitle");
						} catch (Exception e) {
						}
						try {
							merchantProduct.MarketPrice = jsonObj1
									.getString("MarketPrice");
						} catch (Exception e) {
						}
						try {
							merchantProduct.MemberPrice = jsonObj1
									.getString("MemberPrice");
						} catch (Exception e) {
						}
						try {
							merchantProduct.Number = jsonObj1
									.getString("Number");
						} catch (Exception e) {
						}
						try {
							merchantProduct.Describe = jsonObj1
									.getString("Describe");
						} catch (Exception e) {
						}
						try {
							merchantProduct.ProviceName = jsonObj1
									.getString("ProviceName");
						} catch (Exception e) {
						}
						try {
							merchantProduct.CityName = jsonObj1
									.getString("CityName");
						} catch (Exception e) {
						}
						try {
							merchantProduct.AreaName = jsonObj1
									.getString("AreaName");
						} catch (Exception e) {
						}
						try {
							merchantProduct.BusinessName = jsonObj1
									.getString("BusinessName");
						} catch (Exception e) {
						}
						try {
							merchantProduct.Status = jsonObj1
									.getString("Status");
						} catch (Exception e) {
						}
						try {
							merchantProduct.IsDelete = jsonObj1
									.getString("IsDelete");
						} catch (Exception e) {
						}
						try {
							merchantProduct.CreateTime = jsonObj1
									.getString("CreateTime");
						} catch (Exception e) {
						}

						// Products are added in the order they appear in the array.
						data.MerchantProductlList.add(merchantProduct);
					}
				}

				// After a successful parse, the list holds exactly one Additional.
				mCommentList.add(data);
				err = "OK";
			} catch (Exception e) {
				// Removes the cache record whose key is the MD5 of the request URL.
				mDB.deleteTableJsonCacheRecord(UTIL.MD5(URL));
				// The list is cleared, but the rethrown exception means doInBackground returns an
				// error result, so the null list is never delivered.
				mCommentList = null;
				throw new JSONException(e.toString());
			}
		} else {
			err = null;
		}
		return err;
	}
}
