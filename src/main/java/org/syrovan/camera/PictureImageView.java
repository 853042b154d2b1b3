/*
 * An ImageView subclass that keeps all of ImageView's drawing and only logs a debug message each
 * time the view is attached to or detached from a window.
 */
package org.syrovan.camera;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import org.syrovan.utils.Logger;

public class PictureImageView extends ImageView {
	/**
	 * Tag passed to Logger, taken from the runtime class name so log lines match the class.
	 */
	private final static String TAG = PictureImageView.class.getSimpleName();

    public PictureImageView(Context context) {
        super(context);
    }

    public PictureImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PictureImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * This four-argument ImageView constructor only exists from Android API level 21.
     */
    public PictureImageView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onAttachedToWindow() {
        // The superclass call stays mandatory, since Android raises an error when an
        // onAttachedToWindow override skips it.
        super.onAttachedToWindow();
        Logger.debug(TAG, "onAttachedToWindow");
    }
    
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        Logger.debug(TAG, "onDetachedFromWindow");
    }
}
