package org.miririo.reeldroid.data.device;

import java.net.InetAddress;
import java.net.UnknownHostException;

import org.miririo.reeldroid.data.channel.Channel;
import org.miririo.reeldroid.data.epg.Epg;

/**
 * One VDR on the network: its address and state as DeviceManager and DeviceDatabase keep it.
 */
public class Device {
	private int m_devid;
	private String m_name;
	private String m_mac_address;
	private String m_ip_address;
	private int m_port;
	/**
	 * All three flags start false.
	 */
	private boolean m_is_active = false;
	private boolean m_pingStatus = false;
	private boolean m_vdrStatus = false;
	/** VDR's volume as it answers it, 0..255 */
	private String m_volume;
	private Channel m_channel;
	private Epg m_epgNow;

	public void set_devid(int devid) {
		m_devid = devid;
	}

	public int get_devid() {
		return m_devid;
	}

	public void set_name(String name) {
		m_name = name;
	}

	public String get_name() {
		return m_name;
	}

	public void set_mac_address(String mac) {
		m_mac_address = mac;
	}

	public String get_mac_address() {
		return m_mac_address;
	}

	public void set_ip_address(String ip) {
		m_ip_address = ip;
	}

	public String get_ip_address() {
		return m_ip_address;
	}

	/**
	 * The address of get_ip_address, or null when it does not resolve.
	 */
	public InetAddress get_inetAddress() {
		// InetAddress.getByName(null) would give the loopback address, so a missing address has to
		// return null here.
		if (m_ip_address == null)
			return null;
		try {
			// A host name may need a blocking DNS lookup. A numeric address does not.
			return InetAddress.getByName(m_ip_address);
		} catch (UnknownHostException e) {
			return null;
		}
	}

	public void set_port(int port) {
		m_port = port;
	}

	public int get_port() {
		return m_port;
	}

	public void set_is_active(boolean active) {
		m_is_active = active;
	}

	public boolean get_is_active() {
		return m_is_active;
	}

	public void set_pingStatus(boolean pingStatus) {
		m_pingStatus = pingStatus;
	}

	public void set_vdrStatus(boolean vdrStatus) {
		m_vdrStatus = vdrStatus;
	}

	public boolean get_vdrStatus() {
		return m_vdrStatus;
	}

	public void set_volume(String volume) {
		m_volume = volume;
	}

	/**
	 * The volume as a number, or null when VDR's text is missing or not a number.
	 */
	public Integer get_volume() {
		// Trimming lets " 128" or "128\n" parse. An empty or non-numeric text gives null, not an
		// exception.
		if (m_volume == null)
			return null;
		try {
			return Integer.valueOf(m_volume.trim());
		} catch (NumberFormatException e) {
			return null;
		}
	}

	public void set_channel(Channel channel) {
		m_channel = channel;
	}

	public Channel get_channel() {
		return m_channel;
	}

	public void set_epgNow(Epg epgNow) {
		m_epgNow = epgNow;
	}

	public Epg get_epgNow() {
		return m_epgNow;
	}
}
