package org.syrovan;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.lang.reflect.Field;

import org.syrovan.config.CameraControlList;
import org.syrovan.config.CameraList;
import org.syrovan.config.CameraModelList;
import org.syrovan.config.Config;
import org.syrovan.config.MCStorage;
import org.syrovan.utils.PhotosUtils;

/**
 * Test helper: the singletons live as long as Robolectric's sandbox, so each test starts them anew.
 */
public final class TestSupport {

	private TestSupport() {
	}

	public static void resetConfiguration() throws Exception {
		for (Class<?> singleton : new Class<?>[] {Config.class, CameraList.class, CameraModelList.class, CameraControlList.class}) {
			// Every singleton must keep a static field named "instance", or every test fails in
			// setUp.
			Field instance = singleton.getDeclaredField("instance");
			instance.setAccessible(true);
			instance.set(null, null);
		}
		// The saved configuration is read once per process
		Field loaded = MCStorage.class.getDeclaredField("loaded");
		loaded.setAccessible(true);
		loaded.setBoolean(null, false);
	}

	public interface Condition {
		boolean holds() throws Exception;
	}

	/** Idles the main looper (onPostExecute of the tasks, posted runnables) until the condition holds. */
	public static void waitUntil(String what, long timeoutMillis, Condition condition) throws Exception {
		long end = System.currentTimeMillis() + timeoutMillis;
		while (true) {
			// Posted work runs before each check. The sleep lets background threads move on
			// between checks.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.holds()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				// fail throws, which ends the loop.
				fail("timed out waiting for " + what);
			}
			Thread.sleep(20);
		}
	}

	/** The index-th (by name, i.e. by time) complete JPEG the app saved for the camera (PhotosUtils.savePicture), or null. */
	public static Bitmap savedPhoto(String cameraName, int index) throws IOException {
		File[] photos = PhotosUtils.getPhotoDirectory("MCIPCameraView19").listFiles((dir, name) -> name.startsWith(cameraName + "_") && name.endsWith(".jpg"));
		if (photos == null || photos.length <= index) {
			return null;
		}
		// Names carry the capture time, so sorting by name sorts by time.
		Arrays.sort(photos);
		byte[] jpeg = Files.readAllBytes(photos[index].toPath());
		// A finished JPEG ends with the bytes FF D9. A file still being written lacks them and
		// gives null, never a partial picture.
		boolean complete = jpeg.length > 2 && jpeg[jpeg.length - 2] == (byte) 0xFF && jpeg[jpeg.length - 1] == (byte) 0xD9;
		return complete ? BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length) : null;
	}

	/** A finger going down on or up from the view, as the touch screen sends it. */
	public static void touch(View view, int action) {
		long now = SystemClock.uptimeMillis();
		// Down and up are sent at the same instant, at x 1, y 1, with no meta state.
		MotionEvent event = MotionEvent.obtain(now, now, action, 1, 1, 0);
		view.dispatchTouchEvent(event);
		event.recycle();
	}
}
