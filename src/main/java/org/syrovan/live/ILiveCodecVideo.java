/*
 * Video codec contract with the same recording and naming calls as audio, plus snapshot control
 * and separately set video and view dimensions.
 */
package org.syrovan.live;

public interface ILiveCodecVideo extends ILiveCodec {
    void setRecordingMode(boolean recorderMode);
    void setCameraName(String cameraName);
    String getRecorderFilename();
    boolean setSnapshot(boolean snapshot);
    void setVideoDimension(int videoWidth, int videoHeight);
    void setViewDimension(int viewWidth, int viewHeight);
}
