/*
 * Extends ILiveUtilsBase with an RTSP session: start from a URI with a TCP flag, verbosity and
 * buffer size, stop it, read a single video frame, and register callbacks for audio and video
 * stream info.
 */
package org.syrovan.live;

public interface ILiveUtilsRtsp  extends ILiveUtilsBase {

    LiveFrame getVideoFrame();

    // -------------------------------------------------------------------------------------
    // RTSP methods
    // -------------------------------------------------------------------------------------
    void liveStartRtsp(
            final String uri,
            final Boolean rtpOverTcp,
            final int verbosity,
            final int bufferSize);

    void liveStopRtsp();

    // -------------------------------------------------------------------------------------
    // Registered methods
    // -------------------------------------------------------------------------------------
    void registerAudioInfoCallback(ILiveCallbackAudioInfo value);

    void registerVideoInfoCallback(ILiveCallbackVideoInfo value);
}
