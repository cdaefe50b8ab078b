/*
 * Runs a paged merchant search by keyword as a one-shot Android AsyncTask and reports the outcome
 * to an AsyncTaskDelegate. The caller constructs it with the delegate, then calls start(), which
 * stores the adapter, paging values, keyword and coordinates in fields and calls execute();
 * willStart fires before the background work. doInBackground builds the URL, fetches it through
 * ConnectServer, passes the text through the DBAdapter cache call, and parseJson turns it into one
 * Additional holding Merchant entries, which onPostExecute hands to onSuccess, or else onFailed.
 */
package cn.telnolio.telnolio.task.api.merchant;

import android.content.Context;
import android.os.AsyncTask;

import cn.telnolio.telnolio.db.sqlite.DBAdapter;
import cn.telnolio.telnolio.model.object.additional.Additional;
import cn.telnolio.telnolio.model.object.merchant.Merchant;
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

public class GetMerchantListByKeywordTask extends
		AsyncTask<String, Void, AsyncTaskResult<List<Additional>>> {

	private DBAdapter mDB;
	private AsyncTaskDelegate<List<Additional>> mDelegate;
	private Context mContext;
	/**
	 * Receives exactly one Additional when parsing finishes; parseJson replaces it with null when
	 * parsing throws.
	 */
	private List<Additional> mCommentList = new ArrayList<Additional>();
	/**
	 * Written in doInBackground and read again in parseJson to find the cache record to delete, so
	 * it must be built before parsing.
	 */
	private String URL = "";
	private String Keyword = "";
	private int pageIndex = 0;
	private int pageSize = 0;
	private String Longitude;
	private String Latitude;
	/**
	 * Carries the exception caught in parseJson into the error result; it stays null when the
	 * response was empty.
	 */
	private Exception mParseError;

	private ConnectServer mServer = new ConnectServer();

	public GetMerchantListByKeywordTask(
			AsyncTaskDelegate<List<Additional>> delegate) {
		this.mDelegate = delegate;

	}

	@Override
	protected void onPreExecute() {
		this.mDelegate.willStart(this);

	}

	/**
	 * Values go into fields because doInBackground ignores its params; an AsyncTask instance runs
	 * only once, so each search needs a new task.
	 */
	public void start(DBAdapter aDB, Context ctx, int a_pageIndex,
			int a_pageSize, String a_Keyword, String a_Longitude,
			String a_Latitude) {

		mDB = aDB;
		this.mContext = ctx;
		this.pageIndex = a_pageIndex;
		this.pageSize = a_pageSize;
		this.Keyword = a_Keyword;
		this.Longitude = a_Longitude;
		this.Latitude = a_Latitude;

		execute();

	}

	@Override
	protected AsyncTaskResult<List<Additional>> doInBackground(String... params) {
		String err = null;
		AsyncTaskResult<List<Additional>> result;

		try {

			String param_url = "";
			// Coordinates are appended only when both are non-empty, e.g. Longitude "" with
			// Latitude "30.5" sends no location at all.
			if (!this.Longitude.equals("") && !this.Latitude.equals("")) {

				param_url = "&Longitude=" + this.Longitude + "&Latitude="
						+ this.Latitude;
			}
			// With pageIndex 1, pageSize 10 and keyword "tea shop" this gives
			// ...PageIndex=1&PageSize=10&Keyword=tea+shop, since URLEncoder turns the space into a
			// plus sign.
			URL = "http://api.merchant-service.example"
					+ "/api/Merchant/GetMerchantListByKeyword?PageIndex="
					+ pageIndex + "&PageSize=" + pageSize + "&Keyword="
					+ URLEncoder.encode(Keyword, "UTF-8") + param_url;
			String json = mServer.httpGet(URL);
			json = mDB.GetCacheJsonWhenGetNullFromServer(URL, json);

			err = parseJson(json);

			// parseJson returns "OK" on success and null on failure, so a non-null value here
			// means success.
			if (err != null) {
				result = AsyncTaskResult.createNormalResult(mCommentList);
			} else {
				// After an empty response mParseError is null, so the delegate gets a null message
				// and a null throwable.
				result = AsyncTaskResult.createErrorResult(
						mParseError == null ? null : mParseError.getMessage(),
						mParseError);
			}
		} catch (JSONException e) {
			result = AsyncTaskResult.createErrorResult(err, null);
		} catch (UnsupportedEncodingException e) {
			result = AsyncTaskResult.createErrorResult(e.getMessage(), e);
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
			// When IsSuccess is false only Code, Message and the flag are kept, and the result
			// still reaches the delegate through onSuccess.
			if (IsSuccess) {

				final JSONObject jsonObj = jsonRootObj
						.getJSONObject("AdditionalObject");

				// The four paging values are optional: a missing or unreadable value is swallowed
				// and the field keeps its default.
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
				// Unlike the paging values, AdditionalObject and Items are required; if either is
				// missing the outer catch drops the whole result and the cache record.
				final JSONArray jsonObjs = jsonObj.getJSONArray("Items");
				for (int i = 0; i < jsonObjs.length(); i++) {
					final JSONObject jsonObj1 = (JSONObject) jsonObjs.opt(i);
					// Each merchant field is read in its own try block, so a missing key leaves
					// only that field at its default and the merchant is still added.
					Merchant Merchant = new Merchant();
					// 处理Id
					try {
						Merchant.MerchantId = jsonObj1
								.getString("MerchantId");
					} catch (Exception e) {

					}
					try {
						Merchant.MerchantName = jsonObj1
								.getString("MerchantName");
					} catch (Exception e) {

					}
					try {
						Merchant.MerchantImage = jsonObj1
								.getString("MerchantImage");
					} catch (Exception e) {

					}
					try {
						Merchant.MerchantCategory = jsonObj1
								.getString("MerchantCategory");
					} catch (Exception e) {

					}
					try {
						Merchant.OpenTime = jsonObj1
								.getString("OpenTime");
					} catch (Exception e) {

					}
					try {
						Merchant.Phone = jsonObj1
								.getString("Phone");
					} catch (Exception e) {

					}

					try {
						Merchant.ProviceName = jsonObj1
								.getString("ProviceName");
					} catch (Exception e) {

					}

					try {
						Merchant.CityName = jsonObj1
								.getString("CityName");
					} catch (Exception e) {

					}

					try {
						Merchant.AreaName = jsonObj1
								.getString("AreaName");
					} catch (Exception e) {

					}

					try {
						Merchant.BusinessName = jsonObj1
								.getString("BusinessName");
					} catch (Exception e) {

					}

					try {
						Merchant.StreetAddress = jsonObj1
								.getString("StreetAddress");
					} catch (Exception e) {

					}

					try {
						Merchant.JuLi = jsonObj1
								.getString("JuLi");
					} catch (Exception e) {

					}
					
					try {
						Merchant.IsTakeout = jsonObj1
								.getString("IsTakeout");
					} catch (Exception e) {

					}
					
					try {
						Merchant.IsCooperation = jsonObj1
								.getString("IsCooperation");
					} catch (Exception e) {

					}
					
					try {
						Merchant.PerCapitaConsumption = jsonObj1
								.getString("PerCapitaConsumption");
					} catch (Exception e) {

					}
					
					try {
						Merchant.Longitude = jsonObj1
								.getString("Longitude");
					} catch (Exception e) {

					}
					
					try {
						Merchant.Latitude = jsonObj1
								.getString("Latitude");
					} catch (Exception e) {

					}

					data.MerchantlList.add(Merchant);
				}

			}

			mCommentList.add(data);

			s = "OK";
		} catch (Exception e) {
			// delete the cache record where it could not be parsed correctly
			mDB.deleteTableJsonCacheRecord(UTIL.MD5(URL));
			mCommentList = null;
			mParseError = e;
		}

		return s;
	}

}
