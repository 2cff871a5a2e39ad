package com.valdelio.ebooksystem_politics.ui.widget.pickview;

/**
 * 滚轮的滚动监听器
 */
public interface OnWheelScrollListener {
    /**
     * 滚动开始
     *
     * @param wheel the wheel view
     */
    void onScrollingStarted(WheelView wheel);

    /**
     * 滚动结束
     *
     * @param wheel the wheel view
     */
    void onScrollingFinished(WheelView wheel);
}
