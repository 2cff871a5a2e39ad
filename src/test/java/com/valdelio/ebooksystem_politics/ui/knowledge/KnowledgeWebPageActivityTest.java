/*
 * Drives the knowledge WebView screens under Robolectric. openBookList runs the splash screen
 * until it queues the next activity, then hands back the started book list. bridge fetches the
 * object registered on the page's WebView under the name bridgeAndroid, and url reads the address
 * last loaded into that WebView. The tests call the bridge methods the page's script would call,
 * then take each newly started screen with AppRunner.startNext, so every step depends on the
 * previous screen having queued an intent. The helpers are public static so the politics search
 * tests can reuse them.
 */
package com.valdelio.ebooksystem_politics.ui.knowledge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

import com.valdelio.ebooksystem_politics.AppRunner;
import com.valdelio.ebooksystem_politics.R;
import com.valdelio.ebooksystem_politics.app.App;
import com.valdelio.ebooksystem_politics.logic.knowledge.KnowledgeLearnRecordService;
import com.valdelio.ebooksystem_politics.ui.splash.SplashActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class KnowledgeWebPageActivityTest {

	/**
	 * Expected first-screen address: the book-list page folder plus index.html, with the data id
	 * wrapped in leading and trailing ampersands as the query string. bookListGetsItsBooks
	 * compares it character for character, so the separators must stay exactly as written.
	 */
	public static final String BOOK_LIST_URL = "file:///android_asset/knowledge_data/kaoyan^book_list_page^politics-htmlcssjs"
			+ "/index.html?&data_id=2a8ceed5e71a0ff16bafc9f082bceeec&";

	/** 启动应用：启动页登记 knowledge.index 中的数据后打开书目页（无网络，首屏不检查应用更新） */
	public static Activity openBookList() {
		return openBookList(false);
	}

	public static Activity openBookList(boolean wifi) {
		// The network state is chosen before the splash screen is built. With wifi set to true,
		// the first screen may go on to start an update alert, as the update test relies on.
		AppRunner.network(wifi);
		Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		// The splash screen starts its successor asynchronously, so the test polls for up to 30
		// seconds. Peeking leaves the queued intent in place so AppRunner.startNext can still take
		// it.
		assertTrue(AppRunner.waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null, 30000));
		return AppRunner.startNext(splash);
	}

	/** 页面登记的 JS 接口对象 bridgeAndroid */
	public static KnowledgeWebPageActivity bridge(Activity page) {
		WebView webView = (WebView) page.findViewById(R.id.knowledge_webview);
		// The activity itself is the object registered as bridgeAndroid, which is why the cast
		// holds. The shadow only returns interfaces added through addJavascriptInterface under
		// that exact name.
		return (KnowledgeWebPageActivity) shadowOf(webView).getJavascriptInterface("bridgeAndroid");
	}

	public static String url(Activity page) {
		// The shadow reports the last string passed to loadUrl, so after a later javascript: call
		// this would no longer be the page address.
		return shadowOf((WebView) page.findViewById(R.id.knowledge_webview)).getLastLoadedUrl();
	}

	/** 书目页：书目来自数据节点的 data.json，本地已有的书能打开，其余显示下载状态 */
	@Test
	public void bookListGetsItsBooks() throws Exception {
		Activity page = openBookList();
		assertEquals(BOOK_LIST_URL, url(page));

		KnowledgeWebPageActivity bridge = bridge(page);
		// getDataById returns the node's data.json as a JSON string. Its books array holds four
		// entries in the bundled assets.
		JSONArray books = new JSONObject(bridge.getDataById("2a8ceed5e71a0ff16bafc9f082bceeec")).getJSONArray("books");
		assertEquals(4, books.length());
		JSONObject mayuan = books.getJSONObject(0);
		assertEquals("马克思主义基本原理概论", mayuan.getString("name"));
		// A book whose page exists in the assets maps to its page folder, without index.html.
		assertEquals("file:///android_asset/knowledge_data/kaoyan^mayuan_book_page^politics-htmlcssjs",
				bridge.getPagePathById(mayuan.getString("page_id")));
		JSONObject maozhongte = books.getJSONObject(1);
		// The second book has no local page, so getPagePathById gives null and getBookStatus
		// reports the string "0".
		assertNull(bridge.getPagePathById(maozhongte.getString("page_id")));
		assertEquals("0", bridge.getBookStatus(maozhongte.getString("id")));
	}

	/** 书的页面：从书目页打开，首页列出各章，打开一章读出其知识点 */
	@Test
	public void bookPageReadsItemsFromIndex() throws Exception {
		Activity list = openBookList();
		JSONObject book = new JSONObject(bridge(list).getDataById("2a8ceed5e71a0ff16bafc9f082bceeec")).getJSONArray("books").getJSONObject(0);
		String bookId = book.getString("id");
		// get_args keeps its leading and trailing ampersands. openKnowledgePage appends it
		// unchanged after index.html?, as the URL check below shows.
		bridge(list).openKnowledgePage(book.getString("page_id"), "&data_id=" + bookId + "&query_id=top_page&", "{}");

		Activity top = AppRunner.startNext(list);
		assertEquals("file:///android_asset/knowledge_data/kaoyan^mayuan_book_page^politics-htmlcssjs/index.html?&data_id="
				+ bookId + "&query_id=top_page&", url(top));
		JSONObject item = new JSONObject(bridge(top).getDataByIdAndQueryId(bookId, "top_page"));
		assertEquals("马克思主义基本原理概论", item.getString("title"));
		JSONObject chapter = item.getJSONArray("chapters").getJSONObject(0);
		// getPageId returns the current page's own id, so the chapter opens in a new activity on
		// the same book page that differs only in query_id.
		bridge(top).openKnowledgePage(bridge(top).getPageId(), "&data_id=" + bookId + "&query_id=" + chapter.getString("query_id") + "&", "{}");

		Activity ch = AppRunner.startNext(top);
		JSONObject points = new JSONObject(bridge(ch).getDataByIdAndQueryId(bookId, "ch01"));
		assertEquals(chapter.getString("title"), points.getString("title"));
		assertEquals("物质的根本属性是运动", points.getJSONArray("points").getJSONObject(0).getString("title"));
		// An unknown query id yields an empty string, not null or an exception.
		assertEquals("", bridge(ch).getDataByIdAndQueryId(bookId, "ch99"));
	}

	/** 未下载的书的页面不打开，提示；英语真题页目录不带查询串 */
	@Test
	public void pageNotDownloadedAndPageWithoutArgs() throws Exception {
		Activity list = openBookList();
		JSONObject book = new JSONObject(bridge(list).getDataById("2a8ceed5e71a0ff16bafc9f082bceeec")).getJSONArray("books").getJSONObject(1);
		bridge(list).openKnowledgePage(book.getString("page_id"), "&data_id=" + book.getString("id") + "&query_id=top_page&", "{}");
		// settle lets the posted toast run before the checks. No activity is queued, because this
		// book's page is not in the local assets.
		AppRunner.settle();
		assertNull(shadowOf(list).getNextStartedActivity());
		assertEquals("该知识点尚未下载！", ShadowToast.getTextOfLatestToast());

		// The intent is built by hand with empty page_id, get_args and post_args and an explicit
		// path, so the page is located by path alone.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), KnowledgeWebPageActivity.class);
		intent.putExtra("page_id", "");
		intent.putExtra("get_args", "");
		intent.putExtra("post_args", "");
		intent.putExtra("path", "file:///android_asset/web/english/real_exam/year_list_page");
		intent.putExtra("subject_name", "english_real_exam");
		Activity exam = AppRunner.start(intent);
		// With empty get_args, the URL is the path plus /index.html, with no question mark.
		assertEquals("file:///android_asset/web/english/real_exam/year_list_page/index.html", url(exam));
		// This confirms the asset really exists, so the loaded URL points at a real page.
		assertTrue(exam.getAssets().open("web/english/real_exam/year_list_page/index.html").available() > 0);
	}

	/** 首屏（任务的根）：有网络且服务端有新版本时弹出更新提示，只在第一次创建时；首屏上返回即退出应用，上传学习记录。别的页面返回只关掉自己 */
	@Test
	public void firstScreenChecksForUpdateAndBackOnItExitsTheApp() throws Exception {
		// The server is started before the app, so the first screen's update check, which runs
		// only with wifi set to true, gets an answer.
		AppRunner.server();
		Activity list = openBookList(true);
		// The update alert is started after the book list appears, so a second wait is needed
		// beyond the one inside openBookList.
		assertTrue(AppRunner.waitFor(() -> shadowOf(list).peekNextStartedActivity() != null, 10000));
		Activity alert = AppRunner.startNext(list);
		// If the version text is missing, the failure message is the screen dump.
		assertTrue(AppRunner.screen(alert), AppRunner.screen(alert).contains("版本号：1.1.0-2"));
		alert.findViewById(R.id.update_cancel_btn).performClick();
		// 重建首屏（如转屏）不再检查，不再弹出更新提示
		Robolectric.buildActivity(KnowledgeWebPageActivity.class, list.getIntent()).setup(new Bundle());
		// A false result from waitFor after three seconds means no further activity was queued.
		assertFalse(AppRunner.waitFor(() -> shadowOf(list).peekNextStartedActivity() != null, 3000));

		JSONObject book = new JSONObject(bridge(list).getDataById("2a8ceed5e71a0ff16bafc9f082bceeec")).getJSONArray("books").getJSONObject(0);
		bridge(list).openKnowledgePage(book.getString("page_id"), "&data_id=" + book.getString("id") + "&query_id=top_page&", "{}");
		Activity page = AppRunner.startNext(list);
		// Back on a page that is not the task root finishes only that page, and no service is
		// started.
		page.onBackPressed();
		assertTrue(page.isFinishing());
		assertFalse(list.isFinishing());
		assertNull(shadowOf(list.getApplication()).peekNextStartedService());

		// Back on the first screen finishes it and starts KnowledgeLearnRecordService, passing the
		// app id and the learn records as extras.
		list.onBackPressed();
		assertTrue(list.isFinishing());
		// 上传学习记录的服务带着本机的记录启动（服务把它交给服务端，见 ReportsTest）
		Intent push = shadowOf(list.getApplication()).getNextStartedService();
		assertEquals(KnowledgeLearnRecordService.class.getName(), push.getComponent().getClassName());
		assertEquals(((App) list.getApplication()).getAppId(), push.getStringExtra("app_id"));
		assertTrue(push.hasExtra("learn_record"));
	}
}
