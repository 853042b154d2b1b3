/*
 * Subclass of the platform MediaController that adds no behaviour. Each constructor only passes
 * its arguments to the matching superclass constructor.
 */
package org.syrovan.camera;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.MediaController;

public class MCMediaController extends MediaController {

	public MCMediaController(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public MCMediaController(Context context, boolean useFastForward) {
		super(context, useFastForward);
	}

	public MCMediaController(Context context) {
		super(context);
	}

}
