/*
 * Shows one text tab per page of a bound ViewPager in a horizontally scrolling strip, and keeps
 * the selected tab and the pager's current page in step. setViewPager registers the indicator as
 * the pager's page-change listener, then rebuilds the tabs through notifyDataSetChanged, which
 * reads titles and optional icons from the adapter. A tab click only moves the pager; the pager's
 * onPageSelected callback then marks that tab bold and selected and posts a scroll that centers
 * it. Page events are passed on to the listener given to setOnPageChangeListener, because the
 * pager's own listener slot now holds this indicator. setCurrentItem throws until a pager is
 * bound.
 */
package com.valdelio.ebooksystem_politics.ui.widget.viewpagerindicator;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * This widget implements the dynamic action bar tab behavior that can change
 * across different configurations or circumstances.<br>
 * 标签页指示器: 每页一个文字标签(标题取自适配器的getPageTitle), 点击标签切换ViewPager页面
 */
public class TabPageIndicator extends HorizontalScrollView implements PageIndicator {
	/** Title text used when no title is provided by the adapter. */
	private static final CharSequence EMPTY_TITLE = "";

	/**
	 * Tabs are added in adapter order, so a child's index equals its page index, which
	 * setCurrentItem and animateToTab rely on.
	 */
	private final LinearLayout tabLayout;

	private ViewPager viewPager;
	/**
	 * Gets each page event after the indicator has handled it; may be null.
	 */
	private ViewPager.OnPageChangeListener listener;

	/**
	 * Last requested page; notifyDataSetChanged clamps it into 0..count-1 when the number of pages
	 * changes.
	 */
	private int selectedTabIndex;
	/**
	 * Pending centering scroll, kept so that a newer request or a detach can cancel it and a
	 * reattach can post it again; the runnable clears it once it has run.
	 */
	private Runnable tabSelector;

	/**
	 * One listener is shared by all tabs; it only changes the pager's page and leaves the tab
	 * styling to onPageSelected.
	 */
	private final OnClickListener tabClickListener = new OnClickListener() {
		public void onClick(View view) {
			TabView tabView = (TabView) view;
			if (viewPager != null) {
				viewPager.setCurrentItem(tabView.getIndex());
			}
		}
	};

	public TabPageIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		setHorizontalScrollBarEnabled(false);
		// Stretches the tab row to the full width when the tabs are narrower than the view, so the
		// weight of 1 on each tab shares out the extra space.
		setFillViewport(true);

		tabLayout = new LinearLayout(context);
		tabLayout.setOrientation(LinearLayout.HORIZONTAL);
		addView(tabLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
	}

	/**
	 * The scroll is posted rather than done at once because a tab's left edge and width are only
	 * set after layout, for example just after notifyDataSetChanged has added the views. A
	 * position with no tab does nothing.
	 */
	private void animateToTab(final int position) {
		final View tabView = tabLayout.getChildAt(position);
		if (tabView == null) {
			return;
		}
		if (tabSelector != null) {
			removeCallbacks(tabSelector);
		}
		tabSelector = new Runnable() {
			public void run() {
				// Example: a tab at left 300 with width 100 in a 400-wide strip gives 300 - (400 -
				// 100) / 2 = 150, which puts the tab's center at the view's center.
				final int scrollPos = tabView.getLeft() - (getWidth() - tabView.getWidth()) / 2;
				smoothScrollTo(scrollPos, 0);
				tabSelector = null;
			}
		};
		post(tabSelector);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// onDetachedFromWindow cancels the runnable but leaves the field set, so a scroll that was
		// still pending at detach runs after reattach.
		if (tabSelector != null) {
			// Re-post the selector we saved
			post(tabSelector);
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (tabSelector != null) {
			removeCallbacks(tabSelector);
		}
	}

	/**
	 * Each tab gets weight 1 and the full height. The icon is drawn left of the text only when the
	 * resource id is nonzero.
	 */
	private void addTab(int index, CharSequence text, int iconResId) {
		final TabView tabView = new TabView(getContext(), index);
		tabView.setFocusable(true);
		tabView.setOnClickListener(tabClickListener);
		tabView.setText(text);
		if (iconResId != 0) {
			tabView.setCompoundDrawablesWithIntrinsicBounds(iconResId, 0, 0, 0);
		}

		tabLayout.addView(tabView, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT, 1));
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		if (listener != null) {
			listener.onPageScrollStateChanged(state);
		}
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		if (listener != null) {
			listener.onPageScrolled(position, positionOffset, positionOffsetPixels);
		}
	}

	@Override
	public void onPageSelected(int position) {
		// Runs for swipes as well as tab clicks, so the tabs follow every page change.
		setCurrentItem(position);
		if (listener != null) {
			listener.onPageSelected(position);
		}
	}

	@Override
	public void setViewPager(ViewPager view) {
		// Binding the same pager again returns early and does not rebuild the tabs.
		if (viewPager == view) {
			return;
		}
		if (viewPager != null) {
			// The old pager stops sending events here before the new one is checked.
			viewPager.setOnPageChangeListener(null);
		}
		// A pager without an adapter is rejected with IllegalStateException.
		final PagerAdapter adapter = view.getAdapter();
		if (adapter == null) {
			throw new IllegalStateException("ViewPager does not have adapter instance.");
		}
		viewPager = view;
		view.setOnPageChangeListener(this);
		notifyDataSetChanged();
	}

	@Override
	public void setViewPager(ViewPager view, int initialPosition) {
		// setViewPager builds the tabs first, so the initial selection can mark an existing tab.
		setViewPager(view);
		setCurrentItem(initialPosition);
	}

	@Override
	public void notifyDataSetChanged() {
		// Old tabs are cleared first, so with no pager or adapter the strip is left empty.
		tabLayout.removeAllViews();
		if (viewPager == null || viewPager.getAdapter() == null) {
			return;
		}
		PagerAdapter adapter = viewPager.getAdapter();
		IconPagerAdapter iconAdapter = null;
		if (adapter instanceof IconPagerAdapter) {
			iconAdapter = (IconPagerAdapter) adapter;
		}
		final int count = adapter.getCount();
		for (int i = 0; i < count; i++) {
			CharSequence title = adapter.getPageTitle(i);
			if (title == null) {
				title = EMPTY_TITLE;
			}
			int iconResId = 0;
			if (iconAdapter != null) {
				iconResId = iconAdapter.getIconResId(i);
			}
			addTab(i, title, iconResId);
		}
		// Example: tab 4 selected and the adapter shrinks to 3 pages gives index 2. With 0 pages
		// it becomes -1, then 0, and the count check skips the selection.
		if (selectedTabIndex > count - 1) {
			selectedTabIndex = count - 1;
		}
		if (selectedTabIndex < 0) {
			selectedTabIndex = 0;
		}
		if (count > 0) {
			setCurrentItem(selectedTabIndex);
		}
		requestLayout();
	}

	@Override
	public void setCurrentItem(int item) {
		if (viewPager == null) {
			throw new IllegalStateException("ViewPager has not been bound.");
		}
		// An index with no tab is still stored and passed to the pager; no tab matches it, so
		// every tab shows as unselected.
		selectedTabIndex = item;
		viewPager.setCurrentItem(item);

		final int tabCount = tabLayout.getChildCount();
		for (int i = 0; i < tabCount; i++) {
			final TabView child = (TabView) tabLayout.getChildAt(i);
			final boolean isSelected = (i == item);
			child.setSelected(isSelected);
			// The selected tab is bold and the others normal; only the selected one starts a
			// centering scroll.
			child.setTypeface(null, isSelected ? Typeface.BOLD : Typeface.NORMAL);
			if (isSelected) {
				animateToTab(item);
			}
		}
	}

	@Override
	public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
		this.listener = listener;
	}

	/** 单个标签 */
	private class TabView extends TextView {
		private final int index;

		public TabView(Context context, int index) {
			super(context);
			this.index = index;
			setGravity(Gravity.CENTER);
			setSingleLine(true);
			// Rounds dp to the nearest pixel: at density 1.5, 10dp gives 15 + 0.5 = 15.5, cast to
			// 15, and 8dp gives 12.5, cast to 12.
			final int paddingH = (int) (10 * context.getResources().getDisplayMetrics().density + 0.5f);
			final int paddingV = (int) (8 * context.getResources().getDisplayMetrics().density + 0.5f);
			setPadding(paddingH, paddingV, paddingH, paddingV);
		}

		public int getIndex() {
			return index;
		}
	}
}
