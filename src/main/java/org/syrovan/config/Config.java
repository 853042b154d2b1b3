/*
 * Holds the application's runtime settings in one lazily created shared object, with a few logging
 * switches kept as static fields. Callers use the static getInstanceX/setInstanceX wrappers, and
 * each wrapper except the debug, trace and store-log ones calls getInstance, so the first such
 * call builds the object and fills in its defaults. Camera selection works with CameraList: the
 * camera index is range-checked against the camera count, and the current camera is looked up from
 * it. The static debug and trace levels start at 1, and the first construction resets them to 0,
 * so their value depends on whether getInstance has already run.
 */
package org.syrovan.config;

import java.util.Date;

import org.syrovan.utils.Logger;

public class Config {
    /**
     * Simple class name, passed as the tag to Logger in the constructor.
     */
    private static final String TAG = Config.class.getSimpleName();

	// ---------------------- Singleton ----------------------
	private static Config instance = null;
	/**
	 * Monitor that getInstance holds while it checks and creates the instance, so concurrent first
	 * calls build only one Config.
	 */
	private static String lock = "Config";

	/**
	 * Returns the shared Config, creating it on the first call; every later call returns the same
	 * object.
	 */
	public static Config getInstance() {
		synchronized (lock) {
			if (instance == null) {		
				// Running the constructor here also overwrites the static debugLevel, traceLevel
				// and storeLog fields.
				instance = new Config();
 			}
			return instance;
		}
	}		// getInstance
	
	/**
	 * Private, so the only way to get an object is getInstance; the assignments below are the
	 * defaults for every setting.
	 */
	private Config() {
		Logger.debug(TAG, "Config Constructor");
		
		// Camera index 0 with a null current camera makes getCurrentCamera look up camera number 0
		// on its first call.
		videoMode = false;
		internetMode = false;
		currentCamera = null;
		cameraIndex = 0;
		panoramaCameraIndex= 0;
		photoScale = 1.0f;
		
		// The version string starts as the class constant, and setXmlConfigVersion can later
		// replace it with any value.
		xmlConfigVersion = XML_CONFIG_VERSION_NUM;
		rtspNothingMaxSeconds = 8;
		rtspBufferSize = 262144;
	
		h264CodecName = "";
	
		textSize = 24.0f;
		textSmallSize = 12.0f;
	
		fullScreen = false;
		recordingMode = false;
		useCustomMenu = false;
		
		sleepOnMove = 250;
	
		initDefaultModels = true;
		initDefaultControls = true;
			
		betaVersionUrl = "http://downloads.example/MCIPCameraView19-beta.apk";
		recordingFrameRate = 5;
		recordingBuffers = 1;
			
		useHttpThread = false;
		useLibCurl = true;
		useLibAV = true;
		useFastQueue = false;
		
		// The timeouts are copied from the constants below, so changing them through their setters
		// leaves the constants unchanged.
		socketTimeOutMillis = SOCKET_TIMEOUT_MILLIS;
		connectTimeOutMillis = CONNECT_TIMEOUT_MILLIS;
		connexionRequestTimeOutMillis = CONNEXION_REQUEST_TIMEOUT_MILLIS;
		
		recordingWidth = 640;
		
		// These are static fields declared with 1; after the first getInstance they read 0 until a
		// setter changes them.
		debugLevel = 0;
		traceLevel  = 0;
		
		// Stamped with the moment the singleton is built, not read from anywhere.
		xmlDateVersion = new Date();
		
		enableMovePicture = true;
		
		storeLog = true;
		
		// Starts as STATE_UNKNOWN; setState accepts any string, not only the three state
		// constants.
		state = STATE_UNKNOWN;
		
		googlePlay = "https://play.google.com/store/apps/details?id=org.syrovan.MCIPCameraView19";
		
		// Both dates are set in memory only: the installation date is the time of first
		// construction, and the notation date stays null until setNotationDate is called.
		installationDate = new Date();
		notationDate = null;
	}
	// ---------------------- Singleton ----------------------
	
	// ---------------------- Constants ----------------------
	public static final String XML_CONFIG_VERSION_NUM = "1";
	
	// 0 : No Log, otherwise Debug.Log
	private static Integer debugLevel = 1;
		
	// 0 : No Log, otherwise Syrovan.Log
	private static Integer traceLevel = 1;
	
	/**
	 * Static like the two levels above, and set to true again by the constructor.
	 */
	private static Boolean storeLog = true;
	
	/**
	 * Possible values for the instance's state field; nothing here enforces that only these are
	 * stored.
	 */
	public static final String STATE_ERROR = "ERROR";
	public static final String STATE_SAFE = "SAFE";
	public static final String STATE_UNKNOWN = "UNKNOWN";

	/**
	 * Default timeouts in milliseconds, used only to seed the instance fields in the constructor.
	 */
	public static final int SOCKET_TIMEOUT_MILLIS = 2500;
	public static final int CONNECT_TIMEOUT_MILLIS  = 3000;
	public static final int CONNEXION_REQUEST_TIMEOUT_MILLIS = 5000;
	
	// ---------------------- Constants ----------------------

	// ---------------------- Instance Getting ----------------------
	public static Integer getInstanceDebugLevel() {
		// Reads the static field directly and does not create the instance, so before any
		// getInstance call this returns the declared 1, not the constructor's 0.
		return getDebugLevel();
	}
	
	public static void setInstanceDebugLevel(Integer debugLevel) {
		Config.setDebugLevel(debugLevel);
	}
	
	public static Integer getInstanceTraceLevel() {
		return getTraceLevel();
	}
	
	public static void setInstanceTraceLevel(Integer traceLevel) {
		Config.setTraceLevel(traceLevel);
	}
	
	public static Integer getInstanceRtspNothingMaxSeconds() {
		// Like the other instance wrappers, this calls getInstance, so it can be the call that
		// builds the object and applies the defaults.
		return Config.getInstance().getRtspNothingMaxSeconds();
	}
	
	public static void setInstanceRtspNothingMaxSeconds(Integer value) {
		Config.getInstance().setRtspNothingMaxSeconds(value);
	}
	
	public static int getInstanceSleepOnMove() {
		return Config.getInstance().getSleepOnMove();
	}
	
	public static void setInstanceSleepOnMove(int value) {
		Config.getInstance().setSleepOnMove(value);
	}
	
	public static Integer getInstanceRecordingFrameRate() {
		return Config.getInstance().getRecordingFrameRate();
	}
	
	public static void setInstanceRecordingFrameRate(Integer value) {
		Config.getInstance().setRecordingFrameRate(value);
	}
	
	public static Integer getInstanceRecordingBuffers() {
		return Config.getInstance().getRecordingBuffers();
	}
	
	public static void setInstanceRecordingBuffers(Integer value) {
		Config.getInstance().setRecordingBuffers(value);
	}
	
	public static Boolean getInstanceInitDefaultControls() {
		return Config.getInstance().getInitDefaultControls();
	}
	
	public static void setInstanceInitDefaultControls(Boolean value) {
		Config.getInstance().setInitDefaultControls(value);
	}
	
	public static Boolean getInstanceInitDefaultModels() {
		return Config.getInstance().getInitDefaultModels();
	}
	
	public static void setInstanceInitDefaultModels(Boolean value) {
		Config.getInstance().setInitDefaultModels(value);
	}
	
	public static Integer getInstanceRtspBufferSize() {
		return Config.getInstance().getRtspBufferSize();
	}
	
	public static void setInstanceRtspBufferSize(Integer value) {
		Config.getInstance().setRtspBufferSize(value);
	}
	
	public static Camera getInstanceCurrentCamera() {
		return Config.getInstance().getCurrentCamera();
	}
	
	/**
	 * Sets only the cached camera; cameraIndex keeps its old value, so the two can refer to
	 * different cameras.
	 */
	public static void setInstanceCurrentCamera(Camera value) {
		Config.getInstance().setCurrentCamera(value);
	}
	
	public static int getInstanceCameraIndex() {
		return Config.getInstance().getCameraIndex();
	}
	
	/**
	 * Indices outside 0 to the camera count minus one are ignored without any error or return
	 * value.
	 */
	public static void setInstanceCameraIndex(int index) {
		Config.getInstance().setCameraIndex(index);
	}
	
	public static int getInstancePanoramaCameraIndex() {
		return Config.getInstance().getPanoramaCameraIndex();
	}
	
	public static void setInstancePanoramaCameraIndex(int index) {
		Config.getInstance().setPanoramaCameraIndex(index);
	}
	
	/**
	 * Returns whether the index moved forward; see incCameraIndex for the bounds check.
	 */
	public static boolean incInstanceCameraIndex(int step) {
		return Config.getInstance().incCameraIndex(step);
	}

	/**
	 * Returns true only when the index moved back by the full step; otherwise it is clamped to 0.
	 */
	public static boolean decInstanceCameraIndex(int step) {
		return Config.getInstance().decCameraIndex(step);
	}
	
	/**
	 * The panorama index is checked against the same CameraList count as the main index.
	 */
	public static boolean incInstancePanoramaCameraIndex(int step) {
		return Config.getInstance().incPanoramaCameraIndex(step);
	}

	public static boolean decInstancePanoramaCameraIndex(int step) {
		return Config.getInstance().decPanoramaCameraIndex(step);
	}
	
	public static Boolean getInstanceInternetMode() {
		return Config.getInstance().getInternetMode();
	}
	
	public static void setInstanceInternetMode(Boolean value) {
		Config.getInstance().setInternetMode(value);
	}
	
	public static Boolean getInstanceFullScreen() {
		return Config.getInstance().getFullScreen();
	}
	
	public static void setInstanceFullScreen(Boolean value) {
		Config.getInstance().setFullScreen(value);
	}
	
	public static String getInstanceBetaVersionUrl() {
		return Config.getInstance().getBetaVersionUrl();
	}
	
	public static void setInstanceBetaVersionUrl(String value) {
		Config.getInstance().setBetaVersionUrl(value);
	}
	
	public static String getInstanceGooglePlay() {
		return Config.getInstance().getGooglePlay();
	}
	
	/**
	 * Stores the store link on the instance; the method name is spelled as it stands.
	 */
	public static void setInstancGooglePlay(String value) {
		Config.getInstance().setGooglePlay(value);
	}
	
	public static Boolean getInstanceStoreLog() {
		// Goes to the static flag, so unlike most wrappers this does not create the instance.
		return Config.getStoreLog();
	}
	
	public static void setInstanceStoreLog(Boolean value) {
		Config.setStoreLog(value);
	}
	
	public static Boolean getInstanceRecordingMode() {
		return Config.getInstance().getRecordingMode();
	}
	
	public static void setInstanceRecordingMode(Boolean value) {
		Config.getInstance().setRecordingMode(value);
	}
	
	public static Boolean getInstanceVideoMode() {
		return Config.getInstance().getVideoMode();
	}
	
	public static void setInstanceVideoMode(Boolean value) {
		Config.getInstance().setVideoMode(value);
	}
	
	public static int getInstanceCameraSettingsIndex() {
		return Config.getInstance().getCameraSettingsIndex();
	}
	
	public static void setInstanceCameraSettingsIndex(int value) {
		Config.getInstance().setCameraSettingsIndex(value);
	}
	
	public static int getInstanceModelSettingsIndex() {
		return Config.getInstance().getModelSettingsIndex();
	}
	
	public static void setInstanceModelSettingsIndex(int value) {
		Config.getInstance().setModelSettingsIndex(value);
	}
	
	public static int getInstanceControlSettingsIndex() {
		return Config.getInstance().getControlSettingsIndex();
	}
	
	public static void setInstanceControlSettingsIndex(int value) {
		Config.getInstance().setControlSettingsIndex(value);
	}
	
	public static String getInstanceXmlConfigVersion() {
		return Config.getInstance().getXmlConfigVersion();
	}
	
	public static void setInstanceXmlConfigVersion(String value) {
		Config.getInstance().setXmlConfigVersion(value);
	}
	
	public static Date getInstanceXmlDateVersion() {
		return Config.getInstance().getXmlDateVersion();
	}
	
	public static void setInstanceXmlDateVersion(Date value) {
		Config.getInstance().setXmlDateVersion(value);
	}
	
	public static String getInstanceH264CodecName() {
		return Config.getInstance().getH264CodecName();
	}
	
	public static void setInstanceH264CodecName(String value) {
		Config.getInstance().setH264CodecName(value);
	}
	
	public static String getInstanceState() {
		return Config.getInstance().getState();
	}
	
	public static void setInstanceState(String value) {
		Config.getInstance().setState(value);
	}
	
	public static float getInstancePhotoScale() {
		return Config.getInstance().getPhotoScale();
	}
	
	public static void setInstancePhotoScale(float value) {
		Config.getInstance().setPhotoScale(value);
	}
	
	public static float getInstanceTextSmallSize() {
		return Config.getInstance().getTextSmallSize();
	}
	
	public static void setInstanceTextSmallSize(float value) {
		Config.getInstance().setTextSmallSize(value);
	}
	
	public static float getInstanceTextSize() {
		return Config.getInstance().getTextSize();
	}
	
	public static void setInstanceTextSize(float value) {
		Config.getInstance().setTextSize(value);
	}
	
	public static Boolean getInstanceUseCustomMenu() {
		return Config.getInstance().getUseCustomMenu();
	}
	
	public static void setInstanceUseCustomMenu(Boolean value) {
		Config.getInstance().setUseCustomMenu(value);
	}
	
	public static Boolean getInstanceUseHttpThread() {
		return Config.getInstance().getUseHttpThread();
	}
	
	public static void setInstanceUseHttpThread(Boolean value) {
		Config.getInstance().setUseHttpThread(value);
	}	
	
	public static Boolean getInstanceUseLibCurl() {
		return Config.getInstance().getUseLibCurl();
	}
	
	public static void setInstanceUseLibCurl(Boolean value) {
		Config.getInstance().setUseLibCurl(value);
	}	
	
	public static Boolean getInstanceUseLibAV() {
		return Config.getInstance().getUseLibAV();
	}
	
	public static void setInstanceUseLibAV(Boolean value) {
		Config.getInstance().setUseLibAV(value);
	}	
			
	public static Boolean getInstanceUseFastQueue() {
		return Config.getInstance().getUseFastQueue();
	}
	
	public static void setInstanceUseFastQueue(Boolean value) {
		Config.getInstance().setUseFastQueue(value);
	}	
	
	public static Boolean getInstanceEnableMovePicture() {
		return Config.getInstance().getEnableMovePicture();
	}
	
	public static void setInstanceEnableMovePicture(Boolean value) {
		Config.getInstance().setEnableMovePicture(value);
	}
		
	public static Integer getInstanceSocketTimeOutMillis() {
		return Config.getInstance().getSocketTimeOutMillis();
	}
	
	public static void setInstanceSocketTimeOutMillis(Integer value) {
		Config.getInstance().setSocketTimeOutMillis(value);
	}
	
	public static Integer getInstanceConnectTimeOutMillis() {
		return Config.getInstance().getConnectTimeOutMillis();
	}
	
	public static void setInstanceConnectTimeOutMillis(Integer value) {
		Config.getInstance().setConnectTimeOutMillis(value);
	}

	public static Integer getInstanceConnexionRequestTimeOutMillis() {
		return Config.getInstance().getConnexionRequestTimeOutMillis();
	}
	
	public static void setInstanceConnexionRequestTimeOutMillis(Integer value) {
		Config.getInstance().setConnexionRequestTimeOutMillis(value);
	}
		
	public static Integer getInstanceRecordingWidth() {
		return Config.getInstance().getRecordingWidth();
	}
	
	public static void setInstanceRecordingWidth(Integer value) {
		Config.getInstance().setRecordingWidth(value);
	}
	// ---------------------- Instance Getting ----------------------

	// ---------------------- Globals ----------------------
	public static Integer getDebugLevel() {
		// Debug, trace and store-log live in static fields, so they can be read and set before the
		// singleton exists.
		return debugLevel;
	}

	public static void setDebugLevel(Integer debugLevel) {
		Config.debugLevel = debugLevel;
	}

	public static Integer getTraceLevel() {
		return traceLevel;
	}

	public static void setTraceLevel(Integer traceLevel) {
		Config.traceLevel = traceLevel;
	}
	
	public static Boolean getStoreLog() {
		return storeLog;
	}

	public static void setStoreLog(Boolean storeLog) {
		Config.storeLog = storeLog;
	}
	// ---------------------- Globals ----------------------

	public static Date getInstanceInstallationDate() {
		return Config.getInstance().getInstallationDate();
	}
	
	public static void setInstanceInstallationDate(Date value) {
		Config.getInstance().setInstallationDate(value);
	}
	
	public static Date getInstanceNotationDate() {
		return Config.getInstance().getNotationDate();
	}
	
	public static void setInstanceNotationDate(Date value) {
		Config.getInstance().setNotationDate(value);
	}
	
	// ---------------------- Config ----------------------
	private Boolean internetMode;
	/**
	 * Boolean and Integer settings are boxed, and their setters accept null; a caller that unboxes
	 * a null value gets a NullPointerException.
	 */
	private Boolean videoMode;
	
	/**
	 * Cached camera, filled by setCameraIndex or on demand by getCurrentCamera.
	 */
	private Camera currentCamera;
	private int cameraIndex;
	private int panoramaCameraIndex;
	
	private float photoScale;
	
	private String xmlConfigVersion;
	private Date xmlDateVersion;
	
	/**
	 * These three indices are not assigned in the constructor, so they start at Java's default of
	 * 0.
	 */
	private int cameraSettingsIndex;
	private int modelSettingsIndex;
	private int controlSettingsIndex;
	
	private Integer rtspNothingMaxSeconds;
	private Integer rtspBufferSize;
	
	private String h264CodecName;
	
	private float textSize;
	private float textSmallSize;
	
	private Boolean fullScreen;
	private Boolean recordingMode;
	private Boolean useCustomMenu;
	
	private int sleepOnMove;
	
	private Boolean initDefaultModels;
	private Boolean initDefaultControls;
	
	private String betaVersionUrl;
	
	private Integer recordingFrameRate;
	private Integer recordingBuffers;
	
	private Boolean useHttpThread;
	private Boolean useLibCurl;
	private Boolean useLibAV;
	private Boolean useFastQueue;
	
	private Integer socketTimeOutMillis;
	private Integer connectTimeOutMillis;
	private Integer connexionRequestTimeOutMillis;
	
	private Integer recordingWidth;
	
	private Boolean enableMovePicture;
		
	private String state;
	
	private String googlePlay;
	
	private Date installationDate;
	private Date notationDate;
	// ---------------------- Config ----------------------

	// ---------------------- Getters ----------------------
	private Boolean getInternetMode() {
		return internetMode;
	}
	
	private void setInternetMode(Boolean value) {
		this.internetMode= value;
	}
	
	private Boolean getVideoMode() {
		return videoMode;
	}
	
	private void setVideoMode(Boolean value) {
		this.videoMode= value;
	}
	
	private Camera getCurrentCamera() {
		// Lookup happens only while the cache is null: first by cameraIndex, and if that returns
		// null, camera number 0 is tried; a cached camera is returned as it is.
		if (currentCamera == null)
		if ((currentCamera = CameraList.getCameraByNum(cameraIndex)) == null) {
			currentCamera = CameraList.getCameraByNum(0);
		}
		
		return currentCamera;
	}
	
	private void setCurrentCamera(Camera camera) {
		currentCamera = camera;
	}
	
	private int getCameraIndex() {
		return cameraIndex;
	}
	
	private void setCameraIndex(int index) {
		// Example with 4 cameras: index 3 is accepted and refreshes currentCamera, while index 4
		// or -1 leaves both fields unchanged.
		if (index >= 0 && index < CameraList.getCameraCount()) {
			cameraIndex= index;
			currentCamera = CameraList.getCameraByNum(cameraIndex);
		}
	}
	
	private boolean incCameraIndex(int step) {
		boolean result = false;
		
		// Example with 5 cameras and cameraIndex 2: step 2 gives 4, which is below 5, so the index
		// moves and true is returned; step 3 gives 5, so nothing changes and false is returned.
		if (cameraIndex + step < CameraList.getCameraCount()) {
			setCameraIndex(cameraIndex + step);
			result = true;
		}
		
		return result;
	}
	
	private boolean decCameraIndex(int step) {
		boolean result = false;
		
		// Example: with cameraIndex 3, step 2 moves to 1 and returns true; step 5 clamps to 0 and
		// returns false.
		if (cameraIndex >= step) {
			// The field is changed before setCameraIndex runs, so it moves even if the range check
			// there rejects it; in that case currentCamera is not refreshed.
			cameraIndex -= step;
			setCameraIndex(cameraIndex);
			result = true; 
		} else {
			// The clamp still calls setCameraIndex, so currentCamera is reloaded for camera 0
			// whenever 0 is in range.
			cameraIndex  = 0;
			setCameraIndex(cameraIndex);
		}
		
		return result;
	}
	
	private int getPanoramaCameraIndex() {
		return panoramaCameraIndex;
	}
	
	private void setPanoramaCameraIndex(int index) {
		// No range check and no camera lookup, unlike setCameraIndex.
		panoramaCameraIndex = index;
	}

	private boolean incPanoramaCameraIndex(int step) {
		boolean result = false;
		
		// Same rule as incCameraIndex, but the field is updated directly and no current camera is
		// kept for the panorama.
		if (panoramaCameraIndex + step < CameraList.getCameraCount()) {
			panoramaCameraIndex += step;
			result = true;
		}
		
		return result;
	}
	
	private boolean decPanoramaCameraIndex(int step) {
		boolean result = false;
		
		// Example: with the panorama index at 1, step 3 falls into the else branch, which sets it
		// to 0 and returns false.
		if (panoramaCameraIndex >= step) {
			panoramaCameraIndex -= step;
			result = true;
		} else {
			panoramaCameraIndex = 0;
		}
		
		return result;
	}
	
	private int getCameraSettingsIndex() {
		return cameraSettingsIndex;
	}
	
	private void setCameraSettingsIndex(int index) {
		cameraSettingsIndex = index;
	}
	
	private int getModelSettingsIndex() {
		return modelSettingsIndex;
	}
	
	private void setModelSettingsIndex(int index) {
		modelSettingsIndex = index;
	}
	
	public String getXmlConfigVersion() {
		return xmlConfigVersion;
	}

	public void setXmlConfigVersion(String xmlConfigVersion) {
		this.xmlConfigVersion = xmlConfigVersion;
	}

	public float getPhotoScale() {
		// keep the scale within [1, 5]
		if (photoScale < 1) photoScale = 1;
		if (photoScale > 5) photoScale = 5;
		
		return photoScale;
	}

	public void setPhotoScale(float value) {
		// Example: 0.5 is stored as 1, 7 as 5, and 3 as 3; NaN fails both comparisons and is
		// stored unchanged.
		if (value < 1) value = 1;
		photoScale = (value > 5) ? 5 : value;
	}

	public Integer getRtspNothingMaxSeconds() {
		return rtspNothingMaxSeconds;
	}

	public void setRtspNothingMaxSeconds(Integer rtspNothingMaxSeconds) {
		this.rtspNothingMaxSeconds = rtspNothingMaxSeconds;
	}

	public Integer getRtspBufferSize() {
		return rtspBufferSize;
	}

	public void setRtspBufferSize(Integer value) {
		this.rtspBufferSize = value;
	}

	public String getH264CodecName() {
		return h264CodecName;
	}

	public void setH264CodecName(String value) {
		this.h264CodecName = value;
	}

	public float getTextSize() {
		return textSize;
	}

	public void setTextSize(float value) {
		this.textSize = value;
	}

	public float getTextSmallSize() {
		return textSmallSize;
	}

	public void setTextSmallSize(float value) {
		this.textSmallSize = value;
	}

	public Boolean getFullScreen() {
		return fullScreen;
	}

	public void setFullScreen(Boolean value) {
		this.fullScreen = value;
	}

	public Boolean getRecordingMode() {
		return recordingMode;
	}

	public void setRecordingMode(Boolean value) {
		this.recordingMode = value;
	}

	public Boolean getUseCustomMenu() {
		return useCustomMenu;
	}
	
	public void setUseCustomMenu(Boolean value) {
		this.useCustomMenu = value;
	}
	
	public String getBetaVersionUrl() {
		return betaVersionUrl;
	}
	
	public void setBetaVersionUrl(String value) {
		this.betaVersionUrl = value;
	}

	public int getControlSettingsIndex() {
		return controlSettingsIndex;
	}

	public void setControlSettingsIndex(int value) {
		this.controlSettingsIndex = value;
	}

	public int getSleepOnMove() {
		return sleepOnMove;
	}

	public void setSleepOnMove(int value) {
		this.sleepOnMove = value;
	}

	public Boolean getInitDefaultModels() {
		return initDefaultModels;
	}

	public void setInitDefaultModels(Boolean value) {
		this.initDefaultModels = value;
	}

	public Boolean getInitDefaultControls() {
		return initDefaultControls;
	}

	public void setInitDefaultControls(Boolean value) {
		this.initDefaultControls = value;
	}

	public Integer getRecordingFrameRate() {
		return recordingFrameRate;
	}

	public void setRecordingFrameRate(Integer value) {
		this.recordingFrameRate = value;
	}

	public Integer getRecordingBuffers() {
		return recordingBuffers;
	}
	
	public void setRecordingBuffers(Integer value) {
		this.recordingBuffers = value;
	}
	
	public Boolean getUseHttpThread() {
		return useHttpThread;
	}
	
	public void setUseHttpThread(Boolean value) {
		this.useHttpThread = value;
	}	
	
	public Integer getSocketTimeOutMillis() {
		return socketTimeOutMillis;
	}

	public void setSocketTimeOutMillis(Integer socketTimeOutMillis) {
		this.socketTimeOutMillis = socketTimeOutMillis;
	}

	public Integer getConnectTimeOutMillis() {
		return connectTimeOutMillis;
	}

	public void setConnectTimeOutMillis(Integer connectTimeOutMillis) {
		this.connectTimeOutMillis = connectTimeOutMillis;
	}

	public Integer getConnexionRequestTimeOutMillis() {
		return connexionRequestTimeOutMillis;
	}

	public void setConnexionRequestTimeOutMillis(
			Integer connexionRequestTimeOutMillis) {
		this.connexionRequestTimeOutMillis = connexionRequestTimeOutMillis;
	}

	public Boolean getUseFastQueue() {
		return useFastQueue;
	}

	public void setUseFastQueue(Boolean value) {
		this.useFastQueue = value;
	}

	public Integer getRecordingWidth() {
		return recordingWidth;
	}
	
	public void setRecordingWidth(Integer value) {
		this.recordingWidth = value;
	}

	public Boolean getUseLibCurl() {
		return useLibCurl;
	}
	
	public void setUseLibCurl(Boolean value) {
		this.useLibCurl = value;
	}

	public Boolean getEnableMovePicture() {
		return enableMovePicture;
	}
	
	public void setEnableMovePicture(Boolean value) {
		this.enableMovePicture = value;
	}

	public Date getXmlDateVersion() {
		return xmlDateVersion;
	}
	
	public void setXmlDateVersion(Date value) {
		this.xmlDateVersion = value;
	}

	public String getGooglePlay() {
		return googlePlay;
	}
	
	public void setGooglePlay(String value) {
		this.googlePlay = value;
	}

	public String getState() {
		return state;
	}
	
	/**
	 * No check against STATE_ERROR, STATE_SAFE or STATE_UNKNOWN; null is accepted too.
	 */
	public void setState(String value) {
		this.state = value;
	}

	public Boolean getUseLibAV() {
		return useLibAV;
	}
	
	public void setUseLibAV(Boolean value) {
		this.useLibAV = value;
	}

	public Date getInstallationDate() {
		return installationDate;
	}
	
	/**
	 * Replaces the construction-time stamp; nothing here saves it anywhere outside this object.
	 */
	public void setInstallationDate(Date value) {
		this.installationDate = value;
	}

	public Date getNotationDate() {
		return notationDate;
	}
	
	public void setNotationDate(Date value) {
		this.notationDate = value;
	}
								
	
	// ---------------------- Getters ----------------------
}		// Config
