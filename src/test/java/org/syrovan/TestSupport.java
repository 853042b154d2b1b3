package org.syrovan;

import java.lang.reflect.Field;

import org.syrovan.config.CameraControlList;
import org.syrovan.config.CameraList;
import org.syrovan.config.CameraModelList;
import org.syrovan.config.Config;
import org.syrovan.config.MCStorage;

/**
 * Test helper: the singletons live as long as Robolectric's sandbox, so each test starts them anew.
 */
public final class TestSupport {

	private TestSupport() {
	}

	public static void resetConfiguration() throws Exception {
		for (Class<?> singleton : new Class<?>[] {Config.class, CameraList.class, CameraModelList.class, CameraControlList.class}) {
			Field instance = singleton.getDeclaredField("instance");
			instance.setAccessible(true);
			instance.set(null, null);
		}
		// The saved configuration is read once per process
		Field loaded = MCStorage.class.getDeclaredField("loaded");
		loaded.setAccessible(true);
		loaded.setBoolean(null, false);
	}
}
