/*
 * Extends ILiveUtilsBase with an X264 encoder API: initialise with width, height, frame rate and
 * bit rate, encode raw frames into byte arrays, drain with a finish call, then close.
 */
package org.syrovan.live;

public interface ILiveUtilsX264 extends ILiveUtilsBase {
    //------------------------------------------------------------------
    // X264 API only
    // -----------------------------------------------------------------
    int liveX264EncInit(
            int videoWidth,
            int videoHeight,
            int videoFrameRate,
            int videoBitRate,
            long timestamp);

    /**
     * Overload without the timestamp argument of the first init.
     */
    int liveX264EncInit(
            int videoWidth,
            int videoHeight,
            int videoFrameRate,
            int videoBitRate);

    void liveX264EncClose();

    byte[] liveX264Encode(
            byte[] data,
            final int width,
            final int height,
            final long timestamp);

    byte[] liveX264EncodeFinish();

    int liveX264GetRecordingFrameRate();
}
