/*
 * Stand-in for the Alipay mobile payment SDK (com.alipay.sdk.app.PayTask): the billing service is not
 * rebuilt and nothing is ever charged. pay() answers in the SDK's result format; the answer is
 * "not paid" (resultStatus 4000) unless a test's own call to setPaid(true) says otherwise.
 */
package com.alipay.sdk.app;

import android.app.Activity;

public class PayTask {

	private static boolean paid = false;

	public PayTask(Activity activity) {
	}

	/** 提交订单，返回 resultStatus={..};memo={..};result={..} */
	public String pay(String orderInfo) {
		if (paid) {
			return "resultStatus={9000};memo={};result={" + orderInfo + "&success=\"true\"}";
		}
		return "resultStatus={4000};memo={订单支付失败};result={}";
	}

	/** Test hook only: the billing service's answer for later orders. */
	public static void setPaid(boolean isPaid) {
		paid = isPaid;
	}
}
