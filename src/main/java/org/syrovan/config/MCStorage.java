/*
 * Saves and restores the whole configuration as one XML document: the Config settings, the camera
 * models, the controls with their command URLs, and the cameras. Reading walks the start tags in
 * document order and routes each by its name; a control tag becomes the current control that the
 * following reboot, reset and move tags fill, and a move tag becomes the current move that the
 * direction, zoom and focus tags fill. Writing emits the same tags in that nesting and leaves out
 * every null value, so reading it back falls to the default. The static loaded flag is shared by
 * all instances and limits the once-only read to one per process.
 */
package org.syrovan.config;

import android.app.Activity;
import android.content.Context;
import android.util.Xml;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Date;

import org.syrovan.utils.Logger;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

/**
 * The saved configuration: one XML file in the app's files directory with the Config settings,
 * then the models, the controls and the cameras (in that order, cameras name their model and control).
 */
public class MCStorage {
	private static final String TAG = MCStorage.class.getSimpleName();
	/**
	 * Name inside the app's private files directory; serializeConfigurationA first writes
	 * FILE_NAME + ".tmp" and then renames it to this name.
	 */
	private static final String FILE_NAME = "MCIPCameraView19.xml";

	// Set once the configuration has been read in this process
	private static boolean loaded = false;

	public MCStorage() {
	}

	/**
	 * Does nothing once loaded is true, and deSerializeConfigurationA sets it whatever the
	 * outcome, so later calls keep the in-memory configuration until the flag is cleared.
	 */
	public void deSerializeConfigurationOnce(Activity activity) {
		if (loaded == false) {
			deSerializeConfigurationA(activity);
		}
	}

	public void deSerializeConfigurationA(Activity activity) {
		// Set before the file is opened, so a missing or unreadable file still counts as loaded.
		loaded = true;
		FileInputStream in;
		try {
			in = activity.openFileInput(FILE_NAME);
		} catch (FileNotFoundException e) {
			// With no saved file the lists are not emptied, so whatever the singletons already
			// hold stays in place.
			Logger.debug(TAG, "No saved configuration");
			return;
		}
		try {
			XmlPullParser parser = Xml.newPullParser();
			// UTF-8 matches the encoding serializeConfigurationA writes with.
			parser.setInput(in, "UTF-8");
			// The Config constructor resets the static levels: create it before restoring them
			Config.getInstance();
			// New empty lists replace the old ones, so a read never appends to entries already in
			// memory; if parsing fails part-way, only the entries read up to that point remain.
			CameraModelList.getInstance().setCameraModelList(new ArrayList<CameraModel>());
			CameraControlList.getInstance().setCameraControlList(new ArrayList<CameraControl>());
			CameraList.getInstance().setCameraList(new ArrayList<Camera>());
			// Reading is flat and ignores end tags, so these hold the most recent control and move
			// that the following child tags refer to.
			CameraControl control = null;
			CameraControlMove move = null;
			while (parser.next() != XmlPullParser.END_DOCUMENT) {
				// Only start tags carry data; text, end tags and the declaration are skipped, and
				// the nesting is recovered only from the order of the start tags.
				if (parser.getEventType() != XmlPullParser.START_TAG) {
					continue;
				}
				switch (parser.getName()) {
					case "configuration":
						// A missing attribute keeps the current version.
						Config.setInstanceXmlConfigVersion(getString(parser, "xmlConfigVersion", Config.getInstanceXmlConfigVersion()));
						// The attribute holds milliseconds since 1970, as written from getTime();
						// when it is missing, the current date's millis are turned into text and
						// parsed back, leaving the date unchanged. A non-numeric value throws
						// NumberFormatException and ends the read in the catch below.
						Config.setInstanceXmlDateVersion(new Date(Long.parseLong(getString(parser, "xmlDateVersion", "" + Config.getInstanceXmlDateVersion().getTime()))));
						break;
					case "config":
						readConfig(parser);
						break;
					case "model":
						// Missing text attributes become "", missing sizes stay null and audio
						// defaults to false.
						CameraModelList.getInstanceAddModel(new CameraModel(getString(parser, "name", ""), getString(parser, "description", ""),
								getString(parser, "photoInitUrl", ""), getString(parser, "photoUrl", ""),
								getInteger(parser, "photoWidth", null), getInteger(parser, "photoHeight", null),
								getString(parser, "videoInitUrl", ""), getString(parser, "videoUrl", ""),
								getInteger(parser, "videoWidth", null), getInteger(parser, "videoHeight", null),
								getBoolean(parser, "enableAudio", false)));
						break;
					case "control":
						control = new CameraControl(getString(parser, "name", ""), getString(parser, "description", ""));
						// Cleared so that direction tags can only fill a move created under this
						// control, not the previous control's.
						move = null;
						// The control is listed at once; later reboot, reset and move tags change
						// this same object in the list.
						CameraControlList.getInstanceAddControl(control);
						break;
					case "reboot":
						// getUrl reads the start and stop attributes of this element.
						control.setCameraReboot(getUrl(parser));
						break;
					case "reset":
						control.setCameraReset(getUrl(parser));
						break;
					case "move":
						// Created and attached here; the direction, zoom and focus tags that
						// follow fill it in place.
						move = new CameraControlMove();
						control.setCameraMove(move);
						break;
					case "home":
						move.setCameraHome(getUrl(parser));
						break;
					case "up":
						move.setCameraUp(getUrl(parser));
						break;
					case "down":
						move.setCameraDown(getUrl(parser));
						break;
					case "left":
						move.setCameraLeft(getUrl(parser));
						break;
					case "right":
						move.setCameraRight(getUrl(parser));
						break;
					case "zoomIn":
						move.setCameraZoomIn(getUrl(parser));
						break;
					case "zoomOut":
						move.setCameraZoomOut(getUrl(parser));
						break;
					case "focusFar":
						move.setCameraFocusFar(getUrl(parser));
						break;
					case "focusNear":
						move.setCameraFocusNear(getUrl(parser));
						break;
					case "camera":
						// The model and the control are found by name in the lists read above
						Camera camera = new Camera(getString(parser, "name", ""), getString(parser, "model", ""), getString(parser, "control", ""),
								getString(parser, "intranetHost", ""), getInteger(parser, "intranetPort", null),
								getString(parser, "internetHost", ""), getInteger(parser, "internetPort", null),
								getString(parser, "username", ""), getString(parser, "password", ""),
								getBoolean(parser, "rtspOverTCP", false));
						// Values the constructor does not take; missing ports stay null and
						// missing flags read as false.
						camera.setDescription(getString(parser, "description", ""));
						camera.setIntranetControlPort(getInteger(parser, "intranetControlPort", null));
						camera.setInternetControlPort(getInteger(parser, "internetControlPort", null));
						camera.setUseVideoView(getBoolean(parser, "useVideoView", false));
						camera.setUseLiveView(getBoolean(parser, "useLiveView", false));
						camera.setUseVideoConversion(getBoolean(parser, "useVideoConversion", false));
						camera.setEnableAudio(getBoolean(parser, "enableAudio", false));
						CameraList.getInstanceCameraList().add(camera);
						break;
					// Tags with any other name are skipped without reading their attributes.
					default:
						break;
				}
			}
			Logger.info(TAG, "Configuration read : " + CameraList.getCount() + " cameras");
		} catch (Exception e) {
			// Any failure, such as a malformed file or a bad number, ends the read here and keeps
			// what was already built.
			Logger.error(TAG, "deSerializeConfigurationA", e);
		} finally {
			try {
				// A failure while closing is ignored, because the data has already been read.
				in.close();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Each setting keeps its current value when its attribute is missing.
	 */
	private void readConfig(XmlPullParser parser) {
		Config.setInstanceRtspNothingMaxSeconds(getInteger(parser, "rtspNothingMaxSeconds", Config.getInstanceRtspNothingMaxSeconds()));
		Config.setInstanceRtspBufferSize(getInteger(parser, "rtspBufferSize", Config.getInstanceRtspBufferSize()));
		// Floats go through text because there is no float helper: "18.5" gives 18.5f, and a
		// missing attribute turns the current value into text and parses it back unchanged.
		Config.setInstanceTextSize(Float.parseFloat(getString(parser, "textSize", "" + Config.getInstanceTextSize())));
		Config.setInstanceTextSmallSize(Float.parseFloat(getString(parser, "textSmallSize", "" + Config.getInstanceTextSmallSize())));
		Config.setInstanceUseCustomMenu(getBoolean(parser, "useCustomMenu", Config.getInstanceUseCustomMenu()));
		Config.setInstanceUseHttpThread(getBoolean(parser, "useHttpThread", Config.getInstanceUseHttpThread()));
		Config.setInstanceUseLibCurl(getBoolean(parser, "useLibCurl", Config.getInstanceUseLibCurl()));
		Config.setInstanceUseLibAV(getBoolean(parser, "useLibAV", Config.getInstanceUseLibAV()));
		Config.setInstanceUseFastQueue(getBoolean(parser, "useFastQueue", Config.getInstanceUseFastQueue()));
		Config.setInstanceEnableMovePicture(getBoolean(parser, "enableMovePicture", Config.getInstanceEnableMovePicture()));
		Config.setInstanceBetaVersionUrl(getString(parser, "betaVersionUrl", Config.getInstanceBetaVersionUrl()));
		Config.setInstanceRecordingFrameRate(getInteger(parser, "recordingFrameRate", Config.getInstanceRecordingFrameRate()));
		Config.setInstanceRecordingBuffers(getInteger(parser, "recordingBuffers", Config.getInstanceRecordingBuffers()));
		Config.setInstanceRecordingWidth(getInteger(parser, "recordingWidth", Config.getInstanceRecordingWidth()));
		Config.setInstanceSocketTimeOutMillis(getInteger(parser, "socketTimeOutMillis", Config.getInstanceSocketTimeOutMillis()));
		Config.setInstanceConnectTimeOutMillis(getInteger(parser, "connectTimeOutMillis", Config.getInstanceConnectTimeOutMillis()));
		Config.setInstanceConnexionRequestTimeOutMillis(getInteger(parser, "connexionRequestTimeOutMillis", Config.getInstanceConnexionRequestTimeOutMillis()));
		Config.setInstanceH264CodecName(getString(parser, "h264CodecName", Config.getInstanceH264CodecName()));
		Config.setInstanceDebugLevel(getInteger(parser, "debugLevel", Config.getInstanceDebugLevel()));
		Config.setInstanceTraceLevel(getInteger(parser, "traceLevel", Config.getInstanceTraceLevel()));
		Config.setInstanceStoreLog(getBoolean(parser, "storeLog", Config.getInstanceStoreLog()));
		Config.setInstanceState(getString(parser, "state", Config.getInstanceState()));
		Config.setInstanceInternetMode(getBoolean(parser, "internetMode", Config.getInstanceInternetMode()));
	}

	/**
	 * Tags are written as configuration, config, models, controls, then cameras; any exception is
	 * logged, and the rename is then skipped, so the last saved file stays as it was.
	 */
	public void serializeConfigurationA(Activity activity) {
		// Written beside the saved file, which it replaces once whole
		try (FileOutputStream out = activity.openFileOutput(FILE_NAME + ".tmp", Context.MODE_PRIVATE)) {
			XmlSerializer s = Xml.newSerializer();
			s.setOutput(out, "UTF-8");
			// The true argument marks the document standalone in the XML declaration.
			s.startDocument("UTF-8", true);
			s.startTag(null, "configuration");
			attribute(s, "xmlConfigVersion", Config.getInstanceXmlConfigVersion());
			// Stored as epoch milliseconds, the form that deSerializeConfigurationA parses back
			// with Long.parseLong.
			attribute(s, "xmlDateVersion", Config.getInstanceXmlDateVersion().getTime());

			s.startTag(null, "config");
			attribute(s, "rtspNothingMaxSeconds", Config.getInstanceRtspNothingMaxSeconds());
			attribute(s, "rtspBufferSize", Config.getInstanceRtspBufferSize());
			attribute(s, "textSize", Config.getInstanceTextSize());
			attribute(s, "textSmallSize", Config.getInstanceTextSmallSize());
			attribute(s, "useCustomMenu", Config.getInstanceUseCustomMenu());
			attribute(s, "useHttpThread", Config.getInstanceUseHttpThread());
			attribute(s, "useLibCurl", Config.getInstanceUseLibCurl());
			attribute(s, "useLibAV", Config.getInstanceUseLibAV());
			attribute(s, "useFastQueue", Config.getInstanceUseFastQueue());
			attribute(s, "enableMovePicture", Config.getInstanceEnableMovePicture());
			attribute(s, "betaVersionUrl", Config.getInstanceBetaVersionUrl());
			attribute(s, "recordingFrameRate", Config.getInstanceRecordingFrameRate());
			attribute(s, "recordingBuffers", Config.getInstanceRecordingBuffers());
			attribute(s, "recordingWidth", Config.getInstanceRecordingWidth());
			attribute(s, "socketTimeOutMillis", Config.getInstanceSocketTimeOutMillis());
			attribute(s, "connectTimeOutMillis", Config.getInstanceConnectTimeOutMillis());
			attribute(s, "connexionRequestTimeOutMillis", Config.getInstanceConnexionRequestTimeOutMillis());
			attribute(s, "h264CodecName", Config.getInstanceH264CodecName());
			attribute(s, "debugLevel", Config.getInstanceDebugLevel());
			attribute(s, "traceLevel", Config.getInstanceTraceLevel());
			attribute(s, "storeLog", Config.getInstanceStoreLog());
			attribute(s, "state", Config.getInstanceState());
			attribute(s, "internetMode", Config.getInstanceInternetMode());
			s.endTag(null, "config");

			for (CameraModel model : CameraModelList.getInstanceCameraModelList()) {
				s.startTag(null, "model");
				attribute(s, "name", model.getName());
				attribute(s, "description", model.getDescription());
				attribute(s, "photoInitUrl", model.getCameraPhotoUrls().getInitUrl());
				attribute(s, "photoUrl", model.getCameraPhotoUrls().getUrl());
				attribute(s, "photoWidth", model.getCameraPhotoUrls().getWidth());
				attribute(s, "photoHeight", model.getCameraPhotoUrls().getHeight());
				attribute(s, "videoInitUrl", model.getCameraVideoUrls().getInitUrl());
				attribute(s, "videoUrl", model.getCameraVideoUrls().getUrl());
				attribute(s, "videoWidth", model.getCameraVideoUrls().getWidth());
				attribute(s, "videoHeight", model.getCameraVideoUrls().getHeight());
				attribute(s, "enableAudio", model.getEnableAudio());
				s.endTag(null, "model");
			}

			for (CameraControl control : CameraControlList.getInstanceCameraControlList()) {
				s.startTag(null, "control");
				attribute(s, "name", control.getName());
				attribute(s, "description", control.getDescription());
				url(s, "reboot", control.getCameraReboot());
				url(s, "reset", control.getCameraReset());
				CameraControlMove move = control.getCameraMove();
				// Without a move the element is left out, so reading never calls setCameraMove for
				// this control.
				if (move != null) {
					s.startTag(null, "move");
					url(s, "home", move.getCameraHome());
					url(s, "up", move.getCameraUp());
					url(s, "down", move.getCameraDown());
					url(s, "left", move.getCameraLeft());
					url(s, "right", move.getCameraRight());
					url(s, "zoomIn", move.getCameraZoomIn());
					url(s, "zoomOut", move.getCameraZoomOut());
					url(s, "focusFar", move.getCameraFocusFar());
					url(s, "focusNear", move.getCameraFocusNear());
					s.endTag(null, "move");
				}
				s.endTag(null, "control");
			}

			for (Camera camera : CameraList.getInstanceCameraList()) {
				s.startTag(null, "camera");
				attribute(s, "name", camera.getName());
				attribute(s, "description", camera.getDescription());
				attribute(s, "intranetHost", camera.getIntranetHost());
				attribute(s, "intranetPort", camera.getIntranetPort());
				attribute(s, "intranetControlPort", camera.getIntranetControlPort());
				attribute(s, "internetHost", camera.getInternetHost());
				attribute(s, "internetPort", camera.getInternetPort());
				attribute(s, "internetControlPort", camera.getInternetControlPort());
				attribute(s, "username", camera.getUsername());
				attribute(s, "password", camera.getPassword());
				attribute(s, "rtspOverTCP", camera.getRtspOverTCP());
				attribute(s, "useVideoView", camera.getUseVideoView());
				attribute(s, "useLiveView", camera.getUseLiveView());
				attribute(s, "useVideoConversion", camera.getUseVideoConversion());
				attribute(s, "enableAudio", camera.getEnableAudio());
				// Model and control are saved by name only; a camera without one gets no attribute
				// and reads back with "" as that name.
				if (camera.getCameraModel() != null) {
					attribute(s, "model", camera.getCameraModel().getName());
				}
				if (camera.getCameraControl() != null) {
					attribute(s, "control", camera.getCameraControl().getName());
				}
				s.endTag(null, "camera");
			}

			s.endTag(null, "configuration");
			s.endDocument();
			// endDocument has closed the open tags and flushed the output, so the temporary file
			// is complete when it is renamed over FILE_NAME.
			activity.getFileStreamPath(FILE_NAME + ".tmp").renameTo(activity.getFileStreamPath(FILE_NAME));
			Logger.info(TAG, "Configuration saved : " + CameraList.getCount() + " cameras");
		} catch (Exception e) {
			Logger.error(TAG, "serializeConfigurationA", e);
		}
	}

	// A missing value is not written: reading it back gives the default
	private void attribute(XmlSerializer s, String name, Object value) throws Exception {
		if (value != null) {
			// Values are written with toString, so Booleans become "true" or "false" for
			// Boolean.valueOf, and numbers keep their decimal form, e.g. 18.5.
			s.attribute(null, name, value.toString());
		}
	}

	/**
	 * A null URL writes no element at all; a null start or stop is left out and reads back as "".
	 */
	private void url(XmlSerializer s, String name, CameraControlURL url) throws Exception {
		if (url != null) {
			s.startTag(null, name);
			attribute(s, "start", url.getStartUrl());
			attribute(s, "stop", url.getStopUrl());
			s.endTag(null, name);
		}
	}

	private String getString(XmlPullParser parser, String name, String value) {
		// getAttributeValue returns null for an absent attribute, which selects the given default.
		String s = parser.getAttributeValue(null, name);
		return (s != null) ? s : value;
	}

	private Integer getInteger(XmlPullParser parser, String name, Integer value) {
		String s = parser.getAttributeValue(null, name);
		// Integer.valueOf throws NumberFormatException on text such as "12a", which ends the whole
		// read.
		return (s != null) ? Integer.valueOf(s) : value;
	}

	private Boolean getBoolean(XmlPullParser parser, String name, Boolean value) {
		String s = parser.getAttributeValue(null, name);
		// Boolean.valueOf gives true only for "true" in any case; any other text, e.g. "yes",
		// gives false.
		return (s != null) ? Boolean.valueOf(s) : value;
	}

	private CameraControlURL getUrl(XmlPullParser parser) {
		// A missing start or stop attribute gives "".
		return new CameraControlURL(getString(parser, "start", ""), getString(parser, "stop", ""));
	}
}
