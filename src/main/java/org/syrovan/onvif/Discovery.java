/*
 * Finds cameras on the local network by sending up to three kinds of discovery datagrams at once
 * and collecting the raw answers. Discovery is itself a thread: its run starts one inner thread
 * per enabled flag (a WS-Discovery multicast probe, a broadcast to port 10000, a broadcast to port
 * 8600) and then joins each one. The shared result collections are therefore complete only after
 * run ends, for example once startAndWait returns. Each inner thread sends once, then reads
 * answers into the outer map or lists until a receive fails, and closes its socket. searchAddress
 * and the getHttp helpers then pull a service URL out of a stored probe answer and split it into
 * host and port.
 */
package org.syrovan.onvif;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.syrovan.utils.Logger;

public class Discovery extends Thread {
	private final static String TAG = Discovery.class.getSimpleName();

	/**
	 * LF builds the probe text line by line, and CR and LF are both stripped from received text
	 * before it is logged or stored as text.
	 */
	private static final String LF = "\n";
	private static final String CR = "\r";
	/**
	 * Each receive allocates a fresh buffer of this size; a datagram longer than 32000 bytes is
	 * cut to the buffer length by DatagramSocket.receive.
	 */
	private static final int BUFFER_SIZE = 32000;
	/**
	 * Milliseconds passed to setSoTimeout before every receive. A wait longer than this throws
	 * SocketTimeoutException, an IOException, which ends that thread's loop, so a search runs
	 * until 2000 ms pass with no packet, and each new packet restarts the wait.
	 */
	private static final int TIME_OUT = 2000;

	private static final byte[] BYTE_ZERO = { 0 };
	/**
	 * A string made from one zero byte, used to strip the zero padding that follows the packet in
	 * the receive buffer when that buffer is turned into text.
	 */
	private static final String STRING_ZERO = new String(BYTE_ZERO);

	/**
	 * These boxed flags must be non-null by the time run executes: `if (searchOnVif)` unboxes
	 * them, and a null throws NullPointerException on the Discovery thread.
	 */
	private Boolean searchOnVif;
	private Boolean searchFoscam;
	private Boolean searchHeden;

	/**
	 * Keyed by the sender's host address text, so a second answer from the same address replaces
	 * the first; the two lists keep every stored packet in arrival order, duplicates included.
	 * Inner threads write into whichever collection the field holds at the moment of the write.
	 */
	private Map<String, byte[]> onVifResults;
	private List<byte[]> foscamResults;
	private List<byte[]> hedenResults;

	public Discovery(Boolean searchOnVif, Boolean searchFoscam,
			Boolean searchHeden) {
		this.searchOnVif = searchOnVif;
		this.searchFoscam = searchFoscam;
		this.searchHeden = searchHeden;

		this.onVifResults = new HashMap<String, byte[]>();
		this.foscamResults = new ArrayList<byte[]>();
		this.hedenResults = new ArrayList<byte[]>();
	}

	/**
	 * All selected threads are started before any join, so the searches run concurrently and the
	 * total wait is about that of the slowest one rather than the sum. A failed join is logged and
	 * the next join still runs, so run can return while a search thread is still writing results.
	 */
	public void run() {
		OnVifDiscovery onVifDiscovery = null;
		FoscamDiscovery foscamDiscovery = null;
		HedenDiscovery hedenDiscovery = null;

		if (searchOnVif) {
			onVifDiscovery = new OnVifDiscovery();
			onVifDiscovery.start();
		}

		if (searchFoscam) {
			foscamDiscovery = new FoscamDiscovery();
			foscamDiscovery.start();
		}

		if (searchHeden) {
			hedenDiscovery = new HedenDiscovery();
			hedenDiscovery.start();
		}

		if (onVifDiscovery != null) {
			try {
				onVifDiscovery.join();
			} catch (InterruptedException e) {
				Logger.error(TAG, "InterruptedException :", e);
			} catch (Exception e) {
				Logger.error(TAG, "Exception :", e);
			}
		}
		if (foscamDiscovery != null) {
			try {
				foscamDiscovery.join();
			} catch (InterruptedException e) {
				Logger.error(TAG, "InterruptedException :", e);
			} catch (Exception e) {
				Logger.error(TAG, "Exception :", e);
			}
		}
		if (hedenDiscovery != null) {
			try {
				hedenDiscovery.join();
			} catch (InterruptedException e) {
				Logger.error(TAG, "InterruptedException :", e);
			} catch (Exception e) {
				Logger.error(TAG, "Exception :", e);
			}
		}
	}

	/**
	 * Blocks the caller until run has finished. A Thread can be started only once, so a second
	 * call on the same instance throws IllegalThreadStateException.
	 */
	public void startAndWait() {
		Logger.debug(TAG, "startAndWait Starts");
		start();

		try {
			join();
		} catch (InterruptedException e) {
			Logger.error(TAG, "InterruptedException :", e);
		}
		Logger.debug(TAG, "startAndWait Done");
	}

	public Map<String, byte[]> getOnVifResults() {
		return onVifResults;
	}

	public void setOnVifResults(Map<String, byte[]> onVifResults) {
		this.onVifResults = onVifResults;
	}

	public String searchAddress(String url) {
		byte[] bytes = onVifResults.get(url);
		if (bytes == null) {
			return null;
		}
		String data = new String(bytes);
		String searchElement = "XAddrs>";
		int posStart = data.indexOf(searchElement);
		if (posStart < 0) {
			return null;
		}
		// indexOf returns -1 when no '<' follows, which is the only way posEnd can be at or below
		// posStart, so an unterminated value yields null.
		int posEnd = data.indexOf("<", posStart + 1);
		if (posEnd <= posStart) {
			return null;
		}
		String address = data.substring(posStart + searchElement.length(),
				posEnd);
		return address;
	}

	public String getHttpHostPort(String url) {
		String httpProtocol = "http://";
		String httpSeparator = httpProtocol.toLowerCase();

		if (url == null) {
			return null;
		}
		int separatorPos = url.toLowerCase().indexOf(httpSeparator);
		if (separatorPos != 0) {
			return null;
		}
		if (url.length() > httpSeparator.length()) {
			String hostPortPath = url.substring(httpSeparator.length());
			int endProtocol = hostPortPath.indexOf("/");
			return endProtocol < 0 ? hostPortPath : hostPortPath.substring(0, endProtocol);
		}

		return null;
	}

	public String getHttpHost(String url) {
		String hostPort = getHttpHostPort(url);
		if (hostPort == null) {
			return null;
		}
		String[] hpParts = hostPort.split(":", 2);
		if (hpParts == null || hpParts.length < 1) {
			return null;
		}
		return hpParts[0];
	}

	public String getHttpPort(String url) {
		String hostPort = getHttpHostPort(url);
		if (hostPort == null) {
			return null;
		}
		String[] hpParts = hostPort.split(":", 2);
		if (hpParts == null || hpParts.length != 2) {
			return "80";
		}
		return hpParts[1];
	}

	public List<byte[]> getFoscamResults() {
		return foscamResults;
	}

	public void setFoscamResults(List<byte[]> foscamResults) {
		this.foscamResults = foscamResults;
	}

	public List<byte[]> getHedenResults() {
		return hedenResults;
	}

	public void setHedenResults(List<byte[]> hedenResults) {
		this.hedenResults = hedenResults;
	}

	public class OnVifDiscovery extends Thread {
		private final String TAG = OnVifDiscovery.class.getSimpleName();

		private static final String MULTICAST_ADDRESS = "239.255.255.250";
		private static final int MULTICAST_PORT = 3702;

		/**
		 * A SOAP 1.2 WS-Discovery Probe asking only for devices of type
		 * dn:NetworkVideoTransmitter. sendMulticast encodes it with the platform default charset,
		 * and every probe carries the same fixed MessageID.
		 */
		private String message = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
				+ LF
				+ "<e:Envelope xmlns:e=\"http://www.w3.org/2003/05/soap-envelope\""
				+ LF
				+ "xmlns:w=\"http://schemas.xmlsoap.org/ws/2004/08/addressing\""
				+ LF
				+ "xmlns:d=\"http://schemas.xmlsoap.org/ws/2005/04/discovery\""
				+ LF
				+ "xmlns:dn=\"http://www.onvif.org/ver10/network/wsdl\">"
				+ LF
				+ "<e:Header>"
				+ LF
				+ "<w:MessageID>uuid:84ede3de-7dec-11d0-c360-f01234567890</w:MessageID>"
				+ LF
				+ "<w:To e:mustUnderstand=\"true\">urn:schemas-xmlsoap-org:ws:2005:04:discovery</w:To>"
				+ LF
				+ "<w:Action e:mustUnderstand=\"true\">http://schemas.xmlsoap.org/ws/2005/04/discovery/Probe</w:Action>"
				+ LF
				+ "</e:Header>"
				+ LF
				+ "<e:Body>"
				+ LF
				+ "<d:Probe>"
				+ LF
				+ "<d:Types>dn:NetworkVideoTransmitter</d:Types>"
				+ LF
				+ "</d:Probe>" + LF + "</e:Body>" + LF + "</e:Envelope>";

		private MulticastSocket multicastSocket = null;
		private InetAddress multicastGroup = null;

		/**
		 * Binds to port 3702, joins the group and sends the probe once. On failure the fields may
		 * already hold an open socket, which is why run still calls closeMulticast.
		 */
		private boolean sendMulticast() {
			byte[] buffer;
			buffer = message.getBytes();

			try {
				multicastGroup = InetAddress.getByName(MULTICAST_ADDRESS);
				multicastSocket = new MulticastSocket(MULTICAST_PORT);
				// not our own probe back: only the devices' answers
				multicastSocket.setLoopbackMode(true);
				// With the socket bound to 3702 and in the group, multicastResponse reads anything
				// reaching that port, whether sent to this host or to the group.
				multicastSocket.joinGroup(multicastGroup);

				DatagramPacket sendPacket = new DatagramPacket(buffer,
						buffer.length, multicastGroup, MULTICAST_PORT);
				Logger.debug(TAG, "sendMulticast");
				multicastSocket.send(sendPacket);
				Logger.debug(TAG, "sendMulticast Done");
			} catch (UnknownHostException e) {
				Logger.error(TAG, "UnknownHostException:", e);
				return false;
			} catch (IOException e) {
				Logger.error(TAG, "IOException:", e);
				return false;
			}
			return true;
		}

		/**
		 * Reads one datagram and returns true, or false once the receive times out or fails; it
		 * relies on sendMulticast having set multicastSocket.
		 */
		public boolean multicastResponse() {
			try {
				byte[] recvBuffer = new byte[BUFFER_SIZE];
				DatagramPacket receivePacket = new DatagramPacket(recvBuffer,
						recvBuffer.length);
				multicastSocket.setSoTimeout(TIME_OUT);
				multicastSocket.receive(receivePacket);

				receivePacket.getAddress();
				String senderAddress = receivePacket.getAddress().getHostAddress();
				Logger.debug(TAG, "multicastResponse : " + senderAddress);

				// This text is built from the whole 32000-byte buffer and is used only for the log
				// line.
				String xmlMessage = new String(recvBuffer);
				xmlMessage = xmlMessage.replaceAll(CR, "");
				xmlMessage = xmlMessage.replaceAll(LF, "");
				xmlMessage = xmlMessage.replaceAll(STRING_ZERO, "");

				Logger.debug(TAG, "multicastResponse :" + xmlMessage);
				// The stored value is a copy of exactly the received bytes, with line breaks kept
				// and no link to recvBuffer.
				if (receivePacket.getLength() > 0) {
					byte[] packetBuffer = (new byte[receivePacket.getLength()]);
					System.arraycopy(receivePacket.getData(),
							receivePacket.getOffset(), packetBuffer, 0,
							receivePacket.getLength());
					onVifResults.put(senderAddress, packetBuffer);
				}
			} catch (IOException e) {
				Logger.error(TAG, "IOException:", e);
				return false;
			}
			return true;
		}

		/**
		 * Leaves the group only when both fields are set, then in finally closes and clears the
		 * socket even if leaveGroup threw, so it also tidies up after a partly failed
		 * sendMulticast. Returns false only when leaveGroup failed.
		 */
		private boolean closeMulticast() {
			boolean retValue = true;
			try {
				if (multicastSocket != null && multicastGroup != null) {
					multicastSocket.leaveGroup(multicastGroup);
				}
			} catch (IOException e) {
				Logger.error(TAG, "IOException:", e);
				retValue = false;
			} finally {
				if (multicastSocket != null) {
					multicastSocket.close();
				}
				multicastSocket = null;
				multicastGroup = null;
			}
			return retValue;
		}

		public void run() {
			if (sendMulticast() == false) {
				closeMulticast();
				return;
			}

			// collect answers until the receive times out
			while (multicastResponse() == true) {

			}

			closeMulticast();
		}
	}

	public class FoscamDiscovery extends Thread {
		private final String TAG = FoscamDiscovery.class.getSimpleName();

		private static final String BROADCAST_ADDRESS = "255.255.255.255";
		private static final int BROADCAST_PORT = 10000;
		private byte[] broadcastMessage = { 0x4D, 0x4F, 0x5F, 0x49, 0x00, 0x00,
				0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x04,
				0x00, 0x00, 0x00, 0x04, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
				0x01, };
		private DatagramSocket datagramSocket = null;

		private boolean sendBroadcast() {
			byte[] buffer;
			buffer = broadcastMessage;

			try {
				// The no-argument socket binds to a free local port, so answers must come back to
				// that port; setBroadcast turns on SO_BROADCAST, needed to send to
				// 255.255.255.255.
				datagramSocket = new DatagramSocket();
				datagramSocket.setBroadcast(true);
				Logger.debug(TAG, "sendBroadcast");
				InetAddress inetAddress = InetAddress
						.getByName(BROADCAST_ADDRESS);

				DatagramPacket sendPacket = new DatagramPacket(buffer,
						buffer.length, inetAddress, BROADCAST_PORT);
				datagramSocket.send(sendPacket);
				Logger.debug(TAG, "sendBroadcast done");
			} catch (SocketException e) {
				Logger.error(TAG, "SocketException:", e);
				return false;
			} catch (UnknownHostException e) {
				Logger.error(TAG, "UnknownHostException:", e);
				return false;
			} catch (IOException e) {
				Logger.error(TAG, "IOException:", e);
				return false;
			}
			return true;
		}

		/**
		 * Returns true after any datagram, even an empty one that is not stored, and false on
		 * timeout or error; it uses the socket opened by sendBroadcast.
		 */
		public boolean broadcastResponse() {
			try {
				byte[] recvBuffer = new byte[BUFFER_SIZE];
				DatagramPacket receivePacket = new DatagramPacket(recvBuffer,
						recvBuffer.length);
				datagramSocket.setSoTimeout(TIME_OUT);
				datagramSocket.receive(receivePacket);

				receivePacket.getAddress();
				String senderAddress = receivePacket.getAddress().getHostAddress();
				Logger.debug(TAG, "broadcastResponse : " + senderAddress);

				if (receivePacket.getLength() > 0) {
					byte[] packetBuffer = (new byte[receivePacket.getLength()]);
					System.arraycopy(receivePacket.getData(),
							receivePacket.getOffset(), packetBuffer, 0,
							receivePacket.getLength());
					foscamResults.add(packetBuffer);
				}
			} catch (SocketException e) {
				Logger.error(TAG, "SocketException:", e);
				return false;
			} catch (IOException e) {
				Logger.error(TAG, "IOException:", e);
				return false;
			}
			return true;
		}

		/**
		 * Null-checked, so it can run when sendBroadcast never created a socket, and a second call
		 * does nothing; it always returns true.
		 */
		private boolean closeUnicast() {
			boolean retValue = true;
			if (datagramSocket != null) {
				datagramSocket.close();
				datagramSocket = null;
			}
			return retValue;
		}

		public void run() {
			if (sendBroadcast() == false) {
				closeUnicast();
				return;
			}

			// collect answers until the receive times out
			while (broadcastResponse() == true) {

			}

			closeUnicast();
		}
	}

	/**
	 * Works like the port 10000 search, sending a 4-byte request to port 8600, but keeps only
	 * replies that pass the header check in broadcastResponse.
	 */
	public class HedenDiscovery extends Thread {
		private final String TAG = HedenDiscovery.class.getSimpleName();

		private static final String BROADCAST_ADDRESS = "255.255.255.255";
		private static final int BROADCAST_PORT = 8600;
		private byte[] broadcastMessage = { 0x44, 0x48, 0x01, 0x01 };
		private DatagramSocket datagramSocket = null;

		private boolean sendBroadcast() {
			byte[] buffer;
			buffer = broadcastMessage;

			try {
				datagramSocket = new DatagramSocket();
				datagramSocket.setBroadcast(true);
				Logger.debug(TAG, "sendBroadcast");
				InetAddress inetAddress = InetAddress
						.getByName(BROADCAST_ADDRESS);

				DatagramPacket sendPacket = new DatagramPacket(buffer,
						buffer.length, inetAddress, BROADCAST_PORT);
				datagramSocket.send(sendPacket);
				Logger.debug(TAG, "sendBroadcast done");
			} catch (SocketException e) {
				Logger.error(TAG, "SocketException:", e);
				return false;
			} catch (UnknownHostException e) {
				Logger.error(TAG, "UnknownHostException:", e);
				return false;
			} catch (IOException e) {
				Logger.error(TAG, "IOException:", e);
				return false;
			}
			return true;
		}

		public boolean broadcastResponse() {
			try {
				byte[] recvBuffer = new byte[BUFFER_SIZE];
				DatagramPacket receivePacket = new DatagramPacket(recvBuffer,
						recvBuffer.length);
				datagramSocket.setSoTimeout(TIME_OUT);
				datagramSocket.receive(receivePacket);

				receivePacket.getAddress();
				String senderAddress = receivePacket.getAddress().getHostAddress();
				Logger.debug(TAG, "broadcastResponse : " + senderAddress);

				// Packets that fail the header check are dropped but still return true, so they
				// keep the loop running and restart the 2000 ms wait.
				if (receivePacket.getLength() > 0) {
					int byteSize = receivePacket.getLength();
					byte[] packetBuffer = (new byte[byteSize]);
					System.arraycopy(receivePacket.getData(),
							receivePacket.getOffset(), packetBuffer, 0,
							receivePacket.getLength());
					// keep only answer packets ("DH" 0x01 0x08)
					if (byteSize >= 4 && packetBuffer[0] == 0x44
							&& packetBuffer[1] == 0x48
							&& packetBuffer[2] == 0x01
							&& packetBuffer[3] == 0x08) {
						hedenResults.add(packetBuffer);
					}
				}
			} catch (SocketException e) {
				Logger.error(TAG, "SocketException:", e);
				return false;
			} catch (IOException e) {
				Logger.error(TAG, "IOException:", e);
				return false;
			}
			return true;
		}

		private boolean closeUnicast() {
			boolean retValue = true;
			if (datagramSocket != null) {
				datagramSocket.close();
				datagramSocket = null;
			}
			return retValue;
		}

		public void run() {
			if (sendBroadcast() == false) {
				closeUnicast();
				return;
			}

			// collect answers until the receive times out
			while (broadcastResponse() == true) {

			}

			closeUnicast();
		}
	}

	public class UnicastDiscovery extends Thread {
		private final String TAG = UnicastDiscovery.class.getSimpleName();

		private static final int UNICAST_PORT = 10000;

		private DatagramSocket datagramSocket;

		/**
		 * Sends a zero-length datagram to port 10000 on the broadcast address of every address of
		 * each interface that is up and not loopback. A failed send is logged and the loop goes
		 * on; only a SocketException while listing or querying interfaces returns false.
		 */
		private boolean sendUnicast() {
			byte[] buffer;
			buffer = new String("").getBytes();

			try {
				InetAddress unicastAddress;
				for (Enumeration<NetworkInterface> en = NetworkInterface
						.getNetworkInterfaces(); en.hasMoreElements();) {
					NetworkInterface networkInterface = en.nextElement();
					if (networkInterface.isLoopback()
							|| (!networkInterface.isUp())) {
						continue;
					}
					for (InterfaceAddress interfaceAddress : networkInterface
							.getInterfaceAddresses()) {
						// getBroadcast returns null for addresses with no broadcast address, such
						// as IPv6 ones, and those are skipped.
						unicastAddress = interfaceAddress.getBroadcast();
						if (unicastAddress == null) {
							continue;
						}

						try {
							DatagramPacket sendPacket = new DatagramPacket(
									buffer, buffer.length, unicastAddress,
									UNICAST_PORT);
							Logger.debug(TAG, "sendUnicast");
							datagramSocket.send(sendPacket);
							Logger.debug(TAG, "sendUnicast Done");
						} catch (Exception e) {
							Logger.error(TAG, "Exception:", e);
						}

						Logger.debug(
								TAG,
								"sendUnicast : "
										+ unicastAddress.getHostAddress()
										+ "; Interface: "
										+ networkInterface.getDisplayName());

					}
				}
			} catch (SocketException e) {
				Logger.error(TAG, "SocketException:", e);
				return false;
			}
			return true;
		}

		/**
		 * Unlike the multicast reader, this stores the cleaned text (CR, LF and zero bytes
		 * removed) rather than the raw bytes, keyed by sender in onVifResults, where searchAddress
		 * can read it. There is no length check, so an empty datagram stores an empty entry.
		 */
		public boolean unicastResponse() {
			try {
				byte[] recvBuffer = new byte[BUFFER_SIZE];
				DatagramPacket receivePacket = new DatagramPacket(recvBuffer,
						recvBuffer.length);
				datagramSocket.setSoTimeout(TIME_OUT);
				datagramSocket.receive(receivePacket);

				receivePacket.getAddress();
				String senderAddress = receivePacket.getAddress().getHostAddress();
				Logger.debug(TAG, "unicastResponse : " + senderAddress);

				String xmlMessage = new String(recvBuffer);
				xmlMessage = xmlMessage.replaceAll(CR, "");
				xmlMessage = xmlMessage.replaceAll(LF, "");
				xmlMessage = xmlMessage.replaceAll(STRING_ZERO, "");

				Logger.debug(TAG, "unicastResponse :" + xmlMessage);
				onVifResults.put(senderAddress, xmlMessage.getBytes());
			} catch (SocketException e) {
				Logger.error(TAG, "SocketException:", e);
				return false;
			} catch (IOException e) {
				Logger.error(TAG, "IOException:", e);
				return false;
			}
			return true;
		}

		/**
		 * Null-checked and idempotent, like the other closeUnicast methods; always returns true.
		 */
		private boolean closeUnicast() {
			boolean retValue = true;
			if (datagramSocket != null) {
				datagramSocket.close();
				datagramSocket = null;
			}
			return retValue;
		}

	}
}
