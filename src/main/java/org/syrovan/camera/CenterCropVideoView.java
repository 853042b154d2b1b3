/*
 * A VideoView whose onMeasure takes the size its measure specs allow, without regard to the
 * video's own size or aspect ratio, so the picture fills the layout box instead of being
 * letterboxed.
 */
package org.syrovan.camera;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

/**
 * VideoView that fills the size its layout gives it (centre-crop) instead of letterboxing
 */
public class CenterCropVideoView extends VideoView {

	public CenterCropVideoView(Context context) {
		super(context);
	}

	public CenterCropVideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CenterCropVideoView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// getDefaultSize with 0 returns the spec size for EXACTLY and AT_MOST, and 0 when the spec
		// is UNSPECIFIED.
		setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), getDefaultSize(0, heightMeasureSpec));
	}
}
