/*
 * Loads one order by id on a worker thread and reports the parsed outcome to a delegate. `start`
 * stores the database adapter and the id, then runs the task. `onPreExecute` notifies the
 * delegate. `doInBackground` builds the URL, fetches the JSON, passes it through the adapter's
 * cache lookup and calls `parseJson`, which fills `mCommentList` with one `Additional`; that
 * `Additional` holds the envelope fields and, when `IsSuccess` is true, an `OrderDetail`.
 * `onPostExecute` then calls either `onSuccess` or `onFailed` on the UI thread.
 */
package cn.telnolio.telnolio.task.api.order;

import android.content.Context;
import android.os.AsyncTask;

import cn.telnolio.telnolio.db.sqlite.DBAdapter;
import cn.telnolio.telnolio.model.object.additional.Additional;
import cn.telnolio.telnolio.model.object.merchant.Merchant;
import cn.telnolio.telnolio.model.object.order.LineNum;
import cn.telnolio.telnolio.model.object.order.OrderDetail;
import cn.telnolio.telnolio.model.object.order.OrderStatu;
import cn.telnolio.telnolio.model.object.order.Product;
import cn.telnolio.telnolio.task.common.AsyncTaskDelegate;
import cn.telnolio.telnolio.task.common.AsyncTaskResult;
import cn.telnolio.telnolio.util.common.UTIL;
import cn.telnolio.telnolio.util.network.connect.ConnectServer;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetOrderByIdTask extends AsyncTask<String, Void, AsyncTaskResult<List<Additional>>> {
	private AsyncTaskDelegate<List<Additional>> mDelegate;
	/**
	 * List handed to the delegate on success. `parseJson` adds exactly one element when parsing
	 * works, and sets the field to null when parsing fails, in which case an error result is
	 * returned instead.
	 */
	private List<Additional> mCommentList = new ArrayList<Additional>();
	/**
	 * Assigned in `doInBackground` before `parseJson` runs, because `parseJson` reuses it to find
	 * the cache record to delete on a parse failure.
	 */
	private String URL = "";
	private String Id = "";
	private ConnectServer mServer = new ConnectServer();
	private DBAdapter mDB;
	private Context mContext;

	public GetOrderByIdTask(AsyncTaskDelegate<List<Additional>> depositDelegate) {
		mDelegate = depositDelegate;
	}

	@Override
	protected void onPreExecute() {
		mDelegate.willStart(this);
	}

	/**
	 * The fields must be set before `execute` because `doInBackground` reads them on the worker
	 * thread. `AsyncTask` allows only one `execute` per instance, so each fetch needs a new task
	 * object.
	 */
	public void start(DBAdapter aDB, Context ctx, final String a_Id) {
		mDB = aDB;
		mContext = ctx;
		Id = a_Id;
		execute();
	}

	@Override
	protected AsyncTaskResult<List<Additional>> doInBackground(String... params) {
		AsyncTaskResult<List<Additional>> result = null;
		String err = null;
		try {
			URL = "http://api.example/api/Order/" + Id;
			String json = mServer.httpGet(URL);
			// The raw reply and the URL both go to the adapter, and whatever it returns, possibly
			// null or empty, is what gets parsed.
			json = mDB.GetCacheJsonWhenGetNullFromServer(URL, json);
			// `parseJson` returns "OK" when the reply parsed and null otherwise, so a non-null
			// `err` here means success rather than an error message.
			err = parseJson(json);
			if (err != null) {
				result = AsyncTaskResult.createNormalResult(mCommentList);
			} else {
				// Only reached when `err` is null, so the error result always carries a null
				// message.
				result = AsyncTaskResult.createErrorResult(err, null);
			}
		} catch (JSONException e) {
			result = AsyncTaskResult.createErrorResult(err, null);
		}
		return result;
	}

	@Override
	protected void onPostExecute(AsyncTaskResult<List<Additional>> result) {
		if (result.isError())
			mDelegate.onFailed(this, result.getThrowable(), result.getErrorMsg());
		else
			mDelegate.onSuccess(this, result.getContent());
	}

	private String parseJson(String jsonString) throws JSONException {
		String err = null;
		int Code = 0;
		String Message = "";
		boolean IsSuccess = false;

		// Null or empty input, such as no reply with nothing returned by the cache lookup, skips
		// parsing and yields null, which becomes an error result.
		if (jsonString != null && !jsonString.equals("")) {
			try {
				JSONObject jsonRootObj = new JSONObject(jsonString);
				Code = jsonRootObj.getInt("Code");
				Message = jsonRootObj.getString("Message");
				IsSuccess = jsonRootObj.getBoolean("IsSuccess");
				Additional data = new Additional();
				data.code = Code;
				data.isSuccess = IsSuccess;
				data.message = Message;

				// When `IsSuccess` is false the `Additional` is still added with just code,
				// message and `isSuccess`, and the task reports success. The delegate must check
				// `isSuccess` to see a refusal from the server.
				if (IsSuccess) {
					// `AdditionalObject` is required: `getJSONObject` throws when it is absent,
					// and the outer catch turns that into a failed parse. `OrderStatu` and
					// `Merchant` below are required in the same way.
					JSONObject jsonObj = jsonRootObj.getJSONObject("AdditionalObject");

					OrderDetail itemObj = new OrderDetail();
					// Each scalar field is read in its own try block, so a missing or unreadable
					// value leaves only that field at its default instead of aborting the whole
					// order.
					try {
						itemObj.MerchantId = jsonObj.getString("MerchantId");
					} catch (Exception e) {
					}
					try {
						itemObj.OrderType = jsonObj.getString("OrderType");
					} catch (Exception e) {
					}
					try {
						itemObj.TakeOutAddress = jsonObj.getString("TakeOutAddress");
					} catch (Exception e) {
					}
					try {
						itemObj.OrderId = jsonObj.getString("OrderId");
					} catch (Exception e) {
					}
					try {
						itemObj.UserId = jsonObj.getString("UserId");
					} catch (Exception e) {
					}
					try {
						itemObj.Telephone1 = jsonObj.getString("Telephone1");
					} catch (Exception e) {
					}
					try {
						itemObj.Telephone2 = jsonObj.getString("Telephone2");
					} catch (Exception e) {
					}
					try {
						itemObj.TotalPrice = jsonObj.getString("TotalPrice");
					} catch (Exception e) {
					}
					try {
						itemObj.FinallyPrice = jsonObj.getString("FinallyPrice");
					} catch (Exception e) {
					}
					try {
						itemObj.CreateTime = jsonObj.getString("CreateTime");
					} catch (Exception e) {
					}
					try {
						itemObj.LastUpdateTime = jsonObj.getString("LastUpdateTime");
					} catch (Exception e) {
					}
					try {
						itemObj.Integral = jsonObj.getString("Integral");
					} catch (Exception e) {
					}
					try {
						itemObj.Remark = jsonObj.getString("Remark");
					} catch (Exception e) {
					}

					// LineNums
					try {
						// A missing `LineNums` array leaves `itemObj.LineNums` unassigned. Inside
						// the array, a line missing any of its fields or its nested `Product` is
						// dropped whole, so three entries where one lacks `ProductImage` give a
						// list of two.
						JSONArray jsonObjs2 = jsonObj.getJSONArray("LineNums");
						List<LineNum> LineNums = new ArrayList<LineNum>();
						for (int j = 0; j < jsonObjs2.length(); j++) {
							try {
							// A non-object entry fails the cast, and the inner catch skips that
							// line.
							JSONObject jsonObj2 = (JSONObject) jsonObjs2.opt(j);
							LineNum LineNum = new LineNum();
							LineNum.LineNumId = jsonObj2.getString("LineNumId");
							LineNum.OrderId = jsonObj2.getString("OrderId");
							LineNum.ProductId = jsonObj2.getString("ProductId");
							LineNum.Quantity = jsonObj2.getString("Quantity");
							LineNum.UnitPrice = jsonObj2.getString("UnitPrice");
							LineNum.Status = jsonObj2.getString("Status");
							// Product
							JSONObject jsonObj3 = jsonObj2.getJSONObject("Product");
							Product Product = new Product();
							Product.ProductId = jsonObj3.getString("ProductId");
							Product.ProductName = jsonObj3.getString("ProductName");
							Product.ProductImage = jsonObj3.getString("ProductImage");
							Product.MarketPrice = jsonObj3.getString("MarketPrice");
							LineNum.Product = Product;
							LineNums.add(LineNum);
							} catch (Exception e) {
							}
						}
						itemObj.LineNums = LineNums;
					} catch (Exception e) {
					}
					// OrderStatu
					JSONObject jsonObj1 = jsonObj.getJSONObject("OrderStatu");
					OrderStatu OrderStatu = new OrderStatu();
					try {
						OrderStatu.OrderId = jsonObj1.getString("OrderId");
					} catch (Exception e) {
					}
					try {
						OrderStatu.Status = jsonObj1.getString("Status");
					} catch (Exception e) {
					}
					try {
						OrderStatu.LastUpdateTime = jsonObj1.getString("LastUpdateTime");
					} catch (Exception e) {
					}
					itemObj.OrderStatu = OrderStatu;
					// Merchant
					JSONObject jsonObj1a = jsonObj.getJSONObject("Merchant");
					Merchant Merchant = new Merchant();
					try {
						Merchant.MerchantId = jsonObj1a.getString("MerchantId");
					} catch (Exception e) {
					}
					try {
						Merchant.MerchantName = jsonObj1a.getString("MerchantName");
					} catch (Exception e) {
					}
					try {
						Merchant.MerchantImage = jsonObj1a.getString("MerchantImage");
					} catch (Exception e) {
					}
					try {
						Merchant.MerchantCategory = jsonObj1a.getString("MerchantCategory");
					} catch (Exception e) {
					}
					try {
						Merchant.OpenTime = jsonObj1a.getString("OpenTime");
					} catch (Exception e) {
					}
					try {
						Merchant.Phone = jsonObj1a.getString("Phone");
					} catch (Exception e) {
					}
					try {
						Merchant.ProviceName = jsonObj1a.getString("ProviceName");
					} catch (Exception e) {
					}
					try {
						Merchant.CityName = jsonObj1a.getString("CityName");
					} catch (Exception e) {
					}
					try {
						Merchant.AreaName = jsonObj1a.getString("AreaName");
					} catch (Exception e) {
					}
					try {
						Merchant.BusinessName = jsonObj1a.getString("BusinessName");
					} catch (Exception e) {
					}
					try {
						Merchant.StreetAddress = jsonObj1a.getString("StreetAddress");
					} catch (Exception e) {
					}
					try {
						Merchant.JuLi = jsonObj1a.getString("JuLi");
					} catch (Exception e) {
					}
					try {
						Merchant.IsTakeout = jsonObj1a.getString("IsTakeout");
					} catch (Exception e) {
					}
					try {
						Merchant.IsCooperation = jsonObj1a.getString("IsCooperation");
					} catch (Exception e) {
					}
					try {
						Merchant.PerCapitaConsumption = jsonObj1a.getString("PerCapitaConsumption");
					} catch (Exception e) {
					}
					try {
						Merchant.Longitude = jsonObj1a.getString("Longitude");
					} catch (Exception e) {
					}
					try {
						Merchant.Latitude = jsonObj1a.getString("Latitude");
					} catch (Exception e) {
					}
					itemObj.Merchant = Merchant;
					data.OrderDetail = itemObj;
				}
				// Reached for both values of `IsSuccess`. "OK" is only a success marker; the
				// delegate never sees it.
				mCommentList.add(data);
				err = "OK";
			} catch (Exception e) {
				// Any failure in the envelope or in a required object deletes the cache record
				// keyed by the MD5 of this URL, clears the list, and returns null so
				// `doInBackground` reports an error.
				mDB.deleteTableJsonCacheRecord(UTIL.MD5(URL));
				mCommentList = null;
				err = null;
			}
		} else {
			err = null;
		}
		return err;
	}
}
