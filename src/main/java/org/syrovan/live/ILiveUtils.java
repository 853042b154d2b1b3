/*
 * Declares the bridge between a native media layer and Java objects: error reporting, registration
 * of audio and video stream parameters, methods that push received frames and HTTP data into Java,
 * and getters and setters for the stored audio, video, error and debug state. Received media is
 * held in three LinkedBlockingQueue instances, one of OpenH264Picture and two of LiveFrame for
 * video and audio, which implementations expose and can swap through setters. A long value kept by
 * getCppObject and setCppObject links the Java object to its native counterpart.
 */
package org.syrovan.live;

import java.util.concurrent.LinkedBlockingQueue;

public interface ILiveUtils {

    // -------------------------------------------------------------------------------------
    // RTSP methods
    // -------------------------------------------------------------------------------------
    int liveLastError();

    String liveLastErrorMessage();

    /**
     * Takes the message before the code, the reverse of the separate setErrorMessage and
     * setErrorCode pair below.
     */
    void objectSignalError(String errorMessage, int errorCode);

    // -------------------------------------------------------------------------------------
    // Registered methods
    // -------------------------------------------------------------------------------------
    void objectRegisterAudio(
            String audioCodecString,
            int audioPayload,
            int audioNumChannel,
            int audioFrequence,
            String audioConfig);

    /**
     * Parameters follow the same order as ILiveCallbackVideoInfo.videoInfo, and
     * objectRegisterAudio above matches ILiveCallbackAudioInfo.audioInfo the same way, so an
     * implementation can forward them unchanged.
     */
    void objectRegisterVideo(
            String videoCodecString,
            int videoPayload,
            int videoWidth,
            int videoHeight,
            int videoFrequence,
            int videoProfileLevelId,
            String videoProps);

    // -------------------------------------------------------------------------------------
    // Pass data from Native to Java
    // -------------------------------------------------------------------------------------
    int objectReceiveVideo(
            byte[]data,
            long sequence,
            long pts,
            long size,
            long timeStamp);

    /**
     * Same signature as objectReceiveVideo; the byte count arrives as a separate long next to the
     * array, along with sequence, pts and timestamp.
     */
    int objectReceiveAudio(
            byte[]data,
            long sequence,
            long pts,
            long size,
            long timeStamp);

    /**
     * Carries the body bytes; the four methods after it carry the same fields as the setters of
     * ILiveCallbackHttpHeader.
     */
    void objectHttpContent(byte[] data);

    void objectHttpContentLength(int contentLength);

    void objectHttpContentType(String contentType);

    void objectHttpStatus(String httpStatus);

    void objectHttpHeader(String header);

    // -------------------------------------------------------------------------------------
    // Handle audio
    // -------------------------------------------------------------------------------------
    String getAudioCodecName();

    /**
     * Returns a boxed Boolean, so an implementation may return null and unboxing it directly in a
     * condition would then throw; getEnableVideo below has the same type.
     */
    Boolean getEnableAudio();

    String getAudioConfig();

    int getAudioPayload();

    int getAudioFrequency();

    int getAudioNumChannel();

    /**
     * Single-frame accessor alongside the queue from getAudioBuffers; ILiveUtilsRtsp declares the
     * matching getVideoFrame.
     */
    LiveFrame getAudioFrame();

    // -------------------------------------------------------------------------------------
    // Handle video
    // -------------------------------------------------------------------------------------
    String getVideoCodecName();

    Boolean getEnableVideo();

    String getVideoProps();

    int getVideoPayload();

    int getVideoFrequency();

    int getVideoProfileLevelId();

    int getVideoWidth();

    int getVideoHeight();

    LinkedBlockingQueue<OpenH264Picture> getPictureBuffers();

    LinkedBlockingQueue<LiveFrame> getVideoBuffers();

    LinkedBlockingQueue<LiveFrame> getAudioBuffers();

    /**
     * ILiveUtilsRtsp provides the register methods that pair with these audio and video info
     * getters.
     */
    ILiveCallbackVideoInfo getCallbackVideoInfo();

    ILiveCallbackAudioInfo getCallbackAudioInfo();

    ILiveCallbackHttpHeader getCallbackHttpHeader();

    ILiveCallbackHttpContent getCallbackHttpContent();

    String getVersion();

    String getErrorMessage();

    void setErrorMessage(String errorMessage);

    int getErrorCode();

    void setErrorCode(int errorCode);

    /**
     * Takes a library mask, while setDebugTrace below takes a single library value.
     */
    void liveSetDebugTrace(int level, int libraryMask);

    void setDebugTrace(int level, int library);

    long getCppObject();

    void setCppObject(long cppObject);

    void setAudioCodecName(String audioCodecName);

    void setEnableAudio(Boolean enableAudio);

    void setAudioConfig(String audioConfig);

    void setAudioFrequency(int audioFrequency);

    void setAudioNumChannel(int audioNumChannel);

    void setAudioPayload(int audioPayload);

    void setVideoCodecName(String videoCodecName);

    void setEnableVideo(Boolean enableVideo);

    void setVideoProps(String videoProps);

    void setVideoPayload(int videoPayload);

    void setVideoFrequency(int videoFrequency);

    void setVideoProfileLevelId(int videoProfileLevelId);

    void setVideoWidth(int videoWidth);

    void setVideoHeight(int videoHeight);

    /**
     * These setters replace whole queue objects, so any thread still holding the old queue
     * reference keeps using the old queue.
     */
    void setAudioBuffers(LinkedBlockingQueue<LiveFrame> audioBuffers);

    void setVideoBuffers(LinkedBlockingQueue<LiveFrame> videoBuffers);

    void setPictureBuffers(LinkedBlockingQueue<OpenH264Picture> pictureBuffers);
}
