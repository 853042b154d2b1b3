/*
 * Exposes OpenH264 decoding and encoding on top of the RTSP layer, running each native call only
 * while a native object pointer is held and otherwise logging and returning an empty array or -1.
 * Encoding owns its native object: liveOpenH264EncInit creates a fresh base object, and
 * liveOpenH264EncClose closes the encoder and then deletes that object. Decoding uses whatever
 * object is already held and deletes nothing on close. Decoded pictures can be passed through a
 * bounded queue with storePicture and retrievePicture.
 */
package org.syrovan.live;

import java.util.concurrent.TimeUnit;

import org.syrovan.utils.Logger;

public class LiveUtilsH264 extends LiveUtilsRtsp implements ILiveUtilsH264 {
	private static final String TAG = LiveUtilsH264.class.getSimpleName();

	public LiveUtilsH264() {
		super();
		Logger.debug(TAG, "Constructor");
	}

	@Override
	public byte[] liveOpenH264Decode(byte[] data) {
		if (getCppObject() != 0)
			return openH264Decode(data, getCppObject());
		else
			Logger.error(TAG, "liveOpenH264Decode object is null");
		return new byte[0];
	}

	@Deprecated
	@Override
	public byte[] liveOpenH264Encode(byte[] nv21Image, int width, int height) {
		if (getCppObject() != 0)
			return openH264Encode(nv21Image, width, height, getCppObject());
		else
			Logger.error(TAG, "liveOpenH264Encode object is null");
		return new byte[0];
	}

	@Override
	public int[] liveOpenH264DecodeToRgb(byte[] data) {
		if (getCppObject() != 0)
			return openH264DecodeToRgb(data, getCppObject());
		else
			Logger.error(TAG, "liveOpenH264DecodeToRgb object is null");
		return new int[0];
	}

	@Override
	public int liveOpenH264DecInit() {
		if (getCppObject() != 0) {
			return openH264DecInit(getCppObject());
		} else
			Logger.error(TAG, "liveOpenH264DecInit object is null");
		return -1;
	}

	@Override
	public int liveOpenH264EncInit(int width, int height, int frequency, int bitrate) {
		// Allocates a fresh base object and stores its pointer first, so the encoder is
		// initialized on that object and the check below fails only if creation returned 0.
		liveCreateBaseObject();
		if (getCppObject() != 0) {
			return openH264EncInit(width, height, frequency, bitrate, getCppObject());
		} else
			Logger.error(TAG, "liveOpenH264EncInit object is null");
		return -1;
	}

	@Override
	public void liveOpenH264DecClose() {
		if (getCppObject() != 0) {
			openH264DecClose(getCppObject());
		} else
			Logger.error(TAG, "liveOpenH264DecClose object is null");
	}

	@Override
	public void liveOpenH264EncClose() {
		if (getCppObject() != 0) {
			openH264EncClose(getCppObject());
			// Runs after the encoder is closed, so the native encoder is released while its object
			// still exists; the pointer is then 0.
			liveDeleteObject();
		} else
			Logger.error(TAG, "liveOpenH264EncClose object is null");
	}


	@Override
	public int storePicture(OpenH264Picture picture) {
		try {
			// Gives up after 1 ms if all 10 slots are full, returning -1, the same contract as the
			// frame receive methods.
			if (!getPictureBuffers().offer(picture, MILLIS_TO_WAIT_ON_WRITE, TimeUnit.MILLISECONDS)) {
				return -1;
			}
		} catch (InterruptedException e) {
			Logger.debug(TAG, "Video Frame not written :" + e);
			return -1;
		}
		return 0;
	}

	@Override
	public OpenH264Picture retrievePicture() {
		try {
			// Returns null if no picture arrives within 10 ms or the wait is interrupted.
			return getPictureBuffers().poll(MILLIS_TO_WAIT_ON_READ, TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			Logger.debug(TAG, "Video Frame not written :" + e);
		}
		return null;
	}

}
