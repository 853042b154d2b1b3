package org.syrovan.camera;

import android.app.Activity;

public class CameraModelSettingsActivity extends Activity {
}
