/*
 * Declares a class built from a list of Camera objects.
 */
package org.syrovan.config;

import java.util.ArrayList;

public class CameraInitUtils {
	private static final String TAG = CameraInitUtils.class.getSimpleName();

	public CameraInitUtils(ArrayList<Camera> cameras) {
	}
}
