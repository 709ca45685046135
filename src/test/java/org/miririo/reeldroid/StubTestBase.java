package org.miririo.reeldroid;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.miririo.reeldroid.data.device.Device;
import org.miririo.reeldroid.db.DeviceDatabase;
import org.miririo.reeldroid.network.DeviceManager;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import vdrstub.VdrStub;

/**
 * Starts the VDR stand-in on a free loopback port and points the "port" setting at it. The app's
 * device state is static, so it is reset before each test.
 */
public abstract class StubTestBase {
	protected VdrStub m_stub;
	protected Context m_app;

	@Before
	public void startStub() throws Exception {
		m_stub = new VdrStub();
		// Port 0 takes any free port, so a test never clashes with a VDR on 2001 or with another
		// test.
		m_stub.start(0);
		m_app = RuntimeEnvironment.getApplication();
		// commit() writes synchronously, so the port setting is in place before loadFromDatabase
		// and the activity read it.
		PreferenceManager.getDefaultSharedPreferences(m_app).edit()
				.putString("port", String.valueOf(m_stub.getPort())).commit();
		// The active device is static and survives from one test to the next in the same JVM. It
		// is cleared by reflection before loading, so no earlier test's device carries over.
		Field active = DeviceManager.class.getDeclaredField("m_ActiveDevice");
		active.setAccessible(true);
		active.set(null, null);
		DeviceManager.loadFromDatabase();
	}

	@After
	public void stopStub() throws Exception {
		DeviceManager.finish();
		m_stub.stop();
	}

	/** Wi-Fi up with the address 127.0.0.1, so that a scan stays on loopback. */
	protected void wifiUp() throws Exception {
		// Both services are set: ConnectivityManager reports Wi-Fi connected, and WifiManager
		// gives the address 127.0.0.1.
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		shadowOf((ConnectivityManager) m_app.getSystemService(Context.CONNECTIVITY_SERVICE))
				.setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.1"));
		shadowOf((WifiManager) m_app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
	}

	/** A device at 127.0.0.1 stored as the app stores it, then loaded into DeviceManager. */
	protected Device seedDevice(int port, String mac) {
		Device device = new Device();
		device.set_ip_address("127.0.0.1");
		device.set_port(port);
		device.set_name("seeded");
		device.set_mac_address(mac);
		new DeviceDatabase(m_app).insertDevice(device);
		DeviceManager.loadFromDatabase();
		return DeviceManager.get_device();
	}

	/** Runs the main looper until the condition holds; the app's tasks work in the background. */
	protected static void waitFor(String what, BooleanSupplier condition) {
		// The deadline is 20 s. Each round idles the main looper first, because results that
		// background tasks post there run only when it is idled.
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return;
			// The deadline is checked after the condition, so a condition that turns true in the
			// last round still passes.
			if (System.currentTimeMillis() > end)
				fail("timed out waiting for " + what);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** Long-presses a list row as a user does and picks the context menu item with that title. */
	protected static void contextMenu(ListView list, int position, String title) {
		// getChildAt counts only the visible children, so the adapter position is offset by the
		// first visible one. A row off screen gives null.
		View row = list.getChildAt(position - list.getFirstVisiblePosition());
		list.showContextMenuForChild(row);
		// The context menu is taken to be the latest AlertDialog. Only the first item whose
		// toString equals the title exactly is clicked.
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		ListView items = menu.getListView();
		for (int i = 0; i < items.getAdapter().getCount(); i++)
			if (items.getAdapter().getItem(i).toString().equals(title)) {
				shadowOf(menu).clickOnItem(i);
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		fail("no context menu item " + title);
	}

	protected static void clickPositive() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * This is an exact match on the whole trimmed line as the stub recorded it, case and spacing
	 * included, e.g. "VOLU 100".
	 */
	protected static boolean received(VdrStub stub, String command) {
		return stub.getCommands().contains(command);
	}

	protected static <T extends Activity> T idle(T activity) {
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}
}
