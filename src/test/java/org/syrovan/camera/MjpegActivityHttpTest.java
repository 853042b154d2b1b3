/*
 * Runs MjpegActivity with libcurl turned off against an HTTP camera stub started fresh for each
 * test. start adds its camera after any the test added itself, opens the activity and fires the
 * MjpegView surface callbacks by hand at 640x480. The tests cover a photo fetched through the
 * internet host, a refused photo followed by a switch to the next camera, and the video stream's
 * start, frames and stop. They check saved photos, toasts, button states and the stub's ordered
 * request log.
 */
package org.syrovan.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.syrovan.HttpCameraStub;
import org.syrovan.TestSupport;
import org.syrovan.config.Camera;
import org.syrovan.config.CameraControlList;
import org.syrovan.config.CameraList;
import org.syrovan.config.CameraModelList;
import org.syrovan.config.Config;

/** Main screen against the HTTP camera stand-in: photo mode (DoPhotoMjpegView), video mode (DoVideo), snapshots. */
@RunWith(RobolectricTestRunner.class)
public class MjpegActivityHttpTest {

	private HttpCameraStub stub;
	private ActivityController<MjpegActivity> controller;

	@Before
	public void setUp() throws Exception {
		TestSupport.resetConfiguration();
		// resetConfiguration leaves libcurl on, so it is turned off here and these tests take the
		// other HTTP client.
		Config.setInstanceUseLibCurl(false);
		stub = HttpCameraStub.start("admin", "secret");
	}

	@After
	public void tearDown() {
		if (controller != null) {
			controller.pause().stop();
		}
		stub.close();
	}

	private MjpegActivity start(Camera camera) {
		CameraList.getInstanceAddCamera(camera);
		controller = Robolectric.buildActivity(MjpegActivity.class).setup().visible();
		shadowOf(Looper.getMainLooper()).idle();
		MjpegView view = controller.get().findViewById(R.id.mjpegView);
		view.surfaceCreated(view.getHolder());
		view.surfaceChanged(view.getHolder(), 0, 640, 480);
		return controller.get();
	}

	@Test
	public void photoModeTakesThePhotoOfTheModelSizeFromTheInternetHost() throws Exception {
		// With internet mode on, the local address points at port 1, where nothing is expected to
		// answer, and only the internet host reaches the stub; a saved photo therefore shows the
		// internet address was used.
		Config.setInstanceInternetMode(true);
		MjpegActivity activity = start(new Camera("garden", CameraModelList.FOSCAM720, CameraControlList.NO_CONTROL,
				"127.0.0.1", 1, "127.0.0.1", stub.getPort(), "admin", "secret"));
		activity.onClickId(R.id.takephoto);
		TestSupport.waitUntil("the saved photo", 20000, () -> TestSupport.savedPhoto("garden", 0) != null);
		Bitmap photo = TestSupport.savedPhoto("garden", 0);
		// 1280x720 rather than the 640x480 surface: the photo keeps the size of the FOSCAM720
		// model.
		assertEquals(1280, photo.getWidth());
		assertEquals(720, photo.getHeight());
		assertEquals("Photo taken", ShadowToast.getTextOfLatestToast());
		assertNotNull(stub.waitForLog("photo 200 /cgi-bin/CGIProxy.fcgi?cmd=snapPicture2&usr=admin&pwd=secret", 20000));
	}

	@Test
	public void wrongPasswordPutsTheErrorInTheTextViewAndTheNextCameraSavesNoPhoto() throws Exception {
		// porch is added first and has the wrong password, while yard, added by start, comes
		// second; the 401 logged for wrong shows that takephoto went to porch.
		CameraList.getInstanceAddCamera(new Camera("porch", CameraModelList.HEDEN576, CameraControlList.NO_CONTROL,
				"127.0.0.1", stub.getPort(), "", 0, "admin", "wrong"));
		MjpegActivity activity = start(new Camera("yard", CameraModelList.HEDEN576, CameraControlList.NO_CONTROL,
				"127.0.0.1", stub.getPort(), "", 0, "admin", "secret"));
		activity.onClickId(R.id.takephoto);
		TextView text = activity.findViewById(R.id.textView);
		TestSupport.waitUntil("the error text", 20000, () -> text.getText().toString().contains("401"));
		assertNotNull(stub.waitForLog("photo 401 /snapshot.cgi?loginuse=admin&loginpas=wrong", 20000));

		// the failed Take photo is over: picking the next camera shows its photo and saves none
		activity.findViewById(R.id.button02).performClick();
		// button02 picks the second camera, yard, and isActive shows its picture has arrived.
		MjpegView view = activity.findViewById(R.id.mjpegView);
		TestSupport.waitUntil("the next camera's photo", 20000, view::isActive);
		// The camera is stopped before the check that yard has no saved photo: the failed Take
		// photo must not carry over to the next camera.
		activity.stopCamera();
		assertNull(TestSupport.savedPhoto("yard", 0));
	}

	@Test
	public void videoModeShowsDistinctFramesUntilStop() throws Exception {
		MjpegActivity activity = start(new Camera("yard", CameraModelList.FOSCAM720, CameraControlList.NO_CONTROL,
				"127.0.0.1", stub.getPort(), "", 0, "admin", "secret"));
		((CheckBox) activity.findViewById(R.id.videoMode)).setChecked(true);
		View startButton = activity.findViewById(R.id.buttonstart);
		View stopButton = activity.findViewById(R.id.buttonstop);
		startButton.performClick();
		// The click switches the buttons at once, before the stream is up.
		assertFalse(startButton.isEnabled());
		assertTrue(stopButton.isEnabled());
		MjpegView view = activity.findViewById(R.id.mjpegView);
		TestSupport.waitUntil("the stream", 20000, view::isActive);

		activity.onClickId(R.id.takephoto);
		TestSupport.waitUntil("the first frame saved", 20000, () -> TestSupport.savedPhoto("yard", 0) != null);
		Thread.sleep(1100); // the photo file names count seconds
		activity.onClickId(R.id.takephoto);
		TestSupport.waitUntil("the second frame saved", 20000, () -> TestSupport.savedPhoto("yard", 1) != null);
		Bitmap first = TestSupport.savedPhoto("yard", 0);
		Bitmap second = TestSupport.savedPhoto("yard", 1);
		assertEquals(640, first.getWidth());
		assertEquals(480, first.getHeight());
		// The centre pixels of two frames taken more than a second apart differ, so the view shows
		// new frames rather than one repeated picture.
		assertNotEquals(first.getPixel(320, 240), second.getPixel(320, 240));

		List<String> log = stub.getLog();
		// The control request that sets the substream format comes first, and the stream request
		// follows it.
		assertTrue(log.get(0), log.get(0).startsWith("control 200 /cgi-bin/CGIProxy.fcgi?cmd=setSubStreamFormat&format=1&usr=admin&pwd=secret"));
		assertTrue(log.get(1), log.get(1).startsWith("video 200 /cgi-bin/CGIStream.cgi?cmd=GetMJStream&usr=admin&pwd=secret"));

		stopButton.performClick();
		// After stop, the buttons are restored and the view is already inactive when the click
		// returns.
		assertTrue(startButton.isEnabled());
		assertFalse(stopButton.isEnabled());
		assertFalse(view.isActive());
	}
}
