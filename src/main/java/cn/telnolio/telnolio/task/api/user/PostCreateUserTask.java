/*
 * Posts a user name, two password entries, a telephone number, a verification code and an
 * invitation code, then passes the server's reply to an AsyncTaskDelegate. start stores the fields
 * and calls execute, so one instance handles one request. onPreExecute signals willStart on the UI
 * thread. doInBackground builds the parameters with UpdateUserContext, posts them and parses the
 * reply into mCommentList. onPostExecute then calls onSuccess or onFailed.
 */
package cn.telnolio.telnolio.task.api.user;

import android.content.Context;
import android.os.AsyncTask;

import cn.telnolio.telnolio.model.context.UpdateUserContext;
import cn.telnolio.telnolio.model.object.additional.Additional;
import cn.telnolio.telnolio.task.common.AsyncTaskDelegate;
import cn.telnolio.telnolio.task.common.AsyncTaskResult;
import cn.telnolio.telnolio.util.network.connect.ConnectServer;
import cn.telnolio.telnolio.util.others.Logger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PostCreateUserTask extends AsyncTask<String, Void, AsyncTaskResult<List<Additional>>> {
    private static final String TAG = "PostCreateUserTask";
    private String UserName;
    private String PassWord;
    private String PassWord2;
    private String Telephone;
    private String VerificationCode;
    private String BeInvitedCode;

    private Context mContext;
    private AsyncTaskDelegate<List<Additional>> mDelegate;
    private List<Additional> mCommentList = new ArrayList<Additional>();
    private String URL = "";
    private ConnectServer mServer = new ConnectServer();

    @Override
    protected void onPreExecute() {
        mDelegate.willStart(this);
    }

    public PostCreateUserTask(AsyncTaskDelegate<List<Additional>> delegate) {
        mDelegate = delegate;
    }

    /**
     * Must be called on the UI thread, and only once per instance, because it ends in
     * AsyncTask.execute.
     */
    public void start(Context ctx, String UserName, String PassWord, String PassWord2, String Telephone, String VerificationCode, String BeInvitedCode) {

        this.mContext = ctx;
        this.UserName = UserName;
        this.PassWord = PassWord;
        this.PassWord2 = PassWord2;
        this.Telephone = Telephone;
        this.VerificationCode = VerificationCode;
        this.BeInvitedCode = BeInvitedCode;

        execute();
    }

    @Override
    protected AsyncTaskResult<List<Additional>> doInBackground(String... params) {
        URL = "https://api.service.example/api/User/CreateUser";
        // Nothing in this method catches exceptions, so an exception from building the parameters
        // or from httpPost is not turned into an error result.
        UpdateUserContext doUpdateUserContext = new UpdateUserContext(UserName, PassWord, PassWord2, Telephone, VerificationCode, BeInvitedCode);

        String jsonString = mServer.httpPost(URL, doUpdateUserContext.getRpcParam());
        String err = parseJson(jsonString);

        // The raw reply is logged after parsing, so it also appears when parsing failed.
        Logger.d(TAG, "jsonString=" + jsonString);

        AsyncTaskResult<List<Additional>> result = null;
        // Example: {"Code":1,"Message":"m","IsSuccess":false,"AdditionalObject":"x"} parses,
        // parseJson returns "OK", and the delegate gets onSuccess with one entry whose isSuccess
        // is false. The server's own outcome must therefore be read from the entry.
        if (err != null) {
            result = AsyncTaskResult.createNormalResult(mCommentList);
        } else {
            // Reached only for a null or empty reply or a JSONException. err is null here, so the
            // delegate gets no message and no throwable.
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
            // AdditionalObject is required, unlike in some sibling tasks; a reply without it
            // throws JSONException and is handled as unparseable.
            String AdditionalObject = jsonRootObj.getString("AdditionalObject");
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
