/*
 * Sends a user's name, both password entries, telephone number, verification code and invitation
 * code with an HTTP PUT, then reports the parsed reply to an AsyncTaskDelegate. start stores the
 * values and calls execute, so one instance sends one request. onPreExecute signals willStart, and
 * doInBackground builds the parameters with CreateUserContext, sends them through httpPut and
 * parses the reply into mCommentList. onPostExecute then calls onSuccess or onFailed.
 */
package cn.telnolio.telnolio.task.api.user;

import android.content.Context;
import android.os.AsyncTask;

import cn.telnolio.telnolio.model.context.CreateUserContext;
import cn.telnolio.telnolio.model.object.additional.Additional;
import cn.telnolio.telnolio.task.common.AsyncTaskDelegate;
import cn.telnolio.telnolio.task.common.AsyncTaskResult;
import cn.telnolio.telnolio.util.network.connect.ConnectServer;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PutUpdateUserTask extends AsyncTask<String,Void,AsyncTaskResult<List<Additional>>> {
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

    public PutUpdateUserTask(AsyncTaskDelegate<List<Additional>> delegate) {
        mDelegate = delegate;
    }

    /**
     * Must be called on the UI thread and only once per instance, because it calls
     * AsyncTask.execute.
     */
    public void start(Context ctx,String UserName,String PassWord,String PassWord2,String Telephone,String VerificationCode,String BeInvitedCode) {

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
        URL = "https://api.service.example/api/User/UpdateUser";
        CreateUserContext doCreateUserContext = new CreateUserContext(UserName, PassWord,PassWord2,Telephone,VerificationCode,BeInvitedCode);
        // This is the only task among these that uses httpPut. Exceptions from it are not caught
        // here.
        String jsonString = mServer.httpPut(URL, doCreateUserContext.getRpcParam());
        String err = parseJson(jsonString);
        AsyncTaskResult<List<Additional>> result = null;
        // Example: a reply of {"Code":0,"Message":"m","IsSuccess":true,"AdditionalObject":"a"}
        // gives "OK" and a normal result holding one entry. A null or empty reply, or malformed
        // JSON, gives an error result with a null message and no throwable.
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
            // AdditionalObject is required; without it getString throws JSONException, the list is
            // set to null and an error result follows.
            String AdditionalObject = jsonRootObj.getString("AdditionalObject");
            Additional data = new Additional();
            data.code = Code;
            data.isSuccess = IsSuccess;
            data.message = Message;
            data.AdditionalObject = AdditionalObject;

            // At most one entry is ever added, because parseJson runs once per task.
            mCommentList.add(data);
        } catch (JSONException e) {
            mCommentList = null;
            return null;
        }
        return "OK";
    }
}
