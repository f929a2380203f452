/*
 * discover() opens a socket, sends one M-SEARCH for media servers, and reads answers until a
 * three-second deadline or stop(), reporting each new LOCATION once. search() does the same for
 * one UDN and returns the first match. stop() closes the shared socket and may be called from
 * another thread to cut a wait short; it leaves the client stopped for good.
 */
package com.gmail.ek9852.photoalbum.lite;

import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.util.HashSet;
import java.util.Set;

/**
 * SSDP discovery of UPnP media servers. The search goes to the address in the setting
 * "pref_upnp_ssdp_address" (host:port), by default the SSDP multicast group.
 */
class SsdpClient {
	static final String MEDIA_SERVER = "urn:schemas-upnp-org:device:MediaServer:1";
	private static final String DEFAULT_ADDRESS = "239.255.255.250:1900";
	private static final int SEARCH_SECONDS = 3;

	/**
	 * Volatile, so that stop() on another thread sees the socket and can close it.
	 */
	private volatile DatagramSocket socket;
	private volatile boolean stopped;

	private static InetSocketAddress target() {
		String address = ServiceSettings.get("pref_upnp_ssdp_address", DEFAULT_ADDRESS);
		int colon = address.lastIndexOf(':');
		return new InetSocketAddress(address.substring(0, colon),
				Integer.parseInt(address.substring(colon + 1)));
	}

	private void send(String st, int seconds) throws IOException {
		InetSocketAddress to = target();
		String request = "M-SEARCH * HTTP/1.1\r\nHOST: " + to.getHostString() + ":" + to.getPort()
				+ "\r\nMAN: \"ssdp:discover\"\r\nMX: " + seconds + "\r\nST: " + st + "\r\n\r\n";
		byte[] data = request.getBytes("UTF-8");
		socket.send(new DatagramPacket(data, data.length, to));
	}

	/** The next answer, or null once the deadline has passed. */
	private SsdpResponse receive(long deadline) throws IOException {
		byte[] buffer = new byte[2048];
		while (!stopped) {
			// The timeout is recomputed for each packet, so the total wait stays within the
			// deadline; left is at least 1 here, never the 0 that would make receive wait forever.
			long left = deadline - System.currentTimeMillis();
			if (left <= 0) return null;
			socket.setSoTimeout((int) left);
			DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
			try {
				socket.receive(packet);
			} catch (SocketTimeoutException e) {
				return null;
			}
			SsdpResponse response = SsdpResponse.parse(
					new String(packet.getData(), 0, packet.getLength(), "UTF-8"));
			// Answers without a LOCATION are skipped, and reading goes on.
			if (response != null) return response;
		}
		return null;
	}

	/** Searches for media servers and tells the listener of each one once; returns within a few seconds or on stop(). */
	void discover(SsdpListener listener) {
		Set<String> seen = new HashSet<String>();
		try {
			socket = new DatagramSocket();
			// stop() may have run before the socket was assigned and could not close it; this
			// check covers that case.
			if (stopped) return;
			send(MEDIA_SERVER, SEARCH_SECONDS);
			long deadline = System.currentTimeMillis() + SEARCH_SECONDS * 1000L;
			SsdpResponse response;
			while ((response = receive(deadline)) != null) {
				if (seen.add(response.location)) {
					listener.onDeviceFound(response);
				}
			}
		} catch (IOException e) {
			// Closing the socket in stop() makes receive throw, so that exception is not logged.
			if (!stopped) Log.w("SsdpClient", "discovery failed: " + e);
		} finally {
			// The socket is always closed and the client stays stopped, so each client discovers
			// only once.
			stop();
		}
	}

	void stop() {
		stopped = true;
		DatagramSocket s = socket;
		if (s != null) s.close();
	}

	/** Finds the device with the given UDN, waiting at most the given seconds; null if none answers. */
	static SsdpResponse search(String udn, int seconds) {
		SsdpClient client = new SsdpClient();
		try {
			client.socket = new DatagramSocket();
			client.send(udn, seconds);
			long deadline = System.currentTimeMillis() + seconds * 1000L;
			SsdpResponse response;
			while ((response = client.receive(deadline)) != null) {
				// A match is an ST equal to the UDN, or a USN that begins with it, such as the UDN
				// followed by '::' and a type.
				if (udn.equals(response.st) || (response.usn != null && response.usn.startsWith(udn))) {
					return response;
				}
			}
		} catch (IOException e) {
			Log.w("SsdpClient", "search failed: " + e);
		} finally {
			client.stop();
		}
		return null;
	}
}
