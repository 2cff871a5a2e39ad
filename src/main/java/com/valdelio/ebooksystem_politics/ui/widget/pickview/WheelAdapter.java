package com.valdelio.ebooksystem_politics.ui.widget.pickview;

/**
 * 此接口表示滚轮的适配器
 * 使用该适配器以提供选择滚轮中的项目
 */
public interface WheelAdapter {
    /**
     * 获取项目数
     *
     * @return the count of wheel items
     */
    int getItemsCount();

    /**
     * 获取指定索引处的项目
     *
     * @param index the item index
     * @return 指定索引处的项目或空
     */
    String getItem(int index);

    /**
     * 获取项目的最大长度(以字符为单位)
     *
     * @return 项目的最大长度或-1(如果没有长度)
     */
    int getMaximumLength();
}
