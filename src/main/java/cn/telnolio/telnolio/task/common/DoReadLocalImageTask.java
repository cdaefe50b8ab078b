/*
 * Loads a bitmap from a local file path on a background thread and reports it to an
 * AsyncTaskDelegate. The caller calls start with the path, which stores it and runs the task. The
 * delegate then gets willStart on the UI thread, followed by either onSuccess with the bitmap or
 * onFailed.
 */
package cn.telnolio.telnolio.task.common;

import android.graphics.Bitmap;
import android.os.AsyncTask;

import cn.telnolio.telnolio.util.others.ImageUtil;
import cn.telnolio.telnolio.util.others.Logger;

/**
 * 读取本地图片
 */
public class DoReadLocalImageTask extends AsyncTask<String, Void, AsyncTaskResult<Bitmap>>
{

    private static final String TAG = "DoReadLocalImageTask" ;

    private Bitmap mBitmapObject = null;

    private AsyncTaskDelegate<Bitmap> mDelegate;

    private String PATH = "" ;

    public DoReadLocalImageTask(AsyncTaskDelegate<Bitmap> delegate) {
        this.mDelegate = delegate;
    }

    @Override
    protected void onPreExecute()
    {
        mDelegate.willStart(this);
    }

    /**
     * The path travels through the field, not through execute's varargs, so doInBackground ignores
     * params. An AsyncTask may execute only once, so each instance reads one image.
     */
    public void start(String path)
    {
        this.PATH = path;
        this.execute();
    }

    protected AsyncTaskResult<Bitmap> doInBackground(String... params)
    {
        String err = null;
        if(mBitmapObject != null && !mBitmapObject.isRecycled())
        {
            mBitmapObject.recycle();
        }

        String url = PATH;
        Logger.d(TAG, "PATH=" + url);
        mBitmapObject = ImageUtil.readBitmap(url, ImageUtil.getBitmapSizeOption(url));

        // "OK" marks a loaded bitmap. A null read leaves err null, so the error result below
        // carries a null message and a null throwable.
        err = mBitmapObject != null ? "OK" : null;

        AsyncTaskResult<Bitmap> result = null;

        if (err!=null)
        {
            result = AsyncTaskResult.createNormalResult(mBitmapObject);
        }else{
            result = AsyncTaskResult.createErrorResult(err, null);
        }
        return result;
    }

    @Override
    protected void onPostExecute(AsyncTaskResult<Bitmap> result)
    {
        if (result.isError())
        {
            mDelegate.onFailed(this, result.getThrowable(), result.getErrorMsg());
        }
        else
        {
            mDelegate.onSuccess(this, result.getContent());
        }
    }

}
