/*
 * Checks the photo screen against the HTTP camera stub with one HEDEN720 camera. The photo is
 * shown scaled to the ImageView's layout width with real, opaque pixels. Take photo then saves a
 * full 1280x720 snapshot, signalled by a "Photo taken" toast. setUp resets the configuration,
 * turns the libcurl flag off and starts the stub; tearDown closes it.
 */
package org.syrovan.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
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
import org.robolectric.shadows.ShadowToast;
import org.syrovan.HttpCameraStub;
import org.syrovan.TestSupport;
import org.syrovan.config.Camera;
import org.syrovan.config.CameraControlList;
import org.syrovan.config.CameraList;
import org.syrovan.config.CameraModelList;
import org.syrovan.config.Config;

/** Photo screen against the HTTP camera stand-in (DoPhotoImageView). */
@RunWith(RobolectricTestRunner.class)
public class PhotoActivityTest {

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

	@Test
	public void showsThePhotoInTheImageViewAndSavesASnapshot() throws Exception {
		CameraList.getInstanceAddCamera(new Camera("hall", CameraModelList.HEDEN720, CameraControlList.NO_CONTROL,
				"127.0.0.1", stub.getPort(), "", 0, "admin", "secret"));
		PhotoActivity activity = Robolectric.buildActivity(PhotoActivity.class).setup().visible().get();
		shadowOf(Looper.getMainLooper()).idle();
		ImageView imageView = activity.findViewById(R.id.imageView);
		// The photo arrives in the background, so the test polls up to 20 s for the view to hold a
		// bitmap.
		TestSupport.waitUntil("the photo", 20000, () -> imageView.getDrawable() instanceof BitmapDrawable);
		Bitmap shown = ((BitmapDrawable) imageView.getDrawable()).getBitmap();
		// The shown bitmap is as wide as the view's layout width, which may differ from the
		// camera's 1280.
		assertEquals(imageView.getLayoutParams().width, shown.getWidth());
		int centre = shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2);
		// A centre pixel that is fully opaque and not black means image data was decoded into the
		// bitmap.
		assertEquals(0xFF, Color.alpha(centre));
		assertNotEquals(Color.BLACK, centre);

		activity.onClickId(R.id.takephoto);
		// The toast is the only completion signal, and the saved file is read only after it
		// appears.
		TestSupport.waitUntil("the photo taken", 20000, () -> "Photo taken".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(1280, TestSupport.savedPhoto("hall", 0).getWidth());
		assertEquals(720, TestSupport.savedPhoto("hall", 0).getHeight());
	}
}
