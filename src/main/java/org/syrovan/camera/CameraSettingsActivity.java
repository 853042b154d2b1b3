package org.syrovan.camera;

import android.app.Activity;

public class CameraSettingsActivity extends Activity {
}
