/*
 * Shows one local knowledge page in a WebView and serves it data through this activity, which is
 * exposed to page script as bridgeAndroid. loadData copies intent extras into the fields, and
 * initViews builds the URL from path and get_args. The bridge methods return pageId, postArgs and
 * KnowledgeManager lookups to the script. openKnowledgePage resolves another page id to a path and
 * starts a new instance of this activity with the same set of extras, so pages stack as
 * activities. As task root, the activity checks for updates on first creation and exits the app on
 * back.
 */
package com.valdelio.ebooksystem_politics.ui.knowledge;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

import com.valdelio.ebooksystem_politics.R;
import com.valdelio.ebooksystem_politics.app.App;
import com.valdelio.ebooksystem_politics.data.knowledge.KnowledgeManager;
import com.valdelio.ebooksystem_politics.ui.search.SearchEntranceActivity;
import com.valdelio.ebooksystem_politics.update.UpdateAgent;
import com.valdelio.ebooksystem_politics.utils.AlarmManagerUtil;
import com.umeng.analytics.MobclickAgent;

/**
 * 知识页面：在WebView中加载本地的页面目录(path/index.html?get_args)，
 * 并以 bridgeAndroid 向页面提供 KnowledgeManager 的数据接口
 */
public class KnowledgeWebPageActivity extends Activity {

	private static final String TAG = "KnowledgeWebPageActivity";

	/**
	 * Each field below is overwritten from intent extras in loadData, so any of them is null when
	 * its extra is missing.
	 */
	private String pageId = "";
	private String getArgs = "";
	private String postArgs = "";
	private String path = null;
	private String subjectName = "";

	private WebView webView = null;

	/**
	 * Filled lazily by getKnowledgeManager; the bridge methods go through that getter.
	 */
	private KnowledgeManager knowledgeManager = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.knowledge_web_page_activity);

		// loadData must come before initViews, because initViews reads path and getArgs to build
		// the URL.
		loadData();
		initViews();

		App app = (App)getApplication();
		if(app != null) {
			app.addActivity(this);
		}

		// 首屏（启动页打开的书目页）第一次创建时：检查应用更新，检查一次书的数据版本
		if (isTaskRoot() && savedInstanceState == null) {
			UpdateAgent.update(this);
			AlarmManagerUtil.sendUpdateBroadcast(this, 0);
		}
	}

	private void loadData() {
		Intent intent = getIntent();
		pageId = intent.getStringExtra("page_id");
		getArgs = intent.getStringExtra("get_args");
		postArgs = intent.getStringExtra("post_args");
		path = intent.getStringExtra("path");
		subjectName = intent.getStringExtra("subject_name");
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void initViews() {
		webView = (WebView) findViewById(R.id.knowledge_webview);

		webView.setBackgroundColor(Color.TRANSPARENT);
		webView.getSettings().setJavaScriptEnabled(true);

		/**页面脚本通过 bridgeAndroid 调用本地接口*/
		webView.addJavascriptInterface(this, "bridgeAndroid");

		// 页面目录下的 index.html，get_args 作为查询串
		String url = path + "/index.html";
		// A null or empty get_args leaves the URL as path/index.html. For example, path "p" with
		// get_args "x=1" gives "p/index.html?x=1".
		if (getArgs != null && !getArgs.equals("")) {
			url += "?" + getArgs;
		}
		Log.d(TAG, "pagePath: " + url);
		webView.loadUrl(url);
	}

	// 首屏返回：退出应用（上传学习记录，结束各界面）
	@Override
	public void onBackPressed() {
		// When this is the bottom screen, back exits the whole app through App.exit; deeper pages
		// just pop back one level.
		if (isTaskRoot()) {
			((App) getApplication()).exit();
		} else {
			super.onBackPressed();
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

	private KnowledgeManager getKnowledgeManager() {
		if (knowledgeManager == null) {
			knowledgeManager = KnowledgeManager.getInstance(this);
		}

		return knowledgeManager;
	}

	//==[start]==页面脚本调用的接口==========
	@JavascriptInterface
	public String getPageId() {
		return pageId;
	}

	@JavascriptInterface
	public String getPostArgs() {
		return postArgs;
	}

	@JavascriptInterface
	public String getDataById(String dataId) {
		return getKnowledgeManager().getDataById(this, dataId);
	}

	@JavascriptInterface
	public String getDataByIdAndQueryId(String dataId, String queryId) {
		return getKnowledgeManager().getDataByIdAndQueryId(this, dataId, queryId);
	}

	@JavascriptInterface
	public String getPagePathById(String pageId) {
		return getKnowledgeManager().getPagePathById(this, pageId);
	}

	// 打开另一个知识页面
	@JavascriptInterface
	public void openKnowledgePage(String pageId, String getArgs, String postArgs) {
		// A null path means KnowledgeManager has no local page for that id. The toast goes through
		// runOnUiThread because WebView calls bridge methods on a background thread, not the UI
		// thread.
		String pagePath = getPagePathById(pageId);
		if (pagePath == null) { // 尚未下载对应的知识点
			runOnUiThread(new Runnable() {
				public void run() {
					Toast.makeText(KnowledgeWebPageActivity.this, "该知识点尚未下载！", Toast.LENGTH_LONG).show();
				}
			});
			return;
		}

		Intent intent = new Intent(this, KnowledgeWebPageActivity.class);
		intent.putExtra("page_id", pageId);
		intent.putExtra("get_args", getArgs);
		intent.putExtra("post_args", postArgs);
		intent.putExtra("path", pagePath);
		// The subject is carried forward so that search opened from the next page keeps the same
		// subject.
		intent.putExtra("subject_name", subjectName);
		startActivity(intent);
		overridePendingTransition(R.anim.activity_start_in, R.anim.activity_start_out);
	}

	// 打开当前科目的搜索页
	@JavascriptInterface
	public void openSearch() {
		Intent intent = new Intent(this, SearchEntranceActivity.class);
		intent.putExtra("subject_name", subjectName);
		startActivity(intent);
		overridePendingTransition(R.anim.push_bottom_in, 0);
	}

	@JavascriptInterface
	public void goBack() {
		finish();
		// Replaces the default finish transition with this app's exit animation.
		overridePendingTransition(0, R.anim.activity_finish_out);
	}

	// 书的下载及状态
	@JavascriptInterface
	public String getRemoteData(String dataId) {
		// Always requests the data-source type, whatever the page passes as dataId.
		return getKnowledgeManager().getRemoteData(this, dataId, KnowledgeManager.DataType.DATA_TYPE_DATA_SOURCE);
	}

	@JavascriptInterface
	public String getBookStatus(String dataId) {
		return getKnowledgeManager().getBookStatus(this, dataId);
	}

	@JavascriptInterface
	public void clearBookStatus(String dataId) {
		getKnowledgeManager().clearBookStatus(this, dataId);
	}

	@JavascriptInterface
	public String getDownloadProgress(String dataId) {
		return getKnowledgeManager().getDownloadProgress(this, dataId);
	}

	@JavascriptInterface
	public String getAnalyzeProgress(String dataId) {
		return getKnowledgeManager().getAnalyzeProgress(this, dataId);
	}
	//==[end]==页面脚本调用的接口==========
}
