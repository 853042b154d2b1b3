package org.syrovan.onvif.deviceservice;

public class GetScopes {
	public GetScopes(String host, String port, String path, String username, String password) {
	}

	public void startAndWait() {
	}

	public String getValue(String key) {
		return null;
	}
}
