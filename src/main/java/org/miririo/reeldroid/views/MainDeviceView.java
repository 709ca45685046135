/*
 * Runs the device screen: a list of found receivers with a footer of remote-control keys, a header
 * with refresh and add buttons, and links to the timer, recording and remote screens. The
 * constructor's order matters: init inflates the footer that setUpRemote searches for keys and
 * attaches it before setUpRemoteList sets the adapter. m_device and m_svdrp are shared state;
 * startup, a list click and a finished scan each set m_device and rebuild m_svdrp, so key presses
 * go to that device. Scans run on an AsyncTask and, when DeviceManager then reports a current
 * device, rebuild the list through setUpRemoteList and tell the DeviceSelectedListener.
 */
package org.miririo.reeldroid.views;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnCreateContextMenuListener;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;

import org.miririo.reeldroid.R;
import org.miririo.reeldroid.RecordActivity;
import org.miririo.reeldroid.ReelDroidApplication;
import org.miririo.reeldroid.RemoteActivity;
import org.miririo.reeldroid.TimerActivity;
import org.miririo.reeldroid.adapter.DeviceListAdapter;
import org.miririo.reeldroid.animations.SimpleAnimation;
import org.miririo.reeldroid.data.device.Device;
import org.miririo.reeldroid.db.DeviceDatabase;
import org.miririo.reeldroid.network.DeviceManager;
import org.miririo.reeldroid.network.Svdrp;

public class MainDeviceView {
	/**
	 * Read once in init from the "vibrator" preference, defaulting to true, so a later change to
	 * the preference only applies to a newly built view.
	 */
	private boolean s_useVibFeedback;
	/**
	 * Passed to Vibrator.vibrate(long), which takes milliseconds.
	 */
	private int s_vibTime = 40;
	/** Device List View */
	private ListView m_deviceListView;
	/**
	 * Stays null until setUpRemoteList finds a non-empty device list; onStart, onStop and finalize
	 * check or pass it on that basis.
	 */
	private DeviceListAdapter m_deviceListAdapter;
	private ArrayList<Device> m_deviceList;
	protected Device m_device;

	/** Contextmenu identifiers */
	private static final int MENU_ITEM_POWER = Menu.FIRST;
	/**
	 * Both ids are added to menu group 200 in the context menu and matched again in
	 * onContextItemSelected.
	 */
	private static final int MENU_ITEM_DELETE = Menu.FIRST + 1;

	/** Header View */
	private TextView m_headerTitle;
	private View m_deviceListViewGroup;

	/** Footer View */
	private TextView m_timerView;
	private TextView m_recordView;
	private TextView m_remoteView;
	private View m_deviceFooterViewGroup;

	/** Utils */
	private Svdrp m_svdrp;
	private Button m_refreshButton;
	private SharedPreferences m_preferences;
	/**
	 * Parsed from the "port" preference string; it is parsed again before each scan and each
	 * add-device form so a changed preference is picked up.
	 */
	private int m_svdrpDefaultPort;
	private Vibrator m_vib;
	private Button m_addDeviceButton;

	private DeviceDatabase m_deviceDb;
	private Context m_context;
	private ReelDroidApplication m_AppContext;
	/**
	 * Rebuilt on every addDeviceForm call; only the most recent builder is kept.
	 */
	private AlertDialog.Builder m_deviceFormular;
	private LayoutInflater m_inflater;

	private DeviceSelectedListener m_deviceSelectedListener;

	/**
	 * Called after the user picks a list row and after a scan ends with a current device in
	 * DeviceManager.
	 */
	public interface DeviceSelectedListener {
		void onDeviceSelected(Device device);
	}

	public MainDeviceView(Context context, View deviceListViewGroup,
			DeviceSelectedListener deviceSelectedListener,
			LayoutInflater inflater, Vibrator vib) {
		m_context = context;
		m_deviceListViewGroup = deviceListViewGroup;
		m_deviceSelectedListener = deviceSelectedListener;
		m_inflater = inflater;
		m_vib = vib;

		// The cast requires the application object to be a ReelDroidApplication;
		// searchVdrInstances needs it for checkNetworkConnection.
		m_AppContext = (ReelDroidApplication) context.getApplicationContext();

		init();
		setUpHeaderView();
		setUpFooterView();
		setUpRemote();
		setUpRemoteList();
	}

	private void init() {
		m_deviceDb = new DeviceDatabase(m_context);
		m_deviceListView = (ListView) m_deviceListViewGroup
				.findViewById(R.id.device_list);
		m_deviceFooterViewGroup = m_inflater.inflate(R.layout.device_footer,
				m_deviceListView, false);
		m_preferences = PreferenceManager.getDefaultSharedPreferences(m_context);
		// Missing preference means vibration on.
		s_useVibFeedback = m_preferences.getBoolean("vibrator", true);

		// A port preference such as "abc" fails to parse and falls back to 2001, the same value
		// used as the default string.
		try {
			m_svdrpDefaultPort = Integer.parseInt(m_preferences.getString(
					"port", "2001"));
		} catch (NumberFormatException e) {
			m_svdrpDefaultPort = 2001;
		}

		// Make sure there is no click on the footer view
		m_deviceFooterViewGroup.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Do nothing...
			}
		});

		// If DeviceManager already holds a device, the footer keys work at once, before any list
		// or scan exists.
		m_device = DeviceManager.get_device();
		if (m_device != null) {
			m_svdrp = new Svdrp(m_device);
		}

		// The footer must be added before setUpRemoteList calls setAdapter, as older Android
		// releases reject addFooterView after an adapter is set.
		m_deviceListView.addFooterView(m_deviceFooterViewGroup);

	}

	@SuppressWarnings("deprecation")
	@Override
	protected void finalize() throws Throwable {
		DeviceManager.unregisterOnRefreshHandler(m_deviceListAdapter);
		super.finalize();
	}

	/**
	 * Pairs with onStop; with no adapter yet nothing was registered, so both calls do nothing.
	 */
	public void onStart() {
		if (m_deviceListAdapter != null)
			DeviceManager.registerOnRefreshHandler(m_deviceListAdapter);
	}

	public void onStop() {
		if (m_deviceListAdapter != null)
			DeviceManager.unregisterOnRefreshHandler(m_deviceListAdapter);
	}

	/**
	 * Refresh runs a full network scan; add opens the manual host form.
	 */
	private void setUpHeaderView() {
		m_headerTitle = (TextView) m_deviceListViewGroup
				.findViewById(R.id.deviceHeaderText);
		m_refreshButton = (Button) m_deviceListViewGroup
				.findViewById(R.id.refresh_button);
		m_addDeviceButton = (Button) m_deviceListViewGroup
				.findViewById(R.id.add_device);

		m_refreshButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				searchVdrInstances();

			}
		});

		m_addDeviceButton.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				addDeviceForm();

			}
		});

	}

	/**
	 * Each link starts its activity from m_context with an empty Intent, so the target screen gets
	 * no device data from here.
	 */
	private void setUpFooterView() {
		m_timerView = (TextView) m_deviceListViewGroup
				.findViewById(R.id.main_timer);
		m_recordView = (TextView) m_deviceListViewGroup
				.findViewById(R.id.main_recording);
		m_remoteView = (TextView) m_deviceListViewGroup
				.findViewById(R.id.main_epg);

		m_timerView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(m_context, TimerActivity.class);
				m_context.startActivity(i);
			}
		});

		m_recordView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(m_context, RecordActivity.class);
				m_context.startActivity(i);
			}
		});

		m_remoteView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent i = new Intent(m_context, RemoteActivity.class);
				m_context.startActivity(i);
			}
		});
	}

	/**
	 * A null or empty list starts a scan instead; that scan's onPostExecute calls back into this
	 * method once DeviceManager reports a current device, so the list is filled on the second
	 * pass.
	 */
	private void setUpRemoteList() {
		m_deviceList = null;
		m_deviceList = DeviceManager.get_devices();
		if (m_deviceList == null || m_deviceList.isEmpty()) {
			searchVdrInstances();
		} else {
			m_device = DeviceManager.get_device();
			if (m_device != null) {
				m_svdrp = new Svdrp(m_device);
			}
			// An adapter from an earlier call gives way, so the new one is registered below.
			if (m_deviceListAdapter != null)
				DeviceManager.unregisterOnRefreshHandler(m_deviceListAdapter);
			// A fresh adapter on each call, so a rescan replaces the rows rather than appending to
			// them.
			m_deviceListAdapter = new DeviceListAdapter(m_context, m_deviceList);
			m_deviceListView.setAdapter(m_deviceListAdapter);

			m_deviceListView.setOnItemClickListener(new OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					Device device = (Device) m_deviceListAdapter
							.getItem(position);

					// Clearing every flag before setting the chosen one leaves exactly one row
					// marked active.
					m_deviceListAdapter.disableAllIsActiveFlags();
					// DeviceManager is told first so that later reads of get_device see the same
					// choice as m_device.
					DeviceManager.setActiveDevice(device);
					m_device = device;
					m_svdrp = new Svdrp(m_device);
					((Device) m_deviceListAdapter.getItem(position))
							.set_is_active(true);
					m_deviceListAdapter.notifyDataSetChanged();

					// The listener is called last, after m_svdrp already targets the chosen
					// device.
					m_deviceSelectedListener.onDeviceSelected(device);

				}
			});

			m_deviceListView.setOnCreateContextMenuListener(new OnCreateContextMenuListener() {

				@Override
				public void onCreateContextMenu(ContextMenu menu, View v,
						ContextMenuInfo menuInfo) {

					// The context-menu listener is set on an AdapterView, so the info carries the
					// row position used to look up the device.
					AdapterContextMenuInfo info = (AdapterContextMenuInfo) menuInfo;
					Device device = ((Device) m_deviceListAdapter
							.getItem(info.position));

					menu.setHeaderTitle(device.get_name());
					// The label follows the device status: a running device (true) offers power
					// off, a stopped one power on.
					if (device.get_vdrStatus()) {
						menu.add(200, MENU_ITEM_POWER, 100, R.string.poweroff);
					} else {
						menu.add(200, MENU_ITEM_POWER, 100, R.string.poweron);
					}

					menu.add(200, MENU_ITEM_DELETE, 200, "Delete Device");
				}
			});

			// Registered only in this branch, where an adapter exists.
			DeviceManager.registerOnRefreshHandler(m_deviceListAdapter);
		}
	}

	/**
	 * Wires the flipper pages and every remote key inside the footer; it runs before
	 * setUpRemoteList, so the keys exist even when no device has been found.
	 */
	private void setUpRemote() {
		final ViewFlipper flipper = (ViewFlipper) m_deviceFooterViewGroup
				.findViewById(R.id.details);

		Button previousRemote = (Button) m_deviceFooterViewGroup
				.findViewById(R.id.previousremote);
		previousRemote.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Previous slides the new page in from the left and the old out to the right; next
				// mirrors this.
				flipper.setInAnimation(SimpleAnimation.inFromLeftAnimation());
				flipper.setOutAnimation(SimpleAnimation.outToRightAnimation());
				flipper.showPrevious();
			}
		});

		Button nextRemote = (Button) m_deviceFooterViewGroup
				.findViewById(R.id.nextremote);
		nextRemote.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				flipper.setInAnimation(SimpleAnimation.inFromRightAnimation());
				flipper.setOutAnimation(SimpleAnimation.outToLeftAnimation());
				flipper.showNext();

			}
		});

		// The second argument is the key name that buttonClick appends to "HITK ".
		addButton((Button) m_deviceFooterViewGroup.findViewById(R.id.key_1),
				"1");
		addButton((Button) m_deviceFooterViewGroup.findViewById(R.id.key_2),
				"2");
		addButton((Button) m_deviceFooterViewGroup.findViewById(R.id.key_3),
				"3");
		addButton((Button) m_deviceFooterViewGroup.findViewById(R.id.key_4),
				"4");
		addButton((Button) m_deviceFooterViewGroup.findViewById(R.id.key_5),
				"5");
		addButton((Button) m_deviceFooterViewGroup.findViewById(R.id.key_6),
				"6");
		addButton((Button) m_deviceFooterViewGroup.findViewById(R.id.key_7),
				"7");
		addButton((Button) m_deviceFooterViewGroup.findViewById(R.id.key_8),
				"8");
		addButton((Button) m_deviceFooterViewGroup.findViewById(R.id.key_9),
				"9");
		addButton((Button) m_deviceFooterViewGroup.findViewById(R.id.key_0),
				"0");

		addButton((Button) m_deviceFooterViewGroup.findViewById(R.id.Menu),
				"Menu");
		addButton((Button) m_deviceFooterViewGroup.findViewById(R.id.Setup),
				"Setup");
		addButton((Button) m_deviceFooterViewGroup.findViewById(R.id.Back),
				"Back");
		addButton((Button) m_deviceFooterViewGroup.findViewById(R.id.ok), "Ok");

		addButton((Button) m_deviceFooterViewGroup.findViewById(R.id.red),
				"Red");
		addButton((Button) m_deviceFooterViewGroup.findViewById(R.id.green),
				"Green");
		addButton((Button) m_deviceFooterViewGroup.findViewById(R.id.blue),
				"Blue");
		addButton((Button) m_deviceFooterViewGroup.findViewById(R.id.yellow),
				"Yellow");

		addButton((Button) m_deviceFooterViewGroup.findViewById(R.id.audio2),
				"Audio");
		addButton((Button) m_deviceFooterViewGroup.findViewById(R.id.mute2),
				"Mute");
		addButton((Button) m_deviceFooterViewGroup.findViewById(R.id.Power2),
				"Power");

		addButton((Button) m_deviceFooterViewGroup.findViewById(R.id.Up2), "Up");
		addButton((Button) m_deviceFooterViewGroup.findViewById(R.id.Down2),
				"Down");
		addButton((Button) m_deviceFooterViewGroup.findViewById(R.id.left2),
				"Left");
		addButton((Button) m_deviceFooterViewGroup.findViewById(R.id.right2),
				"Right");
		addButton((Button) m_deviceFooterViewGroup.findViewById(R.id.epg2),
				"User5");
		addButton((Button) m_deviceFooterViewGroup.findViewById(R.id.pip2),
				"PiP");

		addButton((Button) m_deviceFooterViewGroup.findViewById(R.id.pause2),
				"Pause");
		addButton((Button) m_deviceFooterViewGroup.findViewById(R.id.play2),
				"Play");
		addButton((Button) m_deviceFooterViewGroup.findViewById(R.id.Rec2),
				"Record");
		addButton((Button) m_deviceFooterViewGroup.findViewById(R.id.txt), "tt");
	}

	/**
	 * The key name is captured in the listener, so each button keeps its own name; several buttons
	 * may share one.
	 */
	public void addButton(Button newButton, final String args) {
		newButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				buttonClick(args);
			}
		});
	}

	/**
	 * Each key vibrates for s_vibTime (40) when the "vibrator" preference is on, then sends "HITK
	 * " plus the key name, e.g. "HITK Menu". Only an active or selected device sets m_svdrp;
	 * without one no key is sent.
	 */
	public final void buttonClick(final String arg) {
		if (s_useVibFeedback)
			m_vib.vibrate(s_vibTime);
		if (m_svdrp != null)
			m_svdrp.sendCmdNoReturnSeq("HITK " + arg);
	}

	/**
	 * Passing nulls for both selects the full-network scan in the two-argument method.
	 */
	private void searchVdrInstances() {
		searchVdrInstances(null, null);
	}

	/**
	 * With both ipAdr and port set, only that host is probed via findHost with 2000 as its third
	 * argument; otherwise every host on m_svdrpDefaultPort is searched and the database refreshed.
	 */
	private void searchVdrInstances(final String ipAdr, final Integer port) {
		// Without a connection only a toast appears; no progress dialog or task is started.
		if (!m_AppContext.checkNetworkConnection()) {
			Toast.makeText(m_context, "Network Down", Toast.LENGTH_SHORT).show();
		}

		else {

			try {
				m_svdrpDefaultPort = Integer.parseInt(m_preferences.getString(
						"port", "2001"));
			} catch (NumberFormatException e) {
				m_svdrpDefaultPort = 2001;
			}

			// Shown on the UI thread before the task starts and closed in onPostExecute; the final
			// true makes it indeterminate.
			final ProgressDialog dialog = ProgressDialog.show(m_context, "",
					"Scanning. Please wait...", true);

			AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>() {

				// Written in doInBackground and read in onPostExecute on the UI thread to tell the
				// two modes and their result apart.
				private Device device = null;
				private boolean singleSearch = false;

				@Override
				protected Boolean doInBackground(Void... params) {

					if (ipAdr != null && port != null) {
						device = DeviceManager.findHost(ipAdr, port, 2000);
						singleSearch = true;
					} else {
						DeviceManager.findVDRHosts(m_svdrpDefaultPort);
						DeviceManager.refreshDatabase();
					}

					// The Boolean result is never set or read; the outcome travels through device
					// and DeviceManager instead.
					return null;
				}

				@Override
				protected void onPostExecute(Boolean result) {
					// The try keeps a failing dismiss from stopping the rest of onPostExecute.
					if (dialog.isShowing()) {
						try {
							dialog.dismiss();
						} catch (Exception e) {
						}
					}

					// A single search that finds nothing shows a toast and returns, leaving the
					// list and m_svdrp as they were; a hit refreshes the database and then
					// continues like a full scan.
					if (singleSearch) {
						if (device == null) {
							Toast.makeText(m_context,
									ipAdr + " nicht gefunden", Toast.LENGTH_LONG)
									.show();
							return;
						} else {
							DeviceManager.refreshDatabase();
							Toast.makeText(m_context, "Device found!",
									Toast.LENGTH_LONG).show();
						}
					}

					// Both modes end here: the current device from DeviceManager, not the one just
					// probed, decides what is shown and selected.
					m_device = DeviceManager.get_device();

					if (m_device != null) {
						m_svdrp = new Svdrp(m_device);
						// Rebuilds the list after m_svdrp, so a second pass through
						// setUpRemoteList sees a non-empty list.
						setUpRemoteList();
						m_deviceSelectedListener.onDeviceSelected(m_device);
					} else {
						Toast.makeText(m_context, "Kein VDR gefunden!",
								Toast.LENGTH_LONG).show();
					}

					super.onPostExecute(result);
				}
			};
			task.execute();
		}
	}

	/**
	 * menuItemIndex is compared with the two menu ids; any other value falls through the switch
	 * and does nothing.
	 */
	public void onContextItemSelected(MenuItem item, int menuItemIndex) {
		AdapterContextMenuInfo info = (AdapterContextMenuInfo) item
				.getMenuInfo();
		Device device = (Device) m_deviceListAdapter.getItem(info.position);

		switch (menuItemIndex) {

		case MENU_ITEM_DELETE:
			askDeviceDelete(device);
			break;

		case MENU_ITEM_POWER:
			// Toggles power by status: a stopped device (false) is powered on, a running one off.
			if (!device.get_vdrStatus())
				DeviceManager.powerOnDevice(device);
			else {
				DeviceManager.powerOffDevice(device);
			}
			break;

		}
	}

	protected void addDeviceForm() {
		try {
			m_svdrpDefaultPort = Integer.parseInt(m_preferences.getString(
					"port", "2001"));
		} catch (NumberFormatException e) {
			m_svdrpDefaultPort = 2001;
		}

		final View messageView = View.inflate(m_context,
				R.layout.device_form, null);
		final EditText ip = (EditText) messageView.findViewById(R.id.ip_field);
		final EditText port = (EditText) messageView
				.findViewById(R.id.port_field);
		final Button searchbutton = (Button) messageView
				.findViewById(R.id.search_button);

		m_deviceFormular = new AlertDialog.Builder(m_context);
		m_deviceFormular.setTitle(R.string.app_name);
		m_deviceFormular.setView(messageView);

		// The port field is prefilled with the parsed preference, e.g. 2001 when the preference is
		// unset.
		port.setText(String.valueOf(m_svdrpDefaultPort));

		// The form has no dialog buttons; only a search that passes every check below dismisses
		// it, while each failed check leaves it open with a toast.
		final AlertDialog dialog = m_deviceFormular.show();

		searchbutton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				String ip_address = ip.getText().toString();
				String ip_port = port.getText().toString();

				// Checks run in order: empty address, empty port, port not an integer (e.g.
				// "20x1"), then an address InetAddress cannot resolve; the first failure shows its
				// toast and stops.
				if (ip_address != null && !ip_address.equals("")) {
					if (ip_port != null && !ip_port.equals("")) {
						// This Integer shadows the port EditText for the rest of the block.
						Integer port = null;

						try {
							port = Integer.valueOf(ip_port);
						} catch (Exception e) {
							Toast.makeText(m_context, "Invalid Port!",
									Toast.LENGTH_SHORT).show();
							return;
						}

						try {
							// A numeric address is parsed without a lookup; a host name is
							// resolved here on the UI thread.
							InetAddress.getByName(ip_address);
						} catch (UnknownHostException e) {
							Toast.makeText(m_context, "Invalid IP Address!",
									Toast.LENGTH_SHORT).show();
							return;
						}

						// The scan starts before the form is dismissed, so its progress dialog
						// opens on top of the form.
						searchVdrInstances(ip_address, port);
						dialog.dismiss();
					}

					else
						Toast.makeText(m_context, "Port missing",
								Toast.LENGTH_SHORT).show();
				}

				else
					Toast.makeText(m_context, "IP Address missing",
							Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * Asks before deleting; the message is the resource text, spaces, the device name and "?",
	 * parsed as HTML.
	 */
	private void askDeviceDelete(final Device device) {
		AlertDialog.Builder builder = new AlertDialog.Builder(m_context);

		Resources res = m_context.getResources();

		builder.setMessage(
				Html.fromHtml(res.getString(R.string.ask_device_delete)
						+ "      " + device.get_name() + "?"))
				.setCancelable(true)
				.setPositiveButton(R.string.delete,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {

								// The database delete must come before loadFromDatabase, so the
								// reloaded list no longer holds the device.
								m_deviceDb.deleteDevice(device);
								DeviceManager.loadFromDatabase();
								m_deviceList = DeviceManager.get_devices();
								// The existing adapter gets the new list, keeping its
								// refresh-handler registration intact.
								m_deviceListAdapter
										.onDeviceRefresh(m_deviceList);

							}
						})
				.setNegativeButton(R.string.cancel,
						new DialogInterface.OnClickListener() {
							// Cancel does no work; the dialog closes itself on any button press.
							public void onClick(DialogInterface dialog, int id) {
							}
						});
		AlertDialog alert = builder.create();
		alert.show();

	}

}
