/*
 * Base for the app's activities. onCreate records the screen size in pixels and opens a DBAdapter
 * kept in mDB, and onDestroy cancels the shared toast and closes the adapter. The helper methods
 * apply paired slide or fade transitions. mContext and AQ are never assigned here and are left for
 * subclasses.
 */
package cn.telnolio.telnolio.ui.common.base;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;

import cn.telnolio.telnolio.R;
import cn.telnolio.telnolio.db.sqlite.DBAdapter;
import cn.telnolio.telnolio.util.common.UTIL;

import com.androidquery.AQuery;

/**
 * 基类Activity
 */
public abstract class BaseActivity extends FragmentActivity
{
    public Context mContext;

    public DisplayMetrics dm;

    /**
     * Width and height in pixels, copied from dm; subclasses use them to size toasts and views.
     */
    public int dmw;
    public int dmh;

	public AQuery AQ;
	public DBAdapter mDB;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // 获取屏幕宽高
        dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        dmw = dm.widthPixels;
        dmh = dm.heightPixels;

		// Failures are swallowed, so mDB is null if construction failed, or set but not open if
		// open failed.
		try {
			mDB = new DBAdapter(this);
			mDB.open();
		} catch (Exception e) {
		}
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
		try {
			UTIL.cancelToast();
			if (mDB != null)
				mDB.close();
		} catch (Exception e) {
		}
    }

    /**
     * 窗口切换效果<br/>
     * 向右侧推出<br/>
     */
    public void activityRightOut()
    {
        // Call right after finish so the transition applies to closing this activity.
        this.overridePendingTransition(R.anim.push_right_out, R.anim.push_right_in);
    }

    /**
     * 窗口切换效果<br/>
     * 从左侧推入<br/>
     */
    public void activityLeftIn()
    {
        this.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
    }

    /**
     * 切换窗口移动效果<br/>
     * 淡入淡出模式<br/>
     */
    protected void activityFadeIn()
    {
        this.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    /**
     * 切换窗口移动效果<br/>
     * 淡入淡出模式<br/>
     */
    protected void activityFadeOut()
    {
        // Uses the same fade pair as activityFadeIn.
        this.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

}
