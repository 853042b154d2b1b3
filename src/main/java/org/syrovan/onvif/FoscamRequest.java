/*
 * Declares byte offsets and lengths for the fields of a fixed binary request layout. Each offset
 * is the previous field's offset plus that field's length, so the fields sit back to back with no
 * gaps. The class extends GenericResponse and so inherits its string-copy helper.
 */
package org.syrovan.onvif;

public class FoscamRequest extends GenericResponse {
	private static final String TAG = FoscamRequest.class.getSimpleName();

	public static final int REQUEST_HEADER = 0;
	public static final int REQUEST_HEADER_LEN = 4;

	/**
	 * The opcode starts at 0 + 4 = 4, and the chain ends with the last field at 23, running to
	 * byte 27.
	 */
	public static final int REQUEST_OPCODE = REQUEST_HEADER + REQUEST_HEADER_LEN; 
	public static final int REQUEST_OPCODE_LEN = 2;
	
	public static final int REQUEST_RESERVED_1 = REQUEST_OPCODE + REQUEST_OPCODE_LEN;
	public static final int REQUEST_RESERVED_1_LEN = 1;
	
	public static final int REQUEST_BINARY_STREAM = REQUEST_RESERVED_1 + REQUEST_RESERVED_1_LEN;
	public static final int REQUEST_BINARY_STREAM_LEN=8;
	
	public static final int REQUEST_TEXTLEN_STREAM = REQUEST_BINARY_STREAM + REQUEST_BINARY_STREAM_LEN;
	public static final int REQUEST_TEXTLEN_STREAM_LEN = 4;
	
	public static final int REQUEST_RESERVED_2_STREAM = REQUEST_TEXTLEN_STREAM + REQUEST_TEXTLEN_STREAM_LEN;
	public static final int REQUEST_RESERVED_2_STREAM_LEN=4;
	
	public static final int REQUEST_STREAM_STREAM = REQUEST_RESERVED_2_STREAM + REQUEST_RESERVED_2_STREAM_LEN;
	public static final int REQUEST_STREAM_STREAM_LEN = 4;

}
