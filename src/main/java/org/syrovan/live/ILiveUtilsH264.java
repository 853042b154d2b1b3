/*
 * Extends the RTSP utilities with OpenH264 decoding and encoding, where an init and a close call
 * bracket each side. Decoding returns either bytes or an int array named for RGB, and encoded
 * pictures can be stored and retrieved.
 */
package org.syrovan.live;

public interface ILiveUtilsH264  extends ILiveUtilsRtsp {
    // -----------------------------------------------------------------------------
    // OpenH264 dec
    // -----------------------------------------------------------------------------
    int liveOpenH264DecInit();

    void liveOpenH264DecClose();

    byte[] liveOpenH264Decode(byte[] data);

    int [] liveOpenH264DecodeToRgb(byte[] data);

    // -----------------------------------------------------------------------------
    // OpenH264 enc
    // -----------------------------------------------------------------------------
    int liveOpenH264EncInit(
            int videoWidth,
            int videoHeight,
            int videoFrameRate,
            int videoBitRate);

    void liveOpenH264EncClose();

    /**
     * Deprecated; unlike the encoder init, it takes the frame width and height on every call.
     */
    @Deprecated
    byte[] liveOpenH264Encode(byte[] data, final int width, final int height);

    int storePicture(final OpenH264Picture picture);

    OpenH264Picture retrievePicture();
}
