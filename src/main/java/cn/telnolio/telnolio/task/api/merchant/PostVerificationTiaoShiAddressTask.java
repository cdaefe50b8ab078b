/*
 * Sends a merchant id, city, address, user id and shipping id to an address-verification endpoint
 * and returns one Additional holding Distribution and a latitude and longitude. The call order
 * follows the other tasks: start, then willStart, the background POST, the cache helper and
 * parsing, and finally onSuccess or onFailed. getRpcParam rebuilds the same JSON body from the
 * stored fields on every call, so the POST, the cache key, the log line and the failure cleanup
 * all use identical text. A null or empty response is treated as success and delivers an empty
 * list.
 */
package cn.telnolio.telnolio.task.api.merchant;

import android.content.Context;
import android.os.AsyncTask;

import cn.telnolio.telnolio.db.sqlite.DBAdapter;
import cn.telnolio.telnolio.model.object.additional.Additional;
import cn.telnolio.telnolio.task.common.AsyncTaskDelegate;
import cn.telnolio.telnolio.task.common.AsyncTaskResult;
import cn.telnolio.telnolio.util.common.UTIL;
import cn.telnolio.telnolio.util.network.connect.ConnectServer;
import cn.telnolio.telnolio.util.others.Logger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * API接口类与具体UI隔离
 * 
 * 
 */
public class PostVerificationTiaoShiAddressTask extends
		AsyncTask<String, Void, AsyncTaskResult<List<Additional>>> {
	private static final String TAG = "PostVerificationTiaoShiAddressTask";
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
	 * http连接类
	 */
	private ConnectServer mServer = new ConnectServer();
	private DBAdapter mDB;
	private Context mContext;

	private String MerchantId;
	private String City;
	private String Address;
	private String UserId;
	private String ShippId;

	/**
	 * 构造函数, 创建委托类
	 * 
	 * @param delegate
	 */
	public PostVerificationTiaoShiAddressTask(
			AsyncTaskDelegate<List<Additional>> delegate) {
		mDelegate = delegate;
	}

	@Override
	protected void onPreExecute() {
		// 通知委托类,任务开始
		mDelegate.willStart(this);
	}

	/**
	 * MerchantId, UserId and ShippId must parse as integers. If any of them does not, getRpcParam
	 * returns an empty string.
	 */
	public void start(DBAdapter db, Context ctx, String mMerchantId, String City,
			String Address, String UserId, String ShippId) {
		mDB = db;
		mContext = ctx;

		this.MerchantId = mMerchantId;
		this.City = City;
		this.Address = Address;
		this.UserId = UserId;
		this.ShippId = ShippId;
		this.execute();
	}

	/**
	 * For example, MerchantId "12" is sent as the number 12, not the string "12". Any exception,
	 * such as a NumberFormatException, is printed and leaves the result as the empty string.
	 */
	public String getRpcParam() {
		String rpcParam = "";

		try {
			JSONObject params = new JSONObject();

			params.put("MerchantId", Integer.parseInt(MerchantId));// POST
																// METHOD 写数数字也不能是字符串
			params.put("City", City);
			params.put("Address", Address);
			params.put("UserId", Integer.parseInt(UserId));
			params.put("ShippId", Integer.parseInt(ShippId));

			// On Android the default charset is UTF-8, so encoding with it and decoding as UTF-8
			// returns the same text.
			rpcParam = new String(params.toString().getBytes(), "utf-8");
		} catch (Exception e) {
			e.printStackTrace();
		}

		return rpcParam;
	}

	/**
	 * 开始执行异步任务
	 * 
	 * @param params
	 * @return
	 */
	@Override
	protected AsyncTaskResult<List<Additional>> doInBackground(String... params) {

		URL = "http://api2.shop.example/api/Order/VerificationTiaoShiAddress";

		String jsonString = mServer.httpPost(URL, getRpcParam());
		// The cache key is the URL followed directly by the JSON body.
		jsonString = mDB.GetCacheJsonWhenGetNullFromServer(URL + getRpcParam(), jsonString);
		Logger.d(TAG, "param=" + getRpcParam());
		Logger.d(TAG, "jsonString=" + jsonString);
		String err = parseJson(jsonString);
		// parseJson returns null only when parsing fails, and that case becomes an error result
		// with a null message and a null throwable.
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
					// All three values share one try block. If Distribution is missing, neither
					// coordinate is read; if latitude is missing, Distribution is kept but
					// longitude is not set.
					try {
						data.Distribution = jsonObj.getInt("Distribution");
						data.latitude = jsonObj.getDouble("latitude");
						data.longitude = jsonObj.getDouble("longitude");
					} catch (Exception e) {
					}
				}
				// After a completed parse, the list holds exactly one Additional.
				mCommentList.add(data);
				err = "OK";
			} catch (Exception e) {
				// The key is rebuilt with getRpcParam, so it matches the one used for the cache
				// lookup.
				mDB.deleteTableJsonCacheRecord(UTIL.MD5(URL + getRpcParam()));
				mCommentList = null;
			}
		} else {
			// Returning "OK" here makes doInBackground report success with the still-empty list.
			err = "OK";
		}
		return err;
	}
}
