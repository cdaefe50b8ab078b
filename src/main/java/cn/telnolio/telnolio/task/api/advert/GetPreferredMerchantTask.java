/*
 * Loads the preferred-merchant adverts in the background and hands them to a delegate. start
 * records the database adapter and runs the task; onPreExecute signals the delegate,
 * doInBackground requests the JSON, routes it through the adapter's cache step and parses it into
 * mCommentList, then onPostExecute delivers that list or an error. URL and the result list are
 * instance state the background step and parser share.
 */
package cn.telnolio.telnolio.task.api.advert;

import android.content.Context;
import android.os.AsyncTask;

import cn.telnolio.telnolio.db.sqlite.DBAdapter;
import cn.telnolio.telnolio.model.object.additional.Additional;
import cn.telnolio.telnolio.model.object.advert.Advert;
import cn.telnolio.telnolio.task.common.AsyncTaskDelegate;
import cn.telnolio.telnolio.task.common.AsyncTaskResult;
import cn.telnolio.telnolio.util.common.UTIL;
import cn.telnolio.telnolio.util.network.connect.ConnectServer;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 广告：优选商家
 */
public class GetPreferredMerchantTask extends AsyncTask<String, Void, AsyncTaskResult<List<Additional>>> {
    private AsyncTaskDelegate<List<Additional>> mDelegate;
    /**
     * Ends up holding a single Additional on a successful parse, or null after a JSON error in
     * parseJson.
     */
    private List<Additional> mCommentList = new ArrayList<Additional>();
    private String URL = "";

    private ConnectServer mServer;
    private DBAdapter mDB;
    private Context mContext;


    public GetPreferredMerchantTask(AsyncTaskDelegate<List<Additional>> delegate) {
        this.mDelegate = delegate;
        mServer = new ConnectServer();
    }

    @Override
    protected void onPreExecute() {
        //最先执行
        mDelegate.willStart(this);
    }

    /**
     * Call this instead of execute(): it assigns mDB, which the background step and parseJson both
     * use. An AsyncTask can execute only once, so create a fresh instance for every request.
     */
    public void start(DBAdapter aDB, Context ctx) {
        this.mDB = aDB;
        this.mContext = ctx;
        execute();
    }


    @Override
    protected AsyncTaskResult<List<Additional>> doInBackground(String... params) {

        AsyncTaskResult<List<Additional>> result;
        String err = null;

        try {
            // Assigned before parseJson runs, since it hashes this field to pick the cache record
            // to drop.
            URL = "http://api.app.example/api/Advert/GetPreferredMerchant";

            // 服务器无返回时使用缓存
            String json = mServer.httpGet(URL);
            json = mDB.GetCacheJsonWhenGetNullFromServer(URL, json);
            err = parseJson(json);

            // parseJson 成功时返回 "OK"，失败时返回 null
            if (err != null)
                result = AsyncTaskResult.createNormalResult(mCommentList);
            else
                result = AsyncTaskResult.createErrorResult(err, null);
        } catch (JSONException e) {
            // err has not been set at this point, so the error result has a null message.
            result = AsyncTaskResult.createErrorResult(err, null);
        }
        return result;

    }

    @Override
    protected void onPostExecute(AsyncTaskResult<List<Additional>> result) {
        //最后执行
        if (result.isError()) {
            mDelegate.onFailed(this, result.getThrowable(), result.getErrorMsg());
        } else {
            mDelegate.onSuccess(this, result.getContent());
        }
    }

    /**
     * Yields "OK" once one Additional is added, otherwise null for null, empty or malformed JSON.
     * A reply like {"Code":2,"Message":"y","IsSuccess":false} is still a success: one entry with
     * Code and Message filled and no adverts added.
     */
    private String parseJson(String jsonString) throws JSONException {

        String err = null;

        if (jsonString == null || jsonString.equals(""))
            return null;

        try {
            JSONObject jsonRootObj = new JSONObject(jsonString);
            int code = jsonRootObj.getInt("Code");
            String message = jsonRootObj.getString("Message");
            boolean isSuccess = jsonRootObj.getBoolean("IsSuccess");

            Additional data = new Additional();
            data.code = code;
            data.isSuccess = isSuccess;
            data.message = message;

            if (isSuccess) {
                JSONArray additionalObjects = jsonRootObj.getJSONArray("AdditionalObject");

                for (int i = 0; i < additionalObjects.length(); i++) {

                    // The four reads below are guarded one by one, so an absent key skips only
                    // that field and the advert still goes into the list.
                    JSONObject jsonObj = (JSONObject) additionalObjects.opt(i);
                    Advert advert = new Advert();
                    try {
                        advert.ImageUrl = jsonObj.getString("ImageUrl");
                    } catch (Exception ex) {
                    }

                    try {
                        advert.GiftId = jsonObj.getString("GiftId");
                    } catch (Exception ex) {
                    }

                    try {
                        advert.Id = jsonObj.getString("Id");
                    } catch (Exception ex) {

                    }
                    try {
                        advert.MerchantId = jsonObj.getString("MerchantId");
                    } catch (Exception ex) {

                    }

                    data.AdvertList.add(advert);
                }
            }
            mCommentList.add(data);
            err = "OK";
        } catch (JSONException e) {
            // 解析失败时删除缓存
            mDB.deleteTableJsonCacheRecord(UTIL.MD5(URL));
            mCommentList = null;
        }
        return err;
    }

}
