package cn.telnolio.telnolio.ui.main;

import android.content.Intent;
import android.os.Bundle;

import cn.telnolio.telnolio.R;
import cn.telnolio.telnolio.db.sp.DBSP;
import cn.telnolio.telnolio.ui.common.base.BaseActivity;

/**
 * 启动页: the guide on the first start (until its enter button clears the flag), else the main tabs.
 */
public class WelcomeActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.welcome_activity);
		boolean first = DBSP.loadIsFirstEnterAppSpData(this);
		startActivity(new Intent(this, first ? GuideActivity.class : MainTabActivity.class));
		finish();
	}
}
