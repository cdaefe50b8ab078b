/*
 * Fetches a user's profile and passes it to a delegate, saving selected fields in shared
 * preferences along the way. doInBackground requests the profile by user id and passes the reply
 * through the DB adapter keyed by the URL. parseJson then fills an Additional's User from
 * AdditionalObject when IsSuccess is true. The name, head image and available integral are written
 * to preferences during parsing, so they change only when a success reply is parsed.
 */
package cn.telnolio.telnolio.task.api.user;

import android.content.Context;
import android.os.AsyncTask;

import cn.telnolio.telnolio.db.sp.DBSP;
import cn.telnolio.telnolio.db.sqlite.DBAdapter;
import cn.telnolio.telnolio.model.object.additional.Additional;
import cn.telnolio.telnolio.task.common.AsyncTaskDelegate;
import cn.telnolio.telnolio.task.common.AsyncTaskResult;
import cn.telnolio.telnolio.util.network.connect.ConnectServer;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class GetUserInfoTask extends
		AsyncTask<String, Void, AsyncTaskResult<List<Additional>>> {

	private AsyncTaskDelegate<List<Additional>> mDelegate;
	private DBAdapter mDB;
	private Context mContext;

	private List<Additional> mCommentList = new ArrayList<Additional>();

	private String URL = "";
	private String userId = "";

	private ConnectServer mServer = new ConnectServer();

	public GetUserInfoTask(AsyncTaskDelegate<List<Additional>> delegate) {
		mDelegate = delegate;
	}

	@Override
	protected void onPreExecute() {
		mDelegate.willStart(this);
	}

	public void start(DBAdapter aDB, Context ctx, String a_userId) {
		mDB = aDB;
		mContext = ctx;
		userId = a_userId;

		execute();
	}

	@Override
	protected AsyncTaskResult<List<Additional>> doInBackground(String... params) {
		String err = null;
		try {
			URL = "http://api.shop.example/api/User?userId=" + userId;
			String json = mServer.httpGet(URL);
			// The raw reply and the URL go to the DB adapter, and the string it returns is what
			// gets parsed.
			json = mDB.GetCacheJsonWhenGetNullFromServer(URL, json);

			err = parseJson(json);
			if (err != null) {
				return AsyncTaskResult.createNormalResult(mCommentList);
			} else {
				return AsyncTaskResult.createErrorResult(err, null);
			}
		} catch (JSONException e) {
			return AsyncTaskResult.createErrorResult(err, null);
		}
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
		try {
			if (jsonString != null && !jsonString.equals("")) {
				JSONObject jsonRootObj = new JSONObject(jsonString);
				int Code = jsonRootObj.getInt("Code");
				String Message = jsonRootObj.getString("Message");
				boolean IsSuccess = jsonRootObj.getBoolean("IsSuccess");

				Additional data = new Additional();
				data.code = Code;
				data.isSuccess = IsSuccess;
				data.message = Message;

				// A failed reply still yields one Additional with code and message, but leaves
				// User and the stored preferences unchanged.
				if (IsSuccess) {
					// AdditionalObject对象
					JSONObject jsonObj = jsonRootObj
							.getJSONObject("AdditionalObject");
					try {
						data.User.UserId = jsonObj.getString("UserId");
					} catch (Exception e) {
					}
					// When UserName is missing, the stored name is reset to an empty string rather
					// than kept from a previous user.
					try {
						data.User.UserName = jsonObj.getString("UserName");
						DBSP.saveUserNameSpData(mContext, data.User.UserName);
					} catch (Exception e) {
						DBSP.saveUserNameSpData(mContext, "");
					}
					try {
						data.User.Telephone = jsonObj.getString("Telephone");
					} catch (Exception e) {
					}
					try {
						data.User.TotalIntegral = jsonObj
								.getString("TotalIntegral");
					} catch (Exception e) {
					}
					try {
						data.User.UseIntegral = jsonObj.getString("UseIntegral");
					} catch (Exception e) {
					}
					try {
						data.User.ExchangeCount = jsonObj.getString("ExchangeCount");
					} catch (Exception e) {
					}
					try {
						data.User.FreezeIntegral = jsonObj.getString("FreezeIntegral");
					} catch (Exception e) {
					}
					try {
						data.User.SumIntegral = jsonObj.getString("SumIntegral");
					} catch (Exception e) {
					}
					// AvailableIntegral is parsed before the head image block below, which saves
					// it in both branches. If it fails to parse, the User's existing value is what
					// gets saved.
					try {
						data.User.AvailableIntegral = jsonObj.getInt("AvailableIntegral");
					} catch (Exception e) {
					}
					try {
						// A missing head image clears the stored image, and the available integral
						// is stored either way.
						data.User.UserHeadImage = jsonObj.getString("UserHeadImage");
						DBSP.saveUserHeadImageSpData(mContext, data.User.UserHeadImage);
						DBSP.saveUserAvailableIntegralSpData(mContext, data.User.AvailableIntegral);
					} catch (Exception e) {
						DBSP.saveUserHeadImageSpData(mContext, "");
						DBSP.saveUserAvailableIntegralSpData(mContext, data.User.AvailableIntegral);
					}
				}

				mCommentList.add(data);
				return "OK";

			} else {
				return null;
			}
		} catch (Exception e) {
			mCommentList = null;
			return null;
		}
	}
}
