/*
 * Runs the remote, gesture, recording, timer, preference, channel, EPG and tablet screens through
 * Robolectric against the SVDRP server in m_stub. Tests seed a device and, where channel names are
 * needed, channels parsed by ChannelData from m_stub's LSTC reply. They then drive views, touch
 * events, menus and dialogs, and check what the screen shows and which commands m_stub received.
 * Asynchronous loads are awaited with waitFor, and the main looper is idled or advanced so posted
 * results arrive.
 */
package org.miririo.reeldroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.gesture.GestureOverlayView;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ViewFlipper;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.text.SimpleDateFormat;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.miririo.reeldroid.data.channel.ChannelData;
import org.miririo.reeldroid.data.record.Record;
import org.miririo.reeldroid.data.timer.Timer;
import org.miririo.reeldroid.db.ChannelDatabase;
import org.miririo.reeldroid.event.Event;
import org.miririo.reeldroid.event.EventDatabase;
import org.miririo.reeldroid.network.DeviceManager;
import org.miririo.reeldroid.views.ChannelListView;
import org.miririo.reeldroid.views.EpgListView;
import org.miririo.reeldroid.views.RecordListView;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 10 to 18: the other screens against the VDR stand-in. */
@RunWith(RobolectricTestRunner.class)
public class OtherScreensJobsTest extends StubTestBase {

	@Test
	public void remoteSendsKeysVolumeHardwareKeysAndFlipsBySwipe() {
		seedDevice(m_stub.getPort(), "00:11:22:33:44:55");
		// commit writes the preference synchronously before setup, so the screen starts with
		// hardware keys in use and DPAD up can map to HITK Up.
		PreferenceManager.getDefaultSharedPreferences(m_app).edit().putBoolean("usehwkeys", true).commit();
		RemoteActivity activity = Robolectric.setupActivity(RemoteActivity.class);
		SeekBar volume = activity.findViewById(R.id.volumeseek);
		// The bar must first show 128, the volume m_stub reports at start.
		waitFor("the volume", () -> volume.getProgress() == 128);
		volume.setProgress(60);
		shadowOf(volume).getOnSeekBarChangeListener().onStopTrackingTouch(volume);
		// The volume is checked at once, without waitFor.
		assertEquals(60, m_stub.getVolume());

		activity.findViewById(R.id.key_7).performClick();
		activity.onKeyDown(KeyEvent.KEYCODE_DPAD_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP));
		waitFor("HITK 7 and Up", () -> received(m_stub, "HITK 7") && received(m_stub, "HITK Up"));

		long t = SystemClock.uptimeMillis();
		// These events form a quick leftward swipe: down at x 300, through 160, up at 20 within 80
		// ms at a constant y. That is 280 px leftwards, and it must flip the details to child 1.
		activity.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, 100, 0));
		activity.onTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_MOVE, 160, 100, 0));
		activity.onTouchEvent(MotionEvent.obtain(t, t + 80, MotionEvent.ACTION_UP, 20, 100, 0));
		assertEquals(1, ((ViewFlipper) activity.findViewById(R.id.details)).getDisplayedChild());

		shadowOf(activity).clickMenuItem(R.id.menu_config);
		assertEquals(Preferences.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void remoteSendsARecognisedGesture() {
		seedDevice(m_stub.getPort(), "00:11:22:33:44:55");
		RemoteActivity activity = idle(Robolectric.setupActivity(RemoteActivity.class));
		GestureOverlayView overlay = activity.findViewById(R.id.gestures);
		long t = SystemClock.uptimeMillis();
		overlay.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 60, 0));
		// The stroke runs from (20,60) in ten steps of 28 px every 15 ms, ending at (300,62) after
		// 165 ms. This makes a level left-to-right line, which after a second of looper time must
		// arrive as HITK Right.
		for (int i = 1; i <= 10; i++)
			overlay.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 15, MotionEvent.ACTION_MOVE,
					20 + i * 28, 62, 0));
		overlay.dispatchTouchEvent(MotionEvent.obtain(t, t + 165, MotionEvent.ACTION_UP, 300, 62, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(received(m_stub, "HITK Right"));
	}

	@Test
	public void zapperGesturesListsTheStoredEntry() {
		ZapperGestures activity = Robolectric.setupActivity(ZapperGestures.class);
		// The gesture list must show exactly one stored entry.
		assertEquals(1, activity.getListView().getAdapter().getCount());
	}

	@Test
	public void recordingsShowFoldersOpenSortAndTheNewRecordingsDialog() throws Exception {
		seedDevice(m_stub.getPort(), "00:11:22:33:44:55");
		// A record-import timestamp is stored before the screen starts. The screen's
		// new-recordings dialog then reports 2.
		Event lastImport = new Event();
		lastImport.set_eventType(Event.EVENT_TYPE_TIMESTAMP);
		lastImport.set_eventName(Event.EVENT_NAME_RECORD_IMPORT);
		lastImport.set_eventTime(new SimpleDateFormat("dd.MM.yy").parse("30.11.26"));
		new EventDatabase(m_app).insertEvent(lastImport);

		RecordActivity activity = Robolectric.setupActivity(RecordActivity.class);
		ListView list = activity.findViewById(R.id.record_list);
		waitFor("the recordings", () -> list.getAdapter() != null && list.getAdapter().getCount() == 4);
		// The header shows the total of 6 recordings after two spaces. The top level shows 4 rows,
		// because recordings are grouped into folders.
		assertEquals("Aufnahmen  (6)", ((TextView) activity.findViewById(R.id.HeaderText)).getText().toString());
		RecordListView tatort = (RecordListView) list.getAdapter().getView(1, null, list);
		assertEquals("Tatort", ((TextView) tatort.findViewById(R.id.directory_name)).getText().toString());
		assertEquals("1/2", ((TextView) tatort.findViewById(R.id.directory_count)).getText().toString());

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("2 " + activity.getString(R.string.new_records_text), shadowOf(dialog).getMessage());
		// Accepting the dialog lists the new recordings, first "Mord am Hafen" as a plain row
		// rather than a folder.
		clickPositive();
		assertEquals("Mord am Hafen", title(list, 0));
		assertFalse(((Record) list.getAdapter().getItem(0)).get_directory());
		activity.onBackPressed();
		// Back from the new-recordings view returns to the folder list instead of finishing.
		assertFalse(activity.isFinishing());
		// the new recording shown as a plain row is back in its folder
		assertEquals(4, list.getAdapter().getCount());
		tatort = (RecordListView) list.getAdapter().getView(1, null, list);
		assertEquals("1/2", ((TextView) tatort.findViewById(R.id.directory_count)).getText().toString());

		list.performItemClick(null, 0, 0); // the folder "Serien"
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("Der Bergdoktor", ((TextView) list.getAdapter().getView(0, null, list)
				.findViewById(R.id.directory_name)).getText().toString());
		activity.onBackPressed();
		assertFalse(activity.isFinishing());
		// Back from the Serien folder shows the top level again, whose first row's path begins
		// with "Serien".
		assertEquals("Serien", ((Record) list.getAdapter().getItem(0)).get_path()[0]);

		activity.findViewById(R.id.sort_records).performClick();
		// Sorting toasts the chosen order and moves "RTL Aktuell" to row 2. Back at the top level
		// finishes the screen.
		assertEquals(activity.getString(R.string.sort_date_minus), ShadowToast.getTextOfLatestToast());
		assertEquals("RTL Aktuell", title(list, 2));
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void recordingsShowDetailsPlayDeleteAndSendTransportKeys() {
		seedDevice(m_stub.getPort(), "00:11:22:33:44:55");
		RecordActivity activity = Robolectric.setupActivity(RecordActivity.class);
		ListView list = activity.findViewById(R.id.record_list);
		waitFor("the recordings", () -> list.getAdapter() != null && list.getAdapter().getCount() == 4);
		idle(activity);

		list.performItemClick(null, 2, 2); // "heute journal", recording 5
		waitFor("the details", () -> "heute journal".equals(
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
		contextMenu(list, 2, activity.getString(R.string.play));
		contextMenu(list, 2, activity.getString(R.string.play_at_begin));
		// Both play items must reach m_stub: plain PLAY 5 and PLAY 5 with "begin".
		waitFor("PLAY", () -> received(m_stub, "PLAY 5") && received(m_stub, "PLAY 5 begin"));

		contextMenu(list, 3, activity.getString(R.string.delete));
		clickPositive();
		waitFor("DELR", () -> received(m_stub, "DELR 6"));
		// Deleting row 3 sends DELR 6, which leaves 5 lines in m_stub's LSTR reply.
		assertEquals(5, m_stub.handle("LSTR", "").size());

		activity.findViewById(R.id.record_ff).performClick();
		waitFor("HITK FastFwd", () -> received(m_stub, "HITK FastFwd"));
	}

	@Test
	public void timersShowChannelNamesAndReloadAfterADelete() {
		seedDevice(m_stub.getPort(), "00:11:22:33:44:55");
		// Channels are seeded so that timer rows can show channel names instead of numbers.
		seedChannels();
		TimerActivity activity = Robolectric.setupActivity(TimerActivity.class);
		ListView list = activity.findViewById(R.id.timer_list);
		waitFor("the timers", () -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
		assertEquals("Das Erste HD", ((Timer) list.getAdapter().getItem(0)).get_channelName());
		assertEquals("RTL Television", ((TextView) list.getAdapter().getView(1, null, list)
				.findViewById(R.id.channel_name)).getText().toString());
		idle(activity);

		contextMenu(list, 0, activity.getString(R.string.delete));
		clickPositive();
		// After the delete the list reloads from m_stub and keeps the one remaining timer.
		waitFor("the reload", () -> list.getAdapter().getCount() == 1);
		assertEquals("RTL Aktuell", ((Timer) list.getAdapter().getItem(0)).get_title());
	}

	@Test
	public void preferencesRefuseANonNumericPort() {
		Preferences activity = Robolectric.setupActivity(Preferences.class);
		Preference port = activity.findPreference("port");
		// The change listener refuses "zwei" with the config_error_port toast and accepts "2002".
		assertFalse(port.getOnPreferenceChangeListener().onPreferenceChange(port, "zwei"));
		assertEquals(activity.getString(R.string.config_error_port), ShadowToast.getTextOfLatestToast());
		assertTrue(port.getOnPreferenceChangeListener().onPreferenceChange(port, "2002"));
	}

	@Test
	public void channelActivityImportsListsSwitchesAndOpensTheEpg() throws Exception {
		seedDevice(m_stub.getPort(), "00:11:22:33:44:55");
		ChannelActivity activity = Robolectric.setupActivity(ChannelActivity.class);
		ListView list = activity.getListView();
		assertEquals(0, list.getAdapter().getCount());
		activity.findViewById(R.id.isEmpty).performClick();
		ChannelDatabase db = new ChannelDatabase(m_app);
		// Polls the channel database every 20 ms, for at most 20 s, until bouquets are written.
		// The second click then lands while the import is still running.
		for (long end = System.currentTimeMillis() + 20000; db.getBouqet().isEmpty()
				&& System.currentTimeMillis() < end;)
			Thread.sleep(20);
		activity.findViewById(R.id.isEmpty).performClick(); // while the import still runs
		waitFor("the import", () -> list.getAdapter().getCount() == 3);
		// The finishing toast reports the 6 imported channels.
		assertEquals("Kanaele importiert: 6", ShadowToast.getTextOfLatestToast());

		list.performItemClick(null, 0, 0);
		waitFor("now and next", () -> ((ChannelListView) list.getAdapter().getView(0, null, list))
				.getEpgNext() != null);
		assertEquals(3, list.getAdapter().getCount());
		list.performItemClick(null, 2, 2);
		waitFor("CHAN 3", () -> m_stub.getCurrentChannel() == 3);

		idle(activity);
		contextMenu(list, 1, "EPG");
		Intent epg = shadowOf(activity).getNextStartedActivity();
		assertEquals(EpgActivity.class.getName(), epg.getComponent().getClassName());
		// Row 1 opens the EPG for channel 2 and passes its number and name as extras.
		assertEquals(2, epg.getIntExtra("EPG_CHNUM", 0));
		assertEquals("ZDF HD", epg.getStringExtra("EPG_CHNAME"));
	}

	@Test
	public void epgActivityShowsTheHandedChannelAndStepsToTheLast() {
		seedDevice(m_stub.getPort(), "00:11:22:33:44:55");
		seedChannels();
		// The activity is built with channel 5 and its name handed in as intent extras.
		Intent intent = new Intent(m_app, EpgActivity.class).putExtra("EPG_CHNUM", 5)
				.putExtra("EPG_CHNAME", "SAT.1");
		EpgActivity activity = Robolectric.buildActivity(EpgActivity.class, intent).setup().get();
		ListView list = activity.findViewById(R.id.epg_list);
		waitFor("the EPG", () -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
		assertEquals("SAT.1", ((EpgListView) list.getAdapter().getView(0, null, list))
				.getEpgEntry().get_channelName());
		TextView header = activity.findViewById(R.id.HeaderText);
		assertEquals("SAT.1", header.getText().toString());

		// "next" steps across the gap in the numbering to channel 100, and stops there
		activity.findViewById(R.id.next_channel).performClick();
		// Channel 100 has no programme, so the list empties while the header names it.
		waitFor("channel 100", () -> received(m_stub, "LSTE 100") && list.getAdapter().getCount() == 0);
		assertEquals("Bayern 3", header.getText().toString());
		activity.findViewById(R.id.next_channel).performClick();
		idle(activity);
		assertFalse(received(m_stub, "LSTE 0"));
		// The previous button now names SAT.1, and no LSTE 0 request was sent.
		assertEquals("SAT.1", ((TextView) activity.findViewById(R.id.previous_channel)).getText().toString());
	}

	@Test
	public void epgDateCanBePickedBeforeTheFirstFetchEnds() throws Exception {
		// This server socket accepts connections but never answers. The EPG fetch is still pending
		// when the date is picked, and the list must stay without an adapter.
		try (ServerSocket silent = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"))) {
			seedDevice(silent.getLocalPort(), "00:11:22:33:44:55"); // a VDR that has not answered yet
			EpgActivity activity = Robolectric.setupActivity(EpgActivity.class);
			activity.findViewById(R.id.epg_date_select).performClick();
			((DatePickerDialog) ShadowDialog.getLatestDialog()).getButton(DatePickerDialog.BUTTON_POSITIVE)
					.performClick();
			assertEquals(null, ((ListView) idle(activity).findViewById(R.id.epg_list)).getAdapter());
		}
	}

	@Test
	@Config(qualifiers = "w1280dp-h800dp-mdpi")
	public void tabletFillsBothPanesSideBySideAndActsOnAContextItem() {
		seedDevice(m_stub.getPort(), "00:11:22:33:44:55");
		ReelDroidTablet activity = Robolectric.setupActivity(ReelDroidTablet.class);
		ListView records = activity.findViewById(R.id.record_list);
		waitFor("the recordings", () -> records.getAdapter() != null && records.getAdapter().getCount() == 4);
		View devicePane = (View) activity.findViewById(R.id.device_list).getParent();
		View recordPane = (View) records.getParent();
		// w1280dp at mdpi, one pixel per dp, is 1280 px wide. It splits into two 640 px panes,
		// with the record pane starting at x 640.
		assertEquals(640, devicePane.getWidth());
		assertEquals(640, recordPane.getWidth());
		assertEquals(640, recordPane.getLeft());
		waitFor("the refresh", () -> DeviceManager.get_device().get_vdrStatus());
		assertEquals("vdrstub", ((TextView) ((ListView) activity.findViewById(R.id.device_list)).getAdapter()
				.getView(0, null, null).findViewById(R.id.device_name)).getText().toString());
		idle(activity);
		contextMenu(records, 3, activity.getString(R.string.play));
		// Row 3 holds recording 6, so play must send PLAY 6.
		waitFor("PLAY 6", () -> received(m_stub, "PLAY 6"));
	}

	@Test
	public void baseScreenMenusOpenSettingsShowAboutAndReturn() {
		// Both screens must handle the shared menu: settings opens Preferences, about shows a
		// dialog holding about_credits, and return finishes the activity.
		for (Class<? extends Activity> c : new Class[] { TimerActivity.class, ChannelActivity.class }) {
			Activity activity = Robolectric.setupActivity(c);
			shadowOf(activity).clickMenuItem(R.id.menu_config);
			assertEquals(Preferences.class.getName(),
					shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
			shadowOf(activity).clickMenuItem(R.id.menu_about);
			assertTrue(ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.about_credits) != null);
			shadowOf(activity).clickMenuItem(R.id.menu_return);
			assertTrue(activity.isFinishing());
		}
	}

	private void seedChannels() {
		// The LSTC reply lines are joined with "\n" because ChannelData's string constructor
		// splits on "\n" and parses each line.
		new ChannelDatabase(m_app).insertChannel(new ChannelData(String.join("\n",
				m_stub.handle("LSTC", ":groups"))).getChannelData());
	}

	private static String title(ListView list, int position) {
		return ((Record) list.getAdapter().getItem(position)).get_title();
	}
}
