/*
 * Abstract video-activity base: MCActivityBase plus the error-handling interface, with no state of
 * its own.
 */
package org.syrovan.camera;

import org.syrovan.asynctask.IActivityErrorHandling;

public abstract class MCActivityVideo extends MCActivityBase implements IActivityErrorHandling {
	final private static String LOG_TAG = MCActivityVideo.class.getSimpleName();

	public MCActivityVideo() {
		super();
	}

}
