package org.syrovan.camera;

import android.app.Activity;

public class AboutActivity extends Activity {
}
