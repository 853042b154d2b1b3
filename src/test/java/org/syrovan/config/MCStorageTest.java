/*
 * Checks that configuration survives MjpegActivity's save and load buttons and a restart. Each
 * test starts from a reset configuration. The first builds its own model, control and camera with
 * most fields set, snapshots the camera with dump(), saves, overwrites the in-memory values, loads
 * and compares the snapshot and settings. The second presses back on a running screen, resets
 * memory as a new process would, and expects the restarted screen in the SAFE state on the same
 * camera. The third loads with no saved file and expects all three lists empty.
 */
package org.syrovan.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.ServerSocket;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.syrovan.TestSupport;
import org.syrovan.camera.MjpegActivity;
import org.syrovan.camera.R;

@RunWith(RobolectricTestRunner.class)
public class MCStorageTest {

	@Before
	public void setUp() throws Exception {
		TestSupport.resetConfiguration();
	}

	/**
	 * Idling the main looper lets queued startup work finish before a test acts.
	 */
	private MjpegActivity start() {
		MjpegActivity activity = Robolectric.buildActivity(MjpegActivity.class).setup().visible().get();
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	// Every instance field, down through the model, the control and their URLs
	private static String dump(Object o) throws Exception {
		// Recursion stops at null and at objects outside the config package, printed with
		// String.valueOf, so a field lost or changed by reloading alters the string.
		if (o == null || o.getClass().getPackage() != Camera.class.getPackage()) {
			return String.valueOf(o);
		}
		StringBuilder sb = new StringBuilder(o.getClass().getSimpleName()).append('{');
		for (Field f : o.getClass().getDeclaredFields()) {
			// Static fields belong to the class, not to the object being saved, so they are left
			// out.
			if (!Modifier.isStatic(f.getModifiers())) {
				f.setAccessible(true);
				sb.append(f.getName()).append('=').append(dump(f.get(o))).append(' ');
			}
		}
		return sb.append('}').toString();
	}

	// A port nobody listens on: a camera started there cannot reach anything
	private static int closedPort() throws Exception {
		// Binding to port 0 gets a free port from the system; the socket closes on return, leaving
		// that port unused.
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	@Test
	public void loadconfigFindsTheSavedCameraAndSetting() throws Exception {
		CameraModelList.getInstanceAddModel(new CameraModel("yard", "own model", "http://{host}:{port}/init.cgi", "http://{host}:{port}/snap.jpg",
				1280, 720, "", "rtsp://{user}:{password}@{host}:{port}/11", 640, 352, true));
		CameraControl control = new CameraControl("yardptz", "own control");
		control.setCameraReboot(new CameraControlURL("http://{host}:{port}/reboot.cgi", ""));
		CameraControlMove move = new CameraControlMove();
		move.setCameraUp(new CameraControlURL("http://{host}:{port}/ptz.cgi?up", "http://{host}:{port}/ptz.cgi?stop"));
		control.setCameraMove(move);
		CameraControlList.getInstanceAddControl(control);
		Camera camera = new Camera("yard", "yard", "yardptz", "127.0.0.1", 8081, "yard.example", 18081, "admin", "secret", true);
		camera.setDescription("by the gate");
		camera.setIntranetControlPort(8082);
		camera.setInternetControlPort(18082);
		camera.setUseVideoView(true);
		camera.setUseLiveView(true);
		camera.setUseVideoConversion(true);
		camera.setEnableAudio(true);
		CameraList.getInstanceCameraList().add(camera);
		// The snapshot is taken before saving, so the later comparison is against the state before
		// the round trip.
		String saved = dump(camera);
		Config.setInstanceSocketTimeOutMillis(4321);
		Config.setInstanceDebugLevel(3);

		MjpegActivity activity = start();
		activity.onClickId(R.id.saveconfig);
		// Values are spoiled after saving so the assertions pass only if loadconfig restores them
		// from the file.
		Config.setInstanceSocketTimeOutMillis(1);
		Config.setInstanceDebugLevel(0);
		CameraList.getInstanceCameraList().clear();
		activity.onClickId(R.id.loadconfig);

		assertEquals(1, CameraList.getCount());
		assertEquals(saved, dump(CameraList.getCameraByNum(0)));
		// Reset and Down were never set, so after loading they must still be null rather than
		// empty entries.
		assertNull(CameraList.getCameraByNum(0).getCameraControl().getCameraReset());
		assertNull(CameraList.getCameraByNum(0).getCameraControl().getCameraMove().getCameraDown());
		assertEquals(Integer.valueOf(4321), Config.getInstanceSocketTimeOutMillis());
		assertEquals(Integer.valueOf(3), Config.getDebugLevel());
		assertEquals("Y", ((android.widget.Button) activity.findViewById(R.id.button01)).getText().toString());
	}

	@Test
	public void savedSafeStateStartsTheCurrentCamera() throws Exception {
		// The camera points at a closed port, so starting it reaches nothing.
		CameraList.getInstanceAddCamera(new Camera("porch", CameraModelList.HEDEN576, CameraControlList.NO_CONTROL, "127.0.0.1", closedPort(), "", 0, "admin", "pw"));
		start().onBackPressed();

		// A new process: nothing in memory, the saved file only
		TestSupport.resetConfiguration();
		MjpegActivity activity = start();
		assertEquals("SAFE", Config.getInstanceState());
		assertEquals("porch", activity.getActionBar().getTitle().toString());
	}

	@Test
	public void loadconfigWithoutSavedFileGivesEmptyLists() {
		CameraList.getInstanceAddCamera(new Camera("porch", CameraModelList.HEDEN576, CameraControlList.NO_CONTROL, "127.0.0.1", 80, "", 0, "admin", "pw"));
		MjpegActivity activity = start();
		assertEquals(1, CameraList.getCount());
		activity.onClickId(R.id.loadconfig);
		assertEquals(0, CameraList.getCount());
		assertEquals(0, CameraModelList.getCount());
		assertEquals(0, CameraControlList.getCount());
		// With no cameras loaded, the first camera button is hidden.
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.button01).getVisibility());
	}
}
