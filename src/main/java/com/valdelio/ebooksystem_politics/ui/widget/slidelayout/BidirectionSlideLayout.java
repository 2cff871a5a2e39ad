/*
 * Keeps a right-menu flag and shows or hides the layout's last child to match it, doing nothing
 * when there are fewer than two children. Only scrollToRightMenu and scrollToContentFromRightMenu
 * change the flag. initShowRightState makes the menu visible without changing the flag.
 */
package com.valdelio.ebooksystem_politics.ui.widget.slidelayout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Description: 带右侧菜单的布局; 最后一个孩子为右菜单(至少两个孩子时), 仅在右菜单显示时可见
 */
public class BidirectionSlideLayout extends FrameLayout
{
	/** 记录右菜单的状态，true为显示，false为隐藏  */
	private boolean isRightMenuVisible = false;

	public BidirectionSlideLayout(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate()
	{
		super.onFinishInflate();
		// Applies the initial hidden state once the children exist; before inflation finishes,
		// getChildCount is still 0.
		updateRightMenu(isRightMenuVisible);
	}

	/** 右菜单是否正在显示 */
	public boolean isRightLayoutVisible()
	{
		return isRightMenuVisible;
	}

	/** 准备显示右菜单：让右菜单可见 */
	public void initShowRightState()
	{
		// After this, isRightLayoutVisible still returns false until scrollToRightMenu is called.
		updateRightMenu(true);
	}

	/** 显示右菜单 */
	public void scrollToRightMenu()
	{
		isRightMenuVisible = true;
		updateRightMenu(true);
	}

	/** 从右菜单回到内容界面 */
	public void scrollToContentFromRightMenu()
	{
		isRightMenuVisible = false;
		updateRightMenu(false);
	}

	private void updateRightMenu(boolean visible)
	{
		if (getChildCount() >= 2)
		{
			View rightMenu = getChildAt(getChildCount() - 1);
			// GONE rather than INVISIBLE, so the hidden menu takes no space in layout.
			rightMenu.setVisibility(visible ? View.VISIBLE : View.GONE);
		}
	}
}
