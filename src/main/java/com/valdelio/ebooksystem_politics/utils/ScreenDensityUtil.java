/*
 * Converts dp to pixels by multiplying by the display density and rounding to nearest: 3dp at
 * density 1.5 gives 4.5 + 0.5 = 5.
 */
package com.valdelio.ebooksystem_politics.utils;

import android.content.Context;

/**
 * 屏幕密度换算工具
 */
public class ScreenDensityUtil {

	/** dp转换为px */
	public static int dip2px(Context context, float dpValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dpValue * scale + 0.5f);
	}
}
