/*
 * Uploads image data for a user as a string parameter in the background and passes the server's
 * reply to an AsyncTaskDelegate. start stores the user id and data and calls execute, so each
 * instance performs one upload. onPreExecute signals willStart, and doInBackground wraps the
 * values in PostUserImageContext, posts them and parses the reply. onPostExecute reports either
 * the one-entry list or an error.
 */
package cn.telnolio.telnolio.task.api.user;

import android.content.Context;
import android.os.AsyncTask;

import cn.telnolio.telnolio.model.context.PostUserImageContext;
import cn.telnolio.telnolio.model.object.additional.Additional;
import cn.telnolio.telnolio.task.common.AsyncTaskDelegate;
import cn.telnolio.telnolio.task.common.AsyncTaskResult;
import cn.telnolio.telnolio.util.network.connect.ConnectServer;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PostUserImageTask extends AsyncTask<String,Void,AsyncTaskResult<List<Additional>>> {
    private String UserId;
    /**
     * The image data is passed along as a String exactly as start received it; this class does no
     * encoding.
     */
    private String byData;

    private Context mContext;
    private AsyncTaskDelegate<List<Additional>> mDelegate;
    private List<Additional> mCommentList = new ArrayList<Additional>();
    private String URL = "";
    private ConnectServer mServer = new ConnectServer();

    @Override
    protected void onPreExecute() {
        mDelegate.willStart(this);
    }

    public PostUserImageTask(AsyncTaskDelegate<List<Additional>> delegate) {
        mDelegate = delegate;
    }

    /**
     * Call on the UI thread, once per instance, because the method ends in AsyncTask.execute.
     */
    public void start(Context ctx, String UserId, String byData) {

        this.mContext = ctx;
        this.UserId = UserId;
        this.byData = byData;
        execute();
    }

    @Override
    protected AsyncTaskResult<List<Additional>> doInBackground(String... params) {
        URL = "https://api.service.example/api/User/PostUserImage";
        PostUserImageContext doPostUserImageContext = new PostUserImageContext(UserId, byData);

        // Exceptions from this request are not caught here, so only an empty or unparseable reply
        // becomes an error result.
        String jsonString = mServer.httpPost(URL, doPostUserImageContext.getRpcParam());
        String err = parseJson(jsonString);

        AsyncTaskResult<List<Additional>> result = null;
        // Any reply that parses reaches onSuccess, including one with IsSuccess false; callers
        // read that flag from the entry.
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
            int Code = jsonRootObj.getInt("Code");
            String Message = jsonRootObj.getString("Message");
            boolean IsSuccess = jsonRootObj.getBoolean("IsSuccess");
            // AdditionalObject must be present, or JSONException rejects the whole reply; its
            // value is kept as a string.
            String AdditionalObject = jsonRootObj.getString("AdditionalObject");
            Additional data = new Additional();
            data.code = Code;
            data.isSuccess = IsSuccess;
            data.message = Message;
            data.AdditionalObject = AdditionalObject;

            // The list then holds exactly one entry with the reply's code, message, flag and
            // additional value.
            mCommentList.add(data);
        } catch (JSONException e) {
            mCommentList = null;
            return null;
        }
        return "OK";
    }
}
