/*
 * Shows the main portal screen. It inflates its layout, lets a hosting MainPortalActivity set
 * itself up on the same root, links the search box and menu button to their screens, and builds
 * the entry grid through a MainPortalEntryManager. On resume and pause it reports the start and
 * end of the page to the analytics agent under the fragment's tag.
 */
package com.valdelio.ebooksystem_politics.ui.main;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valdelio.ebooksystem_politics.R;
import com.valdelio.ebooksystem_politics.ui.search.SearchEntranceActivity;
import com.valdelio.ebooksystem_politics.ui.widget.slidelayout.BidirectionSlideLayout;
import com.umeng.analytics.MobclickAgent;

/**
 * 入口查询面板
 * 
 */
public class MainPortalFragment extends Fragment {

	private final String TAG = "MainPortalFragment";

	private RelativeLayout topBar = null;

	private BidirectionSlideLayout bidirSlidingLayout = null;

	// search edit text
	private TextView searchEditText = null;

	// top menu view
	private ImageView topMenuImageView = null;

	private MainPortalEntryManager entryManager = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.main_portal_fragment, container, false);

		final Activity activity = getActivity();

		// instanceof is false for a null or different host, so only a MainPortalActivity host gets
		// init.
		if (activity instanceof MainPortalActivity) {
			MainPortalActivity englishPortalActivity = (MainPortalActivity) activity;

			if (englishPortalActivity != null) {
				englishPortalActivity.init(rootView);
			}
		}

		initViews(rootView);

		return rootView;
	}

	/**
	 * Returns false only for a null root; the search field and menu icon must exist in the layout,
	 * since their listeners are set directly.
	 */
	private boolean initViews(View rootView) {

		boolean result = false;

		if (rootView == null) {
			result = false;
		} else {

			topBar = (RelativeLayout) rootView.findViewById(R.id.main_portal_fragment_header_title_bar);

			bidirSlidingLayout = (BidirectionSlideLayout) rootView
					.findViewById(R.id.main_portal_fragment_slide_layout);

			searchEditText = (TextView) rootView.findViewById(R.id.main_portal_fragment_header_search_edit_text);

			searchEditText.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					Intent intent = new Intent(getActivity(), SearchEntranceActivity.class);

					startActivity(intent);

					// Slides the search screen in from the bottom, with no exit animation for this
					// screen.
					getActivity().overridePendingTransition(R.anim.push_bottom_in, 0);
				}
			});

			topMenuImageView = (ImageView) rootView.findViewById(R.id.main_portal_fragment_header_menu);
			topMenuImageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					
					Activity activity = getActivity();
					
					Intent intent = new Intent(activity, MainMenuActivity.class);
					startActivity(intent);
				}
			});

			// The manager outlives view recreation, but init runs on every new root, so entries
			// reload and the new pager gets a fresh adapter.
			if (entryManager == null) {
				entryManager = new MainPortalEntryManager(this.getActivity());
			}

			entryManager.init(rootView);

			result = true;
		}

		return result;
	}

	/**
	 * start and stop do no work and always report success.
	 */
	public boolean start() {
		return true;
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart(TAG);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(TAG);
	}

	public boolean stop() {
		return true;
	}
}
