/*
 * Reads fields from a raw reply packet at fixed byte offsets laid end to end. Each offset is the
 * previous offset plus the previous length, starting at 23: name at 36, IP 57, subnet mask 61,
 * gateway 65, DNS 69, reserved 73, the two versions at 77 and 81, port at 85 and the DHCP byte at
 * 87. The four-byte getters check the packet is long enough, then print four unsigned bytes as
 * dotted decimals; a short packet logs an error and gives "" (getPort gives 0). The string getters
 * leave slicing to copyBytesForString from FoscamRequest.
 */
package org.syrovan.onvif;

import org.syrovan.utils.Logger;

public class FoscamResponse extends FoscamRequest {
	private static final String TAG = FoscamResponse.class.getSimpleName();
	
	public static final int RESPONSE_ID = 23;
	public static final int RESPONSE_ID_LEN = 13;
	
	/**
	 * Each offset is derived from the one before, so changing any length shifts every later field.
	 */
	public static final int RESPONSE_NAME = RESPONSE_ID + RESPONSE_ID_LEN;
	public static final int RESPONSE_NAME_LEN = 21;
	
	public static final int RESPONSE_IP = RESPONSE_NAME + RESPONSE_NAME_LEN;
	public static final int RESPONSE_IP_LEN= 4;
	
	public static final int RESPONSE_SUBNET_MASK = RESPONSE_IP + RESPONSE_IP_LEN;
	public static final int RESPONSE_SUBNET_MASK_LEN = 4;
	
	public static final int RESPONSE_GATEWAY = RESPONSE_SUBNET_MASK + RESPONSE_SUBNET_MASK_LEN;
	public static final int RESPONSE_GATEWAY_LEN = 4;
	
	public static final int RESPONSE_DNS =  RESPONSE_GATEWAY +  RESPONSE_GATEWAY_LEN;
	public static final int RESPONSE_DNS_LEN = 4;
	
	public static final int RESPONSE_RESERVED_1 = RESPONSE_DNS + RESPONSE_DNS_LEN;
	public static final int RESPONSE_RESERVED_1_LEN = 4;
	
	public static final int RESPONSE_VERSION_1 = RESPONSE_RESERVED_1 + RESPONSE_RESERVED_1_LEN;
	public static final int RESPONSE_VERSION_1_LEN = 4;

	public static final int RESPONSE_VERSION_2 = RESPONSE_VERSION_1 + RESPONSE_VERSION_1_LEN;
	public static final int RESPONSE_VERSION_2_LEN = 4;
	
	public static final int RESPONSE_PORT = RESPONSE_VERSION_2 + RESPONSE_VERSION_2_LEN;
	public static final int RESPONSE_PORT_LEN = 2;

	public static final int RESPONSE_DHCP = RESPONSE_PORT + RESPONSE_PORT_LEN;
	public static final int RESPONSE_DHCP_LEN = 1;
	
	
	/**
	 * The bytes are decoded with the platform default charset; how a short packet is handled is up
	 * to copyBytesForString.
	 */
	public String getID(byte[] d) {
		return new String(copyBytesForString(d, RESPONSE_ID, RESPONSE_ID_LEN));
	}
	public String getName(byte[] d) {
		return new String(copyBytesForString(d, RESPONSE_NAME, RESPONSE_NAME_LEN));
	}
	public String getVersion1(byte[] d) {
		String ret = "";
		if (d.length >= (RESPONSE_VERSION_1 + RESPONSE_VERSION_1_LEN)) {
			// Java bytes are signed, so the mask is needed: (byte) 0xC8 is -56, and -56 & 0xff is
			// 200.
			int IP1 = (0x000000ff & d[RESPONSE_VERSION_1 + 0]);
			int IP2 = (0x000000ff & d[RESPONSE_VERSION_1 + 1]);
			int IP3 = (0x000000ff & d[RESPONSE_VERSION_1 + 2]);
			int IP4 = (0x000000ff & d[RESPONSE_VERSION_1 + 3]);
			ret = String.format("%d.%d.%d.%d", IP1, IP2, IP3, IP4);
		} else {
			Logger.error(TAG, "getIP length error");
		}
		return ret;
	}
	public String getVersion2(byte[] d) {
		String ret = "";
		if (d.length >= (RESPONSE_VERSION_2 + RESPONSE_VERSION_2_LEN)) {
			int IP1 = (0x000000ff & d[RESPONSE_VERSION_2 + 0]);
			int IP2 = (0x000000ff & d[RESPONSE_VERSION_2 + 1]);
			int IP3 = (0x000000ff & d[RESPONSE_VERSION_2 + 2]);
			int IP4 = (0x000000ff & d[RESPONSE_VERSION_2 + 3]);
			ret = String.format("%d.%d.%d.%d", IP1, IP2, IP3, IP4);
		} else {
			Logger.error(TAG, "getIP length error");
		}
		return ret;
	}
	
	public String getIP(byte[] d) {
		String ret = "";
		if (d.length >= (RESPONSE_IP + RESPONSE_IP_LEN)){
			int IP1= (0x000000ff & d[RESPONSE_IP +0]);
			int IP2= (0x000000ff & d[RESPONSE_IP +1]);
			int IP3= (0x000000ff & d[RESPONSE_IP +2]);
			int IP4= (0x000000ff & d[RESPONSE_IP +3]);
			ret = String.format("%d.%d.%d.%d",IP1,IP2,IP3,IP4);
		}else {
			Logger.error(TAG, "getIP length error");
		}
		return ret;
	}
		
	public String getSubnetMask(byte[] d) {
		String ret = "";
		// RESPONSE_GATEWAY is 61 + 4 = 65, the same bound as mask offset plus length.
		if (d.length >= (RESPONSE_GATEWAY)){
			int IP1= (0x000000ff & d[RESPONSE_SUBNET_MASK +0]);
			int IP2= (0x000000ff & d[RESPONSE_SUBNET_MASK +1]);
			int IP3= (0x000000ff & d[RESPONSE_SUBNET_MASK +2]);
			int IP4= (0x000000ff & d[RESPONSE_SUBNET_MASK +3]);
			ret = String.format("%d.%d.%d.%d",IP1,IP2,IP3,IP4);
		}else {
			Logger.error(TAG, "getSubnetMask length error");
		}
		return ret;
	}
		
	public String getGateway(byte[] d) {
		String ret = "";
		// RESPONSE_DNS is 69, the end of the gateway field.
		if (d.length >= (RESPONSE_DNS)){
			int IP1= (0x000000ff & d[RESPONSE_GATEWAY +0]);
			int IP2= (0x000000ff & d[RESPONSE_GATEWAY +1]);
			int IP3= (0x000000ff & d[RESPONSE_GATEWAY +2]);
			int IP4= (0x000000ff & d[RESPONSE_GATEWAY +3]);
			ret = String.format("%d.%d.%d.%d",IP1,IP2,IP3,IP4);
		}else {
			Logger.error(TAG, "getGateway length error");
		}
		return ret;
	}
		
	public String getDns(byte[] d) {
		String ret = "";
		// RESPONSE_RESERVED_1 is 73, the end of the DNS field.
		if (d.length >= (RESPONSE_RESERVED_1)){
			int IP1= (0x000000ff & d[RESPONSE_DNS +0]);
			int IP2= (0x000000ff & d[RESPONSE_DNS +1]);
			int IP3= (0x000000ff & d[RESPONSE_DNS +2]);
			int IP4= (0x000000ff & d[RESPONSE_DNS +3]);
			ret = String.format("%d.%d.%d.%d",IP1,IP2,IP3,IP4);
		}else {
			Logger.error(TAG, "getDns length error");
		}
		return ret;
	}
	
	/**
	 * Reads bytes 85 and 86 high byte first and needs at least 87 bytes: 0x1F 0x90 gives 31 * 256
	 * + 144 = 8080. A short packet gives 0.
	 */
	public int getPort(byte[] d) {
		int ret = 0;
		if (d.length >= (RESPONSE_PORT + RESPONSE_PORT_LEN)) {
				int iValue1= (0x000000ff & d[RESPONSE_PORT + 0]);
				int iValue2= (0x000000ff & d[RESPONSE_PORT + 1]);
				ret = iValue1 * 256 + iValue2;
		}  else {
			Logger.error(TAG, "getPort length error");
		}
		return ret;
	}
	
}
