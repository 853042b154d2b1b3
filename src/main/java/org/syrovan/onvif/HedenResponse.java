/*
 * Reads the fields of a search answer at fixed byte offsets. Each text field is sliced by the
 * inherited copyBytesForString and turned into a String with the platform default charset; the
 * port is decoded from two bytes.
 */
package org.syrovan.onvif;

import org.syrovan.utils.Logger;

// search answer of the Heden (VStarcam) cameras: "DH" 0x01 0x08 then ASCII fields
public class HedenResponse extends GenericResponse {
	private static final String TAG = HedenResponse.class.getSimpleName();

	/**
	 * Offsets count from the start of the answer, so the first 4 bytes come before every field.
	 */
	public static final int RESPONSE_IP = 4;
	public static final int RESPONSE_IP_LEN = 16;

	/**
	 * Each offset is the previous one plus its length: IP 4, subnet mask 20, gateway 36, DNS1 52,
	 * DNS2 68, MAC 84, port 90, ID 92, name 124, versions 204 and 220, user name 236 and password
	 * 268, so a full answer spans 300 bytes.
	 */
	public static final int RESPONSE_SUBNET_MASK = RESPONSE_IP + RESPONSE_IP_LEN;
	public static final int RESPONSE_SUBNET_MASK_LEN = 16;

	public static final int RESPONSE_GATEWAY = RESPONSE_SUBNET_MASK + RESPONSE_SUBNET_MASK_LEN;
	public static final int RESPONSE_GATEWAY_LEN = 16;

	public static final int RESPONSE_DNS1 = RESPONSE_GATEWAY + RESPONSE_GATEWAY_LEN;
	public static final int RESPONSE_DNS1_LEN = 16;

	public static final int RESPONSE_DNS2 = RESPONSE_DNS1 + RESPONSE_DNS1_LEN;
	public static final int RESPONSE_DNS2_LEN = 16;

	public static final int RESPONSE_MAC = RESPONSE_DNS2 + RESPONSE_DNS2_LEN;
	public static final int RESPONSE_MAC_LEN = 6;

	public static final int RESPONSE_PORT = RESPONSE_MAC + RESPONSE_MAC_LEN;
	public static final int RESPONSE_PORT_LEN = 2;

	public static final int RESPONSE_ID = RESPONSE_PORT + RESPONSE_PORT_LEN;
	public static final int RESPONSE_ID_LEN = 32;

	public static final int RESPONSE_NAME = RESPONSE_ID + RESPONSE_ID_LEN;
	public static final int RESPONSE_NAME_LEN = 80;

	public static final int RESPONSE_VERSION_1 = RESPONSE_NAME + RESPONSE_NAME_LEN;
	public static final int RESPONSE_VERSION_1_LEN = 16;

	public static final int RESPONSE_VERSION_2 = RESPONSE_VERSION_1 + RESPONSE_VERSION_1_LEN;
	public static final int RESPONSE_VERSION_2_LEN = 16;

	public static final int RESPONSE_USERNAME = RESPONSE_VERSION_2 + RESPONSE_VERSION_2_LEN;
	public static final int RESPONSE_USERNAME_LEN = 32;

	public static final int RESPONSE_PASSWORD = RESPONSE_USERNAME + RESPONSE_USERNAME_LEN;
	public static final int RESPONSE_PASSWORD_LEN = 32;

	public String getIP(byte[] d) {
		return new String(copyBytesForString(d, RESPONSE_IP, RESPONSE_IP_LEN));
	}
	public String getSubnetMask(byte[] d) {
		return new String(copyBytesForString(d, RESPONSE_SUBNET_MASK, RESPONSE_SUBNET_MASK_LEN));
	}
	public String getGateway(byte[] d) {
		return new String(copyBytesForString(d, RESPONSE_GATEWAY, RESPONSE_GATEWAY_LEN));
	}
	public String getDns1(byte[] d) {
		return new String(copyBytesForString(d, RESPONSE_DNS1, RESPONSE_DNS1_LEN));
	}
	public String getDns2(byte[] d) {
		return new String(copyBytesForString(d, RESPONSE_DNS2, RESPONSE_DNS2_LEN));
	}
	public String getID(byte[] d) {
		return new String(copyBytesForString(d, RESPONSE_ID, RESPONSE_ID_LEN));
	}
	public String getName(byte[] d) {
		return new String(copyBytesForString(d, RESPONSE_NAME, RESPONSE_NAME_LEN));
	}
	public String getVersion1(byte[] d) {
		return new String(copyBytesForString(d, RESPONSE_VERSION_1, RESPONSE_VERSION_1_LEN));
	}
	public String getVersion2(byte[] d) {
		return new String(copyBytesForString(d, RESPONSE_VERSION_2, RESPONSE_VERSION_2_LEN));
	}
	public String getUsername(byte[] d) {
		return new String(copyBytesForString(d, RESPONSE_USERNAME, RESPONSE_USERNAME_LEN));
	}
	public String getPassword(byte[] d) {
		return new String(copyBytesForString(d, RESPONSE_PASSWORD, RESPONSE_PASSWORD_LEN));
	}

	/**
	 * Reads the two bytes low byte first, each masked to 0-255 so negative bytes count as
	 * unsigned: 0x90 then 0x1F gives 31*256+144 = 8080.
	 */
	public int getPort(byte[] d) {
		int ret = 0;
		// An answer shorter than 92 bytes yields 0 and logs an error instead of throwing.
		if (d.length >= (RESPONSE_PORT + RESPONSE_PORT_LEN)) {
			int iValue1 = (0x000000ff & d[RESPONSE_PORT + 0]);
			int iValue2 = (0x000000ff & d[RESPONSE_PORT + 1]);
			ret = iValue2 * 256 + iValue1;
		} else {
			Logger.error(TAG, "getPort length error");
		}
		return ret;
	}
}
