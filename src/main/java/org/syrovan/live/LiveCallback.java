/*
 * Drives an Android MediaCodec from two polling threads instead of the codec's asynchronous
 * callback mode: one thread dequeues input buffer indices and hands them to
 * onInputBufferAvailable, the other dequeues output buffers and forwards them to
 * onOutputBufferAvailable or handles buffer and format changes. The buffer handlers come from
 * ILiveCallback and are left to subclasses. Callers set the codec with setMediaCodec before
 * startThreads, since that sets both the dispatch target and the codec the threads poll. stopPlay
 * raises a shared volatile flag, joins both threads, then sets stopFlag.
 */
package org.syrovan.live;

import android.content.Context;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.view.Surface;
import android.widget.TextView;

import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.syrovan.utils.Logger;
import org.syrovan.utils.Utils;

public abstract class LiveCallback implements ILiveCallback {
    public static final String H264 = "H264";
    public static final String PCM_ALAW = "PCM_ALAW";
    public static final String PCM_ULAW = "PCM_ULAW";
    public static final String PCM = "PCM";
    public static final String MPEG4_GENERIC = "MPEG4-GENERIC";

    private static final String TAG = LiveCallback.class.getSimpleName();
    /**
     * Dequeue timeout in microseconds, so when no buffer is ready each loop re-checks the stop
     * flag roughly every millisecond.
     */
    private static final long TIME_OUT_MICROS = 1000;
    /**
     * Milliseconds stopPlay sleeps after raising the stop flag and before joining the threads.
     */
    private static final int SLEEP_TIME_ON_STOP = 100;

    protected boolean snapshot;

    protected int frameCounter;

    protected long lastActiveTime;

    protected Context savedContext;

    protected Surface surface;

    protected AudioTrack audioTrack;

    protected MediaCodec mediaCodec;

    protected LiveUtilsH264 liveRtspObject;
    protected LiveUtilsLibAV liveLibAVObject;

    protected String cameraName;
    protected String liveCodecName;

    protected ByteBuffer[] outputBuffers;

    protected ByteBuffer[] inputBuffers;

    protected LiveScript liveScript;

    private LiveCallbackThreadInput liveCallbackThreadInput;

    private LiveCallbackThreadOutput liveCallbackThreadOutput;

    private ILiveCallback callback;

    protected boolean liveAudioCodec;
    protected boolean liveVideoCodec;

    /**
     * Volatile so both worker threads see the write from stopPlay without locking; each loop tests
     * it on every pass.
     */
    private volatile boolean liveCallbackThreadStop;

    private TextView textView;

    /**
     * 0 from construction; stopPlay sets 1 only after both threads have been joined.
     */
    protected Integer stopFlag;

    protected int videoWidth;
    protected int videoHeight;
    protected int viewWidth;
    protected int viewHeight;

    protected long startTimeInMillis;

    protected LiveCallback(
            Context savedContext,
            LiveUtilsH264 liveRtspObject,
            LiveUtilsLibAV liveLibAVObject,
            TextView textView,
            String liveCodecName) {
        Logger.debug(TAG, "LiveCallback : '" + liveCodecName + "'");
        this.savedContext = savedContext;
        this.surface = null;
        this.liveRtspObject = liveRtspObject;
        this.liveLibAVObject = liveLibAVObject;
        this.textView = textView;
        this.liveCodecName = liveCodecName;
        this.audioTrack = null;
        this.stopFlag = 0;
        this.lastActiveTime = System.currentTimeMillis();
        this.snapshot = false;
        this.frameCounter = 0;
        this.cameraName = "Unknown";
        // Both flags are fixed once from the codec name; for example "pcm_alaw" gives audio true
        // and video false, and an unknown name leaves both false, so onOutputFormatChanged then
        // only logs.
        this.liveAudioCodec = isAudio(liveCodecName);
        this.liveVideoCodec = isVideo(liveCodecName);
        this.startTimeInMillis = System.currentTimeMillis();
    }

    /**
     * Case-insensitive match against H264 only; a null codecName throws NullPointerException from
     * toLowerCase, including when called from the constructor.
     */
    public static boolean isVideo(String codecName) {
        if (H264.toLowerCase().equals(codecName.toLowerCase())) {
            return true;
        }
        return false;
    }

    /**
     * Case-insensitive match against the four audio names, e.g. "mpeg4-generic" gives true and
     * "AAC" gives false.
     */
    public static boolean isAudio(String codecName) {
        if (PCM_ALAW.toLowerCase().equals(codecName.toLowerCase())) {
            return true;
        }
        if (PCM_ULAW.toLowerCase().equals(codecName.toLowerCase())) {
            return true;
        }
        if (PCM.toLowerCase().equals(codecName.toLowerCase())) {
            return true;
        }
        if (MPEG4_GENERIC.toLowerCase().equals(codecName.toLowerCase())) {
            return true;
        }
        return false;
    }

    /**
     * Frames per second is frameCounter divided by whole elapsed seconds using integer division,
     * e.g. 95 frames after 2.9 s gives 95 / 2 = 47; during the first second it stays 0.
     */
    public void displayDateAndFrame() {
        Date dagtijd = new Date();
        SimpleDateFormat formatter = new SimpleDateFormat("HH:mm:ss");
        String datum = formatter.format(dagtijd);
        long runDuration = System.currentTimeMillis() - startTimeInMillis;
        long framePerSecond = 0;
        if (runDuration > 1000) {
            long secondsInMilli = 1000;
            long elapsedSeconds = (System.currentTimeMillis() - startTimeInMillis) / secondsInMilli;
            if (elapsedSeconds > 0) {
                framePerSecond = frameCounter / elapsedSeconds;
            }
        }
        // %02d pads to two digits, so a rate of 7 becomes "/07".
        String frameMessage = String.format("/%02d", framePerSecond);
    }

    public void displayTextView(String message) {
    }

    @Override
    public void onOutputFormatChanged(MediaCodec codec, MediaFormat format) {
        Logger.debug(TAG,"onOutputFormatChanged : " + this.liveCodecName);
        Logger.debug(TAG,"New format " + format);
        // Audio follows the sample rate the decoder reports, e.g. a new format at 8000 Hz sets the
        // AudioTrack playback rate to 8000; nothing changes while no AudioTrack exists.
        if (this.liveAudioCodec) {
            if (this.audioTrack != null) {
                int sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                this.audioTrack.setPlaybackRate(sampleRate);
            }
        } else if (this.liveVideoCodec) {
            if (format == null) {
                Logger.debug(TAG, "bufferFormat is null");
            }
        }
    }

    private void setStopFlag(Integer value) {
        this.stopFlag = value;
    }

    public void stopPlay() {
        Logger.debug(TAG,"stopPlay");

        // Raising the flag first lets both loops leave within about one dequeue timeout, and the
        // sleep gives them that time before join.
        liveCallbackThreadStop = true;
        Utils.sleep(SLEEP_TIME_ON_STOP);

        // Joining ensures neither thread dequeues from the codec after stopPlay returns; clearing
        // the reference lets a later startThreads create fresh threads.
        if (liveCallbackThreadInput != null) {
            try {
                liveCallbackThreadInput.join();
            } catch (InterruptedException exception) {
                Logger.error(TAG, "InterruptedException :", exception);
            }
            liveCallbackThreadInput = null;
        }

        if (liveCallbackThreadOutput != null) {
            try {
                liveCallbackThreadOutput.join();
            } catch (InterruptedException exception) {
                Logger.error(TAG, "InterruptedException :", exception);
            }
            liveCallbackThreadOutput = null;
        }

        setStopFlag(1);

        // Destroyed after both joins and set to null, so a second stopPlay skips it.
        if (this.liveScript != null) {
            this.liveScript.destroy();
            this.liveScript = null;
        }
    }

    /**
     * Requires setMediaCodec first; with mediaCodec still null this call throws
     * NullPointerException.
     */
    public void initBuffers() {
        this.inputBuffers = mediaCodec.getInputBuffers();
        this.outputBuffers = mediaCodec.getOutputBuffers();
    }

    public void setMediaCodec(MediaCodec value) {
        // Points dispatch at this object, so the worker threads reach the subclass overrides.
        this.callback = this;
        this.mediaCodec = value;
    }

    /**
     * Buffers are cached before the threads exist, and the flag is cleared before start so new
     * loops do not end at once after an earlier stopPlay.
     */
    public void startThreads() {
        initBuffers();

        this.liveCallbackThreadStop = false;
        this.liveCallbackThreadInput = new LiveCallbackThreadInput();
        this.liveCallbackThreadOutput = new LiveCallbackThreadOutput();
        liveCallbackThreadInput.start();
        liveCallbackThreadOutput.start();
    }

    public class LiveCallbackThreadInput extends Thread {

        @Override
        public void run() {
            Logger.debug(TAG,"LiveCallbackThreadInput Starts");
            // Exits on the stop flag or a null codec; a negative index means no buffer was free
            // within the timeout, and the loop simply tries again.
            while (!liveCallbackThreadStop && mediaCodec != null) {
                if (mediaCodec != null) {
                    int inputIndex = mediaCodec.dequeueInputBuffer(TIME_OUT_MICROS);
                    if (inputIndex >= 0) {
                        callback.onInputBufferAvailable(mediaCodec, inputIndex);
                    }
                }
            }
        }
    }

    public class LiveCallbackThreadOutput extends Thread {

        @Override
        public void run() {
            Logger.debug(TAG,"LiveCallbackThreadOutput Starts");
            while (!liveCallbackThreadStop && mediaCodec != null) {
                // A new BufferInfo each pass, so the object passed to a handler is not overwritten
                // by the next dequeue.
                MediaCodec.BufferInfo outputInfo = new MediaCodec.BufferInfo();
                if (mediaCodec != null) {
                    int outputIndex = mediaCodec.dequeueOutputBuffer(outputInfo, TIME_OUT_MICROS);
                    if (outputIndex >= 0) {
                        callback.onOutputBufferAvailable(mediaCodec, outputIndex, outputInfo);
                    } else if (outputIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                        outputBuffers = mediaCodec.getOutputBuffers();
                    } else if (outputIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                        MediaFormat format = mediaCodec.getOutputFormat();
                        callback.onOutputFormatChanged(mediaCodec, format);
                    }
                }
            }
        }
    }
}
