/*
 * Shows four inflated guide pages in a ViewPager and lets the user leave from the last one. Only
 * the fourth page's enter image gets a click handler: it records that the app has been entered,
 * opens MainTabActivity and finishes this screen. initViewPager must run before initListener,
 * because the button is found inside that fourth page.
 */
package cn.telnolio.telnolio.ui.main;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import cn.telnolio.telnolio.R;
import cn.telnolio.telnolio.db.sp.DBSP;
import cn.telnolio.telnolio.ui.common.base.BaseActivity;
import cn.telnolio.telnolio.ui.gift.TabPagerAdapter;

import java.util.ArrayList;

public class GuideActivity extends BaseActivity {
	
	private ViewPager mViewPager;
	private ImageView mEnterAppBtn;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.guide_activity);  
		mViewPager = (ViewPager)findViewById(R.id.viewpager);            //获取ViewPager控件
		initViewPager();
		initListener();   //点击事件处理
	}
	
	private void initListener() {
		mEnterAppBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				//设置非初次进入app
				DBSP.saveIsFirstEnterAppSpData(GuideActivity.this, false);
				//启动主界面
				Intent mIntent = new Intent(GuideActivity.this, MainTabActivity.class);
				GuideActivity.this.startActivity(mIntent);
				// Finishing keeps back navigation from the main screen from returning to the
				// guide.
				GuideActivity.this.finish();
			}
		});
	}

	private void initViewPager() {
		// ViewPager的适配器
        ArrayList<View> pageViews = new ArrayList<View>();
        LayoutInflater inflater = getLayoutInflater();
        // Inflated with no parent; the adapter attaches each page when the pager shows it.
        View mGuideView1 = inflater.inflate(R.layout.guide_page_item1, null);
        View mGuideView2 = inflater.inflate(R.layout.guide_page_item2, null);
        View mGuideView3 = inflater.inflate(R.layout.guide_page_item3, null);
        View mGuideView4 = inflater.inflate(R.layout.guide_page_item4, null);
        // Looked up in the page view, not the activity layout, since the page is not yet attached.
        mEnterAppBtn = (ImageView)mGuideView4.findViewById(R.id.iv_enter_app);
        pageViews.add(mGuideView1);
        pageViews.add(mGuideView2);
        pageViews.add(mGuideView3);
        pageViews.add(mGuideView4);
        TabPagerAdapter guideTabPagerAdapter = new TabPagerAdapter(pageViews);
        mViewPager.setAdapter(guideTabPagerAdapter);  
        // Always opens on the first page.
        mViewPager.setCurrentItem(0);
	}

}
