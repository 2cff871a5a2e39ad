/*
 * Checks that a real touch sequence on the header menu icon of the main portal, rather than
 * performClick, starts MainMenuActivity. The decor view is measured and laid out at 720×1280
 * pixels, which is 360×640 dp at xhdpi's density of 2. This gives every view real bounds, so
 * getLocationInWindow returns usable coordinates for the touch events.
 */
package com.valdelio.ebooksystem_politics.ui.main;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.valdelio.ebooksystem_politics.AppRunner;
import com.valdelio.ebooksystem_politics.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** 主界面：在720×1280的屏幕上像手指一样点菜单图标，打开主菜单 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MainPortalActivityTest {

	@Test
	public void aFingersTapOnTheMenuIconOpensTheMainMenu() {
		Activity portal = AppRunner.start(new Intent(RuntimeEnvironment.getApplication(), MainPortalActivity.class));
		View root = portal.getWindow().getDecorView();
		root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 720, 1280);

		// 按下、抬起都落在菜单图标的中心
		View menu = portal.findViewById(R.id.main_portal_fragment_header_menu);
		int[] location = new int[2];
		menu.getLocationInWindow(location);
		// The tap point is the icon's centre. For example, an icon at window x 600 with width 96
		// gives x = 600 + 48 = 648.
		float x = location[0] + menu.getWidth() / 2f;
		float y = location[1] + menu.getHeight() / 2f;
		long time = SystemClock.uptimeMillis();
		// DOWN and UP land 50 ms apart on the same point and so form a tap. Both are sent through
		// the root, so the hierarchy's own hit testing picks the target view.
		root.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
		root.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x, y, 0));
		// A view performs its click from a runnable posted on UP, so settle runs it before the
		// intent is checked.
		AppRunner.settle();

		assertEquals(MainMenuActivity.class.getName(), shadowOf(portal).getNextStartedActivity().getComponent().getClassName());
	}
}
