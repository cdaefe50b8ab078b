/*
 * Handles application-wide setup and location tracking. onCreate keeps a static instance,
 * initializes the map SDK, creates the location client and its listener, and installs the global
 * toast. startLocation configures and starts the client on a worker thread and sends MSG_LOCATING
 * to the given handler. Each fix then updates the current coordinates, address and city, and sends
 * MSG_UPDATE_CURRENT_LOCATION to the handler passed in the latest startLocation call. onLowMemory
 * stops the client and drops it, after which startLocation does nothing.
 */
package cn.telnolio.telnolio.ui.common.base;

import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.widget.Toast;

import cn.telnolio.telnolio.util.common.GLOBAL;
import cn.telnolio.telnolio.util.others.Logger;

import com.androidquery.callback.BitmapAjaxCallback;
import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.SDKInitializer;

/**
 * 基础application加载<br/>
 * 初始化地图SDK、定位客户端及全局toast<br/>
 */
public class BaseApplication extends Application
{

    private static final String TAG = "BaseApplication";

    public static final int MSG_UPDATE_CURRENT_LOCATION = 0;

    public static final int MSG_UPDATE_ADDRESS = 1;

    public static final int MSG_LOCATING = 2;

    public LocationClient mLocationClient;

    public double mCurrentLatitude;

    public double mCurrentLongitude;

    private MyLocationListener mMyLocationListener;

    private Handler mHandler;

    public String mCurrentAddress = "";

    public String mCurrentCity;

    private static BaseApplication instance;

    @Override
    public void onCreate()
    {
        super.onCreate();

        instance = this;

        SDKInitializer.initialize(getApplicationContext());
        mLocationClient = new LocationClient(getApplicationContext());
        mMyLocationListener = new MyLocationListener();

        // 自定义toast
        GLOBAL.TOAST = new Toast(getApplicationContext());
    }

    /**
     * The worker locks the same monitor as this synchronized method and onLowMemory, so it waits
     * until this call returns and cannot run while the client is being stopped.
     */
    public synchronized void startLocation(final Handler handler)
    {
        this.mHandler = handler;

        new Thread()
        {
            @Override
            public void run()
            {
                synchronized (BaseApplication.this)
                {
                    if (mLocationClient != null)
                    {
                        initLocation();
                        mLocationClient.registerLocationListener(mMyLocationListener);
                        Logger.d(TAG, "mLocationClient.isStarted()" + mLocationClient.isStarted());
                        mLocationClient.start();

                        // Sent from the worker thread; the handler receives it on its own looper.
                        handler.sendEmptyMessage(MSG_LOCATING);
                    }
                }
            }
        }.start();
    }

    private void initLocation()
    {
        LocationClientOption option = new LocationClientOption();
        option.setOpenGps(true);
        option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);
        option.setCoorType("bd09ll"); // 设置返回的定位结果坐标系
        option.setProdName("TelnoLio");
        // Asks for repeated fixes every 5000 ms with the address included, so the listener fires
        // periodically rather than once.
        option.setScanSpan(5000);
        option.setIsNeedAddress(true);

        mLocationClient.setLocOption(option);
    }

    /**
     * 当程序整体处于低内存的时候，执行其他的方法
     * 主要用于回收内存。在application中应做aquery缓存的清楚工作
     */
    @Override
    public synchronized void onLowMemory()
    {
    	BitmapAjaxCallback.clearCache();
        if ((mLocationClient != null) && mLocationClient.isStarted())
        {
            mLocationClient.unRegisterLocationListener(mMyLocationListener);
            mLocationClient.stop();
            // Nulling the client makes later startLocation calls skip all setup, since only
            // onCreate creates a client.
            mLocationClient = null;
        }
    }

    public static Context getInstance()
    {
        // Returns null until onCreate has run.
        return instance;
    }

    /**
     * 实现实位回调监听
     */
    private class MyLocationListener implements BDLocationListener
    {
        @Override
        public void onReceiveLocation(BDLocation location)
        {

            mCurrentLatitude = location.getLatitude();
            mCurrentLongitude = location.getLongitude();

            mCurrentAddress = location.getAddrStr();

            mCurrentCity = location.getCity();

            // startLocation sets mHandler before registering this listener, so it is non-null
            // whenever a fix arrives.
            mHandler.sendEmptyMessage(MSG_UPDATE_CURRENT_LOCATION);

        }
    }

}
