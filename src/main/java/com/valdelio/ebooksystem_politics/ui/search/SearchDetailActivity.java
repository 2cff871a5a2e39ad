/*
 * Hosts the English word search detail screen. It reads the "item" extra and places a
 * SearchDetailFragmentEnglishWord in R.id.container on first creation. It also registers itself
 * with the App and reports resume and pause to MobclickAgent.
 */
package com.valdelio.ebooksystem_politics.ui.search;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Window;

import com.valdelio.ebooksystem_politics.R;
import com.valdelio.ebooksystem_politics.app.App;
import com.umeng.analytics.MobclickAgent;

public class SearchDetailActivity extends FragmentActivity {

	private SearchEntranceFragment.SearchResultItem item = null;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.search_detail_activity);
		
		loadData();
		
		getFragmentClass();
        // The fragment is added only on a fresh start, because after recreation the fragment
        // manager restores the existing one and adding again would stack a second copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, new SearchDetailFragmentEnglishWord())
                    .commit();
        }
        
        App app = (App)getApplication();
        if(app != null) {
        	app.addActivity(this);
        }
	}
	
	private void loadData() {
		
		item = (SearchEntranceFragment.SearchResultItem) getIntent().getSerializableExtra("item");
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
	
	/**
	 * 返回对应的搜索详情显示界面fragment的类
	 */
	private Class getFragmentClass() {
	
		// Returns null when the intent carried no "item" extra, and the English word fragment
		// class for any other item.
		if(item == null) return null;
		
		return SearchDetailFragmentEnglishWord.class;
	}
}
