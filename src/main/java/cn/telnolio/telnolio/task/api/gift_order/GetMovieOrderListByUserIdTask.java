/*
 * Fetches a user's movie gift orders from the server in the background and hands them to a
 * delegate on the main thread. start stores the database, context and user id, then execute runs
 * onPreExecute (delegate.willStart), doInBackground on a worker thread, and onPostExecute, which
 * calls onSuccess or onFailed. doInBackground builds the URL, gets the reply with an HTTP GET,
 * passes it through mDB, and parseJson fills the shared mAdditional with the status fields and one
 * GiftMovieOrder per array entry. An AsyncTask executes only once, so each request needs a new
 * instance.
 */
package cn.telnolio.telnolio.task.api.gift_order;

import android.content.Context;
import android.os.AsyncTask;

import cn.telnolio.telnolio.db.sqlite.DBAdapter;
import cn.telnolio.telnolio.model.object.additional.Additional;
import cn.telnolio.telnolio.model.object.gift_order.GiftMovieOrder;
import cn.telnolio.telnolio.model.object.gift_order.MovieTicket;
import cn.telnolio.telnolio.task.common.AsyncTaskDelegate;
import cn.telnolio.telnolio.task.common.AsyncTaskResult;
import cn.telnolio.telnolio.util.common.UTIL;
import cn.telnolio.telnolio.util.network.connect.ConnectServer;
import cn.telnolio.telnolio.util.others.Logger;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetMovieOrderListByUserIdTask extends
		AsyncTask<String, Void, AsyncTaskResult<Additional>> {

	private static final String TAG = "GetMovieOrderListByUserIdTask";

	private DBAdapter mDB; // 数据库
	/**
	 * Filled by parseJson on the worker thread and handed over as the success content; it is set
	 * to null when the reply fails to parse.
	 */
	private Additional mAdditional = new Additional();
	private Context mContext;// 上下文对象

	/**
	 * Kept as a field because parseJson needs the same URL to find the cache record to delete.
	 */
	private String URL = "";

	private String userId = "";// 用户Id

	private ConnectServer mServer = new ConnectServer();// 服务器对象
	private AsyncTaskDelegate<Additional> mDelegate;// 异步代理

	public GetMovieOrderListByUserIdTask(
			AsyncTaskDelegate<Additional> delegate) {
		mDelegate = delegate;
	}

	@Override
	protected void onPreExecute() {
		mDelegate.willStart(this);

	}

	/**
	 * The fields must be set before execute because doInBackground reads them; a second start on
	 * the same instance throws, since an AsyncTask runs only once.
	 */
	public void start(DBAdapter db, Context ctx, String userId) {
		mDB = db;
		mContext = ctx;
		this.userId = userId;
		this.execute();// 这个会异步执行doInBackground
	}

	// 在异步线程中做取服务器上数据
	@Override
	protected AsyncTaskResult<Additional> doInBackground(String... params) {
		String err = null;
		AsyncTaskResult<Additional> result = null;
		try {

			// For example, a userId of "42" gives a URL ending in ?userId=42.
			URL = "http://api.example/api/GiftOrder/GetMovieOrderListByUserId?userId=" + userId;

			Logger.d(TAG, "URL=" + URL);

			String json = mServer.httpGet(URL);
			// The server reply goes to mDB together with the URL, and the text that call returns
			// is what gets parsed.
			json = mDB.GetCacheJsonWhenGetNullFromServer(URL, json);

			Logger.d(TAG, "json=" + json);

			// parseJson 返回 "OK" 表示成功, null 表示解析失败
			err = parseJson(json);
			// parseJson returns "OK" only for a parsed reply, so a non-null value picks the normal
			// result carrying mAdditional.
			if (err != null) {
				result = AsyncTaskResult.createNormalResult(mAdditional);
			} else {
				result = AsyncTaskResult.createErrorResult(err, null);
			}
		} catch (JSONException e) {
			result = AsyncTaskResult.createErrorResult(err, null);
		}

		return result;
	}

	/**
	 * 在主线程中用异步代理调用相关项.
	 * 
	 * @param result
	 *            the result
	 */
	@Override
	protected void onPostExecute(AsyncTaskResult<Additional> result) {
		if (result.isError()) {
			mDelegate.onFailed(this, result.getThrowable(),
					result.getErrorMsg());

		} else {
			mDelegate.onSuccess(this, result.getContent());
		}
	}

	private String parseJson(String jsonString) throws JSONException {
		String result = null;
		// Null or empty text skips parsing and returns null, leaving mAdditional as it was.
		if (jsonString != null && !jsonString.equals("")) {

			try {
				JSONObject jsonRootObj = new JSONObject(jsonString);
				// Code, Message and IsSuccess are required; a missing one throws JSONException and
				// lands in the cache-clearing catch below.
				int Code = jsonRootObj.getInt("Code");
				String Message = jsonRootObj.getString("Message");
				boolean IsSuccess = jsonRootObj.getBoolean("IsSuccess");

				mAdditional.code = Code;
				mAdditional.isSuccess = IsSuccess;
				mAdditional.message = Message;

				Logger.d(TAG, "isSuccess=" + IsSuccess);
				// When IsSuccess is false only the status fields are stored and no orders are
				// read, yet the method still returns "OK", so callers must check isSuccess.
				if (IsSuccess) {

					JSONArray jsonObjs = jsonRootObj
							.getJSONArray("AdditionalObject");

					for (int i = 0; i < jsonObjs.length(); i++) {

						JSONObject jsonObj = (JSONObject) jsonObjs.opt(i);
						GiftMovieOrder movieOrderObj = new GiftMovieOrder();

						// Any exception while reading one order is swallowed here, so that order
						// is still added with only the fields set before the failure.
						try {
							movieOrderObj.OrderId = jsonObj
									.getString("OrderId");
							movieOrderObj.UserId = jsonObj.getString("UserId");
							movieOrderObj.ShippingName = jsonObj
									.getString("ShippingName");
							movieOrderObj.Telephone = jsonObj
									.getString("Telephone");
							movieOrderObj.TotalIntegral = jsonObj
									.getInt("TotalIntegral");
							movieOrderObj.CreateTime = jsonObj
									.getString("CreateTime");
							movieOrderObj.LastUpdateTime = jsonObj
									.getString("LastUpdateTime");


							movieOrderObj.CinemaName = jsonObj
									.getString("CinemaName");
							movieOrderObj.CinemaImage = jsonObj
									.getString("CinemaImage");
							movieOrderObj.Description = jsonObj
									.getString("Description");
							movieOrderObj.Address = jsonObj.getString("Address");
							movieOrderObj.LatLng= jsonObj.getString("LatLng");


							// Tickets are gathered in a local list and attached only after every
							// entry has parsed, so one bad ticket leaves MovieTicketList unset.
							JSONArray movieTicketsObj = jsonObj.getJSONArray("MovieTickets");

							ArrayList<MovieTicket> movieTickets = new ArrayList<MovieTicket>();
							for (int j = 0; j < movieTicketsObj.length(); j++) {
								JSONObject movieTicketObj = (JSONObject) movieTicketsObj
										.opt(j);
								MovieTicket movieTicket = new MovieTicket();

								movieTicket.Id=movieTicketObj.getString("Id");
								movieTicket.MovieTicket=movieTicketObj.getString("MovieTicket");
								movieTicket.ValidityStartTime=movieTicketObj.getString("ValidityStartTime");
								movieTicket.ValidityEndTime=movieTicketObj.getString("ValidityEndTime");
								movieTicket.CreateDate=movieTicketObj.getString("CreateDate");
								movieTicket.PassWord=movieTicketObj.getString("PassWord");

								movieTickets.add(movieTicket);

							}

							movieOrderObj.MovieTicketList = movieTickets;
						} catch (Exception e) {

						}

						mAdditional.GiftMovieOrderList.add(movieOrderObj);

					}

				}

				result = "OK";

			} catch (JSONException e) {

				// The record is keyed by the MD5 of the URL, so the bad reply is dropped from the
				// cache and not served again for this user.
				mDB.deleteTableJsonCacheRecord(UTIL.MD5(URL)); // 清除缓存了的错误的JSON数据
				mAdditional = null;
				result = null;

			}

		} else {
			result = null;
		}

		return result;
	}
}
