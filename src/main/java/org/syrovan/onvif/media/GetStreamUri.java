package org.syrovan.onvif.media;

public class GetStreamUri {
	public GetStreamUri(String host, String port, String path, String username, String password, String protocol, String profileToken) {
	}

	public void startAndWait() {
	}

	public String getValue(String key) {
		return null;
	}
}
