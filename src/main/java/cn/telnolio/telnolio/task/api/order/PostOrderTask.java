/*
 * Submits a new order to the server on a worker thread and reports the reply's envelope to a
 * delegate. `start` stores the order fields and runs the task. `doInBackground` wraps the fields
 * in an `OrderContext`, posts its `getRpcParam()` body, and parses the reply into one `Additional`
 * holding code, message and `isSuccess`. `onPostExecute` then calls `onSuccess` or `onFailed`.
 * Unlike the fetch tasks, no database cache is involved.
 */
package cn.telnolio.telnolio.task.api.order;

import android.content.Context;
import android.os.AsyncTask;

import cn.telnolio.telnolio.model.context.OrderContext;
import cn.telnolio.telnolio.model.object.additional.Additional;
import cn.telnolio.telnolio.model.object.order.LineNum;
import cn.telnolio.telnolio.task.common.AsyncTaskDelegate;
import cn.telnolio.telnolio.task.common.AsyncTaskResult;
import cn.telnolio.telnolio.util.network.connect.ConnectServer;
import cn.telnolio.telnolio.util.others.Logger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PostOrderTask extends AsyncTask<String, Void, AsyncTaskResult<List<Additional>>> {
	private static final String TAG = "PostOrderTask";
	private AsyncTaskDelegate<List<Additional>> mDelegate;
	private List<Additional> mCommentList = new ArrayList<Additional>();
	private String URL = "";
	private ConnectServer mServer = new ConnectServer();
	private Context mContext;

	private String MerchantId;
	private String OrderType;
	private String TakeOutAddress;
	private String UserId;
	private String Telephone1;
	private String Telephone2;
	private String Remark;
	private String TotalPrice;
	private List<LineNum> LineNums;

	public PostOrderTask(AsyncTaskDelegate<List<Additional>> depositDelegate) {
		mDelegate = depositDelegate;
	}

	@Override
	protected void onPreExecute() {
		mDelegate.willStart(this);
	}

	/**
	 * The fields are stored before `execute` because the worker thread reads them. Each instance
	 * can post only once, since `AsyncTask` allows a single `execute`.
	 */
	public void start(Context ctx, final String MerchantId, final String OrderType, final String TakeOutAddress,
			final String UserId, final String Telephone1, final String Telephone2, final String Remark,
			final String TotalPrice, final List<LineNum> LineNums) {
		mContext = ctx;
		this.MerchantId = MerchantId;
		this.OrderType = OrderType;
		this.TakeOutAddress = TakeOutAddress;
		this.UserId = UserId;
		this.Telephone1 = Telephone1;
		this.Telephone2 = Telephone2;
		this.Remark = Remark;
		this.TotalPrice = TotalPrice;
		this.LineNums = LineNums;
		execute();
	}

	@Override
	protected AsyncTaskResult<List<Additional>> doInBackground(String... params) {
		AsyncTaskResult<List<Additional>> result = null;
		URL = "http://api.example/api/Order";
		OrderContext doOrderContext = new OrderContext(MerchantId, OrderType, TakeOutAddress, UserId, Telephone1,
				Telephone2, Remark, TotalPrice, LineNums);
		// The request body is whatever `OrderContext.getRpcParam` builds from the stored fields
		// and line items.
		String jsonString = mServer.httpPost(URL, doOrderContext.getRpcParam());
		String err = parseJson(jsonString);
		// `getRpcParam` is called a second time here just for the log line.
		Logger.d(TAG, "param=" + doOrderContext.getRpcParam());
		Logger.d(TAG, "jsonString=" + jsonString);
		// `parseJson` returns "OK" when the reply parsed and null when it did not, so a non-null
		// `err` means success.
		if (err != null) {
			result = AsyncTaskResult.createNormalResult(mCommentList);
		} else {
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

	/**
	 * Catches `JSONException` itself and signals failure by returning null instead of throwing.
	 */
	private String parseJson(String jsonString) {
		String err = null;
		int Code = 0;
		String Message = "";
		boolean IsSuccess = false;

		// A null or empty reply, for example when the post gets no answer, returns null and
		// becomes an error result.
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
				// Added even when `IsSuccess` is false, so a rejected order still reaches
				// `onSuccess`, and the delegate has to inspect `isSuccess` and `message`.
				mCommentList.add(data);
				err = "OK";
			} catch (JSONException e) {
				// A reply missing `Code`, `Message` or `IsSuccess` counts as a failed parse, and
				// the list is cleared.
				mCommentList = null;
				err = null;
			}
		} else {
			err = null;
		}
		return err;
	}
}
