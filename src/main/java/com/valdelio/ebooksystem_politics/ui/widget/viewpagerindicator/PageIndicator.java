package com.valdelio.ebooksystem_politics.ui.widget.viewpagerindicator;

import android.support.v4.view.ViewPager;

/**
 * A PageIndicator is responsible to show an visual indicator on the total views
 * number and the current visible view.
 *
 */
public interface PageIndicator extends ViewPager.OnPageChangeListener {
    /**
     * Bind the indicator to a ViewPager.<br>
     * 将指示器与ViewPager绑定
     * @param view
     */
    void setViewPager(ViewPager view) ;
    /**
     * Bind the indicator to a ViewPager.<br>
     * 将指示器与ViewPager绑定
     * @param view
     * @param initialPosition
     */
    void setViewPager(ViewPager view, int initialPosition);

    /**
     * <p>Set the current page of both the ViewPager and indicator.</p>
     *
     * <p>This <strong>must</strong> be used if you need to set the page before
     * the views are drawn on screen (e.g., default start page).</p>
     *
     * @param item
     */
    void setCurrentItem(int item);
    
    /**
     * Set a page change listener which will receive forwarded events.<br>
     * 注册监听器，当页面发生改变时改变指示器状态
     * @param listener
     */
    void setOnPageChangeListener(ViewPager.OnPageChangeListener listener);

    /**
     * Notify the indicator that the fragment list has changed.<br>
     * 当设置了新的Adapter或者进行了数据更新时候对指示器进行更新
     */
    void notifyDataSetChanged();
}
