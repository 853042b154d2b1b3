/*
 * Opens a video MJPEG stream for a camera in the background and starts playback in an MjpegView on
 * the UI thread. The model's video init URL, if any, is requested first. A null stream signals
 * failure: the activity shows the stored stack trace and, if it has start and stop buttons, has
 * them reset. A stream that arrives after the activity began finishing is closed instead of
 * played.
 */
package org.syrovan.asynctask;

import android.os.AsyncTask;
import android.widget.TextView;

import org.syrovan.camera.IMjpegInputStream;
import org.syrovan.camera.MCActionBar;
import org.syrovan.camera.MCActivityVideo;
import org.syrovan.camera.MjpegInputStream;
import org.syrovan.camera.MjpegView;
import org.syrovan.config.Camera;
import org.syrovan.config.Config;
import org.syrovan.utils.CloseUtils;
import org.syrovan.utils.Logger;
import org.syrovan.utils.Utils;

/**
 * Opens the MJPEG stream of the camera and plays it in the MjpegView
 */
public class DoVideo extends AsyncTask<Camera, Void, IMjpegInputStream> {
	private static final String TAG = DoVideo.class.getSimpleName();
	private final MCActivityVideo activity;
	private final MjpegView mjpegView;
	/**
	 * Written in doInBackground and read in onPostExecute for startPlay.
	 */
	private Camera camera;
	private String errorMessage = "";

	public DoVideo(MCActivityVideo activity, MjpegView mjpegView, TextView textView, MCActionBar actionBar) {
		this.activity = activity;
		this.mjpegView = mjpegView;
	}

	@Override
	protected IMjpegInputStream doInBackground(Camera... cameras) {
		camera = cameras[0];
		boolean internet = Config.getInstanceInternetMode();
		try {
			HttpClients.openInitUrl(activity, camera, true, internet);
			return new MjpegInputStream(activity, camera, true, internet);
		} catch (Exception e) {
			Logger.debug(TAG, "new MjpegInputStream :", e);
			errorMessage = Utils.getStacktrace(e);
			return null;
		}
	}

	@Override
	protected void onPostExecute(IMjpegInputStream mjpegInputStream) {
		if (mjpegInputStream == null) {
			activity.setErrorMessage(errorMessage);
			activity.displayError();
			// Start enabled and stop disabled, so playback can be started again.
			if (activity instanceof IActivityEnableStartStop) {
				((IActivityEnableStartStop) activity).enableStartStopButtons(true, false);
			}
			return;
		}
		// The activity may be closing by the time the stream opens; closing it here leaves no open
		// connection without a view to read it.
		if (activity.isFinishing()) {
			CloseUtils.close(mjpegInputStream);
			return;
		}
		// From here the view holds the stream.
		mjpegView.startPlay(mjpegInputStream, camera);
	}
}
