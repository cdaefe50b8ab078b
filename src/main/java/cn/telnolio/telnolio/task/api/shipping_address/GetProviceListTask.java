/*
 * Loads the province list in the background, using a cached reply when the server gives nothing,
 * and hands it to a delegate. start saves the DB adapter and runs execute. doInBackground fetches
 * and applies the cache fallback, then parseJson fills one Additional with Code, Message,
 * IsSuccess and, on success, a Provice for each array item. If parsing fails, the cached record
 * for the URL is deleted and the delegate receives onFailed.
 */
package cn.telnolio.telnolio.task.api.shipping_address;

import android.content.Context;
import android.os.AsyncTask;

import cn.telnolio.telnolio.db.sqlite.DBAdapter;
import cn.telnolio.telnolio.model.object.additional.Additional;
import cn.telnolio.telnolio.model.object.shipping_address.Provice;
import cn.telnolio.telnolio.task.common.AsyncTaskDelegate;
import cn.telnolio.telnolio.task.common.AsyncTaskResult;
import cn.telnolio.telnolio.util.common.UTIL;
import cn.telnolio.telnolio.util.network.connect.ConnectServer;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetProviceListTask extends AsyncTask<String, Void, AsyncTaskResult<List<Additional>>> {

    /**
     * One Additional after a good parse, and null after a bad one.
     */
    private List<Additional> mCommentList = new ArrayList<Additional>();

    private AsyncTaskDelegate<List<Additional>> mDelegate;

    private DBAdapter mDB;
    private Context mContext;

    /**
     * Fixed request address, which also keys the cache deletion in parseJson.
     */
    private String URL = "";

    private ConnectServer mServer = new ConnectServer();

    public GetProviceListTask(AsyncTaskDelegate<List<Additional>> delegate) {
        mDelegate = delegate;
    }

    @Override
    protected void onPreExecute() {
        mDelegate.willStart(this);
    }

    /**
     * One start per instance, since AsyncTask cannot execute twice.
     */
    public void start(DBAdapter aDB, Context ctx) {
        mDB = aDB;
        mContext = ctx;
        this.execute();
    }

    @Override
    protected AsyncTaskResult<List<Additional>> doInBackground(String... params) {
        AsyncTaskResult<List<Additional>> ret;
        String err = null;

        try {
            URL = "http://api.shop.example/api/ShippingAddress/GetProviceList";
            String json = mServer.httpGet(URL);

            //get cache string when server not response
            json = mDB.GetCacheJsonWhenGetNullFromServer(URL, json);

            // A non-null value ("OK") from parseJson means the parse succeeded.
            err = parseJson(json);
            if (err != null) {
                ret = AsyncTaskResult.createNormalResult(mCommentList);
            } else {
                ret = AsyncTaskResult.createErrorResult(err, null);
            }
        } catch (JSONException e) {
            ret = AsyncTaskResult.createErrorResult(err, null);
        }

        return ret;
    }

    @Override
    protected void onPostExecute(AsyncTaskResult<List<Additional>> result) {
        if (result.isError()) {
            mDelegate.onFailed(this, result.getThrowable(), result.getErrorMsg());
        } else {
            mDelegate.onSuccess(this, result.getContent());
        }
    }

    private String parseJson(String jsonString) throws JSONException {
        String s = null;

        // Nothing from server or cache is a failure.
        if (jsonString == null || jsonString.equals("")) {
            s = null;
        }else{
            try{

                JSONObject jsonRootObj = new JSONObject(jsonString);

                int Code =jsonRootObj.getInt("Code");
                String Message =jsonRootObj.getString("Message");
                boolean IsSuccess =jsonRootObj.getBoolean("IsSuccess");

                Additional data = new Additional();
                data.code = Code;
                data.isSuccess = IsSuccess;
                data.message = Message;

                // If IsSuccess is false the array is skipped, and the delegate still gets
                // onSuccess with Code and Message.
                if (IsSuccess) {
                    JSONArray jsonObjs = jsonRootObj.getJSONArray("AdditionalObject");
                    for (int i = 0 ; i < jsonObjs.length(); i++){
                        // An item that is not a JSON object fails this cast, and the outer catch
                        // then rejects the whole reply.
                        JSONObject jsonObj = (JSONObject)jsonObjs.opt(i);

                        Provice provice = new Provice();
                        // Fields are read one by one, so a missing Name, for example, leaves only
                        // that field unset.
                        try { provice.Id = jsonObj.getString("Id"); } catch (Exception e) {}
                        try { provice.Name = jsonObj.getString("Name"); } catch (Exception e) {}
                        try { provice.RegionCode = jsonObj.getString("RegionCode"); } catch (Exception e) {}
                        try { provice.PinYin = jsonObj.getString("PinYin"); } catch (Exception e) {}

                        data.ProviceList.add(provice);
                    }
                }

                mCommentList.add(data);
                s = "OK";
            }catch (Exception e) {
                // Drops the cache record keyed by the MD5 of the URL, so the text that failed to
                // parse is removed from the cache.
                mDB.deleteTableJsonCacheRecord(UTIL.MD5(URL));
                mCommentList = null;
            }
        }
        return s;
    }

}
