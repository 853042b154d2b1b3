package org.syrovan.onvif.deviceservice;

public class GetServices {
	public GetServices(String host, String port, String path, String username, String password) {
	}

	public void startAndWait() {
	}

	public String getValue(String key) {
		return null;
	}
}
