/*
 * Submits a movie gift order to the server with an HTTP POST in the background and reports the
 * server's answer to a delegate. start stores the order, user, shipping, movie and quantity values
 * plus a MovieMessageModel, then execute runs willStart, doInBackground and onPostExecute in
 * AsyncTask order. doInBackground wraps the stored values in a GiftMovieOrderContext whose
 * getRpcParam is the request body, and parseJson turns the reply into one Additional in
 * mCommentList. Each instance can run only once.
 */
package cn.telnolio.telnolio.task.api.gift_order;

import android.content.Context;
import android.os.AsyncTask;

import cn.telnolio.telnolio.model.context.GiftMovieOrderContext;
import cn.telnolio.telnolio.model.object.additional.Additional;
import cn.telnolio.telnolio.model.object.gift_order.MovieMessageModel;
import cn.telnolio.telnolio.task.common.AsyncTaskDelegate;
import cn.telnolio.telnolio.task.common.AsyncTaskResult;
import cn.telnolio.telnolio.util.network.connect.ConnectServer;
import cn.telnolio.telnolio.util.others.Logger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PostGiftMovieOrderTask extends AsyncTask<String, Void, AsyncTaskResult<List<Additional>>> {

    private static final String TAG = "PostGiftMovieOrderTask";

    /**
     * Gets at most one entry, the parsed reply; it becomes null when the reply is not valid JSON.
     */
    private List<Additional> mCommentList = new ArrayList<Additional>();

    private Context mContext;// 上下文对象

    private String URL = "";

    private ConnectServer mServer = new ConnectServer();// 服务器对象
    private AsyncTaskDelegate<List<Additional>> mDelegate;// 异步代理

    /**
     * Set by start and read on the worker thread; here OrderId is a long and the ids are ints.
     */
    private long OrderId;
    private int UserId;
    private int MovieId;
    private int Quantity;
    private String ShippingName;
    private String Telephone;


    private MovieMessageModel MovieMessageModel;


    public PostGiftMovieOrderTask(AsyncTaskDelegate<List<Additional>> delegate) {
        mDelegate = delegate;
    }

    @Override
    protected void onPreExecute() {
        mDelegate.willStart(this);

    }

    /**
     * The values go into fields rather than execute params, so all of them are set before the
     * execute call at the end.
     */
    public void start(Context ctx, long OrderId, int UserId, String ShippingName, String Telephone,
                      int MovieId, int Quantity,
                      MovieMessageModel MovieMessageModel) {

        mContext = ctx;
        this.OrderId = OrderId;
        this.UserId = UserId;
        this.ShippingName = ShippingName;
        this.Telephone = Telephone;

        this.MovieId = MovieId;
        this.Quantity = Quantity;


        this.MovieMessageModel = MovieMessageModel;
        this.execute();// 这个会异步执行doInBackground
    }

    // 在异步线程中提交电影订单
    @Override
    protected AsyncTaskResult<List<Additional>> doInBackground(String... params) {

        URL = "http://api.example/api/GiftOrder/MovieOrder";

        Logger.d(TAG, "URL=" + URL);

        GiftMovieOrderContext doGiftOrderContext = new GiftMovieOrderContext(
                OrderId, UserId, ShippingName, Telephone,  MovieId, Quantity,
                MovieMessageModel);

        String jsonString = mServer.httpPost(URL, doGiftOrderContext.getRpcParam());

        // getRpcParam is called a second time here only for the log line.
        Logger.d(TAG, "rpcParam=" + doGiftOrderContext.getRpcParam());

        Logger.d(TAG, "jsonString=" + jsonString);

        // parseJson 返回 "OK" 表示成功, null 表示解析失败
        String err = parseJson(jsonString);
        AsyncTaskResult<List<Additional>> result = null;
        // A non-null value means parseJson returned "OK"; the normal result then carries the
        // one-element list.
        if (err != null) {
            result = AsyncTaskResult.createNormalResult(mCommentList);
        } else {
            result = AsyncTaskResult.createErrorResult(err, null);
        }
        return result;
    }

    /**
     * 在主线程中用异步代理调用相关项.
     *
     * @param result the result
     */
    @Override
    protected void onPostExecute(AsyncTaskResult<List<Additional>> result) {
        if (result.isError()) {
            mDelegate.onFailed(this, result.getThrowable(), result.getErrorMsg());

        } else {
            mDelegate.onSuccess(this, result.getContent());
        }
    }

    private String parseJson(String jsonString) {
        String result = null;
        if (jsonString != null && !jsonString.equals("")) {
            try {
                // All four keys are required; a missing one throws JSONException, so result stays
                // null and the task reports failure.
                JSONObject jsonRootObj = new JSONObject(jsonString);
                int Code = jsonRootObj.getInt("Code");
                String Message = jsonRootObj.getString("Message");
                boolean IsSuccess = jsonRootObj.getBoolean("IsSuccess");
                // AdditionalObject is read as a string and stored as is; a reply with IsSuccess
                // false still counts as parsed, so callers must check data.isSuccess.
                String OrderId = jsonRootObj.getString("AdditionalObject");

                Additional data = new Additional();
                data.code = Code;
                data.isSuccess = IsSuccess;
                data.message = Message;
                data.AdditionalObject = OrderId;
                mCommentList.add(data);
                result = "OK";
            } catch (JSONException e) {
                mCommentList = null;
            }

        } else {
            result = null;
        }
        return result;
    }
}
