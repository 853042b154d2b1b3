/*
 * Holds picture data as a byte array or an int array; each constructor sets one and leaves the
 * other null.
 */
package org.syrovan.live;

public class OpenH264Picture {
	private byte [] byteBuffer;
	private int [] intBuffer;

	public OpenH264Picture (byte [] buffer) {
		// The array is kept by reference, not copied.
		this.byteBuffer = buffer;
	}

	public OpenH264Picture (int [] buffer) {
		this.intBuffer = buffer;
	}

	public byte[] getByteBuffer() {
		return byteBuffer;
	}
	
	public void setByteBuffer(byte[] buffer) {
		this.byteBuffer = buffer;
	}
	
	public int [] getIntBuffer() {
		return intBuffer;
	}
	
	public void setIntBuffer(int[] buffer) {
		this.intBuffer = buffer;
	}
	
}
