/*
 * Video callback hooks that set a camera name and a snapshot flag.
 */
package org.syrovan.live;

public interface ILiveCallbackVideo {
    void setCameraName(String cameraName);

    boolean setSnapshot(boolean snapshot);
}
