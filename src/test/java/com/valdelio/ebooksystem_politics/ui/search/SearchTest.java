/*
 * Exercises English word search end to end against the server started before each test. It covers
 * the entrance screen's suggestion list, the result list, and the detail screen, a WebView page
 * that receives the word as JSON through a javascript: call once onPageFinished fires. The helpers
 * chain together: search starts SearchEntranceActivity, types, clicks search and waits for the
 * loading mask to vanish; openDetail clicks the first result and builds SearchDetailActivity from
 * the queued intent; rendered fires onPageFinished by hand and decodes the JSON sent to the page.
 * Local words are compared with the app's own lookup through EBookSystemLogic, remote ones with
 * stubs/search/words.json.
 */
package com.valdelio.ebooksystem_politics.ui.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;
import com.valdelio.ebooksystem_politics.AppRunner;
import com.valdelio.ebooksystem_politics.R;
import com.valdelio.ebooksystem_politics.logic.EBookSystemLogic;
import com.valdelio.ebooksystem_politics.logic.english.EnglishWord;
import com.valdelio.ebooksystem_politics.logic.knowledge.KnowledgeCollection;
import com.valdelio.ebooksystem_politics.ui.mediaplay.FullScreenVideoActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 英语搜索：输入联想、搜索结果、结果详情（本地单词/远程单词）、加入生词本、播放微课
 */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {

	/**
	 * This is the address the detail screen loads before rendering. The tests wait until it is the
	 * last loaded URL before firing onPageFinished.
	 */
	private static final String PAGE = "file:///android_asset/web/search/detail/english_word/index.html";

	@Before
	public void setUp() {
		// Every test starts with the server up. The error-page test stops it and brings it back in
		// its finally block.
		AppRunner.server();
	}

	@Test
	public void typingTheStartOfAWordOrAPhraseListsSuggestions() {
		Activity search = AppRunner.start(new Intent(RuntimeEnvironment.getApplication(), SearchEntranceActivity.class));
		ListView sug = (ListView) search.findViewById(R.id.search_sug_list);
		((EditText) search.findViewById(R.id.search_text_input)).setText("abs");
		// Suggestions arrive asynchronously. The wait's result is not asserted, so any failure is
		// reported by the assertEquals that follows.
		AppRunner.waitFor(() -> sug.getAdapter().getCount() > 0, 5000);
		assertEquals(List.of("absorb", "abstract"), items(sug));
		((EditText) search.findViewById(R.id.search_text_input)).setText("give u");
		// A phrase prefix containing a space still yields suggestions; for "give u" the list
		// narrows to exactly "give up".
		AppRunner.waitFor(() -> items(sug).equals(List.of("give up")), 5000);
		assertEquals(List.of("give up"), items(sug));
	}

	@Test
	public void searchingAWordOrAPhraseListsResults() {
		ListView results = (ListView) search("ab").findViewById(R.id.search_result_list);
		// Each row reads as title, a space, then description. For "ab" the results come back in
		// alphabetical order.
		assertEquals(List.of("abandon v. 放弃", "ability n. 能力", "abroad adv. 在国外", "absorb v. 吸收", "abstract adj. 抽象的"), items(results));
		assertEquals(List.of("give up phr. 放弃"), items((ListView) search("give up").findViewById(R.id.search_result_list)));
	}

	@Test
	public void searchWithoutHitsShowsTheNoticeUntilAHitAndAnEmptyQueryCloses() {
		Activity search = search("zzz");
		assertEquals(0, ((ListView) search.findViewById(R.id.search_result_list)).getAdapter().getCount());
		assertTrue(AppRunner.texts(search).contains("没有找到这个词"));
		((EditText) search.findViewById(R.id.search_text_input)).setText("ab");
		search.findViewById(R.id.search_btn).performClick();
		// A non-empty list shows the second search has finished, so the absence of the notice can
		// be checked.
		AppRunner.waitFor(() -> ((ListView) search.findViewById(R.id.search_result_list)).getAdapter().getCount() > 0, 5000);
		assertFalse(AppRunner.texts(search).contains("没有找到这个词"));

		((EditText) search.findViewById(R.id.search_text_input)).setText("");
		search.findViewById(R.id.search_btn).performClick();
		// With empty input, the search button finishes the activity instead of searching.
		assertTrue(search.isFinishing());
	}

	@Test
	public void localResultDetailRendersTheAppsWord() {
		Activity detail = openDetail("abandon").get();
		// The expected value is the app's own lookup of the same word serialized with Gson. The
		// page must therefore receive exactly EnglishWord's field names and values.
		EnglishWord word = EBookSystemLogic.getInstance(detail).searchWordInKnowledges(detail, "abandon");
		assertEquals("w0001", word.basicInfo.knowledgeId);
		assertEquals(new Gson().toJsonTree(word), rendered(detail));
	}

	@Test
	public void remoteResultDetailRendersWhatTheServerSent() throws Exception {
		JsonElement sent = null;
		// Reads the file the server answers from and keeps the word object whose content is
		// absorb. If none matches, sent stays null and the comparison fails.
		for (JsonElement w : JsonParser.parseString(new String(Files.readAllBytes(Paths.get("stubs/search/words.json")), "utf-8"))
				.getAsJsonObject().getAsJsonArray("words")) {
			if (w.getAsJsonObject().get("content").getAsString().equals("absorb")) sent = w.getAsJsonObject().get("word");
		}
		assertEquals(sent, rendered(openDetail("absorb").get()));
	}

	@Test
	public void remoteResultDetailStaysEmptyWhenTheServerAnswersAnErrorPage() throws Exception {
		Activity search = search("absorb");
		AppRunner.stopServer();
		// Listens on loopback port 80 and answers every path with status 502 and an HTML body
		// instead of JSON.
		HttpServer errorPage = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0); // 服务端出错，答回一个网页
		errorPage.createContext("/", ex -> {
			ex.sendResponseHeaders(502, 0);
			ex.getResponseBody().write("<html><body>502 Bad Gateway</body></html>".getBytes("utf-8"));
			ex.close();
		});
		errorPage.start();
		try {
			shadowOf((ListView) search.findViewById(R.id.search_result_list)).performItemClick(0);
			Activity detail = Robolectric.buildActivity(SearchDetailActivity.class, shadowOf(search).getNextStartedActivity()).setup().get();
			assertTrue(AppRunner.waitFor(() -> PAGE.equals(shadowOf(webView(detail)).getLastLoadedUrl()), 5000));
			// Even after onPageFinished, the last URL is still the page address, so no javascript:
			// render call was made for the HTML answer.
			shadowOf(webView(detail)).getWebViewClient().onPageFinished(webView(detail), PAGE);
			assertEquals(PAGE, shadowOf(webView(detail)).getLastLoadedUrl());
		} finally {
			errorPage.stop(0);
			// Brings the usual server back even when an assertion above fails, so later tests are
			// unaffected.
			AppRunner.server();
		}
	}

	@Test
	public void addAsNewWordPutsItInTheNewWordsBookForGoodAndVideoPlays() throws Exception {
		ActivityController<SearchDetailActivity> controller = openDetail("abandon");
		Activity detail = controller.get();
		// rendered loads the word into the page first, so addCurrentWordAsNewWord has a word to
		// act on.
		rendered(detail);
		Object bridge = shadowOf(webView(detail)).getJavascriptInterface("bridgeAndroid");
		// The method is called through reflection on the registered object, the same way the
		// page's script reaches it by name.
		bridge.getClass().getMethod("addCurrentWordAsNewWord").invoke(bridge);
		// Pausing and stopping runs the save on leaving the detail screen. AppRunner.restart then
		// lets the test check the word from a fresh start.
		controller.pause().stop(); // 离开详情页时保存，重启后仍在生词本里
		AppRunner.restart();
		EBookSystemLogic logic = EBookSystemLogic.getInstance(detail);
		String id = logic.searchWordInKnowledges(detail, "abandon").basicInfo.knowledgeId;
		List<String> ids = new ArrayList<String>();
		// Collects the knowledge id of every entry in every lesson of every day under the root of
		// the 生词本 collection.
		for (KnowledgeCollection.KnowledgeCollectionComponent day : logic.getKnowledgeCollectionByDisplayName(detail, "english", "生词本").getRootComponent().subComponents) {
			for (List<KnowledgeCollection.KnowledgeInfo> lesson : day.getLessons().values()) {
				for (KnowledgeCollection.KnowledgeInfo info : lesson) ids.add(info.knowledgeId);
			}
		}
		assertTrue(ids.contains(id));

		// playVideo starts FullScreenVideoActivity and passes the given URL in the video_url
		// extra.
		bridge.getClass().getMethod("playVideo", String.class).invoke(bridge, "http://media.example/abandon.mp4");
		Intent video = shadowOf(detail).getNextStartedActivity();
		assertEquals(FullScreenVideoActivity.class.getName(), video.getComponent().getClassName());
		assertEquals("http://media.example/abandon.mp4", video.getStringExtra("video_url"));
	}

	/** 输入单词并点搜索按钮，等结果出来 */
	private static Activity search(String word) {
		Activity search = AppRunner.start(new Intent(RuntimeEnvironment.getApplication(), SearchEntranceActivity.class));
		((EditText) search.findViewById(R.id.search_text_input)).setText(word);
		search.findViewById(R.id.search_btn).performClick();
		// Waits until the loading mask is GONE. A timeout is not asserted, so callers check the
		// list contents themselves.
		AppRunner.waitFor(() -> search.findViewById(R.id.search_loading_mask).getVisibility() == View.GONE, 5000);
		return search;
	}

	/** 搜索该单词，点第一条结果，打开详情页 */
	private static ActivityController<SearchDetailActivity> openDetail(String word) {
		Activity search = search(word);
		ListView results = (ListView) search.findViewById(R.id.search_result_list);
		// Takes the text before the first space of the first row, for example "abandon" from
		// "abandon v. 放弃", and requires it to equal the searched word.
		assertEquals(word, items(results).get(0).split(" ")[0]);
		shadowOf(results).performItemClick(0);
		// setup runs create, start and resume on the intent the item click queued.
		ActivityController<SearchDetailActivity> detail = Robolectric.buildActivity(SearchDetailActivity.class, shadowOf(search).getNextStartedActivity()).setup();
		AppRunner.waitFor(() -> PAGE.equals(shadowOf(webView(detail.get())).getLastLoadedUrl()), 5000);
		return detail;
	}

	/** 页面加载完后，WebView收到的 javascript:app.control.render('…') 中的单词JSON */
	private static JsonElement rendered(Activity detail) {
		WebView webView = webView(detail);
		assertEquals(PAGE, shadowOf(webView).getLastLoadedUrl());
		shadowOf(webView).getWebViewClient().onPageFinished(webView, PAGE);
		// The last loaded URL must be exactly javascript:app.control.render('…'); group 1 captures
		// the quoted argument.
		Matcher m = Pattern.compile("^javascript:app\\.control\\.render\\('(.*)'\\);$").matcher(shadowOf(webView).getLastLoadedUrl());
		assertTrue(m.matches());
		Matcher u = Pattern.compile("\\\\u([0-9a-f]{4})").matcher(m.group(1));
		StringBuffer json = new StringBuffer();
		while (u.find()) u.appendReplacement(json, Matcher.quoteReplacement(String.valueOf((char) Integer.parseInt(u.group(1), 16))));
		u.appendTail(json);
		// Parsing into a JsonElement lets the tests compare with Gson trees regardless of spacing
		// or key layout in the string.
		return JsonParser.parseString(json.toString());
	}

	private static WebView webView(Activity detail) {
		return (WebView) detail.findViewById(R.id.search_detail_web_view);
	}

	/** 列表各行的文字 */
	private static List<String> items(ListView list) {
		List<String> items = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			// Result rows have title and description views, which are joined by a space.
			// Suggestion rows have no title view and show a single search_result text view
			// instead.
			TextView title = (TextView) row.findViewById(R.id.search_result_item_title);
			items.add(title == null ? ((TextView) row.findViewById(R.id.search_result)).getText().toString()
					: title.getText() + " " + ((TextView) row.findViewById(R.id.search_result_item_desc)).getText());
		}
		return items;
	}
}
