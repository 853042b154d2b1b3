/*
 * Surface view that plays an RTSP camera stream and can record it. Playback starts only once both
 * the surface exists and a stream object is set: surfaceCreated and startPlay each reach
 * launchPlay, which reads the current camera from Config, may open a libAV recording file, builds
 * a video codec and possibly an audio codec on the surface, then starts RTSP. The active flag
 * blocks a second launch until stopPlay, which surfaceDestroyed also calls, stops the stream and
 * codecs, closes libAV and hands the recording to muxer. setVideoDimension and setViewDimension
 * must precede the launch, because the codecs receive those sizes when built.
 */
package org.syrovan.live;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Button;
import android.widget.TextView;

import java.io.File;

import org.syrovan.config.Camera;
import org.syrovan.config.Config;
import org.syrovan.utils.FilesUtils;
import org.syrovan.utils.Logger;
import org.syrovan.utils.MoviesUtils;

public class LiveView extends SurfaceView implements SurfaceHolder.Callback {
    /******************************************************************************
     * FIELD MANAGEMENT
     ******************************************************************************/
    private final static String TAG = LiveView.class.getSimpleName();

    /**
     * Path of the libAV recording file; set in launchPlay only when libAV and recording mode are
     * both on, and muxer registers it only when it is not null.
     */
    private String libAVVideoFilename;

    private Context savedContext;
    private SurfaceHolder surfaceHolder;
    private ILiveCodecVideo liveVideoCodec;
    private ILiveCodecAudio liveAudioCodec;

    private TextView textView;
    private Button recordButton;

    private LiveUtilsLibAV liveLibAVObject;

    private int surfaceWidth;
    private int surfaceHeight;
    private int format;
    /**
     * surfaceCreated tracks whether the surface exists, active whether a session is running;
     * launchPlay needs the first and flips the second.
     */
    private Boolean surfaceCreated;
    private Boolean active;
    /**
     * Stream source set by setLiveRtspObject or startPlay; launchPlay starts nothing while it is
     * null.
     */
    private LiveUtilsH264 liveRtspObject;
    private String cameraName;
    private int videoWidth;
    private int videoHeight;
    private int viewWidth;
    private int viewHeight;

    public LiveView(Context context) {
        super(context);
        init(context);
    }

    public LiveView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public LiveView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * Resets all state, then registers this view for surface callbacks so that surfaceCreated can
     * later start playback.
     */
    public void init(Context context) {
        libAVVideoFilename = null;
        this.savedContext = null;
        this.surfaceHolder = null;
        this.liveVideoCodec = null;
        this.liveAudioCodec = null;
        this.textView = null;
        this.recordButton = null;
        surfaceCreated = active = false;
        liveRtspObject = null;
        cameraName = "";
        videoWidth = 0;
        videoHeight = 0;
        viewWidth = 0;
        viewHeight = 0;

        this.surfaceHolder = getHolder();
        this.savedContext = context;
        this.surfaceHolder.addCallback(this);
        Logger.debug(TAG, "LiveViewWorker creation");
    }

    private void launchPlay() {
        Logger.debug(TAG, "launchPlay V-W: " + videoWidth + '/' + videoHeight + " - " + viewWidth + '/' + viewHeight);
        Camera currentCamera = Config.getInstanceCurrentCamera();
        // A session starts only if none is running, a camera is configured and a stream object is
        // present; stopPlay clears active to allow the next launch.
        if (!active && (currentCamera != null) && (liveRtspObject != null)) {
            active = true;
            cameraName = currentCamera.getName();

            if (Config.getInstanceUseLibAV() && Config.getInstanceRecordingMode()) {
                liveLibAVObject = new LiveUtilsLibAV();
                libAVVideoFilename = MoviesUtils.getMovieDirectory("MCIPCameraView19") + File.separator;
                libAVVideoFilename += FilesUtils.makeFilename(cameraName, ".mkv");
                int useRecordingLibAV = (!Config.getInstanceRecordingMode() && currentCamera.getEnableAudio() && (liveRtspObject != null)) ? 1 : 0;
                int ret = liveLibAVObject.liveLibAVInit(libAVVideoFilename, useRecordingLibAV);
                // A negative init result drops the libAV object, so the codecs below are built
                // with null and playback continues without the libAV recording.
                if (ret < 0) {
                    Logger.error(TAG, "Video Initialisation failed :" + ret);
                    liveLibAVObject = null;
                }
            }

            if (currentCamera.getUseLiveView()) {
                // On API 21 and above, live view uses LiveCodecVideo, which also gets the text
                // view; older devices use OpenH264Codec.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    liveVideoCodec = new LiveCodecVideo(savedContext, liveRtspObject, liveLibAVObject, this.surfaceHolder.getSurface(), cameraName, videoWidth, videoHeight, viewWidth, viewHeight, this.textView);
                    liveVideoCodec.setRecordingMode(Config.getInstanceRecordingMode());
                } else {
                    liveVideoCodec = new OpenH264Codec(savedContext, liveRtspObject, liveLibAVObject, this.surfaceHolder.getSurface(), cameraName, videoWidth, videoHeight, viewWidth, viewHeight);
                    liveVideoCodec.setRecordingMode(Config.getInstanceRecordingMode());
                }
            } else {
                if (currentCamera.getUseVideoConversion()) {
                    liveVideoCodec = new OpenH264Codec(savedContext, liveRtspObject, liveLibAVObject, this.surfaceHolder.getSurface(), cameraName, videoWidth, videoHeight, viewWidth, viewHeight);
                } else {
                    liveVideoCodec = new OpenH264Codec(savedContext, liveRtspObject, liveLibAVObject, this.surfaceHolder.getSurface(), cameraName, videoWidth, videoHeight, viewWidth, viewHeight);
                }
                liveVideoCodec.setRecordingMode(Config.getInstanceRecordingMode());
            }
            // Reset on every launch so an audio codec from an earlier session is never reused; one
            // is built only outside recording mode and when the camera has audio enabled.
            liveAudioCodec = null;
            if (!Config.getInstanceRecordingMode() && currentCamera.getEnableAudio() && (liveRtspObject != null)) {
                liveAudioCodec = new LiveCodecAudio(savedContext, liveRtspObject, liveLibAVObject, this.surfaceHolder.getSurface(), cameraName, this.textView);
                liveAudioCodec.setRecordingMode(Config.getInstanceRecordingMode());
            }

            // The URL depends on internet mode; verbosity is fixed at 1 and the buffer size comes
            // from Config.
            String szUrl = currentCamera.getVideoUrl(Config.getInstanceInternetMode());
            Logger.debug(TAG, "url :" + szUrl);
            // Started after the codecs are built, so they already exist when the stream begins.
            liveRtspObject.liveStartRtsp(szUrl, currentCamera.getRtspOverTCP(), 1, Config.getInstance().getRtspBufferSize());
            Logger.debug(TAG, "launchPlay : liveStartRtsp");
        } else {
            Logger.debug(TAG, "launchPlay already active, no camera or no stream");
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Logger.debug(TAG, "surfaceCreated");
        this.surfaceHolder = holder;
        surfaceCreated = true;
        launchPlay();
    }

    /**
     * Draws only when the stream reports a negative error code, as "message (code)" near the top
     * of the surface. Example: view width 1080 and text bounds width 400 give x = 0 + 540 - 200 =
     * 340.
     */
    public void displayError(SurfaceHolder holder) {
        if ((liveRtspObject != null) && (liveRtspObject.getErrorCode() < 0)) {
            String errorMessage = liveRtspObject.getErrorMessage() + " (" + liveRtspObject.getErrorCode() + ')';

            Bitmap bitmap = Bitmap.createBitmap(viewWidth, viewHeight, Bitmap.Config.ARGB_8888);
            Rect dest = new Rect(0, 0, viewWidth, viewHeight);

            // The canvas is locked to the view-sized rectangle and must be posted by
            // unlockCanvasAndPost below to appear.
            Canvas canvas = holder.getSurface().lockCanvas(dest);
            Paint paint = new Paint();
            float textSize = Config.getInstanceTextSize();
            paint.setTextSize(textSize);
            paint.setTypeface(Typeface.MONOSPACE);
            paint.setTextAlign(Paint.Align.LEFT);
            Rect bounds = new Rect();
            paint.getTextBounds(errorMessage, 0, errorMessage.length(), bounds);
            Rect textRect = new Rect(0, 0, viewWidth, viewHeight);

            // Both halves use integer division before becoming float, so an odd width such as 1081
            // yields 540.
            float x = textRect.left + ((textRect.right - textRect.left) / 2) - ((bounds.right - bounds.left) / 2);

            // drawText takes y as the baseline, so placing it one text size below the top keeps
            // the glyphs inside the surface.
            float y = textRect.top + textSize;
            paint.setColor(Color.WHITE);
            // Shadow blur is half the text size and offset up and left by a sixth; a text size of
            // 36 gives blur 18 and offset -6, -6.
            paint.setShadowLayer(textSize / 2.0f, -textSize / 6.0f, -textSize / 6.0f, Color.BLACK);
            canvas.drawText(errorMessage, x, y, paint);
            holder.getSurface().unlockCanvasAndPost(canvas);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        Logger.debug(TAG, "surfaceChanged :" + width + '/' + height);
        this.format = format;
        this.surfaceWidth = width;
        this.surfaceHeight = height;
        // Before the first launch there is no codec, so only the stored fields change.
        if (liveVideoCodec != null) {
            liveVideoCodec.setViewDimension(width, height);
        }
        // Redrawn on every surface change so the error text survives resizes.
        displayError(holder);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Logger.debug(TAG, "surfaceDestroyed");
        // Cleared first so a later startPlay will not launch on a destroyed surface; the holder is
        // dropped only after stopPlay has finished with the codecs.
        surfaceCreated = false;
        stopPlay();
        this.surfaceHolder = null;
    }

    /**
     * Only stored; launchPlay passes these sizes to the codec constructors, so later changes do
     * not reach a running codec.
     */
    public void setVideoDimension(int width, int height) {
        Logger.debug(TAG, "setVideoDimension :" + width + '/' + height);
        videoWidth = width;
        videoHeight = height;
    }

    public void setViewDimension(int width, int height) {
        Logger.debug(TAG, "setViewDimension :" + width + '/' + height);
        viewWidth = width;
        viewHeight = height;
    }

    public void setLiveRtspObject(LiveUtilsH264 liveRtspObject) {
        this.liveRtspObject = liveRtspObject;
    }

    public boolean setSnapshot(boolean snapshot) {
        Logger.debug(TAG, "setSnapshot :" + snapshot);
        if (liveVideoCodec != null) {
            return(liveVideoCodec.setSnapshot(snapshot));
        }
        return(false);
    }

    public void setCameraName(String cameraName) {
        Logger.debug(TAG, "setCameraName :" + cameraName);
        this.cameraName = cameraName;
        if (liveVideoCodec != null) {
            liveVideoCodec.setCameraName(cameraName);
        }
    }

    public void startPlay(LiveUtilsH264 liveRtspObject) {
        // An already set stream object is kept; the argument is used only when none is set.
        if (this.liveRtspObject == null) {
            this.liveRtspObject = liveRtspObject;
        }
        Logger.debug(TAG, "startPlay");
        // If the surface does not exist yet, the launch waits for surfaceCreated.
        if (surfaceCreated && !active) {
            launchPlay();
        } else {
            Logger.debug(TAG, "startPlay surface not created or already active");
        }
    }

    /**
     * With libAV, the finished .mkv is registered with the media store by file path; otherwise the
     * recorder filenames from both codecs, either of which may be null, go to a LiveRecordThread.
     */
    private void muxer() {
        if (Config.getInstanceUseLibAV()) {
            if (libAVVideoFilename != null) {
                ContentResolver contentResolver = savedContext.getContentResolver();

                ContentValues contentValues = new ContentValues(2);
                contentValues.put(MediaStore.Video.Media.MIME_TYPE, "video/x-matroska");
                contentValues.put(MediaStore.Video.Media.DATA, libAVVideoFilename);
                try {
                    // A null Uri from insert or any provider failure ends in the catch, which only
                    // logs it.
                    Uri videoUri = contentResolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, contentValues);
                    Logger.debug(TAG, "gallery done : " + videoUri.toString());
                } catch (Exception e) {
                    Logger.debug(TAG, "Exception :", e);
                }
            }
        } else {
            String audioFilename = null;
            if (liveAudioCodec != null) {
                audioFilename = liveAudioCodec.getRecorderFilename();
            }
            String videoFilename = null;
            if (liveVideoCodec != null) {
                videoFilename = liveVideoCodec.getRecorderFilename();
            }

            Thread recordThread = new LiveRecordThread(savedContext, cameraName, audioFilename, videoFilename);
            // Runs on its own thread so stopPlay, which surfaceDestroyed also calls, returns
            // without waiting for the recording work.
            recordThread.start();
        }
    }

    /**
     * Stops the stream and the codecs, then finalizes the recording
     */
    public void stopPlay() {
        Logger.debug(TAG, "stopPlay");
        if (active) {
            Logger.debug(TAG, "stopPlay active");
            // Cleared first so repeated stopPlay calls do nothing. The stream stops before the
            // codecs, and libAV closes after them but before muxer handles the recording.
            active = false;
            if (liveRtspObject != null) {
                liveRtspObject.liveStopRtsp();
            }

            if (liveAudioCodec != null) {
                liveAudioCodec.stopPlay();
            } else {
                Logger.debug(TAG, "liveAudioCodec is null");
            }

            if (liveVideoCodec != null) {
                liveVideoCodec.stopPlay();
            } else {
                Logger.debug(TAG, "liveVideoCodec is null");
            }

            if (liveLibAVObject != null) {
                Logger.debug(TAG, "stopPlay liveLibAVClose");
                liveLibAVObject.liveLibAVClose();
                // Cleared so the next launch decides again whether to create a libAV object.
                liveLibAVObject = null;
            }

            muxer();
        }
    }

    public void setTextView(TextView textView) {
        this.textView = textView;
    }

    public void setRecordButton(Button recordButton) {
        this.recordButton = recordButton;
    }
}
