/*
 * Single-method callback receiving an audio stream's name, payload, channels, frequency and
 * config.
 */
package org.syrovan.live;

public interface ILiveCallbackAudioInfo {
    void audioInfo(
            String name,
            int payload,
            int numChannel,
            int frequency,
            String config);
}
