/*
 * Sets up hardware H.264 decoding onto a Surface for a live stream once videoInfo is called back
 * through the callback the constructor registers on liveRtspObject. videoInfo picks a decoder,
 * either by a configured codec name or by AVC type, and turns the comma-separated base64 sprop
 * string into SPS and PPS headers for csd-0 and csd-1. It then configures the decoder to render
 * onto the Surface and prepares recording through liveLibAVObject or a ".h264" LiveRecorderStream.
 * A LiveCallbackVideo then receives the decoder and runs the threads, and snapshot and camera-name
 * requests are forwarded to it while it exists. The dimension and recording setters only affect
 * the next videoInfo call.
 */
package org.syrovan.live;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.util.Base64;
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
import org.syrovan.utils.Utils;

public class LiveCodecVideo implements ILiveCallbackVideoInfo, ILiveCodecVideo {

    private static final String TAG = LiveCodecVideo.class.getSimpleName();

    public static final String VIDEO_AVC = "video/avc";  // h.264
    public static final String VIDEO_MP4 = "video/mp4v-es";
    public static final String VIDEO_MKV = "video/x-matroska";

    /**
     * Passed as KEY_MAX_INPUT_SIZE, the largest input buffer the decoder is asked to accept for
     * one access unit.
     */
    private static final int MAX_BUFFER_SIZE = 8294400;

    private Context             savedContext;
    private Surface             surface;
    private int                 videoWidth;
    private int                 videoHeight;
    private int                 viewWidth;
    private int                 viewHeight;
    private TextView            textView;
    private MediaCodec          mediaCodec;
    private LiveCallbackVideo   liveCallbackVideo;
    private LiveUtilsH264       liveRtspObject;
    private LiveUtilsLibAV      liveLibAVObject;
    private Boolean             active;
    /**
     * Both start empty and are replaced only when sprop has exactly two comma-separated parts.
     */
    private byte[]              headerSPS;
    private byte[]              headerPPS;
    private String              cameraName ;

    private String              recorderFilename;
    private boolean             recordingMode;

    private LiveRecorderStream liveRecorderStream;

    public LiveCodecVideo(Context context, LiveUtilsH264 liveRtspObject, LiveUtilsLibAV liveLibAVObject,
                          Surface surface, String cameraName,
                          int videoWidth, int videoHeight,
                          int viewWidth, int viewHeight, TextView textView ) {
        Logger.debug(TAG,"LiveCodecVideo : "+cameraName);
        this.savedContext     = context;
        this.liveRtspObject   = liveRtspObject;
        this.liveLibAVObject  = liveLibAVObject;
        this.surface          = surface;
        this.videoWidth       = videoWidth;
        this.videoHeight      = videoHeight;
        this.viewWidth        = viewWidth;
        this.viewHeight       = viewHeight;
        this.textView         = textView;

        this.liveCallbackVideo= null;
        this.active           = false;
        this.cameraName       = cameraName ;
        this.headerPPS        = new byte[0];
        this.headerSPS        = new byte[0];

        this.recorderFilename = null;
        this.recordingMode    = false;
        this.liveRecorderStream= null ;

        liveRtspObject.registerVideoInfoCallback(this);
    }

    @Override
    public void videoInfo(String codec,
                          int payload, int width,
                          int height, int frequency, int profileLevelId, String sprop
                          ) {
        Logger.debug(TAG,"videoInfo V-W : "+this.videoWidth +"/"+this.videoHeight+" - "+ this.viewWidth +"/"+this.viewHeight);

        try {
            if (codec.toLowerCase().equals("H264".toLowerCase())) {
                String specificMediaCodec = Config.getInstanceH264CodecName() ;
                // A non-empty configured name forces that specific decoder; otherwise any AVC
                // decoder is used. Only "h264" in any case is accepted.
                if (specificMediaCodec != null && !specificMediaCodec.equals(""))
                {
                    Logger.debug(TAG,"Codec by Name "+specificMediaCodec);
                    this.mediaCodec   = MediaCodec.createByCodecName(specificMediaCodec);
                }
                else {
                    Logger.debug(TAG, "Codec (Decoder) by Type " + VIDEO_AVC);
                    this.mediaCodec = MediaCodec.createDecoderByType(VIDEO_AVC);
                }
            } else {
                Logger.error(TAG,"Invalid Codec Name "+codec);
                return;
            }
        } catch (IOException e) {
            Logger.error(TAG,"IOException : "+e);
            return;
        }

        // Format : Header Split two nalu
        String[]  params = sprop.split(",");
        this.headerSPS = new byte[0];
        this.headerPPS = new byte[0];
        if (params.length == 2) {
            Logger.debug(TAG,"videoInfo : '"+params[0]+"' -'"+ params[1] +"'");
            this.headerSPS = Base64.decode(params[0], Base64.DEFAULT);
            this.headerPPS = Base64.decode(params[1], Base64.DEFAULT);
            this.headerSPS = Utils.addPrefix(this.headerSPS);
            this.headerPPS = Utils.addPrefix(this.headerPPS);
        }

        MediaFormat format = new MediaFormat();
        if (codec.toLowerCase().equals("H264".toLowerCase())) {
            format.setString(MediaFormat.KEY_MIME, VIDEO_AVC);
        }
        format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, MAX_BUFFER_SIZE);
        format.setInteger(MediaFormat.KEY_WIDTH,  this.videoWidth );
        format.setInteger(MediaFormat.KEY_HEIGHT, this.videoHeight);
        // The maximum size is the same as the frame size, so the decoder is not prepared for
        // larger frames in this session.
        format.setInteger(MediaFormat.KEY_MAX_WIDTH,  this.videoWidth );
        format.setInteger(MediaFormat.KEY_MAX_HEIGHT, this.videoHeight );
        // On stop the decoder pushes blank frames to the Surface, so the last picture is not left
        // on screen.
        format.setInteger(MediaFormat.KEY_PUSH_BLANK_BUFFERS_ON_STOP,1);

        format.setByteBuffer("csd-0", ByteBuffer.wrap(this.headerSPS));   // SPS
        format.setByteBuffer("csd-1", ByteBuffer.wrap(this.headerPPS));   // PPS

        // Output goes straight to the Surface, not to ByteBuffers.
        this.mediaCodec.configure(format, this.surface, null, 0);

        if (Config.getInstanceUseLibAV()) {
            if (this.recordingMode && this.liveLibAVObject != null) {
                Logger.debug(TAG, "liveLibAVInitVideo :"+frequency+" / " + this.videoWidth + " / " + this.videoHeight );
                // Open Video Track
                int status = this.liveLibAVObject.liveLibAVInitVideo(frequency, this.videoWidth, this.videoHeight);
                // A negative status drops liveLibAVObject for this instance, so LiveCallbackVideo
                // and later sessions get null.
                if (status < 0) {
                    Logger.error(TAG, "Video Initialisation failed :" + status);
                    this.liveLibAVObject = null;
                }
            }
        } else {

            this.liveRecorderStream = null;
            if (this.recordingMode) {
                this.recorderFilename = MoviesUtils.getMovieDirectory("MCIPCameraView19") + File.separator + FilesUtils.makeFilename(this.cameraName ,".h264");
                File file = new File(this.recorderFilename);
                try {
                    this.liveRecorderStream = new LiveRecorderStream(file);
                } catch (FileNotFoundException e) {
                    // When the file cannot be opened, recording is skipped and recorderFilename
                    // reset, while display still starts.
                    Logger.debug(TAG,"FileNotFoundException : "+e);
                    this.recorderFilename = null ;
                }
            }
        }
        // Start Media Codec

        this.liveCallbackVideo = new LiveCallbackVideo(this.savedContext, this.liveRtspObject, this.liveLibAVObject,
                this.surface, this.textView, codec,
                this.videoWidth, this.videoHeight,
                this.viewWidth , this.viewHeight, this.liveRecorderStream);
        // The name and decoder are set before start, and the threads start only after the decoder
        // is running.
        this.liveCallbackVideo.setCameraName(this.cameraName);
        this.liveCallbackVideo.setMediaCodec(this.mediaCodec);
        this.mediaCodec.start();

        this.liveCallbackVideo.startThreads();
    }

    @Override
    public void stopPlay() {
        Logger.debug(TAG,"stopPlay");
        this.active = false;
        if (this.liveCallbackVideo != null) {
            Logger.debug(TAG,"stopPlay liveCallbackVideo set stop flag");
            this.liveCallbackVideo.stopPlay();
            this.liveCallbackVideo = null;
        }

        if (this.mediaCodec != null) {
            Logger.debug(TAG,"stopPlay mediaCodec stop");
            try {
                this.mediaCodec.stop();
                this.mediaCodec.release();
                this.mediaCodec = null;
            } catch (Exception e) {
                Logger.debug(TAG,"Exception : ", e);
                this.mediaCodec.release();
                this.mediaCodec = null;
            }
        }
        if ( this.liveRecorderStream != null) {
            CloseUtils.close(this.liveRecorderStream);
            this.liveRecorderStream = null ;
        }
    }
    @Override
    public void setCameraName(String cameraName) {
        this.cameraName = cameraName ;
        if (this.liveCallbackVideo != null) {
            this.liveCallbackVideo.setCameraName(cameraName);
        }
    }
    @Override
    public void setViewDimension(int width, int height) {
        this.viewWidth  = width;
        this.viewHeight = height;
    }
    @Override
    public void setVideoDimension(int width, int height) {
        this.videoWidth  = width;
        this.videoHeight = height;
    }
    @Override
    public boolean setSnapshot(boolean mode) {
        Logger.debug(TAG,"setSnapshot : "+mode);
        if (this.liveCallbackVideo != null) {
            return this.liveCallbackVideo.setSnapshot(mode);
        }
        return false;
    }
    @Override
    public void setRecordingMode(boolean mode) {
        this.recordingMode = mode;
    }
    @Override
    public String getRecorderFilename() {
        return this.recorderFilename;
    }
}
