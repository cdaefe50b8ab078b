/*
 * Fetches one page of a merchant's products as a one-shot Android AsyncTask and reports to an
 * AsyncTaskDelegate. After construction with the delegate, start() stores the adapter, merchant
 * id, page size and page index and calls execute(); willStart runs first. doInBackground builds
 * the URL, fetches it, passes the text through the DBAdapter cache call, logs it, and parseJson
 * fills one Additional with paging totals and MerchantProduct entries, which onPostExecute hands
 * to onSuccess, or else onFailed.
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

public class GetMerchantProductByMerchantIdNewTask
		extends
		AsyncTask<String, Void, AsyncTaskResult<List<Additional>>> {

	private static final String TAG = "GetMerchantProductByMerchantIdNewTask";
	private DBAdapter mDB;
	private AsyncTaskDelegate<List<Additional>> mDelegate;
	private Context mContext;
	/**
	 * Holds one Additional after a successful parse; replaced by null if parsing throws.
	 */
	private List<Additional> mCommentList = new ArrayList<Additional>();
	/**
	 * Also read by parseJson to find the cache record to delete on a failed parse.
	 */
	private String URL = "";
	private String merchantId = "";
	private int pageSize;
	private int pageIndex;

	private ConnectServer mServer = new ConnectServer();

	public GetMerchantProductByMerchantIdNewTask(
			AsyncTaskDelegate<List<Additional>> delegate) {
		this.mDelegate = delegate;

	}

	@Override
	protected void onPreExecute() {
		this.mDelegate.willStart(this);

	}

	/**
	 * Arguments are stored in fields because doInBackground ignores its params; the order is page
	 * size before page index.
	 */
	public void start(DBAdapter aDB, Context ctx, String a_merchantId,
			int a_pageSize, int a_pageIndex) {

		mDB = aDB;
		this.mContext = ctx;
		merchantId = a_merchantId;
		pageSize = a_pageSize;
		pageIndex = a_pageIndex;

		execute();

	}

	@Override
	protected AsyncTaskResult<List<Additional>> doInBackground(String... params) {
		String err = null;
		AsyncTaskResult<List<Additional>> result;

		try {

			// With merchantId "7", pageSize 20 and pageIndex 2 the query is
			// ?merchantId=7&pageSize=20&pageIndex=2; the id is not URL-encoded.
			URL = "http://api.merchant-service.example"
					+ "/api/Merchant/GetMerchantProductByMerchantIdNew?merchantId="
					+ merchantId + "&pageSize=" + pageSize + "&pageIndex="
					+ pageIndex;
			String json = mServer.httpGet(URL);
			json = mDB.GetCacheJsonWhenGetNullFromServer(URL, json);

			Logger.d(TAG, "json=" + json);
			err = parseJson(json);

			// err is "OK" on success and null otherwise, so the failure branch always sends a null
			// message and no throwable.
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
		// A null or empty response counts as a failure.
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
			// IsSuccess false keeps only Code, Message and the flag, and the delegate still
			// receives it through onSuccess.
			if (IsSuccess) {

				final JSONObject jsonObj = jsonRootObj
						.getJSONObject("AdditionalObject");

				// These four paging values are required here, so a missing one fails the whole
				// parse and removes the cache record.
				int TotalPages = jsonObj.getInt("TotalPages");
				int TotalCount = jsonObj.getInt("TotalCount");
				int PageIndex = jsonObj.getInt("PageIndex");
				int PageSize = jsonObj.getInt("PageSize");
				data.TotalPages = TotalPages;
				data.TotalCount = TotalCount;
				data.PageIndex = PageIndex;
				data.PageSize = PageSize;

				final JSONArray jsonObjs = jsonObj.getJSONArray("Items");
				for (int i = 0; i < jsonObjs.length(); i++) {
					// A non-object entry makes this cast throw, which also fails the whole parse.
					final JSONObject jsonObj1 = (JSONObject) jsonObjs.opt(i);
					// All product fields share one try block: the first missing key stops filling
					// this product, e.g. without SubCategoryId only Id and CategoryId are set, yet
					// the product is still added.
					MerchantProduct MerchantProduct = new MerchantProduct();
					// 处理Id
					try {

						MerchantProduct.Id = jsonObj1
								.getString("Id");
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

					} catch (Exception e) {

					}

					data.MerchantProductlList.add(MerchantProduct);
				}

			}

			// One Additional per response, whatever IsSuccess was.
			mCommentList.add(data);

			s = "OK";
		} catch (Exception e) {
			// delete the cache record where it could not be parsed correctly
			mDB.deleteTableJsonCacheRecord(UTIL.MD5(URL));
			// Clearing the list and returning null make doInBackground build an error result.
			mCommentList = null;
			s = null;
		}

		return s;

	}

}
