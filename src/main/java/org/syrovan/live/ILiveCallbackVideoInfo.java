/*
 * Single-method callback receiving a video stream's name, payload, width, height, frequency,
 * profile-level id and props.
 */
package org.syrovan.live;

public interface ILiveCallbackVideoInfo {
    void videoInfo(
            String name,
            int payload,
            int width,
            int height,
            int frequency,
            int profileLevelId,
            String props);
}
