/*
 * Runs the SVDRP clients against a VdrStub server started on a free loopback port and stopped in
 * finally, checking that Svdrp.sendCmd returns the whole session text or null when the connection
 * fails, and that OldSvdrp returns just one command's reply. The Wake-on-LAN test listens on UDP
 * port 9 and checks that a short or missing MAC sends nothing while a dash-separated one sends a
 * packet.
 */
package org.miririo.reeldroid.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketTimeoutException;

import org.junit.Test;
import org.miririo.reeldroid.data.device.Device;

import vdrstub.VdrStub;

/** The SVDRP client's whole replies and failures, and Wake-on-LAN's refusal of a bad MAC. */
public class SvdrpTest {

	private static Device device(int port, String mac) {
		Device device = new Device();
		device.set_ip_address("127.0.0.1");
		device.set_port(port);
		device.set_mac_address(mac);
		return device;
	}

	@Test
	public void sendCmdReturnsTheWholeReplyOrNull() throws Exception {
		VdrStub stub = new VdrStub();
		stub.start(0);
		try {
			// The reply begins with the server's greeting and ends with its 221 line, which
			// VdrStub only sends on QUIT, so the client must both read the greeting and end the
			// session.
			String reply = new Svdrp(device(stub.getPort(), null)).sendCmd("LSTT");
			assertTrue(reply, reply.startsWith("220 vdrstub "));
			assertTrue(reply, reply.contains("\n250-1 1:1:2027-01-10:2010:2200:50:99:Tatort:\n"));
			assertTrue(reply, reply.endsWith("\n221 vdrstub closing connection\n"));
		} finally {
			stub.stop();
		}
		assertNull(new Svdrp(device(1, null)).sendCmd("LSTT")); // nothing listens on port 1
	}

	@Test
	public void oldSvdrpReturnsThisCommandsWholeReply() throws Exception {
		VdrStub stub = new VdrStub();
		stub.start(0);
		try {
			OldSvdrp svdrp = new OldSvdrp("127.0.0.1", stub.getPort());
			// The reply must contain the answer to this VOLU, and getVolume reads "100" back out
			// of it.
			assertTrue(svdrp.Volume(100).contains("\n250 Audio volume is 100\n"));
			assertEquals("100", svdrp.getVolume());
		} finally {
			stub.stop();
		}
	}

	@Test
	public void wakeOnLanSendsNothingForAMalformedMac() throws Exception {
		// Wake-on-LAN packets go to UDP port 9, so a listener there sees whatever is sent; the
		// one-second timeout bounds the wait.
		try (DatagramSocket listener = new DatagramSocket(9)) {
			listener.setSoTimeout(1000);
			// Five bytes and a null MAC must both send nothing, which the timeout below proves.
			new WakeOnLan(device(2001, "00:11:22:33:44"));
			new WakeOnLan(device(2001, null));
			try {
				listener.receive(new DatagramPacket(new byte[200], 200));
				throw new AssertionError("a packet was sent");
			} catch (SocketTimeoutException expected) {
			}
			new WakeOnLan(device(2001, "00-11-22-33-44-5A"));
			DatagramPacket packet = new DatagramPacket(new byte[200], 200);
			listener.receive(packet);
			// A magic packet begins with six 0xFF bytes and then repeats the MAC, so byte 11 (6 +
			// 5) is the last MAC byte; 0x5A shows that dashes and upper-case hex are accepted.
			assertEquals((byte) 0x5a, packet.getData()[11]);
		}
	}
}
