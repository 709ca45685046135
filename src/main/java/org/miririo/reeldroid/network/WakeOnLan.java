package org.miririo.reeldroid.network;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

import org.miririo.reeldroid.data.device.Device;

/**
 * Sends the Wake-on-LAN magic packet for a device: six bytes 0xFF and then its MAC sixteen
 * times, over UDP to the /24 broadcast of the device's address, port 9, off the UI thread.
 */
public class WakeOnLan {
	private static final int PORT = 9;

	public WakeOnLan(Device device) {
		final byte[] mac = parseMac(device.get_mac_address());
		final String ip = device.get_ip_address();
		// A malformed MAC or a missing address sends nothing and starts no thread.
		if (mac == null || ip == null)
			return;
		new Thread(new Runnable() {
			public void run() {
				// A six-byte MAC gives 6 + 16 × 6 = 102 bytes.
				byte[] packet = new byte[6 + 16 * mac.length];
				for (int i = 0; i < 6; i++)
					packet[i] = (byte) 0xff;
				for (int i = 6; i < packet.length; i += mac.length)
					System.arraycopy(mac, 0, packet, i, mac.length);
				try {
					// a.b.c.d becomes a.b.c.255. Only a dotted address gives a /24 broadcast here.
					InetAddress broadcast = InetAddress.getByName(ip.substring(0,
							ip.lastIndexOf('.')) + ".255");
					DatagramSocket socket = new DatagramSocket();
					// Without SO_BROADCAST, sending to a broadcast address is refused.
					socket.setBroadcast(true);
					socket.send(new DatagramPacket(packet, packet.length, broadcast, PORT));
					socket.close();
				} catch (Exception e) {
				}
			}
		}).start();
	}

	/** The six bytes of "XX:XX:XX:XX:XX:XX" (or with '-'), or null when malformed */
	private static byte[] parseMac(String mac) {
		if (mac == null || !mac.matches("([0-9a-fA-F]{2}[:-]){5}[0-9a-fA-F]{2}"))
			return null;
		byte[] bytes = new byte[6];
		String[] hex = mac.split("[:-]");
		for (int i = 0; i < 6; i++)
			bytes[i] = (byte) Integer.parseInt(hex[i], 16);
		return bytes;
	}
}
