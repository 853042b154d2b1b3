/*
 * Common base for the codec types, whose one shared operation stops playback.
 */
package org.syrovan.live;

public interface ILiveCodec {
    void stopPlay();
}
