/*
 * Drives the main camera screen under Robolectric and checks what it shows for a given camera
 * list. With no camera it opens a dialog that offers a network search. With two cameras it labels
 * one button per camera with the name's initial and hides the third button. Its spinner lists the
 * cameras after one leading entry, and the first button row sits below the action bar. Any camera
 * a test needs must be added after setUp and before start builds the activity.
 */
package org.syrovan.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Typeface;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.Spinner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.syrovan.TestSupport;
import org.syrovan.config.Camera;
import org.syrovan.config.CameraControlList;
import org.syrovan.config.CameraList;
import org.syrovan.config.CameraModelList;

@RunWith(RobolectricTestRunner.class)
public class MjpegActivityTest {

	@Before
	public void setUp() throws Exception {
		// Runs before each test, so the cameras a test adds are the only ones beyond what
		// TestSupport sets up.
		TestSupport.resetConfiguration();
	}

	private MjpegActivity start() {
		ActivityController<MjpegActivity> controller = Robolectric.buildActivity(MjpegActivity.class).setup().visible();
		// Runs the tasks the activity posted while being set up, so dialogs and button labels are
		// in place before any assertion reads them.
		shadowOf(Looper.getMainLooper()).idle();
		return controller.get();
	}

	@Test
	public void withoutCamerasAsksToSearch() {
		start();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(dialog);
		assertEquals("Search cameras", shadowOf(dialog).getTitle().toString());
		assertEquals("No camera configured. Search the network now?", shadowOf(dialog).getMessage().toString());
	}

	@Test
	public void showsOneButtonPerCamera() {
		CameraList.getInstanceAddCamera(new Camera("garden", CameraModelList.HEDEN576, CameraControlList.NO_CONTROL, "127.0.0.1", 8080, "", 0, "admin", "pw"));
		CameraList.getInstanceAddCamera(new Camera("porch", CameraModelList.HEDENRTSP13, CameraControlList.NO_CONTROL, "127.0.0.1", 8554, "", 0, "admin", "pw"));
		MjpegActivity activity = start();
		Button first = activity.findViewById(R.id.button01);
		Button second = activity.findViewById(R.id.button02);
		assertEquals("G", first.getText().toString());
		assertEquals(View.VISIBLE, first.getVisibility());
		assertEquals("P", second.getText().toString());
		// Only the second camera, of model HEDENRTSP13, has its button style asserted, and it must
		// be italic.
		assertEquals(Typeface.ITALIC, second.getTypeface().getStyle());
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.button03).getVisibility());
		Spinner cameras = activity.findViewById(R.id.cameras);
		// Three entries for two cameras, with "porch" at position 2, so the camera names follow
		// one leading item at position 0.
		assertEquals(3, cameras.getCount());
		assertEquals("porch", cameras.getItemAtPosition(2));

		// the first row lies below the action bar
		View actionBar = activity.getWindow().getDecorView().findViewById(activity.getResources().getIdentifier("action_bar_container", "id", "android"));
		// Both arrays receive window coordinates as {x, y}; only index 1, the vertical one, is
		// compared.
		int[] bar = new int[2];
		int[] start = new int[2];
		actionBar.getLocationInWindow(bar);
		activity.findViewById(R.id.buttonstart).getLocationInWindow(start);
		// The top of buttonstart must be at or below the bar's top plus its height, and the
		// failure message shows both values.
		assertTrue(start[1] + " < " + (bar[1] + actionBar.getHeight()), start[1] >= bar[1] + actionBar.getHeight());
	}
}
