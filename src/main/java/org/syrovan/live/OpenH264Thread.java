/*
 * Runs the decoding side of playback. It pulls H.264 frames from the RTSP object and adds a prefix
 * to each one. When an output is present, it records the frame to LibAV or a raw stream. It then
 * decodes the frame and stores the resulting picture, which OpenH264Codec's render loop retrieves.
 * The loop ends when stopPlay or setActive clears the volatile flag, or when no frame arrives for
 * more than the configured seconds. The recording step and stopPlay both lock this instance, so
 * the outputs are closed only between writes.
 */
package org.syrovan.live;

import org.syrovan.config.Config;
import org.syrovan.utils.CloseUtils;
import org.syrovan.utils.Logger;
import org.syrovan.utils.Utils;

@SuppressWarnings ("deprecation")
public class OpenH264Thread extends Thread implements ILiveCodec {
	private LiveUtilsH264 liveRtspObject = null;
	private LiveUtilsLibAV liveLibAVObject = null;
	private int videoWidth;
	private int videoHeight;
	private int viewWidth;
	private int viewHeight;
	private LiveRecorderStream liveRecorderStream = null;
	private volatile Boolean active;
	private long lastActiveTime;

	// -------------------------------------------------------------------------------------------------
	// Constants
	// -------------------------------------------------------------------------------------------------
	private static final String TAG = OpenH264Thread.class.getSimpleName();
	// Public so the render loop picks the matching branch; when true, stored pictures hold ARGB
	// ints rather than raw bytes.
	public final static Boolean CONVERT_TO_BITMAP = true;

	// -------------------------------------------------------------------------------------------------
	// Constructor
	// -------------------------------------------------------------------------------------------------
	public OpenH264Thread (LiveUtilsH264 liveRtspObject, LiveUtilsLibAV liveLibAVObject, int videoWidth, int videoHeight, int viewWidth, int viewHeight, LiveRecorderStream liveRecorderStream) {
		Logger.debug(TAG, "OpenH264Thread V-W : " + videoWidth + "/" + videoHeight + " - " + viewWidth + "/" + viewHeight);

		this.liveRtspObject = liveRtspObject;
		this.liveLibAVObject = liveLibAVObject;
		this.videoWidth = videoWidth;
		this.videoHeight = videoHeight;
		this.viewWidth = viewWidth;
		this.viewHeight = viewHeight;
		this.liveRecorderStream = liveRecorderStream;
		
		// Raised at construction so run loops once start is called, without waiting for a separate
		// activation.
		this.active = true;
		this.lastActiveTime = System.currentTimeMillis();
	}

	// -------------------------------------------------------------------------------------------------
	// run
	// -------------------------------------------------------------------------------------------------
	public void run () {
		Logger.debug(TAG, "Thread Start");
		this.lastActiveTime = System.currentTimeMillis();
		do {
			LiveFrame videoFrame = this.liveRtspObject.getVideoFrame();
			if (videoFrame != null) {
				this.lastActiveTime = System.currentTimeMillis();
				// Frames get the same prefix as the headers, so the decoder and the recording both
				// receive consistently framed units.
				byte [] bytes = Utils.addPrefix(videoFrame.getBytes());
				// stopPlay closes the recorder between two frames, not during a write
				synchronized (this) {
					// The output is chosen from the configuration on every frame; each output is
					// skipped when it is null, either because it was never opened or because
					// stopPlay released it.
					if (Config.getInstanceUseLibAV()) {
						if (this.liveLibAVObject != null) {
							// The timestamp in microseconds, e.g. 3 s and 250000 µs give 3250000;
							// the long constant keeps the multiplication from overflowing int.
							long microSeconds = (videoFrame.getTv_sec() * 1000000L) + videoFrame.getTv_usec();
							Logger.debug(TAG, "presentationTimeUs : " + microSeconds);
							this.liveLibAVObject.liveWriteLibAVVideo(bytes, bytes.length, microSeconds, 0L);
						} 
					} else {
						if (this.liveRecorderStream != null) {
							try { this.liveRecorderStream.write(bytes); } catch(Exception e) { Logger.debug(TAG, "Frame not recorded : " + e); }
						}
					}
				}
				// Decoding runs outside the lock, so stopPlay does not wait for the decoder.
				if (CONVERT_TO_BITMAP == true) {
					int [] decoded_data = this.liveRtspObject.liveOpenH264DecodeToRgb(bytes);
					// A null or empty result means the decoder produced no picture for this frame,
					// so nothing is stored.
					if ((decoded_data != null) && (decoded_data.length > 0)) {	
						OpenH264Picture currentPicture = new OpenH264Picture(decoded_data);
						this.liveRtspObject.storePicture(currentPicture);
					} 
				} else {
					byte [] decoded_data = this.liveRtspObject.liveOpenH264Decode(bytes);
					if ((decoded_data != null) && (decoded_data.length > 0)) {	
						OpenH264Picture currentPicture = new OpenH264Picture(decoded_data);
						this.liveRtspObject.storePicture(currentPicture);
					} 
				}
	        } else {
	        	// The same whole-second silence rule as the render loop, measured from the last
	        	// frame this thread received.
	        	long nothingDelta = (System.currentTimeMillis() - this.lastActiveTime) / 1000;
	    		if (nothingDelta > Config.getInstanceRtspNothingMaxSeconds()) {
	    			Logger.debug(TAG, "Nothing received - Consider changing TCP/UDP Mode : " + nothingDelta + "s");
	        		this.active = false;
	    		}
	        }
	    } while (this.active == true);
		Logger.debug(TAG, "Thread End");
	}

	// -------------------------------------------------------------------------------------------------
	// getActive
	// -------------------------------------------------------------------------------------------------
	public Boolean getActive() {
		return this.active;
	}

	public void setActive(Boolean active) {
		this.active = active;
	}

	// -------------------------------------------------------------------------------------------------
	// stopPlay
	// -------------------------------------------------------------------------------------------------
	@Override
	public synchronized void stopPlay() {
		// The method is synchronized, so it waits for a frame write in progress; the outputs are
		// nulled so the loop skips them afterwards.
		this.active = false;
		if (this.liveRecorderStream != null) {
			CloseUtils.close(this.liveRecorderStream);
			this.liveRecorderStream = null;
		}
		if (this.liveLibAVObject != null) {
			this.liveLibAVObject.liveLibAVClose();
			this.liveLibAVObject = null;
		}
	}
}
