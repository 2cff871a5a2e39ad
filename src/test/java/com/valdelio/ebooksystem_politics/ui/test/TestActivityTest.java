/*
 * Drives the payment entries of TestActivity's expandable list after expanding group 0. One child
 * row must start CommonWebPageActivity with the wap payment page URL; the test only inspects the
 * intent and never opens it. Another child opens PaymentActivity, where paying first shows the
 * failure text. After PayTask.setPaid(true), the same button shows 支付成功. The flag is reset in
 * finally, so later payments start unpaid again.
 */
package com.valdelio.ebooksystem_politics.ui.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ExpandableListView;

import com.alipay.sdk.app.PayTask;
import com.valdelio.ebooksystem_politics.AppRunner;
import com.valdelio.ebooksystem_politics.R;
import com.valdelio.ebooksystem_politics.payment.PaymentActivity;
import com.valdelio.ebooksystem_politics.ui.common.CommonWebPageActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TestActivityTest {

	@Test
	public void paymentShowsTheBillingAnswer() {
		Activity tests = Robolectric.buildActivity(TestActivity.class).setup().get();
		ExpandableListView list = (ExpandableListView) tests.findViewById(R.id.test_list_view);
		list.expandGroup(0);
		AppRunner.settle();

		// 第2项：wap支付页面，只看意图，不打开
		list.performItemClick(list.getChildAt(2), 2, 1);
		Intent wap = shadowOf(tests).getNextStartedActivity();
		assertEquals(CommonWebPageActivity.class.getName(), wap.getComponent().getClassName());
		assertEquals("http://203.0.113.10:8296/alipay/wap/php/index.php", wap.getStringExtra("url"));

		// The flat list counts the group header as row 0, so child rows start at 1. The id
		// argument is the child index, which is why child 2 is passed id 1 and child 1 is passed
		// id 0.
		list.performItemClick(list.getChildAt(1), 1, 0);
		Activity payment = AppRunner.startNext(tests);
		assertEquals(PaymentActivity.class, payment.getClass());
		payment.findViewById(R.id.payment_pay_btn).performClick();
		// The payment answer appears asynchronously, so the text is polled for up to five seconds.
		assertTrue(AppRunner.waitFor(() -> AppRunner.texts(payment).contains("未支付：订单支付失败"), 5000));

		PayTask.setPaid(true);
		try {
			payment.findViewById(R.id.payment_pay_btn).performClick();
			assertTrue(AppRunner.waitFor(() -> AppRunner.texts(payment).contains("支付成功"), 5000));
		} finally {
			PayTask.setPaid(false);
		}
	}
}
