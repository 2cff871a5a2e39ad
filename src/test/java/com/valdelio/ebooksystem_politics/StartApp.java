/*
 * Runs the app from the splash screen with no network, records each message the splash shows while
 * it sets up data, then starts the screen the splash opens next and prints what it shows. The
 * asserts check the first and last messages, the asset path the knowledge index gives for a page
 * id, and that the next screen is a web page whose WebView loaded that path's index.html with a
 * data id.
 */
package com.valdelio.ebooksystem_politics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.TextView;

import com.valdelio.ebooksystem_politics.data.knowledge.KnowledgeManager;
import com.valdelio.ebooksystem_politics.ui.knowledge.KnowledgeWebPageActivity;
import com.valdelio.ebooksystem_politics.ui.splash.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

/**
 * 启动应用：启动页初始化数据（读 assets/knowledge.index），然后进入政治书目页；打印看到的内容
 * mvn -B -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() {
		AppRunner.network(false); // 无网络：首屏不检查应用更新
		// 启动页的初始化消息（msg 1/2/3）逐条显示在 init_progress_text 上，全部记下
		ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class).create();
		Activity splash = controller.get();
		List<String> messages = new ArrayList<String>();
		((TextView) splash.findViewById(R.id.init_progress_text)).addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
				// Empty text and repeats are ignored, so each message is kept once, in the order
				// first seen.
				if (s.length() > 0 && !messages.contains(s.toString())) {
					messages.add(s.toString());
				}
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
		});
		controller.start().postCreate(null).resume().visible();
		// Waits up to 30 s for the splash to start another activity; the result is asserted only
		// after printing, so the output appears even when the test fails.
		boolean started = AppRunner.waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null, 30000);
		// Returns null when no activity was started; this is then printed as no next screen.
		Activity next = AppRunner.startNext(splash);

		System.out.println("splash: " + String.join(" / ", messages));
		System.out.println(next == null ? "no next screen" : AppRunner.screen(next));

		assertTrue(started);
		assertEquals("数据初始化开始...", messages.get(0));
		assertEquals("数据初始化完成", messages.get(messages.size() - 1));
		assertEquals("file:///android_asset/knowledge_data/kaoyan^book_list_page^politics-htmlcssjs",
				KnowledgeManager.getInstance(splash).getPagePathById(splash, "3b7942bf7d9f8a80dc3b7e43539ee40e"));
		assertTrue(next instanceof KnowledgeWebPageActivity);
		assertTrue(AppRunner.screen(next).contains("webview: file:///android_asset/knowledge_data/kaoyan^book_list_page^politics-htmlcssjs"
				+ "/index.html?&data_id=2a8ceed5e71a0ff16bafc9f082bceeec&\n"));
	}
}
