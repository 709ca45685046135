package org.miririo.reeldroid;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.miririo.reeldroid.data.device.Device;
import org.miririo.reeldroid.network.DeviceManager;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start (not part of the test run): runs the launcher activity under Robolectric with the VDR
 * stand-in and Wi-Fi up on 127.0.0.1, prints what the device page lists and saves a screenshot
 * as target/reeldroid.png. Run it with: mvn -B test -Dtest=ReelDroidStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReelDroidStart extends StubTestBase {

	@Test
	public void start() throws Exception {
		wifiUp();
		ReelDroid activity = Robolectric.setupActivity(ReelDroid.class);
		ListView list = activity.findViewById(R.id.device_list);
		// The scan and the refresh run in the background. Printing waits until the active device
		// has its current EPG entry and the list has an adapter, and the test fails after 20
		// seconds.
		waitFor("the scan and the refresh", () -> DeviceManager.get_device() != null
				&& DeviceManager.get_device().get_epgNow() != null && list.getAdapter() != null);
		// One more idle lets the rows be laid out with the last posted data before the window is
		// drawn.
		idle(activity);
		System.out.println("Devices:");
		for (Device d : DeviceManager.get_devices())
			System.out.println("  " + d.get_name() + " " + d.get_ip_address() + ":" + d.get_port()
					+ (d.get_is_active() ? " (active)" : "") + ", volume " + d.get_volume()
					+ ", channel " + d.get_channel().get_channel() + " " + d.get_channel().get_channelName()
					+ ", now: " + d.get_epgNow().get_title());

		View screen = activity.getWindow().getDecorView();
		Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		// Real pixels are drawn only because of the NATIVE graphics mode set on the class.
		screen.draw(new Canvas(shot));
		// The path is relative to the working directory, which is the project root under mvn.
		try (FileOutputStream out = new FileOutputStream("target/reeldroid.png")) {
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: target/reeldroid.png");
	}
}
