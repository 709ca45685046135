/*
 * Process-wide application object. onCreate creates the event database and the device manager from
 * the application context. checkNetworkConnection tests Wi-Fi and records it as the connection
 * type that checkHostConnection later uses when it requests a route to an address packed by
 * lookupHost.
 */
package org.miririo.reeldroid;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.util.Log;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;

import org.miririo.reeldroid.data.device.Device;
import org.miririo.reeldroid.event.EventDatabase;
import org.miririo.reeldroid.network.DeviceManager;

public class ReelDroidApplication extends Application implements
		DeviceManager.OnDeviceChangeListener {

	private EventDatabase m_eventDB;

	private DeviceManager m_deviceManager;

	private String m_ipAddress;

	private boolean m_wifiStatus;
	private int m_conn_type;

	private static final String ARP_CACHE = "/proc/net/arp";

	public ReelDroidApplication() {
	}

	public void set_ipAddress(String m_ipAdress) {
		this.m_ipAddress = m_ipAdress;
	}

	public String get_ipAddress() {
		return this.m_ipAddress;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		this.m_eventDB = new EventDatabase(this.getApplicationContext());
		this.m_deviceManager = new DeviceManager(
				this.getApplicationContext());
	}

	public boolean checkNetworkConnection() {
		boolean status = false;

		ConnectivityManager conMgr = (ConnectivityManager) this
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		// Only the Wi-Fi network is checked, so a link over any other type counts as down.
		status = conMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI)
				.isConnected();
		// checkHostConnection reads this field, so call this method first; until then the field
		// holds its default of 0.
		this.m_conn_type = ConnectivityManager.TYPE_WIFI;

		Log.i("Net", "wifi status:" + status);

		this.m_wifiStatus = status;
		return status;
	}

	public boolean checkHostConnection(String host) {
		boolean success = false;
		ConnectivityManager conMgr = (ConnectivityManager) this
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		conMgr.requestRouteToHost(this.m_conn_type, lookupHost(host));

		return success;
	}

	private static int lookupHost(String hostname) {
		InetAddress inetAddress;
		try {
			inetAddress = InetAddress.getByName(hostname);
		} catch (UnknownHostException e) {
			return -1;
		}
		byte[] addrBytes;
		int addr;
		addrBytes = inetAddress.getAddress();
		// Packs the first four address bytes with byte 0 lowest, so the bytes {1,2,3,4} give
		// 0x04030201. The & 0xff stops sign extension of bytes above 127.
		addr = ((addrBytes[3] & 0xff) << 24) | ((addrBytes[2] & 0xff) << 16)
				| ((addrBytes[1] & 0xff) << 8) | (addrBytes[0] & 0xff);
		return addr;
	}

	@Override
	public void OnNewDeviceFound(ArrayList<Device> devices) {
	}

	@Override
	public void OnPrimaryDeviceChanged(Device primaryDevice) {
	}

}
