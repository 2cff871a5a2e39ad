/*
 * Runs the politics code search reached from the book list. openSearch reuses
 * KnowledgeWebPageActivityTest.openBookList and its bridge, asks the page to open search, and
 * takes the started search screen. find types a code and presses search, and tapResult clicks one
 * result row. One test follows a hit into the book page where the point lives. The other covers a
 * code with no hit, and a hit whose book is not available locally.
 */
package com.valdelio.ebooksystem_politics.ui.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.EditText;
import android.widget.ListView;

import com.valdelio.ebooksystem_politics.AppRunner;
import com.valdelio.ebooksystem_politics.R;
import com.valdelio.ebooksystem_politics.ui.knowledge.KnowledgeWebPageActivity;
import com.valdelio.ebooksystem_politics.ui.knowledge.KnowledgeWebPageActivityTest;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PoliticsSearchTest {

	/** 从书目页打开政治搜索 */
	private static Activity openSearch() {
		Activity list = KnowledgeWebPageActivityTest.openBookList();
		KnowledgeWebPageActivityTest.bridge(list).openSearch();
		Activity search = AppRunner.startNext(list);
		// The search opened from the book list carries subject_name politics.
		assertEquals("politics", search.getIntent().getStringExtra("subject_name"));
		return search;
	}

	/** 输入编码并点搜索 */
	private static void find(Activity search, String code) {
		((EditText) search.findViewById(R.id.search_text_input)).setText(code);
		search.findViewById(R.id.search_btn).performClick();
		// settle gives queued main-thread work a chance to fill the result list before the caller
		// asserts on it.
		AppRunner.settle();
	}

	private static void tapResult(Activity search, int position) {
		ListView list = (ListView) search.findViewById(R.id.search_result_list);
		// performItemClick needs a row view, so one is built from the adapter. The position is
		// used as both the position and the id.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
	}

	/** 搜到编码：列出结果，点开进入该知识点所在的页面 */
	@Test
	public void codeWithHitOpensItsPage() throws Exception {
		Activity search = openSearch();
		find(search, "21407");
		assertTrue(AppRunner.texts(search).contains("物质的根本属性是运动"));
		assertEquals(1, ((ListView) search.findViewById(R.id.search_result_list)).getAdapter().getCount());
		tapResult(search, 0);

		Activity page = AppRunner.startNext(search);
		assertTrue(page instanceof KnowledgeWebPageActivity);
		String url = KnowledgeWebPageActivityTest.url(page);
		assertTrue(url, url.startsWith("file:///android_asset/knowledge_data/kaoyan^mayuan_book_page^politics-htmlcssjs/index.html?&data_id="));
		// The URL ends with the hit's own code as query_id. It also carries book_id and
		// book_query_id for the book top page, and topic_id and topic_query_id for the chapter,
		// here ch01.
		assertTrue(url, url.endsWith("&query_id=21407&book_id=2acfa3884c219aaedb28fb69ea3c3ba4&book_query_id=top_page"
				+ "&topic_id=2acfa3884c219aaedb28fb69ea3c3ba4&topic_query_id=ch01"));
		// The chapter named in topic_query_id does contain the point with code 21407, as its first
		// point.
		JSONObject topic = new JSONObject(KnowledgeWebPageActivityTest.bridge(page).getDataByIdAndQueryId("2acfa3884c219aaedb28fb69ea3c3ba4", "ch01"));
		assertEquals("21407", topic.getJSONArray("points").getJSONObject(0).getString("code"));
	}

	/** 搜不到编码：显示无结果提示；搜到的知识点所在的书未下载：提示，不打开页面 */
	@Test
	public void codeWithoutHitAndHitNotDownloaded() throws Exception {
		Activity search = openSearch();
		find(search, "99999");
		// The notice is matched by prefix, so text after this sentence may vary without breaking
		// the check.
		assertTrue(AppRunner.texts(search).stream().anyMatch(t -> t.startsWith("搜不到这个编码对应的内容。")));

		// 31203 has a hit, so the no-hit notice must be gone. Its book is not in local assets,
		// however, so tapping it shows the same toast as the book list and opens nothing.
		find(search, "31203");
		assertFalse(AppRunner.texts(search).stream().anyMatch(t -> t.startsWith("搜不到这个编码对应的内容。")));
		tapResult(search, 0);
		AppRunner.settle();
		assertNull(shadowOf(search).getNextStartedActivity());
		assertEquals("该知识点尚未下载！", ShadowToast.getTextOfLatestToast());
	}
}
