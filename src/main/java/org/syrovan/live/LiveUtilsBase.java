/*
 * Keeps a mutable audio and video stream description and four callback references, each behind a
 * plain getter/setter pair required by ILiveUtilsBase. Setters store exactly what they receive
 * with no checks, so null strings, zeros or negative numbers pass straight through. Nothing is
 * synchronized or volatile, so the class itself gives no cross-thread visibility guarantee between
 * a setter on one thread and a getter on another. The constructor only calls super(), leaving the
 * inherited LiveUtils state as that class sets it up.
 */
package org.syrovan.live;

// This class holds the stream description and the callbacks used by the JNI layer.
// Common methods to all JNI inheriting Native packages are in ILiveUtils and LiveUtils

public class LiveUtilsBase extends LiveUtils implements ILiveUtilsBase {
	private static final String TAG = LiveUtilsBase.class.getSimpleName();

	/**
	 * Every callback slot starts null, and its getter returns null until the matching setter runs,
	 * so callers must null-check before invoking one.
	 */
	private ILiveCallbackAudioInfo callbackAudioInfo = null;
	private ILiveCallbackVideoInfo callbackVideoInfo = null;
	private ILiveCallbackHttpHeader callbackHttpHeader = null;
	private ILiveCallbackHttpContent callbackHttpContent = null;
	
	/**
	 * Audio fields start as empty strings and zeros, so a zero channel count or frequency cannot
	 * be told apart from a value that was never set.
	 */
	private String audioCodecName = "";
	private int audioPayload = 0;
	private int audioNumChannel = 0;
	private int audioFrequency = 0;
	private String audioConfig = "";
	
	/**
	 * Video fields follow the same convention: empty strings and zeros until a setter stores a
	 * real value.
	 */
	private String videoCodecName = "";
	private int videoPayload = 0;
	private int videoWidth = 0;
	private int videoHeight = 0;
	private int videoFrequency = 0;
	private String videoProps = "";
	/**
	 * This field has no initializer, but as an int field it still defaults to 0, like the other
	 * numeric fields.
	 */
	private int videoProfileLevelId;

	
	public LiveUtilsBase() {
		super();
	}
	
	@Override
	public ILiveCallbackVideoInfo getCallbackVideoInfo() {
		return callbackVideoInfo;
	}

	@Override
	public void setCallbackVideoInfo(ILiveCallbackVideoInfo callbackVideoInfo) {
		this.callbackVideoInfo = callbackVideoInfo;
	}

	@Override
	public ILiveCallbackAudioInfo getCallbackAudioInfo() {
		return this.callbackAudioInfo;
	}

	@Override
	public void setCallbackAudioInfo(ILiveCallbackAudioInfo callbackAudioInfo) {
		this.callbackAudioInfo = callbackAudioInfo;
	}

	@Override
	public String getAudioCodecName() {
		return audioCodecName;
	}

	@Override
	public void setAudioCodecName(String audioCodecName) {
		this.audioCodecName = audioCodecName;
	}

	@Override
	public int getAudioPayload() {
		return audioPayload;
	}

	@Override
	public void setAudioPayload(int audioPayload) {
		this.audioPayload = audioPayload;
	}

	@Override
	public int getAudioNumChannel() {
		return audioNumChannel;
	}

	@Override
	public void setAudioNumChannel(int audioNumChannel) {
		this.audioNumChannel = audioNumChannel;
	}

	@Override
	public int getAudioFrequency() {
		return audioFrequency;
	}

	@Override
	public void setAudioFrequency(int audioFrequency) {
		this.audioFrequency = audioFrequency;
	}

	@Override
	public String getAudioConfig() {
		return audioConfig;
	}

	@Override
	public void setAudioConfig(String audioConfig) {
		this.audioConfig = audioConfig;
	}

	@Override
	public String getVideoCodecName() {
		return videoCodecName;
	}

	@Override
	public void setVideoCodecName(String videoCodecName) {
		this.videoCodecName = videoCodecName;
	}

	@Override
	public int getVideoPayload() {
		return videoPayload;
	}

	@Override
	public void setVideoPayload(int videoPayload) {
		this.videoPayload = videoPayload;
	}

	@Override
	public int getVideoWidth() {
		return videoWidth;
	}

	@Override
	public void setVideoWidth(int videoWidth) {
		this.videoWidth = videoWidth;
	}

	@Override
	public int getVideoHeight() {
		return videoHeight;
	}

	@Override
	public void setVideoHeight(int videoHeight) {
		this.videoHeight = videoHeight;
	}

	@Override
	public int getVideoFrequency() {
		return videoFrequency;
	}

	@Override
	public void setVideoFrequency(int videoFrequency) {
		this.videoFrequency = videoFrequency;
	}

	@Override
	public String getVideoProps() {
		return videoProps;
	}

	@Override
	public void setVideoProps(String videoProps) {
		this.videoProps = videoProps;
	}
	

	@Override
	public int getVideoProfileLevelId() {
		return videoProfileLevelId;
	}

	@Override
	public void setVideoProfileLevelId(int videoProfileLevelId) {
		this.videoProfileLevelId = videoProfileLevelId;
	}

	@Override
	public ILiveCallbackHttpHeader getCallbackHttpHeader() {
		return callbackHttpHeader;
	}

	@Override
	public void setCallbackHttpHeader(ILiveCallbackHttpHeader callbackHttpHeader) {
		this.callbackHttpHeader = callbackHttpHeader;
	}

	@Override
	public ILiveCallbackHttpContent getCallbackHttpContent() {
		return callbackHttpContent;
	}

	@Override
	public void setCallbackHttpContent(ILiveCallbackHttpContent callbackHttpContent) {
		this.callbackHttpContent = callbackHttpContent;
	}

	
}
