/*
 * Runs MjpegActivity with libcurl as its HTTP client against an HTTP camera stub started fresh for
 * each test, with a password full of URL separators. start checks that the reset configuration
 * keeps libcurl on, adds one camera, opens the activity and fires the MjpegView surface callbacks
 * by hand at 640x480. The tests then click buttons or send touches and poll the stub's request
 * log, the saved photos, the text view or the number of live curl threads.
 */
package org.syrovan.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import java.net.ServerSocket;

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
import org.syrovan.config.CameraControlList;
import org.syrovan.config.CameraList;
import org.syrovan.config.CameraModelList;
import org.syrovan.config.Config;

/** Main screen with the default HTTP client, libcurl (MCCurlClient and the curl natives), against the HTTP camera stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MjpegActivityCurlTest {

	/**
	 * Holds @, / and :, which separate the parts of a URL; the log checks expect it back unchanged
	 * both in query strings and in the basic-auth user:password.
	 */
	private static final String PASSWORD = "p@s/s:1";

	private HttpCameraStub stub;
	private ActivityController<MjpegActivity> controller;

	@Before
	public void setUp() throws Exception {
		TestSupport.resetConfiguration();
		stub = HttpCameraStub.start("admin", PASSWORD);
	}

	@After
	public void tearDown() {
		if (controller != null) {
			controller.pause().stop();
		}
		stub.close();
	}

	private MjpegActivity start(String model, String control, int port) {
		// libcurl is on after resetConfiguration; the assertion keeps a test from running on the
		// other client without notice.
		assertTrue(Config.getInstanceUseLibCurl());
		CameraList.getInstanceAddCamera(new Camera("cam", model, control, "127.0.0.1", port, "", 0, "admin", PASSWORD));
		controller = Robolectric.buildActivity(MjpegActivity.class).setup().visible();
		shadowOf(Looper.getMainLooper()).idle();
		MjpegView view = controller.get().findViewById(R.id.mjpegView);
		// The surface callbacks are called directly, with the 640x480 size that the photo checks
		// expect.
		view.surfaceCreated(view.getHolder());
		view.surfaceChanged(view.getHolder(), 0, 640, 480);
		return controller.get();
	}

	/** The curl transfers running: each one lives in an MCCurlClient thread until startCurl returns. */
	private static long curlTransfers() {
		// isAlive is checked too, so a thread that has already ended is not counted.
		return Thread.getAllStackTraces().keySet().stream().filter(t -> t.isAlive() && "MCCurlClient".equals(t.getName())).count();
	}

	@Test
	public void photoModeTakesThePhotoThroughCurl() throws Exception {
		MjpegActivity activity = start(CameraModelList.HEDEN576, CameraControlList.NO_CONTROL, stub.getPort());
		activity.onClickId(R.id.takephoto);
		TestSupport.waitUntil("the saved photo", 20000, () -> TestSupport.savedPhoto("cam", 0) != null);
		Bitmap photo = TestSupport.savedPhoto("cam", 0);
		assertEquals(640, photo.getWidth());
		assertEquals(480, photo.getHeight());
		// Each stub log line reads kind, status, path and query; the password must arrive in
		// loginpas exactly as configured.
		assertNotNull(stub.waitForLog("photo 200 /snapshot.cgi?loginuse=admin&loginpas=" + PASSWORD, 20000));
	}

	private MjpegActivity startVideo() throws Exception {
		MjpegActivity activity = start(CameraModelList.HEDEN576, CameraControlList.NO_CONTROL, stub.getPort());
		((CheckBox) activity.findViewById(R.id.videoMode)).setChecked(true);
		activity.findViewById(R.id.buttonstart).performClick();
		MjpegView view = activity.findViewById(R.id.mjpegView);
		TestSupport.waitUntil("the stream", 20000, view::isActive);
		return activity;
	}

	@Test
	public void videoModeShowsTheFramesOfTheStreamThroughCurl() throws Exception {
		MjpegActivity activity = startVideo();
		activity.onClickId(R.id.takephoto);
		TestSupport.waitUntil("a frame saved", 20000, () -> TestSupport.savedPhoto("cam", 0) != null);
		assertEquals(640, TestSupport.savedPhoto("cam", 0).getWidth());
		assertNotNull(stub.waitForLog("video 200 /videostream.cgi?loginuse=admin&loginpas=" + PASSWORD, 20000));
	}

	@Test
	public void theStreamOutlivesTheCurlTimeoutAndStopEndsItWithinASecond() throws Exception {
		MjpegActivity activity = startVideo();
		// Sleeps one second past the socket timeout: a single transfer still alive then shows that
		// the timeout does not end an open stream.
		Thread.sleep(Config.getInstanceSocketTimeOutMillis() + 1000);
		assertEquals(1, curlTransfers());
		long start = System.currentTimeMillis();
		// The count read right after the click must be zero, and the click must return within a
		// second.
		activity.findViewById(R.id.buttonstop).performClick();
		assertEquals(0, curlTransfers());
		assertTrue(System.currentTimeMillis() - start < 1000);
	}

	@Test
	public void ptzPressSendsTheUrlCredentialsAsBasicAuthThroughCurl() throws Exception {
		// A press and release of upward must give a move request and then a stop request, each
		// carrying the camera's user and password as basic auth.
		View upward = start(CameraModelList.HEDEN720, CameraControlList.HEDEN_HD_PTZ, stub.getPort()).findViewById(R.id.upward);
		TestSupport.touch(upward, MotionEvent.ACTION_DOWN);
		TestSupport.touch(upward, MotionEvent.ACTION_UP);
		String path = "control 200 /web/cgi-bin/hi3510/ptzctrl.cgi?-step=0&-act=";
		String auth = "&-speed=45 auth=admin:" + PASSWORD;
		assertNotNull(stub.waitForLog(path + "up" + auth, 20000));
		assertNotNull(stub.waitForLog(path + "stop" + auth, 20000));
	}

	@Test
	public void aCameraOnAClosedPortShowsTheConnectionError() throws Exception {
		int port;
		// Takes a port the system hands out and closes it again, so nothing is expected to listen
		// there when the camera connects.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		MjpegActivity activity = start(CameraModelList.HEDEN576, CameraControlList.NO_CONTROL, port);
		activity.findViewById(R.id.buttonstart).performClick();
		TextView text = activity.findViewById(R.id.textView);
		TestSupport.waitUntil("the error text", 20000, () -> text.getText().toString().contains("port " + port));
		// The error text names the host and the port, and buttonstart is enabled again so the user
		// can retry.
		assertTrue(text.getText().toString(), text.getText().toString().startsWith("Error : Failed to connect to 127.0.0.1"));
		assertTrue(activity.findViewById(R.id.buttonstart).isEnabled());
	}
}
