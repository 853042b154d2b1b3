/*
 * Java front end for a native x264 encoder handle kept in the base class. Either liveX264EncInit
 * overload creates the handle and initialises the encoder, after which liveX264Encode encodes
 * pictures, liveX264EncodeFinish flushes and liveX264EncClose closes the encoder and deletes the
 * handle. Each method checks for a zero handle first and then logs and returns an empty array, -1
 * or nothing rather than calling native code. Init must therefore come before every other call.
 */
package org.syrovan.live;

import org.syrovan.utils.Logger;

public class LiveUtilsX264 extends LiveUtilsBase implements ILiveUtilsX264 {
    private final static String TAG = LiveUtilsX264.class.getSimpleName();

    /******************************************************************************
     * CONSTRUCTORS
     *****************************************************************************
     * *************************************************************************
     * CLASS METHODS DECLARATION
     * *************************************************************************/
    public LiveUtilsX264() {
        Logger.debug(TAG, "Constructor");
    }

    @Override
    public byte[] liveX264Encode(byte[] pictureInput, int width, int height, long timestamp) {
        if (getCppObject() != 0) {
            return x264Encode(pictureInput, width, height, timestamp, getCppObject());
        } else {
            Logger.error(TAG, "liveX264Encode object is null");
            // An empty array instead of null lets callers treat a missing encoder like a call that
            // produced no output bytes.
            return new byte[0];
        }
    }

    @Override
    public byte[] liveX264EncodeFinish() {
        if (getCppObject() != 0) {
            return x264EncodeFinish(getCppObject());
        } else {
            Logger.error(TAG, "liveX264EncodeFinish object is null");
            return new byte[0];
        }
    }

    @Override
    public int liveX264EncInit(int width, int height, int frameRate, int bitrate, long timestamp) {
        int ret;
        // The native object is created first and its success is read back through getCppObject,
        // since creation reports no status of its own; a zero handle yields -1.
        liveCreateBaseObject();
        if (getCppObject() != 0) {
            ret = x264EncInit(width, height, frameRate, bitrate, timestamp, getCppObject());
        } else {
            Logger.error(TAG, "liveX264EncInit object is null");
            ret = -1;
        }
        return(ret);
    }

    @Override
    public int liveX264EncInit(int width, int height, int frameRate, int bitrate) {
        int ret;
        liveCreateBaseObject();
        if (getCppObject() != 0) {
            // Uses the current time in milliseconds since the epoch as the starting timestamp in
            // place of a caller-supplied one.
            ret = x264EncInit(width, height, frameRate, bitrate, System.currentTimeMillis(), getCppObject());
        } else {
            Logger.error(TAG, "liveX264EncInit object is null");
            ret = -1;
        }
        return(ret);
    }

    @Override
    public int liveX264GetRecordingFrameRate() {
        // Starts at -1 so a missing handle returns the same failure value as init.
        int ret = -1;

        if (getCppObject() != 0) {
            ret = x264GetRecordFrameRate(getCppObject());
        } else {
            Logger.error(TAG, "liveX264EncClose object is null");
        }
        return(ret);
    }

    @Override
    public void liveX264EncClose() {
        if (getCppObject() != 0) {
            x264EncClose(getCppObject());
            // The handle is deleted only after the native encoder is closed; with no handle
            // nothing is closed or deleted.
            liveDeleteObject();
        } else {
            Logger.error(TAG, "liveX264EncClose object is null");
        }
    }
}
