/*
 * Retrieves the full city list in the background, with a cache fallback when the server returns
 * nothing, and reports it to a delegate. start stores the DB adapter and then executes.
 * doInBackground fetches, substitutes the cached body if needed, and calls parseJson, which fills
 * one Additional with Code, Message, IsSuccess and, on success, a City for each array item. A
 * parse failure removes the cached record for the URL and leads to onFailed.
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

public class GetCityListTask extends AsyncTask<String, Void, AsyncTaskResult<List<Additional>>> {

    /**
     * Holds the one parsed Additional, or null after a failed parse.
     */
    private List<Additional> mCommentList = new ArrayList<Additional>();

    private AsyncTaskDelegate<List<Additional>> mDelegate;

    private DBAdapter mDB;
    private Context mContext;

    /**
     * The fixed request address, and also the source of the cache key used in parseJson.
     */
    private String URL = "";

    private ConnectServer mServer = new ConnectServer();

    public GetCityListTask(AsyncTaskDelegate<List<Additional>> delegate) {
        mDelegate = delegate;
    }

    @Override
    protected void onPreExecute() {
        mDelegate.willStart(this);
    }

    /**
     * Only one start per instance is allowed, because AsyncTask executes once.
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
            URL = "http://api.shop.example/api/ShippingAddress/GetCityList";
            String json = mServer.httpGet(URL);

            //get cache string when server not response
            json = mDB.GetCacheJsonWhenGetNullFromServer(URL, json);

            // A non-null result from parseJson ("OK") chooses the normal result.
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

        // No reply from server or cache gives a failure.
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

                // If IsSuccess is false no cities are read, yet the call still reaches onSuccess
                // carrying the server's Message.
                if (IsSuccess) {
                    JSONArray jsonObjs = jsonRootObj.getJSONArray("AdditionalObject");
                    for (int i = 0 ; i < jsonObjs.length(); i++){
                        // A non-object array item makes the cast throw, and the outer catch then
                        // fails the whole reply.
                        JSONObject jsonObj = (JSONObject)jsonObjs.opt(i);

                        City city = new City();
                        // Each key is guarded separately, so one missing field such as PinYin does
                        // not stop the city from being added.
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
                // Clears the cache record keyed by the MD5 of the URL, so the body that failed to
                // parse is removed from the cache.
                mDB.deleteTableJsonCacheRecord(UTIL.MD5(URL));
                mCommentList = null;
            }
        }
        return s;
    }

}
