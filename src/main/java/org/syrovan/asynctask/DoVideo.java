package org.syrovan.asynctask;

import android.os.AsyncTask;
import android.widget.ImageView;
import android.widget.TextView;

import org.syrovan.camera.MCActionBar;
import org.syrovan.camera.MCActivityPhoto;
import org.syrovan.camera.MCActivityVideo;
import org.syrovan.camera.MjpegView;
import org.syrovan.config.Camera;

public class DoVideo extends AsyncTask<Camera, Void, Void> {
	public DoVideo(MCActivityVideo activity, MjpegView mjpegView, TextView textView, MCActionBar actionBar) {
	}

	@Override
	protected Void doInBackground(Camera... cameras) {
		return null;
	}
}
