/*
 * Sets up audio playback for a live stream once its audio parameters arrive through audioInfo, the
 * callback the constructor registers on liveRtspObject. audioInfo maps the codec name to a
 * MediaCodec decoder and MIME type, and configures the decoder with sample rate, channel count and
 * a csd-0 buffer built from the hex configuration string. It then starts a streaming AudioTrack
 * and prepares recording, either through liveLibAVObject or through a LiveRecorderStream file,
 * depending on Config.getInstanceUseLibAV. The decoder, track and recorder are handed to a
 * LiveCallbackAudio that runs the decoding threads, and stopPlay releases them. setRecordingMode
 * has to be called before audioInfo for a session to record.
 */
package org.syrovan.live;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.view.Surface;
import android.widget.TextView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;

import org.syrovan.config.Config;
import org.syrovan.utils.CloseUtils;
import org.syrovan.utils.FilesUtils;
import org.syrovan.utils.Logger;
import org.syrovan.utils.MoviesUtils;

public class LiveCodecAudio implements ILiveCallbackAudioInfo, ILiveCodecAudio {

    /**
     * MIME types that audioInfo passes to createDecoderByType and sets as KEY_MIME, chosen from
     * the codec name.
     */
    public static final String AUDIO_AAC  = "audio/mp4a-latm";
    public static final String AUDIO_PCMA = "audio/g711-alaw";
    public static final String AUDIO_PCMU = "audio/g711-mlaw";
    public static final String AUDIO_PCM  = "audio/raw";
    private static final String TAG = LiveCodecAudio.class.getSimpleName();

    private Context             savedContext;
    private Surface             surface;
    private TextView            textView;
    private LiveUtilsH264       liveRtspObject;
    private LiveUtilsLibAV      liveLibAVObject;
    private LiveCallbackAudio   liveCallbackAudio;
    private MediaCodec          mediaCodec;
    private Boolean             active;
    private String              cameraName ;
    /**
     * Set only when recording goes to a LiveRecorderStream file, and reset to null when that file
     * cannot be opened; getRecorderFilename returns it as is.
     */
    private String              recorderFilename;
    /**
     * Read only inside audioInfo, so changing it later does not affect a session already started.
     */
    private boolean             recordingMode;


    private LiveRecorderStream liveRecorderStream;
    private AudioTrack audioTrack;

    public LiveCodecAudio(Context context, LiveUtilsH264 liveRtspObject, LiveUtilsLibAV liveLibAVObject, Surface surface, String cameraName, TextView textView) {
        Logger.debug(TAG,"LiveCodecAudio : "+cameraName);
        this.savedContext    = context;
        this.surface         = surface;
        this.textView        = textView;
        this.liveRtspObject  = liveRtspObject;
        this.liveLibAVObject = liveLibAVObject;
        this.liveCallbackAudio   = null;
        this.active          = false;
        this.cameraName      = cameraName ;

        this.recorderFilename  = null;
        this.recordingMode     = false;
        this.liveRecorderStream= null;

        // Nothing else happens until liveRtspObject calls audioInfo; the decoder, track and
        // callback stay null until then.
        liveRtspObject.registerAudioInfoCallback(this);
    }
    /**
     * Turns each pair of hex digits into one byte, e.g. "0aff" becomes {10, -1}. An odd-length
     * string, and also an empty one, yields an empty array. A non-hex character makes
     * Integer.parseInt throw NumberFormatException, which is not caught here.
     */
    private static byte[] fromHexString(String hexString) {
        if (hexString.length() % 2 != 0) {
            // Invalid hex string length
            return new byte[0];
        }

        byte[] byteArray = new byte[hexString.length() / 2];
        char[] hexChars = hexString.toCharArray();

        for (int i = 0; i < hexChars.length; i += 2) {
            char highChar = hexChars[i];
            char lowChar = hexChars[i + 1];
            // Base 16 parsing gives 0 to 255; the cast keeps the low 8 bits, so "ff" is stored as
            // -1.
            int value = Integer.parseInt(new StringBuilder(2).append(highChar).append(lowChar).toString(), 16);
            byteArray[i / 2] = (byte) value;
        }
        return byteArray;
    }

    @Override
    public void audioInfo(String codecName, int payload, int channelCount, int sampleRate, String configuration ) {
        int                 channelConfig;
        int                 audioFormat;
        int                 minbuffsize;
        String              recorderFileExtension = "";
        String              recorderCodecName = "";

        try {
            // Both sides are lowercased, so the match ignores case: "pcm_alaw" and "PCM_ALAW" both
            // select the A-law decoder. An unknown name logs and returns before any track,
            // recorder or callback is created.
            if (codecName.toLowerCase().equals("PCM_ALAW".toLowerCase())) {
                mediaCodec = MediaCodec.createDecoderByType(AUDIO_PCMA);
            } else if (codecName.toLowerCase().equals("PCM_ULAW".toLowerCase())) {
                mediaCodec = MediaCodec.createDecoderByType(AUDIO_PCMU);
            } else if (codecName.toLowerCase().equals("PCM".toLowerCase())) {
                mediaCodec = MediaCodec.createDecoderByType(AUDIO_PCM);
            } else if (codecName.toLowerCase().equals("MPEG4-GENERIC".toLowerCase())) {
                mediaCodec = MediaCodec.createDecoderByType(AUDIO_AAC);
            } else {
                Logger.error(TAG,"Invalid Codec Name "+codecName);
                return;
            }
        } catch (IOException e) {
            Logger.error(TAG,"IOException : "+e);
            return;
        }

        MediaFormat format  = new MediaFormat();

        // Repeats the name match to pick the KEY_MIME, the recording file extension and the codec
        // label passed to liveLibAVInitAudio.
        if (codecName.toLowerCase().equals("PCM_ALAW".toLowerCase())) {
            format.setString(MediaFormat.KEY_MIME, AUDIO_PCMA);
            recorderFileExtension = ".pcma";
            recorderCodecName = "alaw";
        } else if (codecName.toLowerCase().equals("PCM_ULAW".toLowerCase())) {
            format.setString(MediaFormat.KEY_MIME, AUDIO_PCMU);
            recorderFileExtension = ".pcmu";
            recorderCodecName = "ulaw";
        } else if (codecName.toLowerCase().equals("PCM".toLowerCase())) {
            format.setString(MediaFormat.KEY_MIME, AUDIO_PCM);
            recorderFileExtension = ".pcm";
            recorderCodecName = "pcm";
        } else if (codecName.toLowerCase().equals("MPEG4-GENERIC".toLowerCase())) {
            format.setString(MediaFormat.KEY_MIME, AUDIO_AAC);
            recorderFileExtension = ".aac";
            recorderCodecName = "aac";
        } else {
            recorderFileExtension = ".audio";
            recorderCodecName = "";
        }

        format.setInteger(MediaFormat.KEY_SAMPLE_RATE, sampleRate);
        format.setInteger(MediaFormat.KEY_CHANNEL_COUNT, channelCount);

        // Decode configuration.
        Logger.debug(TAG,"Audio Config "+configuration);

        // With an odd-length configuration string this is an empty array, and it is still set as
        // csd-0.
        byte[] csd0 = fromHexString(configuration);
        if (csd0.length == 2) {
            Logger.debug(TAG,"Audio Config " + csd0[0] + " - " + csd0[1]);
        }
        format.setByteBuffer("csd-0", ByteBuffer.wrap(csd0));

        // A null surface makes the decoder return PCM in output ByteBuffers, which
        // LiveCallbackAudio can then write to the AudioTrack; configure must come before start.
        mediaCodec.configure(format, null, null, 0);

        // Any count other than 1, including 0 or more than 2, is played as stereo.
        if (channelCount == 1) {
            channelConfig = AudioFormat.CHANNEL_OUT_MONO;
        } else {
            channelConfig = AudioFormat.CHANNEL_OUT_STEREO;
        }

        // codecInputSize is 8 for A-law and µ-law and 16 otherwise, and is only passed to
        // liveLibAVInitAudio; playback is 16-bit PCM for every codec.
        int codecInputSize = 16;
        if (codecName.toLowerCase().equals("PCM_ALAW".toLowerCase())
                || codecName.toLowerCase().equals("PCM_ULAW".toLowerCase()) ) {
            audioFormat = AudioFormat.ENCODING_PCM_16BIT;
            codecInputSize = 8;
        } else if (codecName.toLowerCase().equals("PCM".toLowerCase()) ) {
            audioFormat = AudioFormat.ENCODING_PCM_16BIT;
            codecInputSize = 16;
        } else if (codecName.toLowerCase().equals("MPEG4-GENERIC".toLowerCase())) {
            audioFormat = AudioFormat.ENCODING_PCM_16BIT;
            codecInputSize = 16;
        } else {
            audioFormat = AudioFormat.ENCODING_PCM_16BIT;
            codecInputSize = 16;
        }
        // The track buffer is exactly the platform minimum for this rate and layout, e.g. 8000 Hz
        // mono 16-bit.
        minbuffsize = AudioTrack.getMinBufferSize(sampleRate, channelConfig, audioFormat);

        audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC,
                sampleRate,
                channelConfig,
                audioFormat,
                minbuffsize ,
                AudioTrack.MODE_STREAM);

        // In MODE_STREAM the track is already playing, so PCM written from the callback threads is
        // heard as it arrives.
        audioTrack.play();

        if (Config.getInstanceUseLibAV()) {
            if (recordingMode && this.liveLibAVObject != null) {
                Logger.debug(TAG, "liveLibAVInitAudio :"+recorderCodecName+" / " + channelCount + " / " + sampleRate + " / " + codecInputSize);
                // Open Audio Track
                int status = this.liveLibAVObject.liveLibAVInitAudio(recorderCodecName, channelCount, sampleRate, codecInputSize);
                // A negative status drops liveLibAVObject for this instance, so LiveCallbackAudio
                // below, and any later session, receives null instead.
                if (status < 0) {
                    Logger.error(TAG, "Audio Initialisation failed :" + status);
                    this.liveLibAVObject = null;
                }
            }
        } else {
            this.liveRecorderStream = null;
            if (recordingMode) {
                // The name is built from the movie directory, cameraName and the codec extension,
                // e.g. ".pcma" for A-law.
                this.recorderFilename = MoviesUtils.getMovieDirectory("MCIPCameraView19") + File.separator + FilesUtils.makeFilename(this.cameraName ,recorderFileExtension);
                File file = new File(this.recorderFilename);
                try {
                    this.liveRecorderStream = new LiveRecorderStream(file);
                } catch (FileNotFoundException e) {
                    Logger.debug(TAG,"FileNotFoundException : "+e);
                    this.recorderFilename = null ;
                }
            }
        }

        // setMediaCodec comes before mediaCodec.start, and startThreads after it, so the threads
        // only ever see a started decoder.
        this.liveCallbackAudio = new LiveCallbackAudio(this.savedContext, this.liveRtspObject, this.liveLibAVObject, this.textView, codecName, this.audioTrack ,this.liveRecorderStream,recorderFileExtension,sampleRate,channelCount );
        this.liveCallbackAudio.setMediaCodec(this.mediaCodec);

        mediaCodec.start();

        this.liveCallbackAudio.startThreads();
    }
    @Override
    public void stopPlay() {
        Logger.debug(TAG,"stopPlay");
        this.active = false;
        if (this.liveCallbackAudio != null) {
            Logger.debug(TAG,"stopPlay liveCallbackAudio set stop flag");
            this.liveCallbackAudio.stopPlay();
            this.liveCallbackAudio = null;
        }
        if (this.mediaCodec != null) {
            Logger.debug(TAG,"stopPlay mediaCodec stop");
            this.mediaCodec.stop();
            this.mediaCodec.release();
            this.mediaCodec = null;
        }

        if (this.audioTrack != null) {
            Logger.debug(TAG,"stopPlay audioTrack stop");
            this.audioTrack.stop();
            this.audioTrack.release();
            this.audioTrack = null;
        }
        if ( this.liveRecorderStream != null) {
            CloseUtils.close(this.liveRecorderStream);
            this.liveRecorderStream = null ;
        }
    }
    @Override
    public String getRecorderFilename() {
        return this.recorderFilename;
    }
    @Override
    public void setCameraName(String cameraName) {
        this.cameraName = cameraName ;
        if (this.liveCallbackAudio != null) {
            this.liveCallbackAudio.setCameraName(cameraName);
        }
    }
    @Override
    public void setRecordingMode(boolean mode) {
        this.recordingMode = mode;
    }
}
