/*
 * Posts one gift id and user id to the server on a background thread and reports the parsed reply
 * to an AsyncTaskDelegate. A caller builds the task with a delegate and then calls start, which
 * stores the ids and calls execute. AsyncTask then runs onPreExecute, which signals willStart, and
 * doInBackground, which sends the request and fills mCommentList through parseJson. Finally
 * onPostExecute hands the delegate either that list or the error. An AsyncTask executes only once,
 * so each instance serves a single request.
 */
package cn.telnolio.telnolio.task.api.user;

import android.content.Context;
import android.os.AsyncTask;

import cn.telnolio.telnolio.model.context.CreatGiftAttentionContext;
import cn.telnolio.telnolio.model.object.additional.Additional;
import cn.telnolio.telnolio.task.common.AsyncTaskDelegate;
import cn.telnolio.telnolio.task.common.AsyncTaskResult;
import cn.telnolio.telnolio.util.network.connect.ConnectServer;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PostCreatGiftAttentionTask extends AsyncTask<String,Void,AsyncTaskResult<List<Additional>>> {
    private String GiftId;
    private String UserId;

    private Context mContext;
    private AsyncTaskDelegate<List<Additional>> mDelegate;
    /**
     * Gets at most one entry, added by parseJson; it is set to null when the reply cannot be
     * parsed, and that path always ends in an error result.
     */
    private List<Additional> mCommentList = new ArrayList<Additional>();
    private String URL = "";
    private ConnectServer mServer = new ConnectServer();

    @Override
    protected void onPreExecute() {
        mDelegate.willStart(this);
    }

    public PostCreatGiftAttentionTask(AsyncTaskDelegate<List<Additional>> delegate) {
        mDelegate = delegate;
    }

    /**
     * Call this once, on the UI thread as AsyncTask requires for execute; a second call on the
     * same instance makes execute throw IllegalStateException.
     */
    public void start(Context ctx, String GiftId, String UserId) {

        this.mContext = ctx;
        this.GiftId = GiftId;
        this.UserId = UserId;
        execute();
    }

    @Override
    protected AsyncTaskResult<List<Additional>> doInBackground(String... params) {
        String jsonString = "";
        URL = "https://api.service.example/api/User/CreatGiftAttention";

        // Any failure while building or posting the request is printed and returned as an error
        // result.
        try {
            CreatGiftAttentionContext doCreateGiftAttentionContext = new CreatGiftAttentionContext(GiftId, UserId);
            jsonString = mServer.httpPost(URL, doCreateGiftAttentionContext.getRpcParam());
        } catch (Exception e) {
            e.printStackTrace();
            return AsyncTaskResult.createErrorResult(e.getMessage(), e);
        }
        String err = parseJson(jsonString);
        AsyncTaskResult<List<Additional>> result = null;
        // A non-null err only means the reply parsed. A null or empty reply, or malformed JSON,
        // gives an error result whose message and throwable are both null.
        if (err != null) {
            result = AsyncTaskResult.createNormalResult(mCommentList);
        } else {
            result = AsyncTaskResult.createErrorResult(err, null);
        }
        return result;
    }

    @Override
    protected void onPostExecute(AsyncTaskResult<List<Additional>> result) {
        if (result.isError()) {
            mDelegate.onFailed(this, result.getThrowable(), result.getErrorMsg());
        } else {
            mDelegate.onSuccess(this, result.getContent());
        }
    }

    private String parseJson(String jsonString) {
        if (jsonString == null || jsonString.equals("")) {
            return null;
        }
        try {
            JSONObject jsonRootObj;
            jsonRootObj = new JSONObject(jsonString);
            // Each getter throws JSONException if its key is missing or cannot be converted, so
            // one absent field rejects the whole reply.
            int Code = jsonRootObj.getInt("Code");
            String Message = jsonRootObj.getString("Message");
            boolean IsSuccess = jsonRootObj.getBoolean("IsSuccess");
            Additional data = new Additional();
            data.code = Code;
            data.isSuccess = IsSuccess;
            data.message = Message;
            // The gift id is copied from the request, not read from the reply.
            data.GiftDetail.GiftId = GiftId;
            mCommentList.add(data);
        } catch (JSONException e) {
            mCommentList = null;
            return null;
        }
        return "OK";
    }
}
