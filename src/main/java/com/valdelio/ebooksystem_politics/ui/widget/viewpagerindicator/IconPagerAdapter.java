package com.valdelio.ebooksystem_politics.ui.widget.viewpagerindicator;

/**
 * Supplies an icon resource id for each page index, alongside the page count.
 */
public interface IconPagerAdapter {
    /**
     * Get icon representing the page at <code>index</code> in the adapter.<br>
     * 获得适配器中index位置图片id
     * @param index
     */
    int getIconResId(int index);
    
    /**
     * Get the number of pages in the adapter.<br>
     * 获取适配器中页数
     */
    int getCount();
}
