/*
 * Drives a native Curl object through its stored pointer: liveCurlInit creates it with the socket
 * timeout from Config and records the pointer, then open, start, stop and close pass that pointer
 * to the matching native call. Each of these checks the pointer against 0 first and otherwise only
 * logs an error, so calling them before a successful init does no native work.
 */
package org.syrovan.live;

import org.syrovan.config.Config;
import org.syrovan.utils.Logger;

public class LiveUtilsCurl extends LiveUtilsBase implements ILiveUtilsCurl {
	private static final String TAG = LiveUtilsCurl.class.getSimpleName();

	public LiveUtilsCurl() {
		super();
		Logger.debug(TAG, "Constructor");
	}

	/**
	 * Returns the pointer read back through getCppObject rather than the raw result of
	 * createCurlObject.
	 */
	private long liveCreateCurlObject(String url, String command, String params, int timeout, int enableVerbose, int enableTraceBuffer) {
		// Create the native Curl object and keep its pointer
		setCppObject(createCurlObject(url, command, params, timeout, enableVerbose, enableTraceBuffer));

		Logger.debug(TAG, "Create Curl Object Pointer=" + getCppObject());
		return getCppObject();
	}

	/**
	 * The timeout is not a parameter; it comes from Config.getInstanceSocketTimeOutMillis. The
	 * method returns 0 when the stored pointer is nonzero and -1 otherwise.
	 */
	public int liveCurlInit(String url, String command, String params, int enableVerbose, int enableTraceBuffer) {
		liveCreateCurlObject(url, command, params, Config.getInstanceSocketTimeOutMillis(), enableVerbose, enableTraceBuffer);
		// returns 0 if the native object was created
		if (getCppObject() != 0)
			return 0;
		else
			Logger.error(TAG, "liveCurlInit object is null");
		return -1;
	}

	@Override
	public void liveCurlOpen() {
		if (getCppObject() != 0)
			openCurl(getCppObject());
		else
			Logger.error(TAG, "liveCurlOpen object is null");
	}

	@Override
	public void liveCurlClose() {
		if (getCppObject() != 0) {
			// closeCurl runs before liveDeleteObject so that the native close still receives a
			// live pointer.
			closeCurl(getCppObject());
			liveDeleteObject();
		} else
			Logger.error(TAG, "liveCurlClose object is null");
	}

	@Override
	public void liveCurlStart() {
		if (getCppObject() != 0)
			startCurl(getCppObject());
		else
			Logger.error(TAG, "liveCurlStart object is null");
	}

	@Override
	public void liveCurlStop() {
		if (getCppObject() != 0)
			stopCurl(getCppObject());
		else {
			Logger.error(TAG, "liveCurlStop object is null");
		}
	}

}
