/*
 * Fetches all products of one merchant in one category as a one-shot Android AsyncTask and reports
 * to an AsyncTaskDelegate. The caller constructs it with the delegate and then calls start(),
 * which saves the adapter and both ids in fields before execute(). doInBackground builds the URL,
 * fetches it, passes the text through the DBAdapter cache call, logs the ids and JSON, and
 * parseJson converts it into one Additional holding MerchantProduct entries; onPostExecute routes
 * the result to onSuccess or onFailed.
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
import cn.telnolio.telnolio.util.others.Logger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetMerchantProductByMerchantIdAndCategoryIdTask
		extends
		AsyncTask<String, Void, AsyncTaskResult<List<Additional>>> {

	private static final String TAG = "GetMerchantProductByMerchantIdAndCategoryIdTask";
	private DBAdapter mDB;
	private AsyncTaskDelegate<List<Additional>> mDelegate;
	private Context mContext;
	/**
	 * Gets one Additional on a successful parse and is set to null when parsing throws.
	 */
	private List<Additional> mCommentList = new ArrayList<Additional>();
	/**
	 * Shared with parseJson, which uses it to locate the cache record to delete after a failed
	 * parse.
	 */
	private String URL = "";
	private String merchantId = "";
	private String categoryId;

	private ConnectServer mServer = new ConnectServer();

	public GetMerchantProductByMerchantIdAndCategoryIdTask(
			AsyncTaskDelegate<List<Additional>> delegate) {
		this.mDelegate = delegate;

	}

	@Override
	protected void onPreExecute() {
		this.mDelegate.willStart(this);

	}

	/**
	 * Both ids go into fields because doInBackground ignores its params; an AsyncTask instance
	 * runs only once, so each request needs a new task.
	 */
	public void start(DBAdapter aDB, Context ctx, String a_merchantId,
			String a_categoryId) {

		mDB = aDB;
		this.mContext = ctx;
		this.merchantId = a_merchantId;
		this.categoryId = a_categoryId;

		execute();

	}

	@Override
	protected AsyncTaskResult<List<Additional>> doInBackground(String... params) {
		String err = null;
		AsyncTaskResult<List<Additional>> result;

		try {

			// The ids are joined without URL encoding, e.g. merchantId "12" and categoryId "3"
			// give ...?merchantId=12&categoryId=3.
			URL = "http://api.merchant-service.example"
					+ "/api/Merchant/GetMerchantProductByMerchantIdAndCategoryId?merchantId="
					+ merchantId + "&categoryId=" + categoryId;
			String json = mServer.httpGet(URL);
			json = mDB.GetCacheJsonWhenGetNullFromServer(URL, json);

			Logger.d(TAG, "merchantId=" + merchantId + ", categoryId="
					+ categoryId);

			Logger.d(TAG, "json=" + json);
			err = parseJson(json);

			// A non-null err is parseJson's "OK", meaning success; on failure err is null, so the
			// delegate gets a null message and no throwable.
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

	@Override
	protected void onPostExecute(AsyncTaskResult<List<Additional>> result) {

		if (result.isError()) {
			mDelegate.onFailed(this, result.getThrowable(),
					result.getErrorMsg());

		} else {
			mDelegate.onSuccess(this, result.getContent());

		}

	}

	private String parseJson(String jsonString) throws JSONException {
		String s = null;
		// A null or empty response is reported as a failure.
		if (jsonString == null || jsonString.equals("")) {
			s = null;
			return s;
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
			// With IsSuccess false only Code, Message and the flag are set, and this still counts
			// as success for the delegate.
			if (IsSuccess) {

				final JSONObject jsonObj = jsonRootObj
						.getJSONObject("AdditionalObject");

				// Here the product array is MerchantProductItem, and no paging values are read.
				final JSONArray jsonObjs = jsonObj
						.getJSONArray("MerchantProductItem");
				for (int i = 0; i < jsonObjs.length(); i++) {
					final JSONObject jsonObj1 = (JSONObject) jsonObjs.opt(i);
					// Every product field is required: the first missing key throws, and the outer
					// catch discards all products parsed so far and fails the task.
					MerchantProduct MerchantProduct = new MerchantProduct();
					// 处理Id
					MerchantProduct.Id = jsonObj1.getString("Id");
					MerchantProduct.CategoryId = jsonObj1
							.getString("CategoryId");
					MerchantProduct.SubCategoryId = jsonObj1
							.getString("SubCategoryId");
					MerchantProduct.ThirdCategoryId = jsonObj1
							.getString("ThirdCategoryId");
					MerchantProduct.ProductImage = jsonObj1
							.getString("ProductImage");
					MerchantProduct.ProductId = jsonObj1
							.getString("ProductId");
					MerchantProduct.MerchantId = jsonObj1
							.getString("MerchantId");
					MerchantProduct.ProviceId = jsonObj1
							.getString("ProviceId");
					MerchantProduct.CityId = jsonObj1
							.getString("CityId");
					MerchantProduct.AreaId = jsonObj1
							.getString("AreaId");
					MerchantProduct.BusinessId = jsonObj1
							.getString("BusinessId");
					MerchantProduct.Title = jsonObj1
							.getString("Title");
					MerchantProduct.ShortTitle = jsonObj1
							.getString("ShortTitle");
					MerchantProduct.AdvertTitle = jsonObj1
							.getString("AdvertTitle");
					MerchantProduct.MarketPrice = jsonObj1
							.getString("MarketPrice");
					MerchantProduct.MemberPrice = jsonObj1
							.getString("MemberPrice");
					MerchantProduct.Number = jsonObj1
							.getString("Number");
					MerchantProduct.Describe = jsonObj1
							.getString("Describe");
					MerchantProduct.ProviceName = jsonObj1
							.getString("ProviceName");
					MerchantProduct.CityName = jsonObj1
							.getString("CityName");
					MerchantProduct.AreaName = jsonObj1
							.getString("AreaName");
					MerchantProduct.BusinessName = jsonObj1
							.getString("BusinessName");
					MerchantProduct.Status = jsonObj1
							.getString("Status");
					MerchantProduct.IsDelete = jsonObj1
							.getString("IsDelete");
					MerchantProduct.CreateTime = jsonObj1
							.getString("CreateTime");

					data.MerchantProductlList.add(MerchantProduct);
				}

			}

			// Exactly one Additional goes into the list whatever IsSuccess was.
			mCommentList.add(data);

			s = "OK";
		} catch (Exception e) {
			// delete the cache record where it could not be parsed correctly
			mDB.deleteTableJsonCacheRecord(UTIL.MD5(URL));
			// No exception is stored here, so doInBackground reports the failure with neither
			// message nor throwable.
			mCommentList = null;
		}

		return s;

	}

}
