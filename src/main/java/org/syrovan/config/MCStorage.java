package org.syrovan.config;

import android.app.Activity;

public class MCStorage {
	public void deSerializeConfigurationA(Activity activity) {
	}

	public void serializeConfigurationA(Activity activity) {
	}

	public void deSerializeConfigurationOnce(Activity activity) {
	}
}
