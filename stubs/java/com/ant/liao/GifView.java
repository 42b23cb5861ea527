/*
 * Stand-in for the third-party GifView, which is not served: a view that shows the GIF resource it
 * is given (its first frame), scaled over the view as COVER asks.
 */
package com.ant.liao;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class GifView extends ImageView {

	public enum GifImageType {
		COVER
	}

	public GifView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setGifImage(int resId) {
		setImageResource(resId);
	}

	public void setGifImageType(GifImageType type) {
		setScaleType(ScaleType.CENTER_CROP);
	}
}
