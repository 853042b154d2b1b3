/*
 * Base class with no members beyond a private log tag.
 */
package org.syrovan.onvif;

public class GenericRequest {
	private static final String TAG = GenericRequest.class.getSimpleName();
}
