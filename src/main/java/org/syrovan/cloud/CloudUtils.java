/*
 * Declares a class created through a public no-argument constructor.
 */
package org.syrovan.cloud;

import org.syrovan.utils.ActionsUtils;

public class CloudUtils {
	private static final String TAG = ActionsUtils.class.getSimpleName();

	public CloudUtils() {

	}

}
