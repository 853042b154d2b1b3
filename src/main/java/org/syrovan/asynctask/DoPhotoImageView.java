/*
 * Runs one camera fetch off the UI thread and shows the result in an ImageView. doInBackground
 * requests the model's photo init URL if it has one, opens a photo stream and reads one JPEG
 * frame. With a snapshot pending, the frame is read whole and saved; otherwise it is decoded with
 * the camera's photo size and the usable width and height given here. onPostExecute clears the
 * activity's snapshot flag, then shows either the error text gathered in the background or the
 * bitmap, with the text overlay fitted to it. The snapshot and errorMessage fields carry state
 * from the background step to the UI step.
 */
package org.syrovan.asynctask;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.widget.ImageView;
import android.widget.TextView;

import org.syrovan.camera.IMjpegInputStream;
import org.syrovan.camera.MCActivityPhoto;
import org.syrovan.camera.MjpegInputStream;
import org.syrovan.camera.R;
import org.syrovan.config.Camera;
import org.syrovan.config.Config;
import org.syrovan.utils.CloseUtils;
import org.syrovan.utils.Logger;
import org.syrovan.utils.PhotosUtils;
import org.syrovan.utils.SurfaceUtils;
import org.syrovan.utils.ToastUtils;
import org.syrovan.utils.Utils;
import org.syrovan.utils.VideoUtils;

/**
 * Fetches one photo of the camera and shows it in the ImageView (saved too when a snapshot is asked)
 */
public class DoPhotoImageView extends AsyncTask<Camera, Void, Bitmap> {
	private static final String TAG = DoPhotoImageView.class.getSimpleName();
	private final MCActivityPhoto activity;
	private final ImageView imageView;
	private final TextView textView;
	/**
	 * Usable size for the scaled read, used only when no snapshot is asked.
	 */
	private final int width;
	private final int height;
	private boolean snapshot;
	private String errorMessage = "";

	public DoPhotoImageView(MCActivityPhoto activity, ImageView imageView, TextView textView, int width, int height) {
		this.activity = activity;
		this.imageView = imageView;
		this.textView = textView;
		this.width = width;
		this.height = height;
	}

	@Override
	protected Bitmap doInBackground(Camera... cameras) {
		Camera camera = cameras[0];
		boolean internet = Config.getInstanceInternetMode();
		IMjpegInputStream mjpegInputStream = null;
		try {
			HttpClients.openInitUrl(activity, camera, false, internet);
			mjpegInputStream = new MjpegInputStream(activity, camera, false, internet);
			// Kept in a field so that onPostExecute, on the UI thread, knows whether to show the
			// photo-taken toast.
			snapshot = activity.isTakeSnaphot();
			if (!snapshot) {
				return mjpegInputStream.readJpegFrame(new BitmapFactory.Options(), camera.getPhotoWidth(), camera.getPhotoHeight(), width, height);
			}
			Bitmap bitmap = mjpegInputStream.readJpegFrame();
			PhotosUtils.savePicture(activity, camera.getName(), bitmap);
			return bitmap;
		} catch (Exception e) {
			Logger.debug(TAG, "new MjpegInputStream :", e);
			// A null bitmap is the only failure signal, so the text has to travel in this field.
			errorMessage = Utils.getStacktrace(e);
			return null;
		} finally {
			// Runs after either return and after a failure, so the stream is closed once the frame
			// has been read.
			CloseUtils.close(mjpegInputStream);
		}
	}

	@Override
	protected void onPostExecute(Bitmap bitmap) {
		// Cleared before the result is checked, so the pending request is dropped whether or not
		// the photo came.
		activity.setTakeSnaphot(false);
		if (bitmap == null) {
			activity.setErrorMessage(errorMessage);
			activity.displayError();
			return;
		}
		// The drawing area is the ImageView's layout size, not its measured size.
		Rect screen = new Rect(0, 0, imageView.getLayoutParams().width, imageView.getLayoutParams().height);
		SurfaceUtils.displayBitmapInImageView(activity, imageView, screen, bitmap, false);
		VideoUtils.resizeAndPositionTextView(textView, imageView);
		if (snapshot) {
			ToastUtils.showShort(activity, R.string.phototaken);
		}
	}
}
