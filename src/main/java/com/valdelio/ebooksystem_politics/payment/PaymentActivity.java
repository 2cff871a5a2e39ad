/*
 * Test screen that builds a fixed 0.01 order string and hands it to PayTask on a background
 * thread. The raw result string goes to a Handler created on the main thread, which parses
 * resultStatus and shows either success or the memo text. The screen also registers with App and
 * reports resume and pause to the analytics agent.
 */
package com.valdelio.ebooksystem_politics.payment;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.valdelio.ebooksystem_politics.R;
import com.valdelio.ebooksystem_politics.app.App;
import com.valdelio.ebooksystem_politics.common.Def;
import com.umeng.analytics.MobclickAgent;

/**
 * 支付宝快捷支付(无线) SDK 测试页
 */
public class PaymentActivity extends Activity {

	private static final int PAY_RESULT = 1;

	private TextView resultTextView = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must run before setContentView, which fixes the window features.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.payment_activity);

		resultTextView = (TextView) findViewById(R.id.payment_result_text);
		findViewById(R.id.payment_pay_btn).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				pay();
			}
		});

		App app = (App) getApplication();
		if (app != null) {
			app.addActivity(this);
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

	// 支付SDK的调用不能在主线程
	private void pay() {
		final String orderInfo = getOrderInfo();
		new Thread() {
			@Override
			public void run() {
				String result = new PayTask(PaymentActivity.this).pay(orderInfo);
				// Views cannot be touched from this thread, so the result goes through handler to
				// the main thread.
				handler.sendMessage(handler.obtainMessage(PAY_RESULT, result));
			}
		}.start();
	}

	private String getOrderInfo() {
		// The current millisecond is the trade number, so each tap normally sends a new one.
		String orderInfo = "out_trade_no=\"" + System.currentTimeMillis() + "\"";
		orderInfo += "&subject=\"快捷支付测试\"";
		orderInfo += "&body=\"快捷支付测试\"";
		orderInfo += "&total_fee=\"0.01\"";
		orderInfo += "&notify_url=\"" + Def.Payment.paymentNotifyUrl + "\"";
		orderInfo += "&service=\"mobile.securitypay.pay\"";
		orderInfo += "&payment_type=\"1\"";
		orderInfo += "&_input_charset=\"utf-8\"";
		return orderInfo;
	}

	// 结果格式：resultStatus={9000};memo={...};result={...}
	private static String getValue(String result, String key) {
		String prefix = key + "={";
		// Example: for "resultStatus={9000};memo={}" and key resultStatus, the text between
		// "resultStatus={" and the next "}" is "9000". A missing key or closing brace gives an
		// empty string.
		int start = result.indexOf(prefix);
		if (start < 0) {
			return "";
		}
		start += prefix.length();
		int end = result.indexOf("}", start);
		return end < 0 ? "" : result.substring(start, end);
	}

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == PAY_RESULT) {
				String result = (String) msg.obj;
				// Any status other than 9000, including an empty one, is shown as not paid.
				if ("9000".equals(getValue(result, "resultStatus"))) {
					resultTextView.setText("支付成功");
				} else {
					resultTextView.setText("未支付：" + getValue(result, "memo"));
				}
			}
		}
	};
}
