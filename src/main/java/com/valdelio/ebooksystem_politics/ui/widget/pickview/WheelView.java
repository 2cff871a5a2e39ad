/*
 * A bare View subclass with the two standard constructors; it adds no drawing or behaviour of its
 * own.
 */
package com.valdelio.ebooksystem_politics.ui.widget.pickview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * 滚轮视图(仅作为滚轮监听器的参数类型)
 */
public class WheelView extends View {

	public WheelView(Context context) {
		super(context);
	}

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
