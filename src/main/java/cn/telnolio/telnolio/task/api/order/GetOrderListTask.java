/*
 * Loads one page of a user's orders on a worker thread and reports the parsed outcome to a
 * delegate. `start` stores the adapter, user id and paging values, then runs the task.
 * `doInBackground` builds a query URL, fetches the JSON, passes it through the adapter's cache
 * lookup and calls `parseJson`. `parseJson` builds one `Additional` carrying the envelope, the
 * paging totals and an `OrderDetail` for each entry in `Items`. `onPostExecute` then calls
 * `onSuccess` or `onFailed` on the UI thread, and each instance can run only once.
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

public class GetOrderListTask extends AsyncTask<String, Void, AsyncTaskResult<List<Additional>>> {
	private AsyncTaskDelegate<List<Additional>> mDelegate;
	/**
	 * Holds exactly one `Additional` for the whole page after a good parse, not one per order. It
	 * is set to null when parsing fails, and an error result is returned then.
	 */
	private List<Additional> mCommentList = new ArrayList<Additional>();
	/**
	 * Set in `doInBackground` and reused by `parseJson` to find the cache record to delete, so it
	 * must be assigned before parsing.
	 */
	private String URL = "";
	private String userId = "";
	private int pageIndex = 0;
	private int pageSize = 0;
	private ConnectServer mServer = new ConnectServer();
	private DBAdapter mDB;
	private Context mContext;

	public GetOrderListTask(AsyncTaskDelegate<List<Additional>> depositDelegate) {
		mDelegate = depositDelegate;
	}

	@Override
	protected void onPreExecute() {
		mDelegate.willStart(this);
	}

	/**
	 * `pageIndex` and `pageSize` are placed into the query unchanged. Any range check or meaning
	 * of the first index is left to the server.
	 */
	public void start(DBAdapter aDB, Context ctx, final String a_userId, final int a_pageIndex, final int a_pageSize) {
		mDB = aDB;
		mContext = ctx;
		userId = a_userId;
		pageIndex = a_pageIndex;
		pageSize = a_pageSize;
		// `execute` must come after the assignments, since the worker thread reads these fields. A
		// second `start` on the same instance fails because `AsyncTask` executes only once.
		execute();
	}

	@Override
	protected AsyncTaskResult<List<Additional>> doInBackground(String... params) {
		AsyncTaskResult<List<Additional>> result = null;
		String err = null;
		try {
			// For example, user "u1" with page 2 of size 10 gives
			// `.../api/Order?userId=u1&pageIndex=2&pageSize=10`. The same string is the cache
			// lookup key.
			URL = "http://api.example/api/Order?userId=" + userId + "&pageIndex=" + pageIndex + "&pageSize="
					+ pageSize;
			String json = mServer.httpGet(URL);
			// The adapter receives the raw reply along with the URL, and its return value,
			// possibly null or empty, is what gets parsed.
			json = mDB.GetCacheJsonWhenGetNullFromServer(URL, json);
			err = parseJson(json);
			// A non-null `err` is the "OK" marker from `parseJson` and means the page parsed; null
			// means it did not.
			if (err != null) {
				result = AsyncTaskResult.createNormalResult(mCommentList);
			} else {
				// Only reached when `err` is null, so the error result carries a null message.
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

		// Null or empty input skips parsing and returns null, which ends up as an error result.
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

				// With `IsSuccess` false the page holds only code, message and `isSuccess`, and
				// still goes to `onSuccess`, so the delegate must check `isSuccess`.
				if (IsSuccess) {
					JSONObject jsonObj = jsonRootObj.getJSONObject("AdditionalObject");
					// Each paging value is optional: when it is missing or not an int, that value
					// stays at the default of `Additional`.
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
					// Items
					JSONArray jsonObjs = jsonObj.getJSONArray("Items");
					for (int i = 0; i < jsonObjs.length(); i++) {
						// An entry that is not an object fails the cast. That exception is not
						// caught per item, so one bad entry discards the whole page.
						JSONObject jsonObj1 = (JSONObject) jsonObjs.opt(i);

						OrderDetail itemObj = new OrderDetail();
						// Scalar order fields are each optional; a missing one leaves only that
						// field at its default.
						try {
							itemObj.MerchantId = jsonObj1.getString("MerchantId");
						} catch (Exception e) {
						}
						try {
							itemObj.OrderType = jsonObj1.getString("OrderType");
						} catch (Exception e) {
						}
						try {
							itemObj.TakeOutAddress = jsonObj1.getString("TakeOutAddress");
						} catch (Exception e) {
						}
						try {
							itemObj.OrderId = jsonObj1.getString("OrderId");
						} catch (Exception e) {
						}
						try {
							itemObj.UserId = jsonObj1.getString("UserId");
						} catch (Exception e) {
						}
						try {
							itemObj.Telephone1 = jsonObj1.getString("Telephone1");
						} catch (Exception e) {
						}
						try {
							itemObj.Telephone2 = jsonObj1.getString("Telephone2");
						} catch (Exception e) {
						}
						try {
							itemObj.TotalPrice = jsonObj1.getString("TotalPrice");
						} catch (Exception e) {
						}
						try {
							itemObj.FinallyPrice = jsonObj1.getString("FinallyPrice");
						} catch (Exception e) {
						}
						try {
							itemObj.CreateTime = jsonObj1.getString("CreateTime");
						} catch (Exception e) {
						}
						try {
							itemObj.LastUpdateTime = jsonObj1.getString("LastUpdateTime");
						} catch (Exception e) {
						}
						try {
							itemObj.Integral = jsonObj1.getString("Integral");
						} catch (Exception e) {
						}
						try {
							itemObj.Remark = jsonObj1.getString("Remark");
						} catch (Exception e) {
						}

						// LineNums
						try {
							// A missing `LineNums` array leaves the order's `LineNums` unassigned.
							// A line missing any field or its `Product` is skipped, while the
							// other lines of that order are kept.
							JSONArray jsonObjs2 = jsonObj1.getJSONArray("LineNums");
							List<LineNum> LineNums = new ArrayList<LineNum>();
							for (int j = 0; j < jsonObjs2.length(); j++) {
								try {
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
						JSONObject jsonObj1_1 = jsonObj1.getJSONObject("OrderStatu");
						OrderStatu OrderStatu = new OrderStatu();
						try {
							OrderStatu.OrderId = jsonObj1_1.getString("OrderId");
						} catch (Exception e) {
						}
						try {
							OrderStatu.Status = jsonObj1_1.getString("Status");
						} catch (Exception e) {
						}
						try {
							OrderStatu.LastUpdateTime = jsonObj1_1.getString("LastUpdateTime");
						} catch (Exception e) {
						}
						itemObj.OrderStatu = OrderStatu;
						// Merchant
						JSONObject jsonObj1_2 = jsonObj1.getJSONObject("Merchant");
						Merchant Merchant = new Merchant();
						try {
							Merchant.MerchantId = jsonObj1_2.getString("MerchantId");
						} catch (Exception e) {
						}
						try {
							Merchant.MerchantName = jsonObj1_2.getString("MerchantName");
						} catch (Exception e) {
						}
						try {
							Merchant.MerchantImage = jsonObj1_2.getString("MerchantImage");
						} catch (Exception e) {
						}
						try {
							Merchant.MerchantCategory = jsonObj1_2.getString("MerchantCategory");
						} catch (Exception e) {
						}
						try {
							Merchant.OpenTime = jsonObj1_2.getString("OpenTime");
						} catch (Exception e) {
						}
						try {
							Merchant.Phone = jsonObj1_2.getString("Phone");
						} catch (Exception e) {
						}
						try {
							Merchant.ProviceName = jsonObj1_2.getString("ProviceName");
						} catch (Exception e) {
						}
						try {
							Merchant.CityName = jsonObj1_2.getString("CityName");
						} catch (Exception e) {
						}
						try {
							Merchant.AreaName = jsonObj1_2.getString("AreaName");
						} catch (Exception e) {
						}
						try {
							Merchant.BusinessName = jsonObj1_2.getString("BusinessName");
						} catch (Exception e) {
						}
						try {
							Merchant.StreetAddress = jsonObj1_2.getString("StreetAddress");
						} catch (Exception e) {
						}
						try {
							Merchant.JuLi = jsonObj1_2.getString("JuLi");
						} catch (Exception e) {
						}
						try {
							Merchant.IsTakeout = jsonObj1_2.getString("IsTakeout");
						} catch (Exception e) {
						}
						try {
							Merchant.IsCooperation = jsonObj1_2.getString("IsCooperation");
						} catch (Exception e) {
						}
						try {
							Merchant.PerCapitaConsumption = jsonObj1_2.getString("PerCapitaConsumption");
						} catch (Exception e) {
						}
						try {
							Merchant.Longitude = jsonObj1_2.getString("Longitude");
						} catch (Exception e) {
						}
						try {
							Merchant.Latitude = jsonObj1_2.getString("Latitude");
						} catch (Exception e) {
						}
						itemObj.Merchant = Merchant;

						// Orders are appended in the order the server lists them.
						data.OrderDetailList.add(itemObj);
					}
				}
				mCommentList.add(data);
				// Reached for both values of `IsSuccess`; the delegate never sees this marker.
				err = "OK";
			} catch (Exception e) {
				// A failure anywhere outside the per-field and per-line catches deletes the cache
				// record keyed by the MD5 of the URL, clears the list, and returns null.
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
