package org.syrovan.live;

/**
 * Picture to encode, with its capture time in milliseconds
 */
public class LiveEncoderBuffer {
	private byte[] buffer;
	private long millis;

	public LiveEncoderBuffer(byte[] buffer) {
		this.buffer = buffer;
		this.millis = System.currentTimeMillis();
	}

	public byte[] getBuffer() {
		return buffer;
	}

	public long getMillis() {
		return millis;
	}
}
