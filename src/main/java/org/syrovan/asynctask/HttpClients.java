/*
 * Two helpers the tasks share. newClient picks the HTTP client class from the settings, with
 * libcurl checked before the thread client and MCHttpClientSE as the default. openInitUrl makes
 * one request to the model's photo or video init URL, when one is set, before a task opens the
 * stream itself.
 */
package org.syrovan.asynctask;

import android.content.Context;

import org.syrovan.config.Camera;
import org.syrovan.config.Config;
import org.syrovan.exception.MCHttpException;
import org.syrovan.httpclient.IHttpClient;
import org.syrovan.httpclient.MCCurlClient;
import org.syrovan.httpclient.MCHttpClientSE;
import org.syrovan.httpclient.MCHttpThread;
import org.syrovan.utils.CloseUtils;
import org.syrovan.utils.Logger;

/**
 * The HTTP client the settings choose, and the init URL a camera model may need before its photo or video
 */
class HttpClients {
	private static final String TAG = HttpClients.class.getSimpleName();

	static IHttpClient newClient(Context context, Camera camera) {
		if (Config.getInstanceUseLibCurl()) {
			return new MCCurlClient(context, camera);
		} else if (Config.getInstanceUseHttpThread()) {
			return new MCHttpThread(context, camera);
		}
		return new MCHttpClientSE(context, camera);
	}

	static void openInitUrl(Context context, Camera camera, boolean video, boolean internet) throws MCHttpException {
		String initUrl = video ? camera.getVideoInitUrl(internet) : camera.getPhotoInitUrl(internet);
		// Null or empty means the model needs no init step, so nothing is sent.
		if (initUrl == null || "".equals(initUrl)) {
			return;
		}
		Logger.debug(TAG, "Initialization Sequence " + initUrl);
		IHttpClient client = newClient(context, camera);
		try {
			// The client is closed even if open throws, and the MCHttpException still reaches the
			// caller.
			client.open(video, internet, true);
		} finally {
			CloseUtils.close(client);
		}
	}
}
