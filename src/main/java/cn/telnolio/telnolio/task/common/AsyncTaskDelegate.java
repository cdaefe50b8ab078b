package cn.telnolio.telnolio.task.common;

import android.os.AsyncTask;

/**
 * 异步类回调事件 实际使用中 Model改成返回类返回类型
 */
public interface AsyncTaskDelegate<Entity>
{

    /**
     * 任务开始前回调
     */
    void willStart(AsyncTask<?, ?, ?> task);

    /**
     * 任务成功回调
     */
    void onSuccess(AsyncTask<?, ?, ?> task, Entity entity);

    /**
     * 任务失败回调
     */
    void onFailed(AsyncTask<?, ?, ?> task, Throwable t, String msg);

}
