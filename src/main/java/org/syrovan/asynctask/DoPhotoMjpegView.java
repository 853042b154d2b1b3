/*
 * Opens a photo stream for a camera in the background and hands it to an MjpegView, which reads
 * from it; unlike DoPhotoImageView, no frame is read here. The camera is kept in a field for the
 * UI step. Errors are stored as stack-trace text, because a null stream is the only failure
 * signal. In onPostExecute, the activity's snapshot flag is read and cleared when the activity
 * implements IActivitySnapshot, and is passed to startShow together with the stream.
 */
package org.syrovan.asynctask;

import android.os.AsyncTask;
import android.widget.TextView;

import org.syrovan.camera.IMjpegInputStream;
import org.syrovan.camera.MCActionBar;
import org.syrovan.camera.MCActivityVideo;
import org.syrovan.camera.MjpegInputStream;
import org.syrovan.camera.MjpegView;
import org.syrovan.camera.R;
import org.syrovan.config.Camera;
import org.syrovan.config.Config;
import org.syrovan.utils.Logger;
import org.syrovan.utils.ToastUtils;
import org.syrovan.utils.Utils;

/**
 * Fetches one photo of the camera and shows it in the MjpegView (saved too when a snapshot is asked)
 */
public class DoPhotoMjpegView extends AsyncTask<Camera, Void, IMjpegInputStream> {
	private static final String TAG = DoPhotoMjpegView.class.getSimpleName();
	private final MCActivityVideo activity;
	private final MjpegView mjpegView;
	/**
	 * Set in the background step and read in onPostExecute; null until the task runs.
	 */
	private Camera camera;
	private String errorMessage = "";

	public DoPhotoMjpegView(MCActivityVideo activity, MjpegView mjpegView, TextView textView, MCActionBar actionBar) {
		this.activity = activity;
		this.mjpegView = mjpegView;
	}

	@Override
	protected IMjpegInputStream doInBackground(Camera... cameras) {
		camera = cameras[0];
		boolean internet = Config.getInstanceInternetMode();
		try {
			// The init URL is requested before the stream opens; if it throws, no stream is
			// opened.
			HttpClients.openInitUrl(activity, camera, false, internet);
			return new MjpegInputStream(activity, camera, false, internet);
		} catch (Exception e) {
			Logger.debug(TAG, "new MjpegInputStream :", e);
			errorMessage = Utils.getStacktrace(e);
			return null;
		}
	}

	@Override
	protected void onPostExecute(IMjpegInputStream mjpegInputStream) {
		// the snapshot request is answered, whether the photo came or not
		boolean snapshot = activity instanceof IActivitySnapshot && ((IActivitySnapshot) activity).isTakeSnaphot();
		if (snapshot) {
			((IActivitySnapshot) activity).setTakeSnaphot(false);
		}
		if (mjpegInputStream == null) {
			activity.setErrorMessage(errorMessage);
			activity.displayError();
			return;
		}
		// This task does not close the stream once it is handed to the view.
		mjpegView.startShow(mjpegInputStream, camera, snapshot);
		if (snapshot) {
			ToastUtils.showShort(activity, R.string.phototaken);
		}
	}
}
