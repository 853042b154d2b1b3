/*
 * Runs a background consumer that takes raw video frames from a bounded queue filled by
 * putVideoFrame, encodes each one through liveX264Encode, and sends the encoded bytes either to a
 * libav writer or to a raw output stream, chosen per frame by Config.getInstanceUseLibAV.
 * Producers offer frames with a 1 ms timeout and lose them when the queue is full. run polls with
 * a timeout of one frame interval, so it keeps rechecking shutdown. Setting shutdown ends the main
 * loop; run then drains the encoder with liveX264EncodeFinish until it returns an empty result,
 * clears active, and logs frame counts and per-second rates.
 */
package org.syrovan.live;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.syrovan.config.Config;
import org.syrovan.utils.Logger;
import org.syrovan.utils.MCDump;

public class LiveEncoderThread extends Thread {
    private static final String     TAG = LiveEncoderThread.class.getSimpleName();
    private static final boolean    EXTRA_DEBUG = false;

    /**
     * The hex-dump settings are public and static, so changing them affects every encoder thread;
     * DUMP_SIZE is passed to MCDump.dump with each encoded buffer while DUMP_X264 is true.
     */
    public  static       int        DUMP_SIZE = 512;
    public  static       Boolean    DUMP_X264 = false;

    /**
     * Queue capacity used when the configured recording buffer count is zero or negative.
     */
    private static final int        BUFFER_CAPACITY = 5;

    /**
     * Default read timeout; the constructor replaces it with the frame interval from
     * computeWaitOnFrameRate.
     */
    private static final int        MILLIS_TO_WAIT_ON_READ = 10;
    /**
     * Producers wait at most this long for queue space before the frame counts as skipped, so a
     * slow encoder holds up capture by only about a millisecond per frame.
     */
    private static final int        MILLIS_TO_WAIT_ON_WRITE = 1;

    private LiveUtilsX264           liveX264Object;
    private LiveUtilsLibAV          liveLibAVObject;

    private FileOutputStream        recorderStream;

    private int                     width;
    private int                     height;
    private int                     framerate;

    /**
     * Volatile so that a shutdown request from another thread is seen by the run loop at its next
     * check.
     */
    private volatile Boolean        shutdown;
    /**
     * Set true when run starts and false once the drain loop has finished.
     */
    private Boolean                 active;

    /**
     * Statistics for the final log: read attempts, frames actually read, frames accepted by the
     * queue, frames dropped on a full queue or interrupt, and encoder outputs written to
     * recorderStream (libav writes are not counted).
     */
    private int                     frameCountTryRead;
    private int                     frameCountRead;
    private int                     frameCountWritten;
    private int                     frameCountSkipped;
    private int                     frameCountEncoded;

    private int                     waitOnRead;
    private int                     waitOnWrite;

    private LinkedBlockingQueue<LiveEncoderBuffer> videoFrames;
    /**
     * Start of the period the rates are measured over; it is set in the constructor, so time
     * before start() is included.
     */
    private long                    startTime;

    public LiveEncoderThread(LiveUtilsX264 liveX264Object,
                             LiveUtilsLibAV liveLibAVObject,
                             FileOutputStream recorderStream,
                             int w,
                             int h,
                             int framerate) {
        this.liveX264Object = liveX264Object;
        this.liveLibAVObject = liveLibAVObject;
        this.recorderStream = recorderStream;
        this.width = w;
        this.height = h;
        this.framerate = framerate;

        this.shutdown = false;
        this.active = false;
        this.frameCountTryRead = 0;
        this.frameCountRead = 0;
        this.frameCountWritten = 0;
        this.frameCountSkipped = 0;
        this.frameCountEncoded = 0;

        this.waitOnRead = MILLIS_TO_WAIT_ON_READ;
        this.waitOnWrite = MILLIS_TO_WAIT_ON_WRITE;

        // The poll timeout becomes one frame interval, for example 40 ms at 25 fps.
        this.waitOnRead = computeWaitOnFrameRate();

        int bufferSize = Config.getInstanceRecordingBuffers();

        // Bounded queue: once it is full, putVideoFrame drops frames instead of letting memory
        // grow.
        if (bufferSize <= 0)
            videoFrames = new LinkedBlockingQueue<LiveEncoderBuffer>(BUFFER_CAPACITY);
        else
            videoFrames = new LinkedBlockingQueue<LiveEncoderBuffer>(bufferSize);

        startTime = System.currentTimeMillis();
    }

    // --------------------------------------------------------------------------------------------
    // Buffers access part
    // --------------------------------------------------------------------------------------------

    public LiveEncoderBuffer getVideoFrame() {
        try {
            frameCountTryRead++;
            // Waits up to waitOnRead ms. A null result means a timeout or an interrupt, and run
            // treats it as no frame and loops back to recheck shutdown.
            LiveEncoderBuffer encoderBuffer = videoFrames.poll(waitOnRead, TimeUnit.MILLISECONDS);
            if (encoderBuffer != null)
                frameCountRead++;
            return encoderBuffer;
        } catch (InterruptedException e) {
            Logger.debug(TAG, "Frame not read :" + e);
        }
        return null;
    }

    public boolean putVideoFrame(byte[] frame) {
        try {
            LiveEncoderBuffer encoderBuffer = new LiveEncoderBuffer(frame);
            // The offer waits at most waitOnWrite ms; false means the queue stayed full, so this
            // frame is dropped and counted as skipped.
            if (! videoFrames.offer(encoderBuffer, waitOnWrite,TimeUnit.MILLISECONDS)) {
                frameCountSkipped++;
                return false;
            }
            frameCountWritten++;
            return true;
        } catch (InterruptedException e) {
            Logger.debug(TAG, "Video Frame not written :" + e);
            frameCountSkipped++;
        }
        return false;
    }

    /**
     * Applies the same drop-on-full rule as the byte-array overload, but the caller supplies the
     * buffer object, including whatever getMillis later reports to the encoder.
     */
    public boolean putVideoFrame(LiveEncoderBuffer encoderBuffer) {
        try {
            if (! videoFrames.offer(encoderBuffer, waitOnWrite,TimeUnit.MILLISECONDS)) {
                frameCountSkipped++;
                return false;
            }
            frameCountWritten++;
            return true;
        } catch (InterruptedException e) {
            Logger.debug(TAG, "Video Frame not written :" + e);
            frameCountSkipped++;
        }
        return false;
    }

    private int computeWaitOnFrameRate() {
        // Integer division truncates, so 30 fps gives 33 ms; a framerate of zero makes this throw
        // ArithmeticException.
        return 1000 / framerate;
    }

    // --------------------------------------------------------------------------------------------
    // Debug part
    // --------------------------------------------------------------------------------------------

    private long deltaTime() {
        return System.currentTimeMillis() - startTime;
    }

    /**
     * Each rate is frames per second since startTime in integer arithmetic: 250 frames over 10000
     * ms gives 250*1000/10000 = 25. It returns -1 when no millisecond has elapsed, which avoids
     * dividing by zero.
     */
    private long encodedRate() {
        long delta = deltaTime();
        if (delta > 0)
            return frameCountEncoded * 1000 / delta;
        return -1;
    }

    private long readRate() {
        long delta = deltaTime();
        if (delta > 0)
            return frameCountRead * 1000 / delta;
        return -1;
    }

    private long tryReadRate() {
        long delta = deltaTime();
        if (delta > 0)
            return frameCountTryRead * 1000 / delta;
        return -1;
    }

    private long writtenRate() {
        long delta = deltaTime();
        if (delta > 0)
            return frameCountWritten * 1000 / delta;
        return -1;
    }



    // --------------------------------------------------------------------------------------------
    // Thread part
    // --------------------------------------------------------------------------------------------


    @Override
    public void run() {
        byte[] x264Buffer;
        long mts;
        long micros;

        active = true;

        Logger.debug(TAG, "Start");
        do {
            LiveEncoderBuffer encoderBuffer = getVideoFrame();
            // Null results (timeouts) and empty buffers are skipped without calling the encoder.
            if (encoderBuffer != null && encoderBuffer.getBuffer() != null && encoderBuffer.getBuffer().length > 0) {
                Logger.trace(TAG, "X264 Call Encode : " + encoderBuffer.getBuffer().length + " (" + width + "," + height + ")");
                // The encoder receives the frame's own timestamp from getMillis.
                x264Buffer = liveX264Object.liveX264Encode(encoderBuffer.getBuffer(), width, height, encoderBuffer.getMillis());
                Logger.trace(TAG, "X264 Buffer Length : " + x264Buffer.length);
                if (DUMP_X264 & x264Buffer.length > 0)
                    MCDump.dump(x264Buffer, DUMP_SIZE);

                // The choice of sink is read from Config again for every frame.
                if (Config.getInstanceUseLibAV()) {
                    if (liveLibAVObject != null) {
                        // libav receives the current wall-clock time in microseconds (milliseconds
                        // times 1000), not the frame's timestamp.
                        mts = new Date().getTime();
                        micros = mts * 1000;
                        liveLibAVObject.liveWriteLibAVVideoDirect(x264Buffer, x264Buffer.length, micros, 0);
                    } else {
                        Logger.debug(TAG, "liveLibAVObject is null");
                        // Without a sink, the loop stops after this frame rather than encoding
                        // frames that cannot be written.
                        shutdown = true;
                    }
                } else {
                    if (recorderStream != null) {
                        try {
                            recorderStream.write(x264Buffer);
                            frameCountEncoded++;
                        } catch (IOException e) {
                            Logger.debug(TAG, "IOException :" + e);
                            // A write failure also ends the main loop; the drain below still runs
                            // afterwards.
                            shutdown = true;
                        }
                    } else {
                        Logger.debug(TAG, "recorderStream is null");
                        shutdown = true;
                    }
                }

            }
        } while (! shutdown);

        Logger.debug(TAG, "Finish");

        // drain the frames still buffered in the encoder
        do {
            // Each call returns more output held back by the encoder. The loop repeats until the
            // result is null or empty, and that last empty result is still passed to the sink.
            x264Buffer = liveX264Object.liveX264EncodeFinish();
            Logger.debug(TAG, "X264 Buffer Length : " + x264Buffer.length);
            if (DUMP_X264 && x264Buffer.length > 0)
                MCDump.dump(x264Buffer, DUMP_SIZE);
            if (Config.getInstanceUseLibAV()) {
                if (liveLibAVObject != null) {
                    mts = new Date().getTime();
                    micros = mts * 1000;
                    liveLibAVObject.liveWriteLibAVVideoDirect(x264Buffer, x264Buffer.length, micros, 0);
                }
            } else if (recorderStream != null) {
                try {
                    recorderStream.write(x264Buffer);
                    frameCountEncoded++;
                } catch (IOException e) {
                    Logger.debug(TAG, "IOException :", e);
                    // On a write failure the drain stops, and the remaining encoder output is not
                    // fetched.
                    break;
                }
            } else {
                Logger.debug(TAG, "recorderStream is null");
            }
        } while (x264Buffer != null && x264Buffer.length > 0);

        // Cleared after draining and before the statistics are logged.
        active = false;
        Logger.debug(TAG, "Frames and Rate Try Read : " + frameCountTryRead + " " + tryReadRate() + "/s");
        Logger.debug(TAG, "Frames and Rate Read     : " + frameCountRead + " " + readRate() + "/s");
        Logger.debug(TAG, "Frames and Rate Written  : " + frameCountWritten + " " + writtenRate() + "/s");
        Logger.debug(TAG, "Frames and Rate Encoded  : " + frameCountEncoded + " " + encodedRate() + "/s");
        Logger.debug(TAG, "Frames Skipped           : " + frameCountSkipped);
        Logger.debug(TAG, "End");
    }

    // --------------------------------------------------------------------------------------------
    // getters and setters
    // --------------------------------------------------------------------------------------------

    public Boolean getShutdown() {
        return shutdown;
    }

    /**
     * Another thread calls this with true to end run's main loop, then run drains the encoder.
     */
    public void setShutdown(Boolean shutdown) {
        this.shutdown = shutdown;
    }

    public Boolean getActive() {
        return active;
    }

    public void setActive(Boolean active) {
        this.active = active;
    }

}
