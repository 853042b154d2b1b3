package org.syrovan.onvif.media;

public class GetSnapshotUri {
	public GetSnapshotUri(String host, String port, String path, String username, String password, String profileToken) {
	}

	public void startAndWait() {
	}

	public String getValue(String key) {
		return null;
	}
}
