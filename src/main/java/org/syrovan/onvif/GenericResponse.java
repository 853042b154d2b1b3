/*
 * Extracts a zero-terminated run of printable bytes from a buffer; a null or out-of-range input is
 * logged and yields an empty array.
 */
package org.syrovan.onvif;

import org.syrovan.utils.Logger;

public class GenericResponse extends GenericRequest {
	private static final String TAG = GenericResponse.class.getSimpleName();

	// copies bytes up to the first zero, replacing non-printable ones with '.'
	public byte[] copyBytesForString(byte[] source, int sourceIndex, int amount) {
		byte[] targetBuffer;
		int copyLen;
		
		if (source == null) {
			Logger.error(TAG, "copyBytes null source or target");
			return new byte[0];
		}
		// Rejects ranges past the end, e.g. length 10, index 8, amount 4.
		if (source.length < (sourceIndex + amount)) {
			Logger.error(TAG, "copyBytes length error");
			return new byte[0];
		}
		copyLen = 0;
		for (int i = 0; i < amount; i++) {
			if (source[i + sourceIndex] == 0) {
				break;
			}
			// A zero at the first position leaves copyLen at 0, giving an empty result.
			copyLen = i + 1;
		}
		targetBuffer = new byte[copyLen];
		System.arraycopy(source, sourceIndex, targetBuffer, 0, copyLen);
		for (int i = 0; i < copyLen; i++) {
			// Java bytes are signed, so values 0x80 and above are negative and land in this
			// branch.
			if (targetBuffer[i] < 0x20) {
				targetBuffer[i] = 0x2E;
			} else if (targetBuffer[i] > 0x7E) {
				targetBuffer[i] = 0x2E;
			}
		}
		
		return targetBuffer;
	}
	
}
