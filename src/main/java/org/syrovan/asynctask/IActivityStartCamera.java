package org.syrovan.asynctask;

import org.syrovan.config.Camera;
import org.syrovan.utils.PositionLineColumn;

/**
 * Activity that starts a camera
 */
public interface IActivityStartCamera {
	/**
	 * Called on the activity with the camera and the rightOrBottom position to show it at.
	 */
	boolean startCamera(Camera camera, PositionLineColumn rightOrBottom);
}
