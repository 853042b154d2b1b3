/*
 * Bridges a native streaming library to Java: a static initializer loads the library and runs a
 * one-time native registration, and each instance holds a pointer to a native object (0 when there
 * is none) plus three bounded queues. Frames handed in through objectReceiveAudio and
 * objectReceiveVideo are queued only while the matching enable flag is on, and consumers drain
 * them with getAudioFrame or the queue getters. The stream registration methods record codec
 * details, then switch a stream on only if an info callback is present. Errors are tracked at
 * three levels: static process-wide fields, per-instance fields, and the native object's own last
 * error.
 */
package org.syrovan.live;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.syrovan.utils.Logger;

public abstract class LiveUtils implements ILiveUtils {
	private static final String TAG = LiveUtils.class.getSimpleName();

	// the CPP library name
	private static String LIB_NAME = "MCRTSPClient";

	/**
	 * Process-wide error state shared by all instances; every read and write of these two fields
	 * goes through the LiveUtils class lock.
	 */
	private static String globalErrorMessage = "";
	private static int globalErrorCode = 0;

	/**
	 * Per-instance error state set by objectSignalError or the setters, kept apart from the native
	 * object's error that liveLastError reads.
	 */
	private String errorMessage;
	private int errorCode;

	// Debug traces
	public final static boolean EXTRA_DEBUG = false;

	// Queue wait times in milliseconds
	public final static int MILLIS_TO_WAIT_ON_READ = 10;
	/**
	 * A writer facing a full queue waits at most this long before the frame is dropped, so the
	 * producing thread is held about 1 ms per frame at worst, while a reader waits up to 10 ms for
	 * a frame to appear.
	 */
	public final static int MILLIS_TO_WAIT_ON_WRITE = 1;

	private String libAVInitMutex="libAVInitMutex";
	private String libAVIOMutex="libAVIOMutex";
	
	// C++ object
	private long cppObject;

	/**
	 * Each queue holds at most 10 items: with 10 frames waiting and no reader, the 11th offer
	 * times out after 1 ms and the receive call returns -1.
	 */
	public static final int BUFFER_CAPACITY = 10;
	private LinkedBlockingQueue<LiveFrame> audioBuffers;
	private LinkedBlockingQueue<LiveFrame> videoBuffers;
	private LinkedBlockingQueue<OpenH264Picture> pictureBuffers;
	/**
	 * Boxed flags that the receive methods unbox, so passing null to a setter makes the next
	 * receive call throw NullPointerException; both start false in init.
	 */
	private Boolean enableAudio;
	private Boolean enableVideo;

	/* needed to load our native library */
	static {

		// Must succeed before any native method below is called; if the library cannot be found,
		// UnsatisfiedLinkError is thrown and the class fails to initialize.
		System.loadLibrary(LIB_NAME);

		// then register the calling Java classes to the CPP
		LiveUtilsBase liveUtilsBase = new LiveUtilsBase();
		// Runs once, on a separate instance, when LiveUtils is first initialized, so registration
		// is done before any caller's instance can use the native side.
		liveUtilsBase.nativeInit();
	}

	public LiveUtils() {
		Logger.debug(TAG, "Constructor");
		// No native object is created here, so cppObject stays 0 and the guarded methods only log
		// until a create method runs.
		init();
	}

	public static String getGlobalErrorMessage() {
		synchronized(LiveUtils.class) {
			return globalErrorMessage;
		}
	}
	public static synchronized void setGlobalErrorMessage(String globalErrorMessage) {
		synchronized(LiveUtils.class) {
			LiveUtils.globalErrorMessage = globalErrorMessage;
		}
	}
	public static int getGlobalErrorCode() {
		synchronized(LiveUtils.class){
			return globalErrorCode;
		}
	}


	public static void setGlobalErrorCode(int globalErrorCode) {
		synchronized(LiveUtils.class) {
			LiveUtils.globalErrorCode = globalErrorCode;
		}
	}
	/**
	 * Writes message and code under one hold of the class lock, so no other holder of that lock
	 * sees one updated without the other; the separate getters still read them one at a time.
	 */
	public static synchronized void liveSignalError(String message, int code) {
		LiveUtils.globalErrorMessage = message;
		LiveUtils.globalErrorCode = code;
	}

	@Override
	public String getVersion() {
		// Reports the native ABI version string; getVersionApi is a separate native call that this
		// method does not use.
		return getVersionAbi();
	}

	@Override
	public void objectSignalError(String message, int code) {
		this.errorMessage = message;
		this.errorCode = code;
	}
	
	/**
	 * Called only from the constructor: creates the three bounded queues, turns both streams off
	 * and clears the per-instance error.
	 */
	private void init() {
		audioBuffers = new LinkedBlockingQueue<LiveFrame>(BUFFER_CAPACITY);
		videoBuffers = new LinkedBlockingQueue<LiveFrame>(BUFFER_CAPACITY);
		pictureBuffers = new LinkedBlockingQueue<OpenH264Picture>(BUFFER_CAPACITY);

		// Disabled at creation
		enableAudio = enableVideo = false;

		errorCode = 0;
		errorMessage = "";
	}

	@Override
	public int objectReceiveAudio(byte[] data, long sequence, long rtpTime, long nbSample, long timeStamp) {
		// With audio disabled the frame is discarded and 0 is still returned, so a caller cannot
		// tell a dropped frame from a queued one; -1 means the queue stayed full for 1 ms or the
		// wait was interrupted.
		if (enableAudio) {
			LiveFrame frame = new LiveFrame(data, sequence, rtpTime, nbSample, timeStamp);
			// add to queue
			try {
				if (!audioBuffers.offer(frame, MILLIS_TO_WAIT_ON_WRITE, TimeUnit.MILLISECONDS)) {
					return -1;
				}
			} catch (InterruptedException e) {
				Logger.debug(TAG, "Audio Frame not written :" + e);
				return -1;
			}
		}
		return 0;
	}

	@Override
	public int objectReceiveVideo(byte[] data, long sequence, long rtpTime, long nbSample, long timeStamp) {
		// Same contract as objectReceiveAudio, applied to the video flag and queue.
		if (enableVideo) {
			LiveFrame frame = new LiveFrame(data, sequence, rtpTime, nbSample, timeStamp);
			// add to queue
			try {
				if (!videoBuffers.offer(frame, MILLIS_TO_WAIT_ON_WRITE, TimeUnit.MILLISECONDS)) {
					return -1;
				}
			} catch (InterruptedException e) {
				Logger.debug(TAG, "Video Frame not written :" + e);
				return -1;
			}
		}
		return 0;
	}

	@Override
	public LiveFrame getAudioFrame() {
		try {
			// Returns null when no frame arrives within 10 ms, so every consumer must handle null.
			return audioBuffers.poll(MILLIS_TO_WAIT_ON_READ, TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			Logger.debug(TAG, "Frame not read :" + e);
			// Restores the interrupt flag, which the throw of InterruptedException cleared, so the
			// calling thread can still see the interruption.
			Thread.currentThread().interrupt();
		}
		return null;
	}

	@Override
	public Boolean getEnableAudio() {
		return enableAudio;
	}

	@Override
	public void setEnableAudio(Boolean enableAudio) {
		this.enableAudio = enableAudio;
	}

	@Override
	public Boolean getEnableVideo() {
		return enableVideo;
	}

	@Override
	public void setEnableVideo(Boolean enableVideo) {
		this.enableVideo = enableVideo;
	}

	protected long liveCreateBaseObject() {
		// Replaces any held pointer with the new one; a 0 result is stored as well and then
		// treated as no object by the guarded methods.
		this.cppObject = createBaseObject();
		Logger.debug(TAG, "Create Base Object Pointer=" + cppObject);
		return cppObject;
	}

	protected void liveDeleteObject() {
		// Destroy the object in C
		if (this.cppObject != 0) {
			// The field is zeroed before the native delete, so a second call sees 0 and only logs
			// instead of deleting the same pointer twice.
			long obj = this.cppObject;
			this.cppObject = 0;
			deleteObject(obj);
		} else {
			Logger.error(TAG, "liveDeleteObject object is null");
		}
	}

	@Override
	public void liveSetDebugTrace(int level, int libraryMask) {
		setDebugTrace(level, libraryMask);
	}

	@Override
	public String liveLastErrorMessage() {
		// Without a native object this yields an empty string, and liveLastError yields -1, in
		// place of a native lookup.
		if (cppObject != 0)
			return getLastErrorMessage(cppObject);
		else
			Logger.error(TAG, "liveLastErrorMessage object is null");
		return "";
	}

	@Override
	public int liveLastError() {
		if (cppObject != 0)
			return getLastError(cppObject);
		else
			Logger.error(TAG, "liveLastError object is null");
		return -1;
	}

	@Override
	public String getErrorMessage() {
		return errorMessage;
	}

	@Override
	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	@Override
	public int getErrorCode() {
		return errorCode;
	}

	@Override
	public void setErrorCode(int errorCode) {
		this.errorCode = errorCode;
	}

	@Override
	public void objectHttpHeader(String header) {
		// Each HTTP forwarder drops its value without error when no matching callback is
		// registered.
		if (getCallbackHttpHeader() != null)
			getCallbackHttpHeader().setHttpHeader(header);
	}
	@Override
	public void objectHttpStatus(String str) {
		if (getCallbackHttpHeader() != null)
			getCallbackHttpHeader().setHttpStatus(str);
	}
	@Override
	public void objectHttpContentType(String str) {
		if (getCallbackHttpHeader() != null)
			getCallbackHttpHeader().setHttpContentType(str);
	}
	@Override
	public void objectHttpContentLength(int value) {
		if (getCallbackHttpHeader() != null)
			getCallbackHttpHeader().setHttpContentLength(value);
	}
	@Override
	public void objectHttpContent(byte[] content) {
		// Body bytes go to the content callback, which is separate from the one receiving header,
		// status, type and length.
		if (getCallbackHttpContent() != null)
			getCallbackHttpContent().setHttpContent(content);
	}
	@Override
	public void objectRegisterAudio(String codecName, int payload, int numChannel, int frequency, String config) {
		Logger.debug(TAG, "objectRegisterAudio :" + codecName);
		setAudioCodecName(codecName);
		setAudioPayload(payload);
		setAudioNumChannel(numChannel);
		setAudioFrequency(frequency);
		setAudioConfig(config);
		// Audio is switched off first and re-enabled only when an audio-info callback exists, so
		// without one every later audio frame is discarded; the flag is set before the callback
		// runs, so frames arriving during it are already queued.
		setEnableAudio(false);
		ILiveCallbackAudioInfo callbackAudioInfo = getCallbackAudioInfo(); 
		if (callbackAudioInfo != null) {
			Logger.debug(TAG, "objectRegisterAudio Callback :" + codecName);
			setEnableAudio(true);
			callbackAudioInfo.audioInfo(codecName, payload, numChannel, frequency, config);
		}
	}

	@Override
	public void objectRegisterVideo(String codecName, int payload, int width, int height, int frequency, int profileLevelId, String config) {
		Logger.debug(TAG, "objectRegisterVideo :" + codecName);
		setVideoCodecName(codecName);
		setVideoPayload(payload);
		setVideoWidth(width);
		setVideoHeight(height);
		setVideoFrequency(frequency);
		setVideoProfileLevelId(profileLevelId);
		setVideoProps(config);
		// Same rule for video: frames queue only when a video-info callback is registered, and
		// config is stored through setVideoProps.
		setEnableVideo(false);
		ILiveCallbackVideoInfo callbackVideoInfo = getCallbackVideoInfo(); 
		if (callbackVideoInfo != null) {
			Logger.debug(TAG, "objectRegisterVideo Callback :" + codecName);
			setEnableVideo(true);
			callbackVideoInfo.videoInfo(codecName, payload, width, height, frequency, profileLevelId, config);
		}
	}
	

	@Override
	public long getCppObject() {
		return cppObject;
	}

	@Override
	public void setCppObject(long cppObject) {
		this.cppObject = cppObject;
	}

	@Override
	public LinkedBlockingQueue<LiveFrame> getAudioBuffers() {
		return audioBuffers;
	}

	@Override
	public void setAudioBuffers(LinkedBlockingQueue<LiveFrame> audioBuffers) {
		// A queue set here takes effect for the next offer or poll; frames still in the old queue
		// stay in it.
		this.audioBuffers = audioBuffers;
	}
	
	@Override
	public LinkedBlockingQueue<LiveFrame> getVideoBuffers() {
		return videoBuffers;
	}

	@Override
	public void setVideoBuffers(LinkedBlockingQueue<LiveFrame> videoBuffers) {
		this.videoBuffers = videoBuffers;
	}
	
	@Override
	public LinkedBlockingQueue<OpenH264Picture> getPictureBuffers() {
		return pictureBuffers;
	}

	@Override
	public void setPictureBuffers(LinkedBlockingQueue<OpenH264Picture> pictureBuffers) {
		this.pictureBuffers = pictureBuffers;
	}


	/**
	 * Called once, from the static initializer.
	 */
	protected native void nativeInit();

	@Override
	public native void setDebugTrace(int level, int library);

	protected native int closeCurl(long cppObject);
	protected native int closeLibAV(long cppObject);

	protected native int setBufferSize(int bufferSize, long cppObject);

	/**
	 * The create calls return a handle that is stored in cppObject, and the Java wrappers treat 0
	 * as a failed creation.
	 */
	protected native long createBaseObject();

	protected native int deleteObject(long cppObject);

	protected native long createRtspObject(String url);

	protected native long createCurlObject(String url, String command, String params, int timeout, int enableVerbose, int enableTraceBuffer);
	protected native long createLibAVObject(String url, int enableVerbose);

	protected native int getLastError(long cppObject);

	protected native String getLastErrorMessage(long cppObject);

	protected native int openCurl(long cppObject);
	protected native int openH264DecInit(long cppObject);
	protected native int openH264DecClose(long cppObject);

	protected native int startCurl(long cppObject);

	protected native int stopRtsp(long cppObject);
	protected native int startRtsp(long cppObject);

	protected native int stopCurl(long cppObject);

	protected native int setVerbosity(int verbosity, long cppObject);

	protected native String getVersionApi();

	protected native String getVersionAbi();

	protected native int setOverTCP(int enable, long cppObject);

	// ====================================
	// OpenH264
	//
	protected native byte[] openH264Decode(byte[] nal, long cppObject);
	@Deprecated
	protected native byte[] openH264Encode(byte[] yuvmImage, int width, int height, long cppObject);

	protected native int[] openH264DecodeToRgb(byte[] nal, long cppObject);

	protected native int openH264EncInit(int width, int height, int bitRate, int frequency, long cppObject);
	protected native int openH264EncClose(long cppObject);

	/**
	 * Static pixel converters need no native object; each writes its result into the caller's
	 * output array.
	 */
	public static native int YUV420pToARGB8888(byte[] data, int width, int height,int[] output);
	public static native int YUV420pToRGBA8888(byte[] data, int width, int height,int[] output);
	public static native int YUV420spToARGB8888(byte[] data, int width, int height,int[] output);
	public static native int YUV420spToRGBA8888(byte[] data, int width, int height,int[] output);
	public static native int YUVNV21ToARGB(byte[] data, int width, int height, int[] output);
	
	// ====================================
	// X264
    protected native byte[] x264Encode(byte[] rgbaImage, int width, int height, long millis, long cppObject);
    /**
     * Like the other instance natives here, the encoder calls take the native pointer as their
     * last argument.
     */
    protected native byte[] x264EncodeFinish(long cppObject);
    protected native int x264GetRecordFrameRate(long cppStreamEncoder);
    //
    protected native int x264EncInit(int width, int height, int frameRate, int bitRate, long beginMillis, long cppObject);
    protected native int x264EncClose(long cppObject);
	
	// ====================================
	// LibAV
	//
	protected native int writeLibAVVideo(long object, byte[] data, int length, long timestamp, long videoNumTicks);
	/**
	 * The LibAV natives take the object pointer first, unlike the other instance natives, which
	 * take it last.
	 */
	protected native int writeLibAVVideoDirect(long object, byte[] data, int length, long timestamp, long videoNumTicks);
	protected native int writeLibAVAudio(long object, byte[] encoded, int length, long nbSample, long timeStamp);
	protected native int initLibAVVideo(long object, int bitRate, int width, int height);
	protected native int initLibAVAudio(long object, String codecName, int length, int frequency, int payload);


}
