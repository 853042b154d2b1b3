/*
 * Checks the PTZ buttons of MjpegActivity, with libcurl off, against an HTTP camera stub started
 * for each test, going by the stub's ordered request log. start adds the given cameras in order
 * and opens the activity without firing any surface callbacks. A touch down and up drives the move
 * and stop requests, plain clicks go through the HTTP thread, and a custom control shows that
 * button visibility follows the moves a control defines.
 */
package org.syrovan.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.syrovan.HttpCameraStub;
import org.syrovan.TestSupport;
import org.syrovan.config.Camera;
import org.syrovan.config.CameraControl;
import org.syrovan.config.CameraControlList;
import org.syrovan.config.CameraControlMove;
import org.syrovan.config.CameraControlURL;
import org.syrovan.config.CameraList;
import org.syrovan.config.CameraModelList;
import org.syrovan.config.Config;

/** PTZ buttons of the main screen against the HTTP camera stand-in's log (DoTwoActions). */
@RunWith(RobolectricTestRunner.class)
public class MjpegActivityPtzTest {

	/**
	 * The ten PTZ buttons checked; with the NO_CONTROL camera each of them must be invisible.
	 */
	private static final int[] PTZ_BUTTONS = {R.id.homeward, R.id.upward, R.id.downward, R.id.backward, R.id.forward,
			R.id.power, R.id.zoomin, R.id.zoomout, R.id.focusfar, R.id.focusnear};

	private HttpCameraStub stub;
	private ActivityController<MjpegActivity> controller;

	@Before
	public void setUp() throws Exception {
		TestSupport.resetConfiguration();
		Config.setInstanceUseLibCurl(false);
		stub = HttpCameraStub.start("admin", "secret");
	}

	@After
	public void tearDown() {
		// Each test calls start, so controller is set by the time tearDown runs.
		controller.pause().stop();
		stub.close();
	}

	private Camera camera(String name, String model, String control, String password) {
		return new Camera(name, model, control, "127.0.0.1", stub.getPort(), "", 0, "admin", password);
	}

	private MjpegActivity start(Camera... cameras) {
		for (Camera camera : cameras) {
			CameraList.getInstanceAddCamera(camera);
		}
		controller = Robolectric.buildActivity(MjpegActivity.class).setup().visible();
		shadowOf(Looper.getMainLooper()).idle();
		return controller.get();
	}

	@Test
	public void pressAndReleaseUpwardMovesThenStopsAFoscamHdCamera() throws Exception {
		View upward = start(camera("ptz", CameraModelList.FOSCAM720, CameraControlList.FOSCAM_HD_PTZ, "secret")).findViewById(R.id.upward);
		assertEquals(View.VISIBLE, upward.getVisibility());
		TestSupport.touch(upward, MotionEvent.ACTION_DOWN);
		// The move is awaited before the release, and the indexOf check below then requires the
		// move to be logged ahead of the stop.
		String move = stub.waitForLog("control 200 /cgi-bin/CGIProxy.fcgi?cmd=ptzMoveUp&usr=admin&pwd=secret", 20000);
		TestSupport.touch(upward, MotionEvent.ACTION_UP);
		String stop = stub.waitForLog("control 200 /cgi-bin/CGIProxy.fcgi?cmd=ptzStopRun&usr=admin&pwd=secret", 20000);
		List<String> log = stub.getLog();
		assertTrue(log.toString(), log.indexOf(move) >= 0 && log.indexOf(move) < log.indexOf(stop));
	}

	@Test
	public void clicksSendBasicAuthToAHedenHdCameraThroughTheHttpThreadAndNothingForAnEmptyStopUrl() throws Exception {
		// Clicks go through the HTTP thread with SleepOnMove set to 10; the log must then hold
		// exactly home, up and stop, so home adds no stop request of its own.
		Config.setInstanceUseHttpThread(true);
		Config.setInstanceSleepOnMove(10);
		MjpegActivity activity = start(camera("ptz", CameraModelList.HEDEN720, CameraControlList.HEDEN_HD_PTZ, "secret"));
		activity.findViewById(R.id.homeward).performClick();
		activity.findViewById(R.id.upward).performClick();
		// act=stop is the last request expected, so once it is logged the whole sequence is there.
		assertNotNull(stub.waitForLog("act=stop", 20000));
		String path = "control 200 /web/cgi-bin/hi3510/ptzctrl.cgi?-step=0&-act=";
		String auth = "&-speed=45 auth=admin:secret";
		assertEquals(List.of(path + "home" + auth, path + "up" + auth, path + "stop" + auth), stub.getLog());
	}

	@Test
	public void aRefusedCommandShowsItsError() throws Exception {
		MjpegActivity activity = start(camera("ptz", CameraModelList.FOSCAM576, CameraControlList.FOSCAM_LR_PTZ, "wrong"));
		// Only the press is sent; the refused move request is logged with 401, and that code must
		// show in the text view.
		TestSupport.touch(activity.findViewById(R.id.downward), MotionEvent.ACTION_DOWN);
		TextView text = activity.findViewById(R.id.textView);
		TestSupport.waitUntil("the error text", 20000, () -> text.getText().toString().contains("401"));
		assertNotNull(stub.waitForLog("control 401 /decoder_control.cgi?user=admin&pwd=wrong&command=2&onestep=0", 20000));
	}

	@Test
	public void buttonsFollowTheCommandsOfTheControl() throws Exception {
		// A control that defines only a down move, built from the Foscam HD down start and stop
		// URLs and registered as DOWN_ONLY.
		CameraControlMove move = new CameraControlMove();
		move.setCameraDown(new CameraControlURL(CameraControlList.FOSCAM_HD_DOWN_START, CameraControlList.FOSCAM_HD_DOWN_STOP));
		CameraControl downOnly = new CameraControl("DOWN_ONLY", "down only");
		downOnly.setCameraMove(move);
		CameraControlList.getInstanceAddControl(downOnly);
		MjpegActivity activity = start(camera("fixed", CameraModelList.FOSCAM720, CameraControlList.NO_CONTROL, "secret"),
				camera("tilt", CameraModelList.FOSCAM720, "DOWN_ONLY", "secret"));
		// The first camera, fixed, has no control, so each listed button starts invisible.
		for (int id : PTZ_BUTTONS) {
			assertEquals(View.INVISIBLE, activity.findViewById(id).getVisibility());
		}
		// button02 switches to the second camera, tilt: downward appears, while homeward, which
		// DOWN_ONLY does not define, stays hidden.
		activity.findViewById(R.id.button02).performClick();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.downward).getVisibility());
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.homeward).getVisibility());
	}
}
