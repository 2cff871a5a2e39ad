/*
 * Lists fixed menu entries and starts the activity paired with the tapped row. Titles and target
 * classes sit in two parallel arrays, and the row position indexes both. The login entry is
 * swapped for the account info screen when EBookSystemLogic reports a current user.
 */
package com.valdelio.ebooksystem_politics.ui.main;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.valdelio.ebooksystem_politics.R;
import com.valdelio.ebooksystem_politics.app.App;
import com.valdelio.ebooksystem_politics.data.downloader.DownloadActivity;
import com.valdelio.ebooksystem_politics.logic.EBookSystemLogic;
import com.valdelio.ebooksystem_politics.ui.english.EnglishEntranceActivity;
import com.valdelio.ebooksystem_politics.ui.english.StudyPlanActivity;
import com.valdelio.ebooksystem_politics.ui.test.TestActivity;
import com.valdelio.ebooksystem_politics.ui.user.UserChargeActivity;
import com.valdelio.ebooksystem_politics.ui.user.UserInfoActivity;
import com.valdelio.ebooksystem_politics.ui.user.UserLoginActivity;
import com.valdelio.ebooksystem_politics.ui.userguide.UserGuideActivity;
import com.umeng.analytics.MobclickAgent;

/**
 * 主菜单：主界面顶部菜单按钮打开, 列出其它界面没有入口的页面
 */
public class MainMenuActivity extends Activity {

	/**
	 * Must match menuActivities in length and order, since row i opens menuActivities[i]. Adding a
	 * title without its class shifts every later entry, and tapping the last row then throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private final String[] menuTitles = { "登录/账户", "正版验证", "学习计划", "英语入口", "版本更新", "用户指南", "下载列表", "支付测试" };

	private final Class<?>[] menuActivities = { UserLoginActivity.class, UserChargeActivity.class, StudyPlanActivity.class,
			EnglishEntranceActivity.class, UpdateActivity.class, UserGuideActivity.class, DownloadActivity.class, TestActivity.class };

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.main_menu_activity);

		TextView backText = (TextView) findViewById(R.id.common_back_text);
		backText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		ListView menuListView = (ListView) findViewById(R.id.main_menu_list);
		menuListView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, menuTitles));
		menuListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// position comes from the adapter over menuTitles, so it indexes this array
				// correctly only while the two arrays line up.
				Class<?> activityClass = menuActivities[position];
				// 已登录时进入账户信息页
				if (activityClass == UserLoginActivity.class
						&& EBookSystemLogic.getInstance(MainMenuActivity.this).getCurUser(MainMenuActivity.this) != null) {
					activityClass = UserInfoActivity.class;
				}
				startActivity(new Intent(MainMenuActivity.this, activityClass));
				overridePendingTransition(R.anim.activity_start_in, R.anim.activity_start_out);
			}
		});

		App app = (App) getApplication();
		if (app != null) {
			app.addActivity(this);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();

		MobclickAgent.onPause(this);
	}
}
