package org.syrovan.config;

/**
 * URLs of a camera command: the start URL and the stop URL
 */
public class CameraControlURL {
	private String startUrl;
	private String stopUrl;

	public CameraControlURL(String startUrl, String stopUrl) {
		this.startUrl = startUrl;
		this.stopUrl = stopUrl;
	}

	public String getStartUrl() {
		return startUrl;
	}

	public String getStopUrl() {
		return stopUrl;
	}
}
