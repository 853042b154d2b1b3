/*
 * Single hook for passing a camera name to an audio callback.
 */
package org.syrovan.live;

public interface ILiveCallbackAudio {
    void setCameraName(String cameraName);
}
