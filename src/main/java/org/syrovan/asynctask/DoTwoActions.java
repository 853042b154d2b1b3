/*
 * Sends one camera control command as up to two HTTP requests in the background, a start and a
 * stop, each through its own client from HttpClients. When both are given, the stop follows the
 * start after the configured move sleep. The result is true only if every request tried succeeded.
 * On failure, the last stack trace is shown by the activity if it implements
 * IActivityErrorHandling.
 */
package org.syrovan.asynctask;

import android.app.Activity;
import android.os.AsyncTask;

import org.syrovan.config.Camera;
import org.syrovan.config.Config;
import org.syrovan.config.ControlEnum;
import org.syrovan.httpclient.IHttpClient;
import org.syrovan.utils.CloseUtils;
import org.syrovan.utils.Logger;
import org.syrovan.utils.Utils;

/**
 * Sends the START and/or the STOP URL of a camera control (pan, tilt, zoom, focus, home, reboot)
 */
public class DoTwoActions extends AsyncTask<Camera, Void, Boolean> {
	private static final String TAG = DoTwoActions.class.getSimpleName();
	private final Activity activity;
	private final ControlEnum control;
	private final ControlEnum start;
	private final ControlEnum stop;
	private String errorMessage = "";

	public DoTwoActions(Activity activity, ControlEnum control, ControlEnum start, ControlEnum stop) {
		this.activity = activity;
		this.control = control;
		this.start = start;
		this.stop = stop;
	}

	@Override
	protected Boolean doInBackground(Camera... cameras) {
		// With both start and stop null, nothing is sent and the result stays true.
		boolean sent = true;
		if (start != null) {
			sent = send(cameras[0], start);
		}
		if (start != null && stop != null) {
			Utils.sleep(Config.getInstanceSleepOnMove());
		}
		if (stop != null) {
			// send is evaluated before the &&, so the stop is still sent after a failed start;
			// e.g. a failed start and a sent stop give false.
			sent = send(cameras[0], stop) && sent;
		}
		return sent;
	}

	private boolean send(Camera camera, ControlEnum startOrStop) {
		IHttpClient client = null;
		try {
			client = HttpClients.newClient(activity, camera);
			client.sendCommand(false, Config.getInstanceInternetMode(), control, startOrStop);
			return true;
		} catch (Exception e) {
			Logger.debug(TAG, "sendCommand " + control + " " + startOrStop + " :", e);
			// When both requests fail, the stop's trace overwrites the start's.
			errorMessage = Utils.getStacktrace(e);
			return false;
		} finally {
			CloseUtils.close(client);
		}
	}

	@Override
	protected void onPostExecute(Boolean sent) {
		// An activity without IActivityErrorHandling gets no message on failure.
		if (!sent && activity instanceof IActivityErrorHandling) {
			((IActivityErrorHandling) activity).setErrorMessage(errorMessage);
			((IActivityErrorHandling) activity).displayError();
		}
	}
}
