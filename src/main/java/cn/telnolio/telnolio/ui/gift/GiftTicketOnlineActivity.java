/*
 * Hosts the online gift-ticket screens: on first creation it adds the opening fragment, then swaps
 * later fragments into a second container with slide animations and a back stack. It loads area,
 * hot-film and cinema data through GiftTicketOnlineTask, fills caller-supplied lists and adapters,
 * and shows or hides the caller's loading and failure views around each request. The area load
 * resolves the saved city name to an area number, stores it and broadcasts either a changed or a
 * failed action. The cinema load rebuilds shared fields (distinct area names, a per-area cinema
 * map and a near-cinema list) that are exposed through getters. Values handed between screens sit
 * in plain fields behind setter and getter pairs, and back presses go first to the fragment
 * registered through setSelectedFragment.
 */
package cn.telnolio.telnolio.ui.gift;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import cn.telnolio.telnolio.R;
import cn.telnolio.telnolio.db.sp.DBSP;
import cn.telnolio.telnolio.model.object.gift_ticket.TicketAdditional;
import cn.telnolio.telnolio.model.object.gift_ticket.TicketArea;
import cn.telnolio.telnolio.model.object.gift_ticket.TicketCinema;
import cn.telnolio.telnolio.model.object.gift_ticket.TicketFilm;
import cn.telnolio.telnolio.task.api.gift.GiftTicketOnlineTask;
import cn.telnolio.telnolio.task.common.AsyncTaskDelegate;
import cn.telnolio.telnolio.ui.common.base.BaseActivity;
import cn.telnolio.telnolio.ui.common.base.BaseApplication;
import cn.telnolio.telnolio.ui.common.views.CustomHorizontalScrollView;
import cn.telnolio.telnolio.util.others.CommonUtil;
import cn.telnolio.telnolio.util.others.Logger;
import cn.telnolio.telnolio.util.others.TicketUtil;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

/**
 * Implements FragmentHandleInterface so a fragment can register itself through setSelectedFragment
 * and get the first chance to handle back presses.
 */
public class GiftTicketOnlineActivity extends BaseActivity implements FragmentHandleInterface {
    
    private static final String TAG = "GiftTicketOnlineActivity";

    /** 票务城市列表 */
    private ArrayList<TicketArea> mTicketAreas = new ArrayList<TicketArea>();
    
    /** 城市名称列表 */
    private ArrayList<String> mAreaList = new ArrayList<String>();

    /** 默认设置的城市编号 */
    private String mCurrentAreaNo;
    
    /**
     * Supplies mCurrentLatitude and mCurrentLongitude, the reference point for cinema distances
     * and the coordinates passed to GiftTicketOnlineAdapter.
     */
    private BaseApplication mApp;

    /** 附近的影院列表 */
    private ArrayList<Object> mNearTicketCinemas = new ArrayList<Object>();

    /** 筛选用的区域名称列表 */
    private ArrayList<String> mFilterAreaList = new ArrayList<String>();
    
    /** 过滤后的影院的集合<String=areaName, ArrayList<Object>=CinemaNameList> */
    private HashMap<String, ArrayList<Object>> mFilterMap = new HashMap<String, ArrayList<Object>>();

    /** 电影列表跳转时带的参数 */
    private Object mTicketFilmArgument;

    /** 电影院列表跳转时带的对象参数(热映电影) */
    private Object mCinemaHotFilmArgument;

    /** 电影编号参数 */
    private String mTicketFilmNoArgument;

    /** 影院参数 */
    private Object mTicketCinemaArgument;

    /** 电影票价列表跳转时带的参数 */
    private Object mCommonTicketArgument;

    /** 电影票下单时带的参数 */
    private String mTicketOrderIdArgument;

    /**
     * The container that switchFragment and switchContent fill; it is separate from
     * main_fragment_container, where onCreate places the opening fragment, and is made visible on
     * the first switch.
     */
    private FrameLayout mFragmentContainer;

    private LinearLayout mProgressLayout;

    /**
     * Null until a fragment registers through setSelectedFragment; while null, onBackPressed falls
     * straight through to back-stack handling.
     */
    private BaseFragment mBaseFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gift_ticket_online_activity);

        mApp = (BaseApplication)getApplication();
        mFragmentContainer = (FrameLayout)findViewById(R.id.fragment_container);
        // A recreated activity gets its fragments back from the FragmentManager, so the opening
        // fragment is added only on a fresh start to avoid stacking a second copy.
        if (savedInstanceState == null) {
            GiftTicketOnlineFragment giftTicketOnlineFragment = GiftTicketOnlineFragment.newInstance();

            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            ft.add(R.id.main_fragment_container, giftTicketOnlineFragment);
            ft.commit();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * 电影列表跳转时传递的参数
     * @param object 为TicketFilm
     */
    public void setTicketFilmArgument(Object object) {
        // The hand-off fields are only replaced by their setters, never cleared, so a getter
        // returns the last value set even after the screen that set it is gone.
        mTicketFilmArgument = object;
    }
    
    /**
     * 获得电影列表跳转时传递的参数
     * @return object 为TicketFilm
     */
    public Object getTicketFilmArgument() {
        return mTicketFilmArgument;
    }

    /**
     * 影院列表跳转时传递的参数(热映电影)
     * @param object 为CinemaHotFilm
     */
    public void setCinemaHotFilmArgument(Object object) {
        mCinemaHotFilmArgument = object;
    }
    
    /**
     * 获得电影院列表跳转时传递的参数(热映电影)
     * @return object 为CinemaHotFilm
     */
    public Object getCinemaHotFilmArgument() {
        return mCinemaHotFilmArgument;
    }

    public void setTicketFilmNoArgument(String filmNo) {
        mTicketFilmNoArgument = filmNo;
    }

    public String getTicketFilmNoArgument() {
        return mTicketFilmNoArgument;
    }

    public void setTicketCinemaArgument(Object cinema) {
        mTicketCinemaArgument = cinema;
    }

    public Object getTicketCinemaArgument() {
        return mTicketCinemaArgument;
    }

    public void setCommonTicketArgument(Object object) {
        mCommonTicketArgument = object;
    }
    
    public Object getCommonTicketArgument() {
        return mCommonTicketArgument;
    }

    public void setTicketOrderIdArgument(String orderId) {
        mTicketOrderIdArgument = orderId;
    }
    
    public String getTicketOrderIdArgument() {
        return mTicketOrderIdArgument;
    }
    
    /**
     * Returns the field itself rather than a copy, so whoever holds it sees each later
     * getCinemasInfo clear and refill it; getFilterMap and getFilterAreaList behave the same way.
     */
    public ArrayList<Object> getNearTicketCinemas() {
        return mNearTicketCinemas;
    }

    public HashMap<String, ArrayList<Object>> getFilterMap() {
        return mFilterMap;
    }

    public ArrayList<String> getFilterAreaList() {
        return mFilterAreaList;
    }
    
    public ArrayList<TicketArea> getTicketAreas() {
        return mTicketAreas;
    }
    
    /**
     * Null until getAreaListInfo succeeds, and still null afterwards when the saved city name
     * matches no level-2 area.
     */
    public String getCurrentAreaNo() {
        return mCurrentAreaNo;
    }
    
    /**
     * Linear scan that returns the number of the first area whose name contains areaName as a
     * substring, or null when the list is empty or nothing matches.
     */
    public String getAreaNoByAreaName(String areaName) {
        String areaNo = null;
        if (mTicketAreas != null && mTicketAreas.size() > 0) {
            Logger.d(TAG, "mTicketAreas size=" + mTicketAreas.size());
            for (int i = 0; i < mTicketAreas.size(); i++) {
                TicketArea ticketArea = mTicketAreas.get(i);
                String ticketAreaName = ticketArea.areaName;
                // Matching is by containment, not equality, so a short saved name matches a longer
                // area name that includes it; when several areas contain it, the one earliest in
                // the list wins.
                if (ticketAreaName.indexOf(areaName) != -1) {
                    areaNo = ticketArea.areaNo;
                    break;
                }
            }
        }
        
        return areaNo;
    }

    /**
     * 获取票务的城市列表信息
     */
    public void getAreaListInfo(final LinearLayout loadingLayout) {

        // Only mTicketAreas is emptied before the request; mAreaList is appended to on each
        // successful load without being cleared.
        mTicketAreas.clear();
        
        String areaListUrl = TicketUtil.getAreaListUrl();

        GiftTicketOnlineTask getAreaListTask = new GiftTicketOnlineTask(
                new AsyncTaskDelegate<TicketAdditional>() {

                    @Override
                    public void willStart(AsyncTask<?, ?, ?> asyncTask) {
                        Logger.d(TAG, "getAreaListInfo willStart...");
                        if (loadingLayout != null) {
                            loadingLayout.setVisibility(View.VISIBLE);
                        }
                    }

                    @Override
                    public void onSuccess(AsyncTask<?, ?, ?> task,
                            TicketAdditional ticketAdditional) {
                        if (ticketAdditional != null) {
                            // A response counts as successful only when errCode is "0" and errMsg
                            // is empty; any other response skips parsing and both broadcasts and
                            // only hides the loading view.
                            if (ticketAdditional.errCode.equals("0")
                                    && ticketAdditional.errMsg.equals("")) {

                                int count = ticketAdditional.TicketAreaList.size();
                                for (int i = 0; i < count; i++) {
                                    TicketArea ticketArea = ticketAdditional.TicketAreaList
                                            .get(i);
                                    // Only entries with areaLevel 2 are kept, so
                                    // getAreaNoByAreaName and getTicketAreas see just that level.
                                    if (ticketArea.areaLevel == 2) {
                                        mAreaList.add(ticketArea.areaName);
                                        mTicketAreas.add(ticketArea);
                                    }
                                }

                                // Resolves the saved city name against the freshly loaded areas,
                                // then persists the result; a null area number is saved and
                                // broadcast the same way when nothing matches.
                                String currentCityName = DBSP.loadCityNameSpData(GiftTicketOnlineActivity.this);
                                mCurrentAreaNo = getAreaNoByAreaName(currentCityName);
                                DBSP.saveAreaNoSpData(GiftTicketOnlineActivity.this, mCurrentAreaNo);
                                Intent currentAreaNoChangedIntent = new Intent(
                                        "cn.telnolio.telnolio.action.CURRENT_AREANO_CHANGED_ACTION");
                                // Sent after mCurrentAreaNo is set, so a receiver that calls
                                // getCurrentAreaNo reads the new value.
                                sendBroadcast(currentAreaNoChangedIntent);
                            }
                        }
                        if (loadingLayout != null) {
                            loadingLayout.setVisibility(View.GONE);
                        }
                    }
                    
                    @Override
                    public void onFailed(AsyncTask<?, ?, ?> task, Throwable e,
                            String errMsg) {
                        Logger.d(TAG, "getAreaListInfo...onFailed...");
                        // The failure broadcast lets listeners stop waiting for an area number
                        // when the request itself fails.
                        Intent areaNoGetFailedIntent = new Intent(
                                "cn.telnolio.telnolio.action.CURRENT_AREANO_GET_FAILED_ACTION");
                        if (loadingLayout != null) {
                            loadingLayout.setVisibility(View.GONE);
                        }
                        sendBroadcast(areaNoGetFailedIntent);
                    };
                }, areaListUrl, "GET", "getAreaList");

        getAreaListTask.start(mDB);
    }

    /**
     * 获取选定城市的热映电影的相关剧照和热映电影列表信息
     * @param areaNo 查询的城市ID
     * @param imageSizeType 图片的尺寸大小类型
     * @param cinemaNo 影院编号
     * @param horizontalScrollView 水平滚动view
     * @param objectList 当前电影数据列表
     * @param adapter 当前所用的adapter
     */
    public void getHotFilmsInfo(String areaNo, int imageSizeType, String cinemaNo,
            final CustomHorizontalScrollView horizontalScrollView,
            final ArrayList<Object> objectList, final BaseAdapter adapter,
            final LinearLayout loadingLayout, final LinearLayout loadingFailedLayout) {

        // The list is emptied before the request starts, so the adapter shows nothing until the
        // response arrives, and it stays empty when the request fails.
        objectList.clear();

        String hotFilmsUrl = TicketUtil.getHotFilmsUrl(areaNo, imageSizeType, cinemaNo);

        GiftTicketOnlineTask getHotFilmsTask = new GiftTicketOnlineTask(
                new AsyncTaskDelegate<TicketAdditional>() {

                    @Override
                    public void onSuccess(AsyncTask<?, ?, ?> task,
                            TicketAdditional ticketAdditional) {
                        if (ticketAdditional != null) {
                            if (ticketAdditional.errCode.equals("0")
                                    && ticketAdditional.errMsg.equals("")) {

                                int count = ticketAdditional.TicketFilmList.size();
                                for (int i = 0; i < count; i++) {
                                    TicketFilm ticketFilm = ticketAdditional.TicketFilmList
                                            .get(i);
                                    objectList.add(ticketFilm);
                                }

                                // Both the adapter and the scroll view are notified because each
                                // renders the same objectList.
                                adapter.notifyDataSetChanged();
                                horizontalScrollView.notifyDataSetChanged();
                            } else {
                                if (loadingFailedLayout != null) {
                                    loadingFailedLayout.setVisibility(View.VISIBLE);
                                }
                            }
                        } else {
                            if (loadingFailedLayout != null) {
                                loadingFailedLayout.setVisibility(View.VISIBLE);
                            }
                        }
                        Logger.d(TAG, "getHotFilmsInfo...onSuccess....");
                        // loadingLayout is dereferenced without a null check, unlike
                        // loadingFailedLayout, so callers must pass a non-null loading view.
                        loadingLayout.setVisibility(View.GONE);
                    }
                    
                    @Override
                    public void onFailed(AsyncTask<?, ?, ?> task, Throwable e,
                            String errMsg) {
                        Logger.d(TAG, "getHotFilmsInfo...onFailed....");
                        loadingLayout.setVisibility(View.GONE);
                        if (loadingFailedLayout != null) {
                            loadingFailedLayout.setVisibility(View.VISIBLE);
                        }
                    }
                    
                    @Override
                    public void willStart(AsyncTask<?, ?, ?> asyncTask) {
                        if (loadingFailedLayout != null) {
                            loadingFailedLayout.setVisibility(View.GONE);
                        }
                        Logger.d(TAG, "getHotFilmsInfo...willStart....");
                        loadingLayout.setVisibility(View.VISIBLE);
                    }
                }, hotFilmsUrl, "GET", "getHotFilms");

        getHotFilmsTask.start(mDB);
    }
    
    /**
     * Cinemas go into the caller's objectList, and the same pass rebuilds the activity-wide filter
     * and near-cinema fields.
     */
    public synchronized void getCinemasInfo(String areaNo, String filmNo, final ArrayList<Object> objectList, final BaseAdapter adapter, final LinearLayout loadingLayout, final LinearLayout loadingFailedLayout) {

        // The caller's list is cleared up front, but the shared fields are cleared only on a
        // successful response, so a failed request leaves the previous filter data in place.
        if (objectList != null && objectList.size() != 0) {
            objectList.clear();
        }

        String cinemasUrl = TicketUtil.getCinemasUrl(areaNo, filmNo);

        GiftTicketOnlineTask getCinemasTask = new GiftTicketOnlineTask(
                new AsyncTaskDelegate<TicketAdditional>() {

                    @Override
                    public void onSuccess(AsyncTask<?, ?, ?> task,
                            TicketAdditional ticketAdditional) {
                        if (ticketAdditional != null) {
                            if (ticketAdditional.errCode.equals("0")
                                    && ticketAdditional.errMsg.equals("")) {

                                mFilterAreaList.clear();
                                mNearTicketCinemas.clear();
                                mFilterMap.clear();
                                
                                int count = ticketAdditional.TicketCinemaList.size();
                                for (int i = 0; i < count; i++) {
                                    TicketCinema ticketCinema = ticketAdditional.TicketCinemaList
                                            .get(i);
                                    String areaName = ticketCinema.areaName;
                                    // 过滤时的列表即为后台返回的列表
                                    if (!mFilterAreaList.contains(areaName)) {
                                        // Collects each distinct area name once, in first-seen
                                        // order, before the sort below.
                                        mFilterAreaList.add(ticketCinema.areaName);
                                    }
                                    
                                    objectList.add(ticketCinema);
                                    
                                    // 存放附近的影院信息
                                    String latlng = ticketCinema.latlng;
                                    // latlng is expected as two comma-separated numbers with
                                    // latitude first, since split[0] is compared against
                                    // mCurrentLatitude.
                                    String[] split = latlng.split(",");
                                    
                                    // 求影院与当前位置的距离，如果不大于4km，则存放到mNearTicketCinemas中
                                    double distance = CommonUtil.distanceOfTwoPoints(
                                            Double.valueOf(split[0]),
                                            Double.valueOf(split[1]),
                                            mApp.mCurrentLatitude,
                                            mApp.mCurrentLongitude);
                                    
                                    // The distance is rounded to one decimal place before the
                                    // threshold test; Locale.US forces '.' as the separator so
                                    // parseDouble can read the result in any device locale. With
                                    // the default HALF_EVEN rounding, 4.04 formats as "4" and is
                                    // kept, while 4.06 formats as "4.1" and is dropped.
                                    DecimalFormat decimalFormat = new DecimalFormat("#.#", new DecimalFormatSymbols(Locale.US));
                                    String distanceResult =  decimalFormat.format(distance);
                                    double distanceValue = Double.parseDouble(distanceResult);
                                    
                                    // The limit is inclusive, so a rounded distance of exactly 4
                                    // still counts as near.
                                    if (distanceValue <= 4) {
                                        mNearTicketCinemas.add(ticketCinema);
                                    }
                                    
                                    // 存放筛选的影院列表即：城市列表-影院列表
                                    String key = ticketCinema.areaName;
                                    // Each area's list is created the first time that area
                                    // appears, then every cinema is appended to its area's list.
                                    if (!mFilterMap.containsKey(key)) {
                                        ArrayList<Object> value = new ArrayList<Object>();
                                        mFilterMap.put(key, value);
                                    }
                                    mFilterMap.get(key).add(ticketCinema);
                                }
                                
                                // 按区域名称排序
                                Collections.sort(objectList, CommonUtil.newAreaNameComparatorInstance());
                                
                                // 各区域内按影院名称排序
                                if (mFilterMap != null && mFilterMap.size() > 0) {
                                    // Each per-area list is sorted in place by cinema name; the
                                    // map itself is a HashMap with no key order, so callers should
                                    // use the sorted mFilterAreaList to order areas.
                                    Iterator<Map.Entry<String, ArrayList<Object>>> iter = mFilterMap.entrySet().iterator();
                                    while (iter.hasNext()) {
                                        Map.Entry<String, ArrayList<Object>> entry = iter.next();
                                        ArrayList<Object> value = entry.getValue();
                                        Collections.sort(value, CommonUtil.newCinemaNameComparatorInstance());
                                        Logger.d(TAG, "key=" + entry.getKey() + ", value size=" + entry.getValue().size());
                                    }
                                    
                                }
                                
                                // 区域名称列表排序
                                Collections.sort(mFilterAreaList, CommonUtil.newStringComparatorInstance());
                                
                                // Only GiftTicketOnlineAdapter receives the current coordinates;
                                // other adapters are just notified.
                                if (adapter instanceof GiftTicketOnlineAdapter) {
                                    ((GiftTicketOnlineAdapter)adapter).updateLatlng(mApp.mCurrentLatitude, mApp.mCurrentLongitude);
                                } 
                                
                                adapter.notifyDataSetChanged();

                            } else {
                                if (loadingFailedLayout != null) {
                                    loadingFailedLayout.setVisibility(View.VISIBLE);
                                }
                            }
                        } else {
                            if (loadingFailedLayout != null) {
                                loadingFailedLayout.setVisibility(View.VISIBLE);
                            }
                        }
                        Logger.d(TAG, "getCinemasInfo...onFailed....");
                        loadingLayout.setVisibility(View.GONE);
                    }
                    
                    @Override
                    public void onFailed(AsyncTask<?, ?, ?> task, Throwable e,
                            String errMsg) {
                        // On failure the caller's list stays empty because it was cleared before
                        // the request.
                        Logger.d(TAG, "getCinemasInfo...onFailed....");
                        loadingLayout.setVisibility(View.GONE);
                         if (loadingFailedLayout != null) {
                             loadingFailedLayout.setVisibility(View.VISIBLE);
                         }
                    }
                    
                    @Override
                    public void willStart(AsyncTask<?, ?, ?> task) {
                        Logger.d(TAG, "getCinemasInfo...onFailed....");
                        if (loadingFailedLayout != null) {
                            loadingFailedLayout.setVisibility(View.GONE);
                        }
                        loadingLayout.setVisibility(View.VISIBLE);
                    };
                }, cinemasUrl, "GET", "getCinemas");

        getCinemasTask.start(mDB);
    }

    /**
     * Shows the overlay container and makes "to" the only fragment in it, with a single back-stack
     * entry.
     */
    public void switchFragment(Fragment to) {
        
        if (mFragmentContainer.getVisibility() != View.VISIBLE) {
            mFragmentContainer.setVisibility(View.VISIBLE);
        }
 
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        
        // Both branches end in the same animated replace; they differ only in whether existing
        // back-stack entries are popped first.
        if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
            // commitAllowingStateLoss lets the switch go through even after state has been saved,
            // at the cost of the transaction being lost if the activity is later restored from
            // that state.
            ft.setCustomAnimations(R.anim.push_left_in, R.anim.push_left_out, R.anim.push_right_out, R.anim.push_right_in).replace(R.id.fragment_container,
                    to).addToBackStack(null).commitAllowingStateLoss();
        } else {
            // With a non-empty back stack every entry is popped first, then "to" replaces what is
            // left. popBackStack is queued, so the loop queues one pop per entry ahead of the
            // replace.
            int backStackCount = getSupportFragmentManager().getBackStackEntryCount();
            for (int i = 0; i < backStackCount; i++) {
                getSupportFragmentManager().popBackStack();
            }
            ft.setCustomAnimations(R.anim.push_left_in, R.anim.push_left_out, R.anim.push_right_out, R.anim.push_right_in).replace(R.id.fragment_container,
                    to).addToBackStack(null).commitAllowingStateLoss();
        } 
    }

    /**
     * Convenience overload that passes no arguments bundle.
     */
    public void switchContent(Fragment from, Fragment to) {
        switchContent(from, to, null);
    }

    /**
     * Unlike switchFragment, this keeps "from" in memory by hiding it, so going back restores it
     * with its state instead of recreating it.
     */
    public void switchContent(Fragment from, Fragment to, Bundle bundle) {
        
        if (mFragmentContainer.getVisibility() != View.VISIBLE) {
            mFragmentContainer.setVisibility(View.VISIBLE);
        }
        
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        
        // Arguments are attached before the transaction, so "to" can read them in its lifecycle
        // callbacks.
        if (bundle != null) {
            to.setArguments(bundle);
        }
        // A fragment that is already added is only shown; adding it again would put a second
        // instance in the container.
        if (!to.isAdded()) { // 先判断是否被add过
            ft.setCustomAnimations(R.anim.push_left_in, R.anim.push_left_out, R.anim.push_right_out, R.anim.push_right_in).hide(from)
                    .add(R.id.fragment_container, to).addToBackStack(null).commit(); // 隐藏当前的fragment，add下一个到Activity中
        } else {
            // Uses plain commit, which throws IllegalStateException if called after the activity
            // has saved its state.
            ft.setCustomAnimations(R.anim.push_left_in, R.anim.push_left_out, R.anim.push_right_out, R.anim.push_right_in).hide(from).show(to)
                    .addToBackStack(null).commit(); // 隐藏当前的fragment，显示下一个
        }
    }

    @Override
    public void setSelectedFragment(BaseFragment baseFragment) {
        this.mBaseFragment = baseFragment;
    }

    @Override
    public void onBackPressed() {
        // The registered fragment consumes the press by returning true; otherwise the activity
        // pops one back-stack entry, or finishes when the stack is empty.
        if (mBaseFragment == null || mBaseFragment.onBackPressed() == false) {
            Logger.d(TAG , "backpressed count=" + getSupportFragmentManager().getBackStackEntryCount());
            if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
                super.onBackPressed();
                finish();
                // Runs after finish() so the exit transition applies to this activity's departure.
                activityRightOut();
            } else {
                // Pops a single entry; for a switchContent entry this reverses the hide and add or
                // show, bringing the earlier fragment back.
                getSupportFragmentManager().popBackStack();
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Adds nothing beyond the superclass teardown except a log line.
        super.onDestroy();
        Logger.d(TAG, "onDestroy...");
    }
}
