/*
 * Shows the text passed in the hosting activity's intent extra "message" and reports the page to
 * analytics while it is resumed.
 */
package com.valdelio.ebooksystem_politics.ui.common;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valdelio.ebooksystem_politics.R;
import com.umeng.analytics.MobclickAgent;

/**
 * 网络状态界面。
 *
 */
public class NetworkStatusFragment extends Fragment {

	private final String TAG = "NetworkStatusFragment";

	private final String TAG_CH = "network_status_fragment";

	private String message = null;

	private TextView messageTextView = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.d(TAG, "onCreateView");
		View rootView = inflater.inflate(R.layout.network_status_fragment, container, false);
		// loadData must run first, because initViews ends in updateView, which reads message.
		loadData();
		initViews(rootView);

		return rootView;
	}
	
	/**
	 * Returns false when there is no intent, leaving message null so the text view keeps its
	 * layout text.
	 */
	private boolean loadData() {
		Intent intent = getActivity().getIntent();
		if(intent == null) {
			return false;
		}
		this.message = intent.getStringExtra("message");
		return true;
	}

	private void initViews(View rootView) {
		this.messageTextView = (TextView) rootView.findViewById(R.id.message_text);

		updateView();
	}
	
	private void updateView() {
		// A null or empty message leaves the layout's own text in place.
		if(message != null && !message.equals("") && messageTextView != null) {
			messageTextView.setText(message);
		}
	}
	
	@Override
	public void onResume(){
		Log.d(TAG, "onResume");
		super.onResume();
		// onPageStart here and onPageEnd in onPause use the same TAG_CH name, so analytics can
		// pair them into one visit.
		MobclickAgent.onPageStart(TAG_CH); //统计页面
	}
	
	@Override
	public void onPause() {
		Log.d(TAG, "onPause");
		super.onPause();
		MobclickAgent.onPageEnd(TAG_CH); 
	}

}
