package org.syrovan.live;

/**
 * Frame received from the native library: the data and its presentation time in microseconds
 */
public class LiveFrame {
	private byte[] bytes;
	private long sequence;
	private long rtpTime;
	private long nbSample;
	private long timeStamp;

	public LiveFrame(byte[] bytes, long sequence, long rtpTime, long nbSample, long timeStamp) {
		this.bytes = bytes;
		this.sequence = sequence;
		this.rtpTime = rtpTime;
		this.nbSample = nbSample;
		this.timeStamp = timeStamp;
	}

	public byte[] getBytes() {
		return bytes;
	}

	public long getTv_sec() {
		return timeStamp / 1000000L;
	}

	public long getTv_usec() {
		return timeStamp % 1000000L;
	}
}
