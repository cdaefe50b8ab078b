/*
 * Fetches the areas of one city from the shipping-address API in the background, falls back to a
 * cached copy of the reply when the server gives nothing, and hands the parsed list to a delegate.
 * start records the DB adapter and the city id before execute, because doInBackground needs both
 * to build the URL and read the cache. parseJson turns the reply's Code, Message and IsSuccess,
 * plus each array entry on success, into Area objects inside one Additional. When the body cannot
 * be parsed it also deletes the cache record for the URL, and the delegate then gets onFailed.
 */
package cn.telnolio.telnolio.task.api.shipping_address;

import android.content.Context;
import android.os.AsyncTask;

import cn.telnolio.telnolio.db.sqlite.DBAdapter;
import cn.telnolio.telnolio.model.object.additional.Additional;
import cn.telnolio.telnolio.model.object.shipping_address.Area;
import cn.telnolio.telnolio.task.common.AsyncTaskDelegate;
import cn.telnolio.telnolio.task.common.AsyncTaskResult;
import cn.telnolio.telnolio.util.common.UTIL;
import cn.telnolio.telnolio.util.network.connect.ConnectServer;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetAreaListByCityIdTask extends AsyncTask<String, Void, AsyncTaskResult<List<Additional>>> {

    /**
     * Receives the single parsed Additional, and is nulled when parsing fails.
     */
    private List<Additional> mCommentList = new ArrayList<Additional>();

    private AsyncTaskDelegate<List<Additional>> mDelegate;

    private DBAdapter mDB;
    private Context mContext;

    /**
     * Set in doInBackground and reused by parseJson to derive the cache key, so it must be
     * assigned before parsing.
     */
    private String URL = "";

    private ConnectServer mServer = new ConnectServer();

    private String cityId;

    public GetAreaListByCityIdTask(AsyncTaskDelegate<List<Additional>> delegate) {
        mDelegate = delegate;
    }

    @Override
    protected void onPreExecute() {
        mDelegate.willStart(this);
    }

    /**
     * Call once per instance, because AsyncTask refuses a second execute.
     */
    public void start(DBAdapter aDB, Context ctx, String a_cityId) {
        mDB = aDB;
        mContext = ctx;
        cityId = a_cityId;
        this.execute();
    }

    @Override
    protected AsyncTaskResult<List<Additional>> doInBackground(String... params) {
        AsyncTaskResult<List<Additional>> ret;
        String err = null;

        try {
            // For cityId "301" this gives .../GetAreaListByCityId?cityId=301.
            URL = "http://api.shop.example/api/ShippingAddress/GetAreaListByCityId" + "?cityId=" + cityId;
            String json = mServer.httpGet(URL);

            //get cache string when server not response
            json = mDB.GetCacheJsonWhenGetNullFromServer(URL, json);

            // A non-null return ("OK") means parsing worked.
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

        // No body from either the server or the cache gives a failure.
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

                // When IsSuccess is false the AdditionalObject array is not read, so the run still
                // counts as a success with only Code, Message and IsSuccess filled.
                if (IsSuccess) {
                    JSONArray jsonObjs = jsonRootObj.getJSONArray("AdditionalObject");
                    for (int i = 0 ; i < jsonObjs.length(); i++){
                        // An element that is not a JSON object makes this cast throw, and the
                        // outer catch turns that into a failure of the whole reply.
                        JSONObject jsonObj = (JSONObject)jsonObjs.opt(i);

                        Area area = new Area();
                        // Each field is read on its own, so a missing key such as PinYin leaves
                        // only that field unset and the area is still added.
                        try { area.Id = jsonObj.getString("Id"); } catch (Exception e) {}
                        try { area.Name = jsonObj.getString("Name"); } catch (Exception e) {}
                        try { area.RegionCode = jsonObj.getString("RegionCode"); } catch (Exception e) {}
                        try { area.PinYin = jsonObj.getString("PinYin"); } catch (Exception e) {}

                        data.AreaList.add(area);
                    }
                }

                mCommentList.add(data);
                s = "OK";
            }catch (Exception e) {
                // Removes the cache record keyed by the MD5 of this URL, so the unparsable body is
                // dropped from the cache.
                mDB.deleteTableJsonCacheRecord(UTIL.MD5(URL));
                mCommentList = null;
            }
        }
        return s;
    }

}
