/*
 * Plays a camera's video stream in VideoActivity from a local HttpCameraStub server with libcurl
 * off and the HTTP thread on, then saves a photo and stops the stream with a tap. The test drives
 * the surface callbacks itself, waits for the view to become active, and checks the server saw the
 * stream request with the credentials in its query.
 */
package org.syrovan.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.MotionEvent;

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

/** Video screen against the HTTP camera stand-in (DoVideo), through MCHttpThread (useHttpThread). */
@RunWith(RobolectricTestRunner.class)
public class VideoActivityTest {

	private HttpCameraStub stub;
	private ActivityController<VideoActivity> controller;

	@Before
	public void setUp() throws Exception {
		TestSupport.resetConfiguration();
		Config.setInstanceUseLibCurl(false);
		Config.setInstanceUseHttpThread(true);
		stub = HttpCameraStub.start("admin", "secret");
	}

	@After
	public void tearDown() {
		// The test must have built controller, as tearDown does not check for null.
		controller.pause().stop();
		stub.close();
	}

	@Test
	public void playsTheStreamUntilATapStopsIt() throws Exception {
		CameraList.getInstanceAddCamera(new Camera("gate", CameraModelList.FOSCAM576, CameraControlList.NO_CONTROL,
				"127.0.0.1", stub.getPort(), "", 0, "admin", "secret"));
		controller = Robolectric.buildActivity(VideoActivity.class).setup().visible();
		shadowOf(Looper.getMainLooper()).idle();
		VideoActivity activity = controller.get();
		MjpegView view = activity.findViewById(R.id.mjpegView);
		view.surfaceCreated(view.getHolder());
		view.surfaceChanged(view.getHolder(), 0, 640, 480);
		TestSupport.waitUntil("the stream", 20000, view::isActive);
		// The server log line shows the user and password passed as query parameters of the stream
		// request.
		assertNotNull(stub.waitForLog("video 200 /videostream.cgi?user=admin&pwd=secret", 20000));

		activity.onClickId(R.id.takephoto);
		// The photo is saved asynchronously, so the test polls for it before reading its size.
		TestSupport.waitUntil("a frame saved", 20000, () -> TestSupport.savedPhoto("gate", 0) != null);
		assertEquals(640, TestSupport.savedPhoto("gate", 0).getWidth());
		assertEquals(480, TestSupport.savedPhoto("gate", 0).getHeight());

		TestSupport.touch(view, MotionEvent.ACTION_DOWN);
		TestSupport.touch(view, MotionEvent.ACTION_UP);
		// Checked right after the tap with no wait, so the touch must stop the stream at once.
		assertFalse(view.isActive());
	}
}
