/*
 * Stand-in for the Umeng feedback SDK (com.umeng.fb.FeedbackAgent):
 * the feedback service is not rebuilt; sync() is a no-op so the app's code runs.
 */
package com.umeng.fb;

import android.content.Context;

public class FeedbackAgent {

	private final Context context;

	public FeedbackAgent(Context context) {
		this.context = context;
	}

	public void sync() {
	}
}
