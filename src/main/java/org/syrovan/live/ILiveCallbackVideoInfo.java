package org.syrovan.live;

public interface ILiveCallbackVideoInfo {
    void videoInfo(
            String name,
            int frequency,
            int width,
            int height,
            int profileLevelId,
            int payload,
            String props);
}
