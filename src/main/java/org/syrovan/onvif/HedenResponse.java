package org.syrovan.onvif;

public class HedenResponse {
	public String getID(byte[] d) { return null; }
	public String getName(byte[] d) { return null; }
	public String getIP(byte[] d) { return null; }
	public int getPort(byte[] d) { return 0; }
	public String getVersion1(byte[] d) { return null; }
	public String getVersion2(byte[] d) { return null; }
	public String getSubnetMask(byte[] d) { return null; }
	public String getGateway(byte[] d) { return null; }
	public String getDns1(byte[] d) { return null; }
	public String getDns2(byte[] d) { return null; }
	public String getUsername(byte[] d) { return null; }
	public String getPassword(byte[] d) { return null; }
}
