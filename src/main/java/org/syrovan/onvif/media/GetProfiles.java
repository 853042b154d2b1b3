package org.syrovan.onvif.media;

public class GetProfiles {
	public GetProfiles(String host, String port, String path, String username, String password) {
	}

	public void startAndWait() {
	}

	public String getValue(String key) {
		return null;
	}
}
