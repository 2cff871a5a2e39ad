/*
 * A VideoView subclass that only adds two public int fields, WIDTH and HEIGHT, for callers to set.
 */
package com.valdelio.ebooksystem_politics.ui.mediaplay;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

public class CustomVideoView extends VideoView{
	public int WIDTH;
    public int HEIGHT;
	public CustomVideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
