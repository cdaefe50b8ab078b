/*
 * Loads the cities of one province in the background, using a cached reply when the server returns
 * nothing, and passes the result to a delegate. start must set the DB adapter and province id
 * before execute, because doInBackground uses both. The reply becomes one Additional holding Code,
 * Message, IsSuccess and, on success, a City for each array entry. A reply that fails to parse
 * clears the cached record for its URL and ends in onFailed on the delegate.
 */
package cn.telnolio.telnolio.task.api.shipping_address;

import android.content.Context;
import android.os.AsyncTask;

import cn.telnolio.telnolio.db.sqlite.DBAdapter;
import cn.telnolio.telnolio.model.object.additional.Additional;
import cn.telnolio.telnolio.model.object.shipping_address.City;
import cn.telnolio.telnolio.task.common.AsyncTaskDelegate;
import cn.telnolio.telnolio.task.common.AsyncTaskResult;
import cn.telnolio.telnolio.util.common.UTIL;
import cn.telnolio.telnolio.util.network.connect.ConnectServer;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetCityListByProviceIdTask extends AsyncTask<String, Void, AsyncTaskResult<List<Additional>>> {

    /**
     * Gets exactly one Additional on a good parse, and becomes null on a failed one.
     */
    private List<Additional> mCommentList = new ArrayList<Additional>();

    private AsyncTaskDelegate<List<Additional>> mDelegate;

    private DBAdapter mDB;
    private Context mContext;

    /**
     * Assigned before parseJson runs, because the failure path hashes it to find the cache record.
     */
    private String URL = "";

    private ConnectServer mServer = new ConnectServer();

    private String proviceId;

    public GetCityListByProviceIdTask(AsyncTaskDelegate<List<Additional>> delegate) {
        mDelegate = delegate;
    }

    @Override
    protected void onPreExecute() {
        mDelegate.willStart(this);
    }

    /**
     * Each instance can be started once, since AsyncTask allows only one execute.
     */
    public void start(DBAdapter aDB, Context ctx, String a_proviceId) {
        mDB = aDB;
        mContext = ctx;
        proviceId = a_proviceId;
        this.execute();
    }

    @Override
    protected AsyncTaskResult<List<Additional>> doInBackground(String... params) {
        AsyncTaskResult<List<Additional>> ret;
        String err = null;

        try {
            // For proviceId "11" the request is .../GetCityListByProviceId?proviceId=11.
            URL = "http://api.shop.example/api/ShippingAddress/GetCityListByProviceId" + "?proviceId=" + proviceId;
            String json = mServer.httpGet(URL);

            //get cache string when server not response
            json = mDB.GetCacheJsonWhenGetNullFromServer(URL, json);

            // parseJson yields "OK" or null, so non-null means success here.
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

        // An empty reply from both server and cache is treated as a failure.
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

                // With IsSuccess false the list stays unread, and the delegate still gets
                // onSuccess with the server's Code and Message.
                if (IsSuccess) {
                    JSONArray jsonObjs = jsonRootObj.getJSONArray("AdditionalObject");
                    for (int i = 0 ; i < jsonObjs.length(); i++){
                        // A non-object element breaks this cast, so the outer catch fails the
                        // whole reply.
                        JSONObject jsonObj = (JSONObject)jsonObjs.opt(i);

                        City city = new City();
                        // Per-field catches let a city with, for example, no RegionCode still be
                        // added with that field left unset.
                        try { city.Id = jsonObj.getString("Id"); } catch (Exception e) {}
                        try { city.Name = jsonObj.getString("Name"); } catch (Exception e) {}
                        try { city.RegionCode = jsonObj.getString("RegionCode"); } catch (Exception e) {}
                        try { city.PinYin = jsonObj.getString("PinYin"); } catch (Exception e) {}

                        data.CityList.add(city);
                    }
                }

                mCommentList.add(data);
                s = "OK";
            }catch (Exception e) {
                // Deletes the cache entry keyed by the MD5 of the request URL, so the same
                // unparsable text is removed from the cache.
                mDB.deleteTableJsonCacheRecord(UTIL.MD5(URL));
                mCommentList = null;
            }
        }
        return s;
    }

}
