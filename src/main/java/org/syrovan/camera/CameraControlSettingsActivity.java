package org.syrovan.camera;

import android.app.Activity;

public class CameraControlSettingsActivity extends Activity {
}
