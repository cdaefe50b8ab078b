/*
 * Sets a user's default shipping address with an HTTP PUT on a background thread. start stores the
 * context, user id and shipping id before executing, because doInBackground builds a
 * DefaultShippingAddressContext from those two ids. The reply's Code, Message, IsSuccess and
 * AdditionalObject go into one Additional in mCommentList. onPostExecute then reports success or
 * failure to the delegate on the UI thread.
 */
package cn.telnolio.telnolio.task.api.shipping_address;

import android.content.Context;
import android.os.AsyncTask;

import cn.telnolio.telnolio.model.context.DefaultShippingAddressContext;
import cn.telnolio.telnolio.model.object.additional.Additional;
import cn.telnolio.telnolio.task.common.AsyncTaskDelegate;
import cn.telnolio.telnolio.task.common.AsyncTaskResult;
import cn.telnolio.telnolio.util.network.connect.ConnectServer;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 设置默认收货地址
 */
public class PutDefaultShippingAddressTask extends
		AsyncTask<String, Void, AsyncTaskResult<List<Additional>>> {

	private AsyncTaskDelegate<List<Additional>> mDelegate;
	
	private Context mContext;
	
	/**
	 * Set only by start and read in doInBackground; it is null if the task is executed without
	 * start.
	 */
	private String UserId;
	
	private String ShippId;
	
	private List<Additional> mCommentList = new ArrayList<Additional>();
	
	private String URL = "";
	
	private ConnectServer mServer = new ConnectServer();
	
	public PutDefaultShippingAddressTask(AsyncTaskDelegate<List<Additional>> delegate){
		mDelegate = delegate;
	}
	
	@Override
	protected void onPreExecute() {
		mDelegate.willStart(this);
	}
	
	/**
	 * This is the only place the ids are set, so execute must not be called directly.
	 */
	public void start(final Context ctx,String UserId, String ShippId) {
		mContext = ctx;
		this.UserId = UserId;
		this.ShippId = ShippId;
		this.execute();
	}
	
	@Override
	protected AsyncTaskResult<List<Additional>> doInBackground(String... params) {
		URL = "http://api.shop.example/api/ShippingAddress/DefaultShippingAddress";
		DefaultShippingAddressContext doDefaultShippingAddressContext = new DefaultShippingAddressContext(UserId, ShippId);
		String jsonString = mServer.httpPut(URL, doDefaultShippingAddressContext.getRpcParam());
		String err = parseJson(jsonString);
		// err is "OK" only after a successful parse; null covers both an empty reply and malformed
		// JSON, and both give an error result with a null message.
		if(err != null){
			return AsyncTaskResult.createNormalResult(mCommentList);
		}else{
			return AsyncTaskResult.<List<Additional>>createErrorResult(err, null);
		}
	}
	
	@Override
	protected void onPostExecute(AsyncTaskResult<List<Additional>> result) {
		if(result.isError()){
			mDelegate.onFailed(this, result.getThrowable(), result.getErrorMsg());
		}else{
			mDelegate.onSuccess(this, result.getContent());
		}
	}
	private String parseJson(String jsonString){
		if (jsonString == null || jsonString.equals("")) {
			return null;
		}
		String s = null;
		try {
			JSONObject jsonRootObj = new JSONObject(jsonString);
			int Code = jsonRootObj.getInt("Code");
			String Message = jsonRootObj.getString("Message");
			boolean IsSuccess = jsonRootObj.getBoolean("IsSuccess");
			// Unlike the other shipping-address tasks, this parse also requires AdditionalObject,
			// read as a string; if the key is missing, the whole parse fails.
			String AdditionalObject = jsonRootObj.getString("AdditionalObject");
			Additional data = new Additional();
			data.code = Code;
			data.isSuccess = IsSuccess;
			data.message = Message;
			data.AdditionalObject = AdditionalObject;
			mCommentList.add(data);
			s = "OK";
		} catch (JSONException e) {
			// The list becomes null and s stays null, so doInBackground reports an error.
			mCommentList = null;
		}
		return s;
	}
}
