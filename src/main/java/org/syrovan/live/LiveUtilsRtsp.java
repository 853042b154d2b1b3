/*
 * Wraps a native RTSP client handle kept in the base class. liveStartRtsp creates that handle from
 * the URL, sets transport, verbosity and buffer size, and installs fresh bounded queues for audio,
 * video and decoded pictures before starting the stream. liveStopRtsp stops the stream, empties
 * the queues twice around a pause and deletes the handle. Consumers pull video frames through
 * getVideoFrame, which waits only briefly. Every call into the native side first checks for a zero
 * handle and logs an error instead of passing it on.
 */
package org.syrovan.live;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.syrovan.utils.Logger;
import org.syrovan.utils.Utils;

public class LiveUtilsRtsp extends LiveUtilsBase implements ILiveUtilsRtsp {
    /******************************************************************************
     * FIELD MANAGEMENT
     ******************************************************************************/
    private final static String TAG = LiveUtilsRtsp.class.getSimpleName();

    /******************************************************************************
     * CONSTRUCTORS
     *****************************************************************************

     /***************************************************************************
     * CLASS METHODS DECLARATION
     ***************************************************************************/
    public LiveUtilsRtsp() {
        Logger.debug(TAG, "Constructor");
    }

    /**
     * Stores the new handle in the base class before returning it, so every later setter and
     * startRtsp read it through getCppObject; a zero handle makes each of them log an error
     * instead.
     */
    private long liveCreateRtspObject(String szUrl) {
        setCppObject(createRtspObject(szUrl));
        Logger.debug(TAG, "Create Rtsp Object Pointer=" + getCppObject());
        return(getCppObject());
    }

    private void setObjectOverTCP(int overTCP) {
        if (getCppObject() != 0) {
            setOverTCP(overTCP, getCppObject());
        } else {
            Logger.error(TAG, "setObjectOverTCP object is null");
        }
    }

    private void setObjectVerbosity(int verbosity) {
        if (getCppObject() != 0) {
            setVerbosity(verbosity, getCppObject());
        } else {
            Logger.error(TAG, "setObjectVerbosity object is null");
        }
    }

    private void setObjectBufferSize(int bufferSize) {
        if (getCppObject() != 0) {
            setBufferSize(bufferSize, getCppObject());
        } else {
            Logger.error(TAG, "setObjectBufferSize object is null");
        }
    }

    @Override
    public void liveStartRtsp(String szUrl, Boolean overTCP, int verbosity, int bufferSize) {
        Logger.debug(TAG, "liveStartRtsp :" + szUrl);
        liveCreateRtspObject(szUrl);
        // The native setter takes an int flag, so true is passed as 1 and false as 0.
        if (overTCP) {
            Logger.debug(TAG, "liveStartRtsp overTCP :" + overTCP);
            setObjectOverTCP(1);
        } else {
            Logger.debug(TAG, "liveStartRtsp overTCP :" + overTCP);
            setObjectOverTCP(0);
        }
        setObjectVerbosity(verbosity);
        setObjectBufferSize(bufferSize);
        // Each start replaces all three queues with new ones bounded by BUFFER_CAPACITY, so frames
        // left from an earlier session are gone before startRtsp runs.
        setAudioBuffers(new LinkedBlockingQueue<LiveFrame>(BUFFER_CAPACITY));
        setVideoBuffers(new LinkedBlockingQueue<LiveFrame>(BUFFER_CAPACITY));
        setPictureBuffers(new LinkedBlockingQueue<OpenH264Picture>(BUFFER_CAPACITY));
        if (getCppObject() != 0) {
            startRtsp(getCppObject());
        } else {
            Logger.error(TAG, "liveStartRtsp object is null");
        }
    }

    @Override
    public void liveStopRtsp() {
        Logger.debug(TAG, "liveStopRtsp");
        if (getCppObject() != 0) {
            stopRtsp(getCppObject());
        } else {
            Logger.error(TAG, "liveStopRtsp object is null");
        }
        // Queues are emptied, then emptied again after a 250 ms pause, so frames that arrive while
        // the native side is still stopping are also discarded before the handle is deleted.
        getAudioBuffers().clear();
        getVideoBuffers().clear();
        getPictureBuffers().clear();
        Utils.sleep(250);
        getAudioBuffers().clear();
        getVideoBuffers().clear();
        getPictureBuffers().clear();
        liveDeleteObject();
    }

    @Override
    public void registerVideoInfoCallback(ILiveCallbackVideoInfo callback) {
        setCallbackVideoInfo(callback);
    }

    @Override
    public void registerAudioInfoCallback(ILiveCallbackAudioInfo callback) {
        setCallbackAudioInfo(callback);
    }

    @Override
    public LiveFrame getVideoFrame() {
        LiveFrame liveFrame = null;

        try {
            // Blocks for at most MILLIS_TO_WAIT_ON_READ milliseconds; poll returns null if no
            // frame arrives in that time, so callers must handle null.
            liveFrame = getVideoBuffers().poll(MILLIS_TO_WAIT_ON_READ, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Logger.debug(TAG, "Frame not read :" + e);
            // Catching InterruptedException clears the thread's interrupt flag, so it is set again
            // here for the caller to see; the method then returns null.
            Thread.currentThread().interrupt();
        }
        return(liveFrame);
    }
}
