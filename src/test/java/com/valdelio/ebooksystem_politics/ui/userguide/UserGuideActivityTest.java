/*
 * Checks the user guide screen under Robolectric. It finds five page dots, then moves the
 * ViewPager through a fixed list of indexes, running the main looper after each move. After each
 * move the enter button must be visible only at index 4. Clicking the button there must finish the
 * activity.
 */
package com.valdelio.ebooksystem_politics.ui.userguide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.LinearLayout;

import com.valdelio.ebooksystem_politics.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class UserGuideActivityTest {

	@Test
	public void fivePagesSwipeToTheEnterButton() {
		UserGuideActivity guide = Robolectric.buildActivity(UserGuideActivity.class).setup().get();
		ViewPager pager = (ViewPager) guide.findViewById(R.id.user_guide_content_view_pager);
		View enter = guide.findViewById(R.id.user_guide_enter_app);
		assertEquals(5, ((LinearLayout) guide.findViewById(R.id.user_guide_dots)).getChildCount());

		// Going 4, 3, 4 checks that the button hides again on leaving index 4 and shows again on
		// coming back.
		for (int page : new int[] {1, 2, 3, 4, 3, 4, 5}) {
			pager.setCurrentItem(page);
			// Runs main-looper tasks due within the next 600 ms, so work posted by the page change
			// is done before the visibility check.
			ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
			assertEquals("page " + page, page == 4 ? View.VISIBLE : View.GONE, enter.getVisibility());
		}

		// The loop ends on index 5, so this returns to index 4, where the button is visible,
		// before clicking it.
		pager.setCurrentItem(4);
		ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
		enter.performClick();
		assertTrue(guide.isFinishing());
	}
}
