/*
 * Builds alpha animations that fade fully in (0 to 1) or fully out (1 to 0) over a duration given
 * in milliseconds; each call returns a new Animation.
 */
package com.valdelio.ebooksystem_politics.utils;

import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

/**
 * 动画工具: 淡入淡出
 */
public class AnimationUtil {

	/** 淡入动画 */
	public static Animation createFadeInAnimation(int durationMillis) {
		Animation animation = new AlphaAnimation(0.0f, 1.0f);
		animation.setDuration(durationMillis);
		return animation;
	}

	/** 淡出动画 */
	public static Animation createFadeoutAnimation(int durationMillis) {
		Animation animation = new AlphaAnimation(1.0f, 0.0f);
		animation.setDuration(durationMillis);
		return animation;
	}
}
