package org.syrovan.asynctask;

import android.app.Activity;
import android.os.AsyncTask;

import org.syrovan.config.Camera;
import org.syrovan.config.ControlEnum;

public class DoTwoActions extends AsyncTask<Camera, Void, Void> {
	public DoTwoActions(Activity activity, ControlEnum control, ControlEnum start, ControlEnum stop) {
	}

	@Override
	protected Void doInBackground(Camera... cameras) {
		return null;
	}
}
