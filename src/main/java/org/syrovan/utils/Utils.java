/*
 * Formats exceptions as text, sleeps while keeping the interrupt status, and prepends a fixed
 * four-byte 0,0,0,1 prefix to byte arrays.
 */
package org.syrovan.utils;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;

public class Utils {
	public static final byte H264_PREFIX[] = { 0, 0, 0, 1 };
	private static final String TAG = Utils.class.getSimpleName();

	/**
	 * Returns the exception message followed by each "Caused by:" line of the trace. A null
	 * message with no causes returns null, and with causes it begins with "null".
	 */
	public static String getStacktrace(Exception e) {
		final Writer result = new StringWriter();
		final PrintWriter printWriter = new PrintWriter(result);
		e.printStackTrace(printWriter);

		String[] lines = result.toString().split("\n");
		String message = e.getMessage();
		for(String line : lines) {
			if(line.startsWith("Caused by:")) {
				message += "\n" + line;
			}
		}
		return message;
	}

	public static String getFullStacktrace(Exception e) {
		final Writer result = new StringWriter();
		final PrintWriter printWriter = new PrintWriter(result);
		e.printStackTrace(printWriter);
		return result.toString();
	}

	public static void sleep(int time) {
		try {
			Thread.sleep(time);
		}
		catch (InterruptedException e) {
	    	Logger.debug(TAG, "InterruptedException :" + e);
	    	// Restores the interrupt flag cleared by the exception, so callers can still see the
	    	// interruption.
	    	Thread.currentThread().interrupt();
		}
	}

	/**
	 * A null input gives null. Otherwise the result is a new array, for example 3 bytes become 7
	 * bytes beginning with 0,0,0,1.
	 */
	public static byte[] addPrefix(byte[] data) {
		byte[] data_buffer = null;
		if (data != null) {
			data_buffer = new byte[H264_PREFIX.length + data.length];
			System.arraycopy(H264_PREFIX, 0, data_buffer, 0, H264_PREFIX.length);
			System.arraycopy(data, 0, data_buffer, H264_PREFIX.length, data.length);
		}
		return data_buffer;
	}
}
