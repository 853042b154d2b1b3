package org.syrovan.asynctask;

import android.os.AsyncTask;
import android.widget.ImageView;
import android.widget.TextView;

import org.syrovan.camera.MCActionBar;
import org.syrovan.camera.MCActivityPhoto;
import org.syrovan.camera.MCActivityVideo;
import org.syrovan.camera.MjpegView;
import org.syrovan.config.Camera;

public class DoPhotoImageView extends AsyncTask<Camera, Void, Void> {
	public DoPhotoImageView(MCActivityPhoto activity, ImageView imageView, TextView textView, int width, int height) {
	}

	@Override
	protected Void doInBackground(Camera... cameras) {
		return null;
	}
}
