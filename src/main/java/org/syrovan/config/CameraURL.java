package org.syrovan.config;

/**
 * URL of a camera model, with its init URL and the size of its pictures
 */
public class CameraURL {
	private String initUrl;
	private String url;
	private Integer width;
	private Integer height;

	public CameraURL(String initUrl, String url, Integer width, Integer height) {
		this.initUrl = initUrl;
		this.url = url;
		this.width = width;
		this.height = height;
	}

	public String getInitUrl() {
		return initUrl;
	}

	public String getUrl() {
		return url;
	}

	public Integer getWidth() {
		return width;
	}

	public Integer getHeight() {
		return height;
	}
}
