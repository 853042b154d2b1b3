package org.syrovan;

import java.lang.reflect.Field;

import org.syrovan.config.CameraControlList;
import org.syrovan.config.CameraList;
import org.syrovan.config.CameraModelList;
import org.syrovan.config.Config;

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
	}
}
