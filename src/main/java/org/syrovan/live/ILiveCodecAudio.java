/*
 * Audio codec contract that adds recording mode, camera name and a recorder filename query.
 */
package org.syrovan.live;

public interface ILiveCodecAudio extends ILiveCodec {
    void setRecordingMode(boolean recorderMode);
    void setCameraName(String cameraName);
    String getRecorderFilename();
}
