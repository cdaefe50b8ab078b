/*
 * Asks the server to send a telephone verification code and returns the server's reply, including
 * captcha details, to an AsyncTaskDelegate. start stores the number and calls execute, so each
 * instance sends one request. onPreExecute signals willStart. doInBackground posts the parameters
 * from TelephoneCaptchaContext, parses the reply into mCommentList and logs it. onPostExecute
 * passes the list or the error to the delegate on the UI thread.
 */
package cn.telnolio.telnolio.task.api.user;

import android.content.Context;
import android.os.AsyncTask;

import cn.telnolio.telnolio.model.context.TelephoneCaptchaContext;
import cn.telnolio.telnolio.model.object.additional.Additional;
import cn.telnolio.telnolio.task.common.AsyncTaskDelegate;
import cn.telnolio.telnolio.task.common.AsyncTaskResult;
import cn.telnolio.telnolio.util.network.connect.ConnectServer;
import cn.telnolio.telnolio.util.others.Logger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PostTelephoneCaptchaTask extends AsyncTask<String, Void, AsyncTaskResult<List<Additional>>> {
    private static final String TAG = "PostTelephoneCaptchaTask";

    private String TelePhone;

    private Context mContext;
    private AsyncTaskDelegate<List<Additional>> mDelegate;
    private List<Additional> mCommentList = new ArrayList<Additional>();
    private String URL = "";
    private ConnectServer mServer = new ConnectServer();

    @Override
    protected void onPreExecute() {
        mDelegate.willStart(this);
    }

    public PostTelephoneCaptchaTask(AsyncTaskDelegate<List<Additional>> delegate) {
        mDelegate = delegate;
    }

    /**
     * Must run on the UI thread and only once per instance, since it calls AsyncTask.execute.
     */
    public void start(Context ctx, String TelePhone) {
        this.mContext = ctx;
        this.TelePhone = TelePhone;
        execute();
    }

    @Override
    protected AsyncTaskResult<List<Additional>> doInBackground(String... params) {
        URL = "https://api.service.example/api/User/TelephoneCaptcha";

        TelephoneCaptchaContext doTelephoneCaptchaContext = new TelephoneCaptchaContext(TelePhone);
        // No exception handling surrounds the request, so a throw from httpPost does not become an
        // error result.
        String jsonString = mServer.httpPost(URL, doTelephoneCaptchaContext.getRpcParam());
        String err = parseJson(jsonString);

        // getRpcParam is called a second time here, only so that the parameters can be logged next
        // to the raw reply.
        Logger.d(TAG, "jsonString=" + jsonString + ", param=" + doTelephoneCaptchaContext.getRpcParam());
        AsyncTaskResult<List<Additional>> result = null;
        // A parsed reply counts as success here even when IsSuccess is false; the delegate sees
        // that flag in the returned entry.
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

            Additional data = new Additional();
            data.code = Code;
            data.isSuccess = IsSuccess;
            data.message = Message;


            // Captcha details are read only when the server reports success; otherwise the entry
            // carries just code, message and flag.
            if (IsSuccess) {
                // getJSONObject throws if AdditionalObject is missing or is not an object. The
                // outer catch turns that into a null list and an error result, even though
                // IsSuccess was true.
                JSONObject jsonObj = jsonRootObj.getJSONObject("AdditionalObject");

                // Each field has its own try, so a missing or mistyped field only leaves that
                // member unset while the others are still read. Example: a reply without Captha
                // still fills CaptchaId, Telephone, IsUse and InvalidTime.
                try {
                    data.TelephoneCaptcha.CaptchaId = jsonObj.getString("CaptchaId");
                } catch (Exception e) {}

                try {
                    data.TelephoneCaptcha.Telephone = jsonObj.getString("Telephone");
                } catch (Exception e) {}

                try {
                    data.TelephoneCaptcha.Captha = jsonObj.getString("Captha");
                } catch (Exception e) {}

                try {
                    data.TelephoneCaptcha.IsUse= jsonObj.getBoolean("IsUse");
                } catch (Exception e) {}

                try {
                    data.TelephoneCaptcha.InvalidTime = jsonObj.getString("InvalidTime");
                } catch (Exception e) {}
            }

            // The entry is added whether or not the optional fields were found.
            mCommentList.add(data);
        } catch (JSONException e) {
            mCommentList = null;
            return null;
        }
        return "OK";
    }
}
