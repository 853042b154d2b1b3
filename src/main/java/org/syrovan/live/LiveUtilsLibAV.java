/*
 * Drives a native LibAV object: liveLibAVInit creates it and keeps its pointer, the video and
 * audio init calls configure it, and the write calls pass encoded data to it. Every call after
 * creation checks that the pointer is non-zero and otherwise logs and returns -1, so calling
 * anything before a successful liveLibAVInit has no native effect. liveLibAVClose closes the
 * native side and then deletes the object, which leaves the pointer at 0.
 */
package org.syrovan.live;

import org.syrovan.utils.Logger;

public class LiveUtilsLibAV extends LiveUtilsBase implements ILiveUtilsLibAV {
	private static final String TAG = LiveUtilsLibAV.class.getSimpleName();

	public LiveUtilsLibAV() {
		super();
		Logger.debug(TAG, "Constructor");
	}

	/**
	 * Stores the pointer returned by the native create through setCppObject and returns it, 0
	 * included.
	 */
	private long liveCreateLibAVObject(String url, int enableVerbose) {
		// Create the native LibAV object and keep its pointer
		setCppObject(createLibAVObject(url, enableVerbose));

		Logger.debug(TAG, "Create LibAV Object Pointer=" + getCppObject());
		return getCppObject();
	}
	

	@Override
	public int liveLibAVInit(String url, int enableVerbose) {
		// Returns 0 when the native object was created and -1 when creation returned 0.
		liveCreateLibAVObject(url, enableVerbose);
		// returns 0 if the native object was created
		if (getCppObject() != 0)
			return 0;
		else
			Logger.error(TAG, "liveCurlInit object is null");
		return -1;
	}

	@Override
	public int liveLibAVInitVideo(int bitRate, int width, int height) {
		// Each init and write call returns the native result as is; only the missing-object case
		// is mapped to -1 here.
		if (getCppObject() != 0)
			return initLibAVVideo(getCppObject(), bitRate, width, height);
		else
			Logger.error(TAG, "liveCurlInit object is null");
		return -1;
	}
	
	@Override
	public int liveLibAVInitAudio(String codecName, int length, int frequency, int payload) {
		if (getCppObject() != 0)
			return initLibAVAudio(getCppObject(), codecName, length, frequency, payload);
		else
			Logger.error(TAG, "liveCurlInit object is null");
		return -1;
	}

	@Override
	public void liveLibAVClose() {
		Logger.debug(TAG, "liveLibAVClose");
		if (getCppObject() != 0) {
			closeLibAV(getCppObject());
			// Deletion comes after closeLibAV so the native close still has a live object;
			// afterwards the pointer is 0, and a repeated close only logs.
			liveDeleteObject();
		} else
			Logger.error(TAG, "liveCurlClose object is null");
	}


	@Override
	public int liveWriteLibAVVideo(byte[] data, int length, long timestamp, long videoNumTicks) {
		if (getCppObject() != 0)
			return writeLibAVVideo(getCppObject(), data, length, timestamp, videoNumTicks);
		else
			Logger.error(TAG, "liveWriteLibAVVideo object is null");
		return -1;
	}

	@Override
	public int liveWriteLibAVVideoDirect(byte[] data, int length, long timestamp, long videoNumTicks) {
		if (getCppObject() != 0)
			return writeLibAVVideoDirect(getCppObject(), data, length, timestamp, videoNumTicks);
		else
			Logger.error(TAG, "liveWriteLibAVVideoDirect object is null");
		return -1;
	}

	@Override
	public int liveWriteLibAVAudio(byte[] audioArray, int length, long nrSamples, long bufferSize) {
		if (getCppObject() != 0)
			return writeLibAVAudio(getCppObject(), audioArray, length, nrSamples, bufferSize);
		else
			Logger.error(TAG, "liveWriteLibAVAudio object is null");
		return -1;
	}


}
