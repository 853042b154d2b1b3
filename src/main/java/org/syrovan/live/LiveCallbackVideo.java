/*
 * Works as the asynchronous MediaCodec callback for a video decoder that renders to a Surface from
 * a live RTSP source. Each input callback takes at most one video frame, puts Utils.H264_PREFIX in
 * front of it when the codec name is "H264", and queues the data with a microsecond timestamp. The
 * libav or recorder copy always gets the prefix. Output buffers are released to the surface, and
 * each one raises the frame counter for the on-screen date and frame display. The end-of-stream
 * handling with stopFlag works as in the audio callback.
 */
package org.syrovan.live;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaCodec.BufferInfo;
import android.view.Surface;
import android.widget.TextView;

import java.nio.ByteBuffer;

import org.syrovan.config.Config;
import org.syrovan.exception.MCException;
import org.syrovan.utils.Logger;
import org.syrovan.utils.Utils;

public class LiveCallbackVideo extends LiveCallback implements ILiveCallbackVideo {
    private static final String TAG = LiveCallbackVideo.class.getSimpleName();

    private LiveRecorderStream liveRecorderStream;

    public LiveCallbackVideo(Context savedContext,
			     LiveUtilsH264   liveUtilsH264,
			     LiveUtilsLibAV  liveLibAVObject,
			     Surface         surface,
			     TextView        textView,
			     String          liveCodecName,

			     int             videoWidth,
			     int             videoHeight,
			     int             viewWidth,
			     int             viewHeight,
			     
			     LiveRecorderStream liveRecorderStream) {
	super(savedContext, liveUtilsH264, liveLibAVObject, textView, liveCodecName);

	this.surface   = surface;

	this.videoWidth  = videoWidth;
	this.videoHeight = videoHeight;

	this.viewWidth   = viewWidth;
	this.viewHeight  = viewHeight;

	this.liveRecorderStream = liveRecorderStream;

	// Created after super so that the inherited savedContext is already set, and sized to the
	// decoded video rather than the view.
	this.liveScript  = new LiveScript(this.savedContext,
					  videoWidth,
					  videoHeight);
    }

    @Override
    @SuppressLint("NewApi")
    public void onInputBufferAvailable(MediaCodec codec, int index) {
        Logger.trace(TAG, "onInputBufferAvailable : " + codec.getName() + "/" + index);

        try {
	    ByteBuffer inputBuffer  = inputBuffers[index];
	    long       presentationTimeUS = 0;
	    int        sampleSize   = 0;

	    if (liveVideoCodec == false) {
		throw new MCException("Invalid Codec " + liveCodecName);
	    }

	    LiveFrame frame = liveRtspObject.getVideoFrame();

	    if (frame != null) {

		lastActiveTime   = System.currentTimeMillis();
		
		presentationTimeUS = frame.getTv_sec() * 1000000L + frame.getTv_usec();

		if ("H264".equals(liveCodecName)) {
		    // The prefix goes in before the frame bytes, so sampleSize ends up as prefix length
		    // plus frame length.
		    inputBuffer.put(Utils.H264_PREFIX);
		    sampleSize += Utils.H264_PREFIX.length;
		}

		if (liveVideoCodec == true) {
		    Logger.trace(TAG, "Video Length :" + frame.getBytes().length);
		}

		inputBuffer.put(frame.getBytes());
		sampleSize += frame.getBytes().length;

		if (Config.getInstanceUseLibAV() == true) {
		    if (liveLibAVObject != null) {
			// The libav copy is always prefixed, whatever the codec name is.
			byte [] tmpBuf = new byte[frame.getBytes().length + Utils.H264_PREFIX.length];
			System.arraycopy(Utils.H264_PREFIX, 0, tmpBuf, 0, Utils.H264_PREFIX.length);
			System.arraycopy(frame.getBytes(), 0, tmpBuf, Utils.H264_PREFIX.length, frame.getBytes().length);
			liveLibAVObject.liveWriteLibAVVideo(tmpBuf, tmpBuf.length, presentationTimeUS, 0);
		    }
		} else {
		    if (liveRecorderStream != null) {
			// Writing the prefix and then the frame gives the recorder one continuous prefixed
			// byte stream.
			liveRecorderStream.write(Utils.H264_PREFIX);
			liveRecorderStream.write(frame.getBytes());
		    }
		}

	    } else {

		long nowTimestamp = System.currentTimeMillis();
		// Integer division truncates to whole seconds since the last frame arrived.
		long secondsPassed = (nowTimestamp - lastActiveTime) / 1000;

		if (secondsPassed > Config.getInstanceRtspNothingMaxSeconds()) {
		    Logger.error(TAG, "Nothing received - Consider changing TCP/UDP Mode: " + secondsPassed + "s");
		    stopFlag = 1;
		}

	    }

	    // stopFlag 1: send end of stream once, then stop queueing input
	    if (stopFlag == 1) {
		Logger.debug(TAG, "onInputBufferAvailable sending BUFFER_FLAG_END_OF_STREAM");
		// This line has no inner try, so a failure here stops RTSP through the outer catch, and
		// stopFlag stays at 1.
		codec.queueInputBuffer(index, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
		stopFlag++;
	    } else if (stopFlag < 1) {

		// Either codec flag leads to the same queue call; with neither set, the exception stops
		// RTSP.
		if (liveAudioCodec == true) {
		    codec.queueInputBuffer(index, 0, sampleSize, presentationTimeUS, 0);
		} else if (liveVideoCodec == true) {
		    codec.queueInputBuffer(index, 0, sampleSize, presentationTimeUS, 0);
		} else {
		    throw new MCException("Unknown Codec " + liveCodecName);
		}

	    }

        }
        catch (Exception ex) {
	    Logger.debug(TAG, "onInputBufferAvailable Exception : ", ex);
	    displayTextView(Utils.getFullStacktrace(ex));
	    liveRtspObject.liveStopRtsp();
        }
    }

    @Override
    @SuppressLint("NewApi")
    public void onOutputBufferAvailable(MediaCodec codec, int index, BufferInfo info) {
	if ("H264".equals(liveCodecName)) {
	    // Rendering with true sends the decoded frame to the surface configured for the codec.
	    codec.releaseOutputBuffer(index, true);
	    frameCounter++;
	    displayDateAndFrame();
	}
    }

    @Override
    public boolean setSnapshot(boolean snapshot) {
        Logger.debug(TAG, "setSnapshot : " + snapshot);
	// Stores the flag in the inherited field and returns the value passed in.
	this.snapshot= snapshot;
        return snapshot;
    }

    @Override
    public void setCameraName(String cameraName) {
        Logger.debug(TAG, "setCameraName : " + cameraName);
	this.cameraName = cameraName;
    }
}
