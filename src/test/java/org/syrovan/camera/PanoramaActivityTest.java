/*
 * Checks that the panorama screen fills one image cell per configured camera from the HTTP stub.
 * There are two cameras, one with a model registered in the test whose photo needs an init
 * request. Both cells must turn non-black while the third cell stays black. The stub's log must
 * also show the setSnapConfig request and no setSubStreamFormat request. setUp resets the
 * configuration, turns the libcurl flag off and starts the stub; tearDown closes it.
 */
package org.syrovan.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.syrovan.HttpCameraStub;
import org.syrovan.TestSupport;
import org.syrovan.config.Camera;
import org.syrovan.config.CameraControlList;
import org.syrovan.config.CameraList;
import org.syrovan.config.CameraModel;
import org.syrovan.config.CameraModelList;
import org.syrovan.config.Config;

/** Panorama screen against the HTTP camera stand-in (DoPanoramaPhoto). */
@RunWith(RobolectricTestRunner.class)
public class PanoramaActivityTest {

	/**
	 * Started for each test with admin/secret, the credentials both cameras use.
	 */
	private HttpCameraStub stub;

	@Before
	public void setUp() throws Exception {
		TestSupport.resetConfiguration();
		Config.setInstanceUseLibCurl(false);
		stub = HttpCameraStub.start("admin", "secret");
	}

	@After
	public void tearDown() {
		stub.close();
	}

	/**
	 * Gives black for a cell that has no bitmap yet, so an empty cell and a black photo read the
	 * same; the wait below counts both as not filled.
	 */
	private static int centre(ImageView cell) {
		if (!(cell.getDrawable() instanceof BitmapDrawable)) {
			return Color.BLACK;
		}
		Bitmap bitmap = ((BitmapDrawable) cell.getDrawable()).getBitmap();
		return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
	}

	@Test
	public void fillsOneCellPerCameraAfterThePhotoInitUrl() throws Exception {
		// The new model has two init URLs: setSnapConfig, which the test expects to be requested,
		// and setSubStreamFormat, which it expects never to be.
		CameraModelList.getInstanceAddModel(new CameraModel("FOSCAM720SNAP", "photo init URL",
				"http://{host}:{port}/cgi-bin/CGIProxy.fcgi?cmd=setSnapConfig&snapPicQuality=2&usr={user}&pwd={password}",
				"http://{host}:{port}/cgi-bin/CGIProxy.fcgi?cmd=snapPicture2&usr={user}&pwd={password}", 1280, 720,
				"http://{host}:{port}/cgi-bin/CGIProxy.fcgi?cmd=setSubStreamFormat&format=1&usr={user}&pwd={password}",
				"http://{host}:{port}/cgi-bin/CGIStream.cgi?cmd=GetMJStream&usr={user}&pwd={password}", 640, 480, false));
		// Both cameras point at the same stub port, so each cell's photo comes from the stub,
		// whatever the model.
		CameraList.getInstanceAddCamera(new Camera("one", CameraModelList.HEDEN576, CameraControlList.NO_CONTROL,
				"127.0.0.1", stub.getPort(), "", 0, "admin", "secret"));
		CameraList.getInstanceAddCamera(new Camera("two", "FOSCAM720SNAP", CameraControlList.NO_CONTROL,
				"127.0.0.1", stub.getPort(), "", 0, "admin", "secret"));
		PanoramaActivity activity = Robolectric.buildActivity(PanoramaActivity.class).setup().visible().get();
		shadowOf(Looper.getMainLooper()).idle();
		ImageView first = activity.findViewById(R.id.imageView00);
		ImageView second = activity.findViewById(R.id.imageView01);
		// The cell after the two cameras' cells, which no camera should fill.
		ImageView third = activity.findViewById(R.id.imageView10);
		// Photos load in the background, so the test polls up to 20 s for both centres to leave
		// black.
		TestSupport.waitUntil("both photos", 20000, () -> centre(first) != Color.BLACK && centre(second) != Color.BLACK);
		assertEquals(Color.BLACK, centre(third));
		// waitForLog returns null when no matching line shows in time; the 5 s wait on the next
		// line gives a stray video init request time to arrive.
		assertNotNull(stub.waitForLog("control 200 /cgi-bin/CGIProxy.fcgi?cmd=setSnapConfig", 20000));
		assertNull(stub.waitForLog("cmd=setSubStreamFormat", 5000));
	}
}
