/*
 * Holds one camera's connection settings and turns its model's and control's URL templates into
 * concrete URLs. The settings are an intranet and an internet address, a separate control port for
 * each, credentials and view flags. Templates carry placeholders such as {host}, {port}, {user},
 * {password} and {dummy}. replaceKeywords fills them from the internet or intranet side, and
 * replaceKeywordsProxy fills them with localhost and RTSPProxy.SERVERPORT. getControlUrl and
 * isMoveEnable map a ControlEnum action to a start/stop URL entry. When the model or control is
 * absent, the getters log and fall back to "" or 640x480.
 */
package org.syrovan.config;

import java.io.Serializable;
import java.util.regex.Matcher;

import org.syrovan.proxy.RTSPProxy;
import org.syrovan.utils.Logger;

public class Camera implements Serializable {
	private static final String TAG = Camera.class.getSimpleName();

	private String name;
	private String description;

	private String intranetHost;
	/**
	 * Used only when building control URLs. The constructor starts it equal to intranetPort, so
	 * control and stream share a port until a setter separates them.
	 */
	private Integer intranetPort;
	private Integer intranetControlPort;

	private String internetHost;
	private Integer internetPort;
	private Integer internetControlPort;

	private String username;
	private String password;

	/**
	 * All five flags start false in the base constructor. They are Boolean wrappers, so a setter
	 * can store null. useVideoConversion must not be null when isSnapshotEnabled reaches it,
	 * because it is unboxed there.
	 */
	private Boolean rtspOverTCP;
	private Boolean useVideoView;
	private Boolean useLiveView;
	private Boolean useVideoConversion;
	private Boolean enableAudio;

	/**
	 * Resolved by name in the constructor. Every URL and size getter checks this and cameraControl
	 * for null before use.
	 */
	private CameraModel cameraModel;
	private CameraControl cameraControl;

	/**
	 * Base constructor that the other two delegate to. Each control port copies its stream port:
	 * intranetPort 8080 gives intranetControlPort 8080, and getControlUrl then uses 8080 until
	 * setIntranetControlPort changes it.
	 */
	public Camera(String name, String cameraModel, String cameraControl, String intranetHost, Integer intranetPort, String internetHost, Integer internetPort, String username, String password) {
		super();

		this.name = name;
		this.description = "";

		this.intranetHost = intranetHost;
		this.intranetPort = intranetPort;
		this.intranetControlPort = intranetPort;

		this.internetHost = internetHost;
		this.internetPort = internetPort;
		this.internetControlPort = internetPort;

		this.username = username;
		this.password = password;

		this.rtspOverTCP = false;
		this.useVideoView = false;
		this.useLiveView = false;
		this.useVideoConversion = false;
		this.enableAudio = false;

		// The getters below handle a null result from either lookup.
		this.cameraModel = CameraModelList.getInstanceModelByName(cameraModel);
		this.cameraControl = CameraControlList.getInstanceControlByName(cameraControl);

		Logger.debug(TAG, "Camera " + name + " " + intranetHost + ":" + intranetPort);
		// Only the username is logged; the password is masked.
		Logger.debug(TAG, "Camera " + name + " " + username + ":****");
	}

	/**
	 * Runs the full constructor first, then overrides the rtspOverTCP default of false.
	 */
	public Camera(String name, String cameraModel, String cameraControl, String intranetHost, Integer intranetPort, String internetHost, Integer internetPort, String username, String password, Boolean rtspOverTCP) {
		this(name, cameraModel, cameraControl, intranetHost, intranetPort, internetHost, internetPort, username, password);
		this.rtspOverTCP = rtspOverTCP;

		Logger.debug(TAG, "Camera " + name + " " + intranetHost + ":" + intranetPort + " - " + rtspOverTCP);
	}

	/**
	 * Intranet-only variant: the internet host and port are copied from the intranet ones, so
	 * getVideoUrl(true) and getVideoUrl(false) resolve to the same URL.
	 */
	public Camera(String name, String cameraModel, String cameraControl, String intranetHost, Integer intranetPort, String username, String password, Boolean rtspOverTCP) {
		this(name, cameraModel, cameraControl, intranetHost, intranetPort, intranetHost, intranetPort, username, password);
		this.rtspOverTCP = rtspOverTCP;

		Logger.debug(TAG, "Camera " + name + " " + intranetHost + ":" + intranetPort);
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public CameraModel getCameraModel() {
		return cameraModel;
	}

	public void setCameraModel(CameraModel cameraModel) {
		this.cameraModel = cameraModel;
	}

	public CameraControl getCameraControl() {
		return cameraControl;
	}

	public void setCameraControl(CameraControl cameraControl) {
		this.cameraControl = cameraControl;
	}

	public String getIntranetHost() {
		return intranetHost;
	}

	public void setIntranetHost(String intranetHost) {
		this.intranetHost = intranetHost;
	}

	public Integer getIntranetPort() {
		return intranetPort;
	}

	public void setIntranetPort(Integer intranetPort) {
		this.intranetPort = intranetPort;
	}

	/**
	 * A null or non-numeric string throws inside parseInt; the catch swallows it and leaves the
	 * previous port unchanged.
	 */
	public void setIntranetPort(String port) {
		try {
			this.intranetPort = Integer.parseInt(port);
		} catch (Exception e) {
		}
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	private String replaceKeywords(String url, boolean isInternetUrl, boolean isControlUrl) {
		if (isInternetUrl) {
			// Hosts go in as raw replacement text, without quoteReplacement, so they must not
			// contain '$' or '\'.
			url = url.replaceAll("\\{host\\}", internetHost);
			url = url.replaceAll("\\{hostname\\}", internetHost);
			if (isControlUrl) {
				// The chosen port must be non-null; toString() on a null Integer throws
				// NullPointerException.
				url = url.replaceAll("\\{port\\}", internetControlPort.toString());
			} else {
				url = url.replaceAll("\\{port\\}", internetPort.toString());
			}
		} else {
			url = url.replaceAll("\\{host\\}", intranetHost);
			url = url.replaceAll("\\{hostname\\}", intranetHost);
			if (isControlUrl) {
				url = url.replaceAll("\\{port\\}", intranetControlPort.toString());
			} else {
				url = url.replaceAll("\\{port\\}", intranetPort.toString());
			}
		}

		// credentials are inserted literally, so '$' or '\' in them must not be read as group references
		url = url.replaceAll("\\{username\\}", Matcher.quoteReplacement(username));
		// {user} is an alias for {username}, and {pass} below is an alias for {password}.
		url = url.replaceAll("\\{user\\}", Matcher.quoteReplacement(username));
		url = url.replaceAll("\\{password\\}", Matcher.quoteReplacement(password));
		url = url.replaceAll("\\{pass\\}", Matcher.quoteReplacement(password));
		// Each call inserts the current time in milliseconds, so calls made at different moments
		// produce different URLs.
		url = url.replaceAll("\\{dummy\\}", Long.valueOf(System.currentTimeMillis()).toString());
		return url;
	}

	/**
	 * Same credential and {dummy} handling as replaceKeywords. Host and port always point at the
	 * local RTSPProxy, whatever the internet/intranet choice.
	 */
	private String replaceKeywordsProxy(String url) {
		url = url.replaceAll("\\{host\\}", "localhost");
		url = url.replaceAll("\\{hostname\\}", "localhost");
		url = url.replaceAll("\\{port\\}", RTSPProxy.SERVERPORT.toString());

		url = url.replaceAll("\\{username\\}", Matcher.quoteReplacement(username));
		url = url.replaceAll("\\{user\\}", Matcher.quoteReplacement(username));
		url = url.replaceAll("\\{password\\}", Matcher.quoteReplacement(password));
		url = url.replaceAll("\\{pass\\}", Matcher.quoteReplacement(password));
		url = url.replaceAll("\\{dummy\\}", Long.valueOf(System.currentTimeMillis()).toString());
		return url;
	}

	/**
	 * Resolves the model's video template with the stream port, never the control port.
	 */
	public String getVideoUrl(boolean internet) {
		if (this.cameraModel != null) {
			return replaceKeywords(this.cameraModel.getCameraVideoUrls().getUrl(), internet, false);
		} else {
			Logger.debug(TAG, "camera model is NULL");
			return "";
		}
	}

	/**
	 * Uses the same template as getVideoUrl; only the host and port are swapped for the local
	 * proxy.
	 */
	public String getProxyUrl() {
		if (this.cameraModel != null) {
			return replaceKeywordsProxy(this.cameraModel.getCameraVideoUrls().getUrl());
		} else {
			Logger.debug(TAG, "camera model is NULL");
			return "";
		}
	}

	public String getVideoInitUrl(boolean internet) {
		if (this.cameraModel != null) {
			return replaceKeywords(this.cameraModel.getCameraVideoUrls().getInitUrl(), internet, false);
		} else {
			Logger.debug(TAG, "camera model is NULL");
			return "";
		}
	}

	/**
	 * Two-stage lookup: control picks a CameraControlURL, and type picks its start or stop URL.
	 * Only a non-null URL is resolved, with the control port. A missing control, move group or
	 * entry, or a null URL, yields "". Example: REBOOT/STOP reads getCameraReboot().getStopUrl().
	 */
	public String getControlUrl(boolean internet, ControlEnum control, ControlEnum type) {
		String url = "";
		if (this.cameraControl != null) {
			CameraControlURL cameraControlURL = null;
			// A null control throws NullPointerException at this switch.
			switch (control) {
			case REBOOT:
				cameraControlURL = this.cameraControl.getCameraReboot();
				break;
			case RESET:
				cameraControlURL = this.cameraControl.getCameraReset();
				break;
			case HOME:
				// Every movement action needs the move group. Without it, cameraControlURL stays
				// null and the logged else branch below returns "".
				if (this.cameraControl.getCameraMove() != null) {
					cameraControlURL = this.cameraControl.getCameraMove().getCameraHome();
				}
				break;
			case UP:
				if (this.cameraControl.getCameraMove() != null) {
					cameraControlURL = this.cameraControl.getCameraMove().getCameraUp();
				}
				break;
			case DOWN:
				if (this.cameraControl.getCameraMove() != null) {
					cameraControlURL = this.cameraControl.getCameraMove().getCameraDown();
				}
				break;
			case LEFT:
				if (this.cameraControl.getCameraMove() != null) {
					cameraControlURL = this.cameraControl.getCameraMove().getCameraLeft();
				}
				break;
			case RIGHT:
				if (this.cameraControl.getCameraMove() != null) {
					cameraControlURL = this.cameraControl.getCameraMove().getCameraRight();
				}
				break;
			case ZOOM_IN:
				if (this.cameraControl.getCameraMove() != null) {
					cameraControlURL = this.cameraControl.getCameraMove().getCameraZoomIn();
				}
				break;
			case ZOOM_OUT:
				if (this.cameraControl.getCameraMove() != null) {
					cameraControlURL = this.cameraControl.getCameraMove().getCameraZoomOut();
				}
				break;
			case FOCUS_FAR:
				if (this.cameraControl.getCameraMove() != null) {
					cameraControlURL = this.cameraControl.getCameraMove().getCameraFocusFar();
				}
				break;
			case FOCUS_NEAR:
				if (this.cameraControl.getCameraMove() != null) {
					cameraControlURL = this.cameraControl.getCameraMove().getCameraFocusNear();
				}
				break;
			// Any other ControlEnum value given as control, such as START or STOP, lands here.
			default:
				Logger.debug(TAG, "Nothing found for : " + control + "/" + type);
				return "";
			}
			if (cameraControlURL != null) {
				// Only START and STOP are valid here; any other type is logged and gives "".
				switch (type) {
				case START:
					url = cameraControlURL.getStartUrl();
					break;
				case STOP:
					url = cameraControlURL.getStopUrl();
					break;
				default:
					Logger.debug(TAG, "Nothing found for START / STOP : " + type);
					return "";
				}
				// A null start or stop URL falls through to the final return "" without logging.
				if (url != null) {
					return replaceKeywords(url, internet, true);
				}
			} else {
				Logger.debug(TAG, "Nothing found for : " + control + "/" + type);
			}
		} else {
			Logger.debug(TAG, "camera model is NULL");
		}
		return "";
	}

	/**
	 * Uses the same action-to-entry lookup as getControlUrl but resolves no placeholders. Returns
	 * true when the entry has a non-empty start URL or, failing that, a non-empty stop URL;
	 * returns false when there is no entry, move group or cameraControl.
	 */
	public Boolean isMoveEnable(ControlEnum control) {
		CameraControlURL cameraControlURL = null;
		if (this.cameraControl != null) {
			switch (control) {
			case REBOOT:
				cameraControlURL = this.cameraControl.getCameraReboot();
				break;
			case RESET:
				cameraControlURL = this.cameraControl.getCameraReset();
				break;
			case HOME:
				if (this.cameraControl.getCameraMove() != null) {
					cameraControlURL = this.cameraControl.getCameraMove().getCameraHome();
				}
				break;
			case UP:
				if (this.cameraControl.getCameraMove() != null) {
					cameraControlURL = this.cameraControl.getCameraMove().getCameraUp();
				}
				break;
			case DOWN:
				if (this.cameraControl.getCameraMove() != null) {
					cameraControlURL = this.cameraControl.getCameraMove().getCameraDown();
				}
				break;
			case LEFT:
				if (this.cameraControl.getCameraMove() != null) {
					cameraControlURL = this.cameraControl.getCameraMove().getCameraLeft();
				}
				break;
			case RIGHT:
				if (this.cameraControl.getCameraMove() != null) {
					cameraControlURL = this.cameraControl.getCameraMove().getCameraRight();
				}
				break;
			case ZOOM_IN:
				if (this.cameraControl.getCameraMove() != null) {
					cameraControlURL = this.cameraControl.getCameraMove().getCameraZoomIn();
				}
				break;
			case ZOOM_OUT:
				if (this.cameraControl.getCameraMove() != null) {
					cameraControlURL = this.cameraControl.getCameraMove().getCameraZoomOut();
				}
				break;
			case FOCUS_FAR:
				if (this.cameraControl.getCameraMove() != null) {
					cameraControlURL = this.cameraControl.getCameraMove().getCameraFocusFar();
				}
				break;
			case FOCUS_NEAR:
				if (this.cameraControl.getCameraMove() != null) {
					cameraControlURL = this.cameraControl.getCameraMove().getCameraFocusNear();
				}
				break;
			default:
				return false;
			}
			if (cameraControlURL != null) {
				String startUrl = cameraControlURL.getStartUrl();
				// An empty string counts as absent, the same as null.
				if (startUrl != null && !"".equals(startUrl)) {
					return true;
				}
				String stopUrl = cameraControlURL.getStopUrl();
				if (stopUrl != null && !"".equals(stopUrl)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * REBOOT shortcuts; an empty result means the control has no reboot URL.
	 */
	public String getRebootStartUrl(boolean internet) {
		return getControlUrl(internet, ControlEnum.REBOOT, ControlEnum.START);
	}

	public String getRebootStopUrl(boolean internet) {
		return getControlUrl(internet, ControlEnum.REBOOT, ControlEnum.STOP);
	}

	/**
	 * Falls back to 640 when there is no model; getVideoHeight falls back to 480. With a model,
	 * the size comes straight from its video URL set.
	 */
	public Integer getVideoWidth() {
		if (this.cameraModel != null) {
			return this.cameraModel.getCameraVideoUrls().getWidth();
		} else {
			Logger.debug(TAG, "camera model is NULL");
			return 640;
		}
	}

	public Integer getVideoHeight() {
		if (this.cameraModel != null) {
			return this.cameraModel.getCameraVideoUrls().getHeight();
		} else {
			Logger.debug(TAG, "camera model is NULL");
			return 480;
		}
	}

	/**
	 * Same resolution as getVideoUrl, but from the model's photo URL set.
	 */
	public String getPhotoUrl(boolean internet) {
		if (this.cameraModel != null) {
			return replaceKeywords(this.cameraModel.getCameraPhotoUrls().getUrl(), internet, false);
		} else {
			Logger.debug(TAG, "camera model is NULL");
			return "";
		}
	}

	public String getPhotoInitUrl(boolean internet) {
		if (this.cameraModel != null) {
			return replaceKeywords(this.cameraModel.getCameraPhotoUrls().getInitUrl(), internet, false);
		} else {
			Logger.debug(TAG, "camera model is NULL");
			return "";
		}
	}

	/**
	 * Photo-size fallbacks mirror the video ones: 640 wide, 480 high.
	 */
	public Integer getPhotoWidth() {
		if (this.cameraModel != null) {
			return this.cameraModel.getCameraPhotoUrls().getWidth();
		} else {
			Logger.debug(TAG, "camera model is NULL");
			return 640;
		}
	}

	public Integer getPhotoHeight() {
		if (this.cameraModel != null) {
			return this.cameraModel.getCameraPhotoUrls().getHeight();
		} else {
			Logger.debug(TAG, "camera model is NULL");
			return 480;
		}
	}

	public String getInternetHost() {
		return internetHost;
	}

	public void setInternetHost(String internetHost) {
		this.internetHost = internetHost;
	}

	public Integer getInternetPort() {
		return internetPort;
	}

	public void setInternetPort(Integer internetPort) {
		this.internetPort = internetPort;
	}

	/**
	 * As with the other String port setters, a failed parse keeps the old value.
	 */
	public void setInternetPort(String port) {
		try {
			this.internetPort = Integer.parseInt(port);
		} catch (Exception e) {
		}
	}

	/**
	 * Tests the resolved URL's prefix case-sensitively. A missing model gives "", which does not
	 * match, so the result is false.
	 */
	public boolean isPhotoRtsp(boolean internet) {
		String url = getPhotoUrl(internet);
		if (url.startsWith("rtsp://")) {
			return true;
		} else {
			return false;
		}
	}

	public boolean isVideoRtsp(boolean internet) {
		String url = getVideoUrl(internet);
		if (url.startsWith("rtsp://")) {
			return true;
		} else {
			return false;
		}
	}

	public Boolean getRtspOverTCP() {
		return rtspOverTCP;
	}

	public void setRtspOverTCP(Boolean rtspOverTCP) {
		this.rtspOverTCP = rtspOverTCP;
	}

	public Boolean getUseVideoView() {
		return useVideoView;
	}

	public void setUseVideoView(Boolean useVideoView) {
		this.useVideoView = useVideoView;
	}

	public Boolean getUseLiveView() {
		return useLiveView;
	}

	public void setUseLiveView(Boolean useLiveView) {
		this.useLiveView = useLiveView;
	}

	public Boolean getUseVideoConversion() {
		return useVideoConversion;
	}

	public void setUseVideoConversion(Boolean useVideoConversion) {
		this.useVideoConversion = useVideoConversion;
	}

	public Boolean getEnableAudio() {
		return enableAudio;
	}

	public void setEnableAudio(Boolean enableAudio) {
		this.enableAudio = enableAudio;
	}

	/**
	 * Non-RTSP video always allows snapshots. RTSP video allows them only when useVideoConversion
	 * is true.
	 */
	public boolean isSnapshotEnabled(boolean internet) {
		if (!this.isVideoRtsp(internet)) {
			return true;
		} else if (this.useVideoConversion) {
			return true;
		} else {
			return false;
		}
	}

	public Integer getIntranetControlPort() {
		return intranetControlPort;
	}

	/**
	 * Sets only the intranet control port; intranetPort and the stream URLs are unaffected.
	 */
	public void setIntranetControlPort(String port) {
		try {
			this.intranetControlPort = Integer.parseInt(port);
		} catch (Exception e) {
		}
	}

	public void setIntranetControlPort(Integer intranetControlPort) {
		this.intranetControlPort = intranetControlPort;
	}

	public Integer getInternetControlPort() {
		return internetControlPort;
	}

	/**
	 * Sets only the internet control port; a failed parse keeps the old value.
	 */
	public void setInternetControlPort(String port) {
		try {
			this.internetControlPort = Integer.parseInt(port);
		} catch (Exception e) {
		}
	}

	public void setInternetControlPort(Integer internetControlPort) {
		this.internetControlPort = internetControlPort;
	}

	public String getDescription() {
		return description;
	}

	/**
	 * The constructor sets this to "", never null; this setter can store null.
	 */
	public void setDescription(String description) {
		this.description = description;
	}

}
