/*
 * Checks the JavaScript bridge that CommonWebPageFragment offers to pages, using a bundled share
 * page opened in RaceActivity. The race helper first makes sure the page's asset exists, then
 * starts the activity and confirms the web view loaded it. Each test switches AppRunner's network
 * state and calls bridge methods straight on the fragment, checking which activity starts or
 * whether the page finishes. The bridge acts for the share page, stops acting once the web view
 * reports a page from another site, and sends every new page to a network notice when offline.
 */
package com.valdelio.ebooksystem_politics.ui.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.webkit.WebView;

import com.valdelio.ebooksystem_politics.AppRunner;
import com.valdelio.ebooksystem_politics.R;
import com.valdelio.ebooksystem_politics.ui.mediaplay.FullScreenVideoActivity;
import com.valdelio.ebooksystem_politics.ui.race.RaceActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;

@RunWith(RobolectricTestRunner.class)
public class CommonWebPageTest {

	/**
	 * The same address serves as the page to load, as the url the bridge passes on, and with a
	 * query suffix as a second page.
	 */
	private static final String SHARE_PAGE = "file:///android_asset/web/test/test_for_share.html";

	/** 页面脚本调用的 bridgeAndroid 对象 */
	private static CommonWebPageFragment bridge(Activity page) {
		// The fragment sits in the activity's container view, so it is looked up by that id
		// through the support fragment manager.
		return (CommonWebPageFragment) ((FragmentActivity) page).getSupportFragmentManager()
				.findFragmentById(R.id.container);
	}

	private static Activity race() throws Exception {
		try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open("web/test/test_for_share.html")) {
			// read returns -1 for an empty stream, so a positive first byte shows the asset exists
			// and has content before the activity is started.
			assertTrue(in.read() > 0);
		}
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), RaceActivity.class).putExtra("url", SHARE_PAGE);
		Activity race = AppRunner.start(intent);
		// The screen dump is also the failure message, so a failed load shows what the activity
		// displayed instead.
		assertTrue(AppRunner.screen(race), AppRunner.screen(race).contains("webview: " + SHARE_PAGE));
		return race;
	}

	@Test
	public void bridgeOpensANewPage() throws Exception {
		AppRunner.network(true);
		Activity race = race();
		// A bridge call opens a new CommonWebPageActivity for the given address, which the test
		// then builds from the started intent.
		bridge(race).openNewActivityByURL("file:///android_asset/web/test/test_for_share.html?second");
		Activity page = AppRunner.startNext(race);
		assertEquals(CommonWebPageActivity.class, page.getClass());
		assertTrue(AppRunner.screen(page).contains("webview: " + SHARE_PAGE + "?second"));

		bridge(page).showWebUrl(SHARE_PAGE);
		// showWebUrl hands the address over as the "url" extra of the next started activity, and
		// goBack finishes the current page.
		assertEquals(SHARE_PAGE, shadowOf(page).getNextStartedActivity().getStringExtra("url"));
		bridge(page).goBack();
		assertTrue(page.isFinishing());
	}

	@Test
	public void onlyTheGivenSitesPagesUseTheBridge() throws Exception {
		AppRunner.network(true);
		Activity race = race();
		WebView web = (WebView) race.findViewById(R.id.common_webview);
		// Calling the WebViewClient's onPageStarted by hand stands in for the web view leaving the
		// share page.
		shadowOf(web).getWebViewClient().onPageStarted(web, "http://www.example.com/", null); // 点页面上的链接到了别的网站
		bridge(race).openNewActivityByURL(SHARE_PAGE);
		bridge(race).playVideo("http://media.example/abandon.mp4");
		bridge(race).goBack();
		// While another site's page is shown, none of the three bridge calls starts an activity or
		// finishes the page.
		assertNull(shadowOf(race).getNextStartedActivity());
		assertFalse(race.isFinishing());

		// Reporting the share page again makes the bridge act once more, so playVideo now starts
		// the full-screen video player.
		shadowOf(web).getWebViewClient().onPageStarted(web, SHARE_PAGE, null); // 回到分享页
		bridge(race).playVideo("http://media.example/abandon.mp4");
		assertEquals(FullScreenVideoActivity.class.getName(), shadowOf(race).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void offlineOpensTheNetworkNotice() throws Exception {
		// With the network off, opening a new page starts NetworkStatusActivity, whose text asks
		// the user to check the connection.
		AppRunner.network(false);
		Activity race = race();
		bridge(race).openNewActivityByURL(SHARE_PAGE);
		Activity notice = AppRunner.startNext(race);
		assertEquals(NetworkStatusActivity.class, notice.getClass());
		assertTrue(AppRunner.texts(notice).contains("网络不给力\n请检查网络连接后重试"));
	}
}
