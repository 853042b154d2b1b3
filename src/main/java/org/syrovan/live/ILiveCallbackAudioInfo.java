package org.syrovan.live;

public interface ILiveCallbackAudioInfo {
    void audioInfo(
            String name,
            int frequency,
            int numChannel,
            int payload,
            String config);
}
