/*
 * Opens the update screen with the server running and waits up to ten seconds for the new-version
 * text and release notes to appear. It then taps upgrade and checks that an ACTION_VIEW intent
 * carrying the market search address is started.
 */
package com.valdelio.ebooksystem_politics.ui.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.valdelio.ebooksystem_politics.AppRunner;
import com.valdelio.ebooksystem_politics.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UpdateActivityTest {

	@Test
	public void showsTheNewVersionAndOpensTheMarket() {
		AppRunner.server();
		Activity page = Robolectric.buildActivity(UpdateActivity.class).setup().get();
		assertTrue(AppRunner.waitFor(() -> AppRunner.texts(page).contains("发现新版本！"), 10000));
		// If the release notes are missing, the failure message is the screen dump from
		// AppRunner.screen.
		assertTrue(AppRunner.screen(page), AppRunner.texts(page).contains("示例更新说明(替身服务器)"));

		page.findViewById(R.id.upgrade_btn).performClick();
		Intent market = shadowOf(page).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals("market://search?q=pub:考研政治", market.getDataString());
	}
}
