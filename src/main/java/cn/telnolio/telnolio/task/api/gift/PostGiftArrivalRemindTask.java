/*
 * Posts a gift-arrival reminder for one user and gift on a background thread and reports the
 * server's reply to the delegate as a one-element list of Additional. start stores the context and
 * both ids and runs the task; doInBackground builds the request parameters from those ids and
 * posts them. parseJson then copies the reply's Code, Message, IsSuccess and AdditionalObject into
 * mCommentList.
 */
package cn.telnolio.telnolio.task.api.gift;

import android.content.Context;
import android.os.AsyncTask;

import cn.telnolio.telnolio.model.context.GiftArrivalRemindContext;
import cn.telnolio.telnolio.model.object.additional.Additional;
import cn.telnolio.telnolio.task.common.AsyncTaskDelegate;
import cn.telnolio.telnolio.task.common.AsyncTaskResult;
import cn.telnolio.telnolio.util.network.connect.ConnectServer;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PostGiftArrivalRemindTask extends AsyncTask<String, Void, AsyncTaskResult<List<Additional>>>{

    /**
     * Holds one Additional after a good parse; parseJson sets it to null when the reply cannot be
     * read.
     */
    private List<Additional> mCommentList = new ArrayList<Additional>();
    private ConnectServer mServer;
    private AsyncTaskDelegate<List<Additional>> mDelegate;
    private Context mContext;
    private String URL = "";
    private String UserId;
    private String GiftId;
    
    public PostGiftArrivalRemindTask(AsyncTaskDelegate<List<Additional>> delegate) {
        mServer = new ConnectServer();
        mDelegate = delegate;
    }

    @Override
    protected void onPreExecute() {
        mDelegate.willStart(this);
    }
    
    /**
     * The ids must be stored here before execute, because doInBackground reads them from these
     * fields and ignores its params.
     */
    public void start(Context ctx, String UserId, String GiftId) {
        this.mContext = ctx;
        this.UserId = UserId;
        this.GiftId = GiftId;
        execute();
    }
    
    @Override
    protected AsyncTaskResult<List<Additional>> doInBackground(String... params) {
        URL = "http://api2.gifts.example/api/Gift/PostGiftArrivalRemind";
        GiftArrivalRemindContext doGiftArrivalRemindContext= new GiftArrivalRemindContext(UserId, GiftId);
        // The POST body is built by GiftArrivalRemindContext.getRpcParam from the two ids.
        String jsonString = mServer.httpPost(URL, doGiftArrivalRemindContext.getRpcParam());
        // parseJson returns null only when reading the JSON fails. A null or empty response counts
        // as a failure too.
        String err = parseJson(jsonString);
        if (err != null) {
            return AsyncTaskResult.createNormalResult(mCommentList);
        } else {
            return AsyncTaskResult.createErrorResult(err, null);
        }
    }
    
    @Override
    protected void onPostExecute(AsyncTaskResult<List<Additional>> result) {
        // Runs on the UI thread; on success the delegate gets the one-element list.
        if (result.isError()) {
            mDelegate.onFailed(this, result.getThrowable(), result.getErrorMsg());
        } else {
            mDelegate.onSuccess(this, result.getContent());
        }
    }
    
    /**
     * Returns "OK" for a fully read response. Returns null for an empty one, and, with the list set to
     * null, when a required key is missing or the text is not JSON.
     */
    private String parseJson(String jsonString) {
        if (jsonString == null || jsonString.equals("")) {
            return null;
        }

        try {
            JSONObject jsonRootObj = new JSONObject(jsonString);
            // All four keys are required, and a missing one throws JSONException; getBoolean also
            // accepts the strings "true" and "false".
            int Code = jsonRootObj.getInt("Code");// 状态码
            String Message = jsonRootObj.getString("Message");// 消息
            boolean IsSuccess = jsonRootObj.getBoolean("IsSuccess");// 是否成功
            String AdditionalObject = jsonRootObj.getString("AdditionalObject");// 结果数据
            Additional data = new Additional();
            data.code = Code;
            data.isSuccess = IsSuccess;
            data.message = Message;
            data.AdditionalObject = AdditionalObject;
            mCommentList.add(data);
        } catch (JSONException e) {
            mCommentList = null;
            return null;
        }
        return "OK";
    }
}
