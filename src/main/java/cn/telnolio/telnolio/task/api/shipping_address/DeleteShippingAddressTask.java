/*
 * Sends an HTTP DELETE for one shipping address off the UI thread and reports the parsed server
 * reply to a delegate. Callers build the task with a delegate, then call start, which stores the
 * address id and calls execute. AsyncTask then runs onPreExecute, doInBackground and onPostExecute
 * in that order. The reply's fields are packed into one Additional in mCommentList, and that list
 * is what the delegate receives on success.
 */
package cn.telnolio.telnolio.task.api.shipping_address;

import android.content.Context;
import android.os.AsyncTask;

import cn.telnolio.telnolio.model.object.additional.Additional;
import cn.telnolio.telnolio.task.common.AsyncTaskDelegate;
import cn.telnolio.telnolio.task.common.AsyncTaskResult;
import cn.telnolio.telnolio.util.network.connect.ConnectServer;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class DeleteShippingAddressTask extends AsyncTask<String, Void, AsyncTaskResult<List<Additional>>> {

    /**
     * Holds at most one Additional per run, and is set to null when the reply cannot be parsed.
     */
    private List<Additional> mCommentList = new ArrayList<Additional>();

    private AsyncTaskDelegate<List<Additional>> mDelegate;

    private Context mContext;

    private String URL = "";

    private ConnectServer mServer = new ConnectServer();

    private String ShippId;

    public DeleteShippingAddressTask(AsyncTaskDelegate<List<Additional>> delegate) {
        mDelegate = delegate;
    }

    @Override
    protected void onPreExecute() {
        mDelegate.willStart(this);
    }

    /**
     * An AsyncTask instance can be executed only once, so each delete needs a new task.
     */
    public void start(Context ctx, String ShippId) {
        mContext = ctx;
        this.ShippId = ShippId;
        this.execute();
    }

    @Override
    protected AsyncTaskResult<List<Additional>> doInBackground(String... params) {
        AsyncTaskResult<List<Additional>> ret;
        // The id is appended as a path segment, so id "7" gives .../ShippingAddress/7.
        URL = "http://api.shop.example/api/ShippingAddress/" + ShippId;
        String jsonString = mServer.httpDelete(URL);

        String err = parseJson(jsonString);

        // parseJson returns "OK" on success and null on any failure, so a non-null value selects
        // the normal result.
        if (err != null) {
            ret = AsyncTaskResult.createNormalResult(mCommentList);
        } else {
            ret = AsyncTaskResult.createErrorResult(err, null);
        }
        return ret;
    }

    @Override
    protected void onPostExecute(AsyncTaskResult<List<Additional>> result) {
        // Runs on the UI thread, so delegate callbacks can touch views.
        if (result.isError()) {
            mDelegate.onFailed(this, result.getThrowable(), result.getErrorMsg());
        } else {
            mDelegate.onSuccess(this, result.getContent());
        }
    }

    private String parseJson(String jsonString) {
        String s = null;
        // An empty or missing body counts as a failure.
        if (jsonString == null || jsonString.equals("")) {
            s = null;
        }else{
            try {
                JSONObject jsonRootObj = new JSONObject(jsonString);

                // Each getter throws JSONException if its key is missing or cannot be converted,
                // which sends the whole parse to the catch below.
                int Code =jsonRootObj.getInt("Code");
                String Message =jsonRootObj.getString("Message");
                boolean IsSuccess =jsonRootObj.getBoolean("IsSuccess");
                // AdditionalObject is kept as text and not parsed further.
                String AdditionalObject =jsonRootObj.getString("AdditionalObject");

                Additional data = new Additional();
                data.code = Code;
                data.isSuccess = IsSuccess;
                data.message = Message;
                data.AdditionalObject = AdditionalObject;

                mCommentList.add(data);
                // Any non-null value here is read as success by doInBackground.
                s = "OK";
            } catch (JSONException e) {
                mCommentList = null;
            }
        }
        return s;
    }

}
