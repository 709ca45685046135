/*
 * Runs the main screen's jobs through Robolectric against the SVDRP server held in m_stub, reached
 * over 127.0.0.1. Each test seeds or finds a device and then drives the screen's buttons, dialogs,
 * context menus and pager. It checks the shown text and toasts, and the commands, timers, volume
 * and channel that m_stub recorded. Work done on other threads is awaited with waitFor conditions.
 * The main looper is idled or advanced so that posted results and timed refreshes reach the views.
 * Expected titles are read from m_stub's own LSTE replies, so the assertions follow whatever
 * programme it serves.
 */
package org.miririo.reeldroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.database.DataSetObserver;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ViewFlipper;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.HashSet;
import java.util.Set;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.miririo.reeldroid.data.device.Device;
import org.miririo.reeldroid.db.DeviceDatabase;
import org.miririo.reeldroid.network.DeviceManager;
import org.miririo.reeldroid.network.Svdrp;
import org.miririo.reeldroid.views.ChannelListView;
import org.miririo.reeldroid.views.DeviceListView;
import org.miririo.reeldroid.views.EpgListView;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 1 to 9: the main screen's pages against the VDR stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenJobsTest extends StubTestBase {

	@Test
	public void startShowsThreePagesSaysWifiIsDownAndAsksBeforeLeaving() {
		// Wi-Fi is never brought up here, so the start-up dialog reports the network down.
		ReelDroid activity = idle(Robolectric.setupActivity(ReelDroid.class));
		assertEquals(3, ((ViewPager) activity.findViewById(R.id.viewpager)).getAdapter().getCount());
		assertEquals("Network is down!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		activity.findViewById(R.id.key_1).performClick(); // no device to send it to
		// Back does not finish at once. It asks the ask_app_exit question, and only the positive
		// answer finishes the activity.
		activity.onBackPressed();
		assertEquals(activity.getString(R.string.ask_app_exit),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		clickPositive();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void scanFindsTheStandInNamedFromItsGreeting() throws Exception {
		// Wi-Fi comes up before setup here, so the scan awaited below can run at start.
		wifiUp();
		ReelDroid activity = Robolectric.setupActivity(ReelDroid.class);
		ListView list = activity.findViewById(R.id.device_list);
		// The count must exceed 1 because the list also carries a footer row. One found device
		// plus the footer gives 2.
		waitFor("the scan", () -> list.getAdapter() != null && list.getAdapter().getCount() > 1);
		assertEquals("vdrstub", row(list, 0).get_name());
		assertEquals(m_stub.getPort(), row(list, 0).get_port());
		assertEquals("127.0.0.1", new DeviceDatabase(m_app).getActiveDevice().get_ip_address());
		// found again although listed without a MAC, and a VDR that leaves STAT unanswered is found
		assertNotNull(DeviceManager.findHost("127.0.0.1", m_stub.getPort(), 1000));
		// Port 0 takes any free port, and the backlog of 5 lets connections complete although
		// nothing reads or answers. findHost must therefore succeed on a connection alone.
		try (ServerSocket silent = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"))) {
			assertNotNull(DeviceManager.findHost("127.0.0.1", silent.getLocalPort(), 1000));
		}
		// Neither extra lookup leaves a second entry in DeviceManager's list.
		assertEquals(1, DeviceManager.get_devices().size());
	}

	@Test
	public void addDeviceFormRefusesAnEmptyAddressAndFindsTheStandIn() throws Exception {
		ReelDroid activity = idle(Robolectric.setupActivity(ReelDroid.class));
		wifiUp();
		activity.findViewById(R.id.add_device).performClick();
		AlertDialog form = ShadowAlertDialog.getLatestAlertDialog();
		// Searching with the address field empty must stop at the "IP Address missing" toast.
		form.findViewById(R.id.search_button).performClick();
		assertEquals("IP Address missing", ShadowToast.getTextOfLatestToast());
		((EditText) form.findViewById(R.id.ip_field)).setText("127.0.0.1");
		((EditText) form.findViewById(R.id.port_field)).setText(String.valueOf(m_stub.getPort()));
		form.findViewById(R.id.search_button).performClick();
		// The search runs off the main thread, so the test waits for the success toast before
		// reading the list.
		waitFor("the device", () -> "Device found!".equals(ShadowToast.getTextOfLatestToast()));
		ListView list = activity.findViewById(R.id.device_list);
		assertEquals("vdrstub", row(list, 0).get_name());
	}

	@Test
	public void activeDeviceShowsChannelProgrammeAndSendsVolume() throws Exception {
		seedDevice(m_stub.getPort(), "00:11:22:33:44:55");
		ActivityController<ReelDroid> controller = Robolectric.buildActivity(ReelDroid.class).setup();
		ReelDroid activity = controller.get();
		ListView list = activity.findViewById(R.id.device_list);
		waitFor("the refresh", () -> DeviceManager.get_device().get_epgNow() != null);
		DeviceListView view = (DeviceListView) list.getAdapter().getView(0, null, list);
		assertEquals("Das Erste HD", ((TextView) view.findViewById(R.id.channel)).getText().toString());
		// handle returns the reply lines, and index 2 is the third line, the T line after C and E.
		// substring(6) drops its "215-T " prefix and leaves the title.
		String now = m_stub.handle("LSTE", "1 now").get(2).substring(6);
		// The row shows the title, two spaces and a bracketed count such as "[-12min]". The regex
		// requires the minus sign and at least one digit.
		assertTrue(((TextView) view.findViewById(R.id.epg)).getText().toString()
				.matches(now + "  \\[-\\d+min\\]"));

		SeekBar volume = view.findViewById(R.id.volumeseek);
		// m_stub reports 128 at start, which shows up as the seek bar's progress.
		assertEquals(128, volume.getProgress());
		volume.setProgress(200);
		// The stop-tracking callback is called by hand, as lifting a finger would call it. The
		// test then waits until m_stub's volume reads 200.
		shadowOf(volume).getOnSeekBarChangeListener().onStopTrackingTouch(volume);
		waitFor("VOLU", () -> m_stub.getVolume() == 200);

		controller.pause().stop();
		// The channel changes on m_stub while the activity is stopped, so only the refresh on
		// return can bring channel 2 onto the screen.
		m_stub.handle("CHAN", "2");
		controller.restart().resume(); // back on the main screen: the device list refreshes
		waitFor("the refresh on return", () -> DeviceManager.get_device().get_channel().get_channel() == 2);

		// The list's adapter is a HeaderViewListAdapter because of the footer. The adapter that
		// listens for refreshes is the one it wraps.
		Object earlier = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
		controller.recreate(); // as when the phone is turned
		DeviceManager.unregisterOnRefreshHandler((DeviceManager.OnDeviceUpdateListener) earlier); // its finalize
		// A one-element array lets the anonymous observer count calls on a variable captured from
		// the test method.
		int[] refreshes = {0};
		((ListView) controller.get().findViewById(R.id.device_list)).getAdapter()
				.registerDataSetObserver(new DataSetObserver() {
					@Override public void onChanged() { refreshes[0]++; }
				});
		// Each failed check advances the main looper by 30 seconds so that the timed refresh can
		// run. Two onChanged calls show that the list built after recreate receives the refreshes.
		waitFor("two 30-second refreshes of the new list", () -> {
			if (refreshes[0] >= 2)
				return true;
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
			return false;
		});
	}

	@Test
	public void contextMenuPowersOffAndDeletesADevice() throws Exception {
		seedDevice(m_stub.getPort(), "00:11:22:33:44:55");
		ReelDroid activity = Robolectric.setupActivity(ReelDroid.class);
		ListView list = activity.findViewById(R.id.device_list);
		waitFor("the refresh", () -> DeviceManager.get_device().get_vdrStatus());
		idle(activity);
		contextMenu(list, 0, activity.getString(R.string.poweroff));
		// The command list's toString joins entries with ", ". Power off must therefore appear as
		// Power, Down and Ok, with QUIT after each of the first two keys.
		assertTrue(m_stub.getCommands().toString().contains("HITK Power, QUIT, HITK Down, QUIT, HITK Ok"));
		list.getChildAt(0).findViewById(R.id.power_button).performClick(); // the row's own button
		clickPositive();
		// The condition holds once at least two HITK Power entries exist, because the last index
		// then lies past the first.
		waitFor("the second power off", () -> m_stub.getCommands().lastIndexOf("HITK Power")
				> m_stub.getCommands().indexOf("HITK Power"));

		contextMenu(list, 0, "Delete Device");
		clickPositive();
		// After the delete only the footer remains, so the count is 1.
		assertEquals(1, list.getAdapter().getCount()); // the remote footer alone
		assertTrue(DeviceManager.get_devices().isEmpty());
	}

	@Test
	public void contextMenuPowersOnWithTheMagicPacket() throws Exception {
		// The socket binds UDP port 9, where WakeOnLan sends. The 10 s timeout makes receive fail
		// instead of blocking forever.
		try (DatagramSocket listener = new DatagramSocket(9)) {
			listener.setSoTimeout(10000);
			seedDevice(1, "00:11:22:33:44:55"); // nothing listens on port 1: the VDR is off
			ReelDroid activity = idle(Robolectric.setupActivity(ReelDroid.class));
			contextMenu(activity.findViewById(R.id.device_list), 0, activity.getString(R.string.poweron));
			DatagramPacket packet = new DatagramPacket(new byte[200], 200);
			listener.receive(packet);
			// 102 bytes are 6 bytes of 0xFF plus 16 copies of the 6-byte MAC (6 + 96). Byte 5 is
			// the last 0xFF, and byte 101 is the last byte of the last copy, 0x55.
			assertEquals(102, packet.getLength());
			assertEquals((byte) 0xff, packet.getData()[5]);
			assertEquals((byte) 0x55, packet.getData()[101]);
			DeviceManager.refreshDevices(); // as each 30-second refresh does
			ListView list = (ListView) activity.findViewById(R.id.device_list);
			View row = list.getAdapter().getView(0, null, list);
			// After the refresh the unreachable device still keeps the name it was seeded with.
			assertEquals("seeded", ((TextView) row.findViewById(R.id.device_name)).getText().toString());
		}
	}

	@Test
	public void remoteUnderTheListSendsKeysAndFlipsPages() {
		seedDevice(m_stub.getPort(), "00:11:22:33:44:55");
		ReelDroid activity = idle(Robolectric.setupActivity(ReelDroid.class));
		Set<Thread> before = keyThreads(); // other tests' keys wait for their own clocks
		activity.findViewById(R.id.key_1).performClick();
		activity.findViewById(R.id.key_2).performClick();
		waitFor("HITK 1, 2", () -> received(m_stub, "HITK 1") && received(m_stub, "HITK 2"));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3)); // the key socket's idle time
		// This waits until every thread running Svdrp inner-class code was already present before
		// the clicks, meaning the threads these two keys started have ended.
		waitFor("the key threads to end", () -> before.containsAll(keyThreads()));
		activity.findViewById(R.id.nextremote).performClick();
		// The next-remote button moves the details flipper from child 0 to child 1.
		assertEquals(1, ((ViewFlipper) activity.findViewById(R.id.details)).getDisplayedChild());
	}

	/**
	 * Collects each live thread that has any stack frame in a nested or anonymous class of Svdrp,
	 * matched by the "Svdrp$" class-name prefix.
	 */
	private static Set<Thread> keyThreads() {
		Set<Thread> threads = new HashSet<Thread>();
		Thread.getAllStackTraces().forEach((thread, stack) -> {
			for (StackTraceElement e : stack)
				if (e.getClassName().startsWith(Svdrp.class.getName() + "$"))
					threads.add(thread);
		});
		return threads;
	}

	@Test
	public void channelImportFillsBouquetsWithNowAndNext() {
		seedDevice(m_stub.getPort(), "00:11:22:33:44:55");
		ReelDroid activity = idle(Robolectric.setupActivity(ReelDroid.class));
		ListView channels = importChannels(activity);
		// After the import the header shows the first bouquet, and the next button names the
		// bouquet after it.
		assertEquals("Hauptprogramme", text(activity, R.id.channelHeaderText));
		assertEquals("Privat", text(activity, R.id.next_bouqet));
		ChannelListView first = (ChannelListView) channels.getAdapter().getView(0, null, channels);
		// The first row's now title must equal the T line of m_stub's "1 now" reply. The next
		// title must equal the T line of its "1 next" reply.
		assertEquals(m_stub.handle("LSTE", "1 now").get(2).substring(6), first.getEpgNow().get_title());
		assertEquals(m_stub.handle("LSTE", "1 next").get(2).substring(6),
				((TextView) first.findViewById(R.id.epg_next_title)).getText().toString());

		activity.findViewById(R.id.next_bouqet).performClick();
		assertEquals("Privat", text(activity, R.id.channelHeaderText));
		// Stepping forward shows the Privat bouquet, which holds two channels.
		assertEquals(2, channels.getAdapter().getCount());
		activity.findViewById(R.id.bouqet_button).performClick();
		// Item 2 is the chooser's third entry, which is Radio.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		assertEquals("Radio", text(activity, R.id.channelHeaderText));
	}

	@Test
	public void channelContextMenuSwitchesRecordsAndStreams() {
		seedDevice(m_stub.getPort(), "00:11:22:33:44:55");
		ReelDroid activity = idle(Robolectric.setupActivity(ReelDroid.class));
		ListView channels = importChannels(activity);
		// Row 1 holds channel 2, so switching there must make m_stub's current channel 2.
		contextMenu(channels, 1, "Umschalten");
		waitFor("CHAN 2", () -> m_stub.getCurrentChannel() == 2);

		contextMenu(channels, 0, "Aufnehmen");
		clickPositive();
		// The expected toast ends in a space, exactly as the screen shows it.
		waitFor("the timer", () -> "Timer erstellt! ".equals(ShadowToast.getTextOfLatestToast()));
		// the programme widened by the "timerdiff" setting, 5 minutes by default
		long start = Long.parseLong(m_stub.handle("LSTE", "1 now").get(1).split(" ")[2]) * 1000;
		SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd:HHmm");
		// Timer lines begin "flags:channel:" followed by "yyyy-MM-dd:HHmm". "1:1:" is 4 characters
		// and the date is 15, so the first 19 characters are compared. For example, a start of
		// 20:15 must give a timer starting at 20:10.
		assertEquals("1:1:" + day.format(new Date(start - 5 * 60000)), m_stub.getTimers().get(2).substring(0, 19));
		View row = channels.getAdapter().getView(0, null, channels);
		assertEquals(new SimpleDateFormat("HH:mm").format(new Date(start)),
				((TextView) row.findViewById(R.id.epg_now_start_time)).getText().toString());
		contextMenu(channels, 0, "Aufnehmen");
		clickPositive();
		waitFor("the refusal", () -> "Timer already exists".equals(ShadowToast.getTextOfLatestToast()));
		// Recording the same programme again is refused, so m_stub still holds 3 timers.
		assertEquals(3, m_stub.getTimers().size());

		contextMenu(channels, 2, "Stream");
		Intent stream = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, stream.getAction());
		// Row 2 holds channel 3, which is streamed over HTTP from port 3000 under PES/3.
		assertEquals("http://127.0.0.1:3000/PES/3", stream.getDataString());
		assertEquals("video/*", stream.getType());
	}

	@Test
	public void epgPageListsAChannelJumpsByDateAndRecords() {
		seedDevice(m_stub.getPort(), "00:11:22:33:44:55");
		ReelDroid activity = idle(Robolectric.setupActivity(ReelDroid.class));
		ListView channels = importChannels(activity);
		// the EPG page, built at start before the import, takes the imported channels
		((ViewPager) activity.findViewById(R.id.viewpager)).setCurrentItem(2);
		ListView epg = activity.findViewById(R.id.epg_list);
		TextView header = ((View) epg.getParent()).findViewById(R.id.HeaderText);
		// The header is read through the list's parent view. The test waits until it names channel
		// 1.
		waitFor("channel 1", () -> "Das Erste HD".equals(header.getText().toString()));
		assertEquals("ZDF HD", text(activity, R.id.next_channel));
		idle(activity);
		contextMenu(epg, 0, "Aufnehmen");
		clickPositive();
		waitFor("the timer", () -> m_stub.getTimers().size() == 3);
		assertTrue(m_stub.getTimers().get(2).startsWith("1:1:"));

		// The EPG context item on channel row 1 must switch the pager to page 2 and load channel
		// 2's programme.
		contextMenu(channels, 1, "EPG");
		assertEquals(2, ((ViewPager) activity.findViewById(R.id.viewpager)).getCurrentItem());
		idle(activity);
		// The condition also checks the channel name, so channel 1's earlier list cannot satisfy
		// it.
		waitFor("the EPG", () -> epg.getAdapter() != null && epg.getAdapter().getCount() > 10
				&& "ZDF HD".equals(((EpgListView) epg.getAdapter().getView(0, null, epg)).getEpgEntry().get_channelName()));
		EpgListView first = (EpgListView) epg.getAdapter().getView(0, null, epg);
		assertEquals("ZDF HD", first.getEpgEntry().get_channelName());
		assertEquals(m_stub.handle("LSTE", "2").get(2).substring(6), first.getEpgEntry().get_title());

		activity.findViewById(R.id.epg_date_select).performClick();
		Calendar tomorrow = Calendar.getInstance();
		// Calendar months count from 0, which matches what updateDate expects.
		tomorrow.add(Calendar.DAY_OF_MONTH, 1);
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		picker.updateDate(tomorrow.get(Calendar.YEAR), tomorrow.get(Calendar.MONTH),
				tomorrow.get(Calendar.DAY_OF_MONTH));
		picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
		idle(activity);
		// After the date is picked, the selected entry must start on tomorrow's day of the month.
		int day = ((org.miririo.reeldroid.data.epg.Epg) epg.getAdapter().getItem(epg.getSelectedItemPosition()))
				.get_startDate().getDate();
		assertEquals(tomorrow.get(Calendar.DAY_OF_MONTH), day);

		idle(activity);
		contextMenu(epg, epg.getFirstVisiblePosition(), "Aufnehmen");
		clickPositive();
		waitFor("the timer", () -> m_stub.getTimers().size() == 4);
		// This timer comes from channel 2's list, so its line starts "1:2:".
		assertTrue(m_stub.getTimers().get(3).startsWith("1:2:"));

		// while the next channel loads, a tap shows the entry in view, and a further step loads
		String shown = ((org.miririo.reeldroid.data.epg.Epg) epg.getAdapter().getItem(0)).get_title();
		activity.findViewById(R.id.next_channel).performClick();
		epg.performItemClick(null, 0, 0);
		assertEquals(shown, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		activity.findViewById(R.id.next_channel).performClick();
		// Channel 2 steps to 3 on the first press and to 4 on this one, so m_stub must receive
		// LSTE 4.
		waitFor("LSTE 4", () -> received(m_stub, "LSTE 4"));
	}

	/**
	 * Starts the channel import and confirms it, then waits until the first row has its now entry.
	 * It idles the looper before returning the channel list.
	 */
	private ListView importChannels(ReelDroid activity) {
		activity.findViewById(R.id.import_button).performClick();
		clickPositive();
		ListView channels = activity.findViewById(R.id.channel_list);
		waitFor("the import", () -> channels.getAdapter() != null
				&& ((ChannelListView) channels.getAdapter().getView(0, null, channels)).getEpgNow() != null);
		idle(activity);
		return channels;
	}

	private static Device row(ListView list, int position) {
		// Position 0 holds the device. The footer row is not a Device.
		return (Device) list.getAdapter().getItem(position);
	}

	private static String text(ReelDroid activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}
}
