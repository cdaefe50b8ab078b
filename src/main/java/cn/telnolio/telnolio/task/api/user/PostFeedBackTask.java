/*
 * Posts a user's feedback text and contact details in the background and reports the parsed reply
 * to an AsyncTaskDelegate. start records its arguments and calls execute. onPreExecute signals
 * willStart, and doInBackground builds the parameters with FeedBackContext, posts them and parses
 * the reply. onPostExecute then delivers the result list or an error to the delegate. Each
 * instance can run only once, because AsyncTask.execute accepts a single call.
 */
package cn.telnolio.telnolio.task.api.user;

import android.content.Context;
import android.os.AsyncTask;

import cn.telnolio.telnolio.db.sqlite.DBAdapter;
import cn.telnolio.telnolio.model.context.FeedBackContext;
import cn.telnolio.telnolio.model.object.additional.Additional;
import cn.telnolio.telnolio.task.common.AsyncTaskDelegate;
import cn.telnolio.telnolio.task.common.AsyncTaskResult;
import cn.telnolio.telnolio.util.network.connect.ConnectServer;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PostFeedBackTask extends AsyncTask<String,Void,AsyncTaskResult<List<Additional>>> {
    private String UserId;
    private String FeedBackContent;
    private String ContactInformation;
    private Context mContext;
    private DBAdapter mDB;
    private AsyncTaskDelegate<List<Additional>> mDelegate;
    private List<Additional> mCommentList = new ArrayList<Additional>();
    private String URL = "";
    private ConnectServer mServer = new ConnectServer();

    @Override
    protected void onPreExecute() {
        mDelegate.willStart(this);
    }

    public PostFeedBackTask(AsyncTaskDelegate<List<Additional>> delegate) {
        mDelegate = delegate;
    }

    /**
     * Call on the UI thread, once per instance; the argument order is database adapter, context,
     * user id, feedback text, contact information.
     */
    public void start(DBAdapter aDB, Context ctx, String UserId, String FeedBackContent, String ContactInformation) {
        this.mDB = aDB;
        this.mContext = ctx;
        this.UserId = UserId;
        this.FeedBackContent = FeedBackContent;
        this.ContactInformation = ContactInformation;
        execute();
    }

    @Override
    protected AsyncTaskResult<List<Additional>> doInBackground(String... params) {
        URL = "https://api.service.example/api/User/FeedBack";

        FeedBackContext doFeedBackContext = new FeedBackContext(UserId,
                FeedBackContent, ContactInformation);
        // Exceptions from the request are not caught in this method, so only parse failures become
        // error results.
        String jsonString = mServer.httpPost(URL,
                doFeedBackContext.getRpcParam());
        String err = parseJson(jsonString);
        AsyncTaskResult<List<Additional>> result = null;
        // parseJson returns "OK" whenever the JSON parses. A reply with IsSuccess false therefore
        // still takes this branch, and the delegate must check the entry's isSuccess.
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
            // All three keys are required; a missing or unconvertible one throws JSONException and
            // the whole reply is rejected.
            int Code = jsonRootObj.getInt("Code");
            String Message = jsonRootObj.getString("Message");
            boolean IsSuccess = jsonRootObj.getBoolean("IsSuccess");

            Additional data = new Additional();
            data.code = Code;
            data.isSuccess = IsSuccess;
            data.message = Message;

            // The list holds one entry after a successful parse; no AdditionalObject is read for
            // this request.
            mCommentList.add(data);
        } catch (JSONException e) {
            mCommentList = null;
            return null;
        }
        return "OK";
    }
}
