/*
 * Updates a shipping address by sending an HTTP PUT to the same URL the create task posts to. It
 * uses the same flow: start stores the context and executes; doInBackground sends the parameters
 * from a new ShippingAddressContext and parses the reply; onPostExecute passes success or failure
 * to the delegate on the UI thread. Only the reply's Code, Message and IsSuccess are kept.
 */
package cn.telnolio.telnolio.task.api.shipping_address;

import android.content.Context;
import android.os.AsyncTask;

import cn.telnolio.telnolio.model.context.ShippingAddressContext;
import cn.telnolio.telnolio.model.object.additional.Additional;
import cn.telnolio.telnolio.task.common.AsyncTaskDelegate;
import cn.telnolio.telnolio.task.common.AsyncTaskResult;
import cn.telnolio.telnolio.util.network.connect.ConnectServer;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 更新收货地址
 */
public class PutShippingAddressTask extends
		AsyncTask<String, Void, AsyncTaskResult<List<Additional>>> {

	private AsyncTaskDelegate<List<Additional>> mDelegate;
	
	private Context mContext;
	
	private List<Additional> mCommentList = new ArrayList<Additional>();
	
	private String URL = "";
	
	private ConnectServer mServer = new ConnectServer();
	
	public PutShippingAddressTask(AsyncTaskDelegate<List<Additional>> delegate){
		mDelegate = delegate;
	}
	
	@Override
	protected void onPreExecute() {
		mDelegate.willStart(this);
	}
	
	/**
	 * A task can run only once, so each update needs a new instance.
	 */
	public void start(final Context ctx) {
		mContext = ctx;
		this.execute();
	}
	
	@Override
	protected AsyncTaskResult<List<Additional>> doInBackground(String... params) {
		URL = "http://api.shop.example/api/ShippingAddress";
		ShippingAddressContext doShippingAddressContext = new ShippingAddressContext();
		// The PUT payload is built the same way as the create request's.
		String jsonString = mServer.httpPut(URL, doShippingAddressContext.getRpcParam());
		String err = parseJson(jsonString);
		// A non-null err is parseJson's "OK", so this branch is success. An empty reply returns
		// null and goes to the error branch.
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
			// All three keys are required; a missing key goes to the catch and the list becomes
			// null.
			boolean IsSuccess = jsonRootObj.getBoolean("IsSuccess");
			Additional data = new Additional();
			data.code = Code;
			data.isSuccess = IsSuccess;
			data.message = Message;
			mCommentList.add(data);
			s = "OK";
		} catch (JSONException e) {
			// With the list null and s still null, the task reports an error and no content.
			mCommentList = null;
		}
		return s;
	}
}
