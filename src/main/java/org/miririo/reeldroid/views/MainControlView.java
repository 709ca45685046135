/*
 * Drives a device panel: header buttons start a network scan, open a form for adding a host by
 * address and port, or show a dialog listing known devices, while footer labels open the timer,
 * recording and remote activities. The active device and an Svdrp built for it come from
 * DeviceManager and are re-read after each scan, selection or deletion. Scans run in an AsyncTask
 * behind a progress dialog, and the chosen device is reported through the DeviceSelectedListener.
 * onStart and onStop register and unregister this object with DeviceManager. Context menu handling
 * reads the adapter that displayDeviceList creates.
 */
package org.miririo.reeldroid.views;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;

import org.miririo.reeldroid.R;
import org.miririo.reeldroid.RecordActivity;
import org.miririo.reeldroid.ReelDroidApplication;
import org.miririo.reeldroid.RemoteActivity;
import org.miririo.reeldroid.TimerActivity;
import org.miririo.reeldroid.adapter.DeviceListAdapter;
import org.miririo.reeldroid.data.device.Device;
import org.miririo.reeldroid.db.DeviceDatabase;
import org.miririo.reeldroid.network.DeviceManager;
import org.miririo.reeldroid.network.Svdrp;

public class MainControlView implements DeviceManager.OnDeviceChangeListener, DeviceManager.OnDeviceUpdateListener {
	
	/**
	 * Currently active device as reported by DeviceManager; null until one is known. m_svdrp is
	 * rebuilt whenever this changes to a non-null device.
	 */
	protected Device m_device;
	
	private Button m_refreshButton;
	private Button m_addDeviceButton;
	private Button m_overviewButton;

	private TextView m_recordView;
	private TextView m_timerView;
	private TextView m_remoteView;
	private TextView m_headerTitle;

	private AlertDialog.Builder m_deviceFormular;
	
	private ArrayList<Device> m_deviceList;
	private ListView m_deviceListView;

	private View m_deviceFooterViewGroup;
	private View m_deviceListViewGroup;

	private DeviceDatabase m_deviceDb;
	private SharedPreferences m_preferences;
	private Svdrp m_svdrp;
	private Context m_context;
	private ReelDroidApplication m_AppContext;

	private LayoutInflater m_inflater;

	private DeviceListAdapter m_deviceListAdapter;

	private Vibrator m_vib;
	private int s_vibTime = 40;

	private MainDeviceView.DeviceSelectedListener m_deviceSelectedListener;

	private boolean s_useVibFeedback;

	/**
	 * Port from the "port" preference, falling back to 2001 when the text is not an integer (e.g.
	 * "abc"). It is re-read before every scan and before the add form opens, so preference changes
	 * apply without rebuilding this view.
	 */
	private int m_svdrpDefaultPort;

	/**
	 * Fields are assigned before the setup calls because those look up their views inside
	 * m_deviceListViewGroup. The application context must be a ReelDroidApplication or the cast
	 * throws ClassCastException.
	 */
	public MainControlView(Context p_context, View p_deviceListViewGroup, MainDeviceView.DeviceSelectedListener p_DeviceSelectedListener, 
							LayoutInflater p_inflater, Vibrator p_vib) {

		m_context = p_context;
		m_deviceListViewGroup = p_deviceListViewGroup;

		m_deviceSelectedListener = p_DeviceSelectedListener;
		this.m_inflater = p_inflater;
		this.m_vib = p_vib;
		this.m_AppContext = (ReelDroidApplication) p_context.getApplicationContext();
		
		init();
		setUpHeaderView();
		setUpFooterView();
	}

	private void init() {

		m_deviceDb = new DeviceDatabase(m_context);
		m_preferences = PreferenceManager.getDefaultSharedPreferences(m_context);
		// Vibration feedback defaults to on when the preference has never been set.
		this.s_useVibFeedback = m_preferences.getBoolean("vibrator", true); 
		try {
			m_svdrpDefaultPort = Integer.parseInt(m_preferences.getString("port", "2001"));
		}
		catch(NumberFormatException e) {
			m_svdrpDefaultPort = 2001;
		}
		
		// The Svdrp is only created when DeviceManager already holds a device; otherwise it stays
		// null until a scan or list selection supplies one.
		m_device = DeviceManager.get_device();
		if(m_device != null) {
			m_svdrp = new Svdrp(m_device);
		}
	}

	/**
	 * Unregistering here as well covers an instance that is collected without onStop having run.
	 */
	@Override
	protected void finalize() throws Throwable {
		DeviceManager.unregisterOnRefreshHandler(this);
		super.finalize();
	}

	/**
	 * Must be paired with onStop so DeviceManager stops calling this object once the view is
	 * hidden.
	 */
	public void onStart() {
		DeviceManager.registerOnRefreshHandler(this);
	}

	public void onStop() {
		DeviceManager.unregisterOnRefreshHandler(this);
	}


	/**
	 * Each id must exist in the view group: findViewById would return null and the following
	 * setOnClickListener would throw.
	 */
	private void setUpHeaderView() {
		m_headerTitle = (TextView) m_deviceListViewGroup.findViewById(R.id.deviceHeaderText);
		m_refreshButton = (Button) m_deviceListViewGroup.findViewById(R.id.refresh_button);
		m_addDeviceButton = (Button) m_deviceListViewGroup.findViewById(R.id.add_device);
		m_overviewButton = (Button) m_deviceListViewGroup.findViewById(R.id.device_overview);

		m_refreshButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				searchVdrInstances();
			}
		});
		
		m_addDeviceButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				addDeviceForm();
				
			}
		});

		m_overviewButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				displayDeviceList();
			}
		});
	}

	private void setUpFooterView() {
		m_timerView = (TextView) m_deviceListViewGroup.findViewById(R.id.main_timer);
		m_recordView = (TextView) m_deviceListViewGroup.findViewById(R.id.main_recording);
		m_remoteView = (TextView) m_deviceListViewGroup.findViewById(R.id.main_epg);

		m_timerView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent i = new Intent(m_context, TimerActivity.class);
				m_context.startActivity(i);
			}
		});

		m_recordView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent i = new Intent(m_context, RecordActivity.class);
				m_context.startActivity(i);
			}
		});

		m_remoteView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent i = new Intent(m_context, RemoteActivity.class);
				m_context.startActivity(i);
			}
		});
	}
	
	/**
	 * Passing two nulls selects the full network scan branch in the overload below.
	 */
	private void searchVdrInstances() {
		searchVdrInstances(null, null);
	}

	/**
	 *  Searches for vdr instances in the local network
	 */
	private void searchVdrInstances(final String ipAdr, final Integer port) {
		// When the network is down only a toast is shown; no dialog or task starts.
		if (!m_AppContext.checkNetworkConnection()) {
			Toast.makeText(m_context, "Network Down", Toast.LENGTH_SHORT).show();
		} else {

			try {
				m_svdrpDefaultPort = Integer.parseInt(m_preferences.getString("port", "2001"));
			}
			catch(NumberFormatException e) {
				m_svdrpDefaultPort = 2001;
			}

			// Indeterminate progress dialog; onPostExecute dismisses it once the task finishes.
			final ProgressDialog dialog = ProgressDialog.show(m_context, "", "Scanning. Please wait...", true);
			AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>() {

				// Written in doInBackground and read in onPostExecute, which AsyncTask runs after
				// the background work on the UI thread.
				Device device = null;
				boolean singleSearch = false;
				@Override
				protected Boolean doInBackground(Void... params) {

					// A single-host probe runs only when both address and port are given;
					// otherwise every host is scanned on the preference port and the database
					// refreshed.
					if(ipAdr != null && port != null) {
						device = DeviceManager.findHost(ipAdr, port, 2000);
						singleSearch = true;
					}
					else {
						DeviceManager.findVDRHosts(m_svdrpDefaultPort);
						DeviceManager.refreshDatabase();
					}
					// The result is unused: onPostExecute only hands it to super.
					return null;
				}

				@Override
				protected void onPostExecute(final Boolean result) {

					// Any exception from dismiss is swallowed so the result handling below still
					// runs.
					if (dialog.isShowing()) {
						try {
							dialog.dismiss();
						} catch (Exception e) {
						}
					}
					// A failed single probe returns early, so neither the database refresh nor the
					// listener runs. On success the code falls through and reports whatever
					// DeviceManager.get_device() returns, which need not be the host just found.
					if(singleSearch) {
						if(device == null) {
							Toast.makeText(m_context, ipAdr + " nicht gefunden", Toast.LENGTH_LONG).show();
							return;
						}
						DeviceManager.refreshDatabase();
						Toast.makeText(m_context, "Device found!",Toast.LENGTH_LONG).show();
					}
					// After a full scan this also picks up the active device; when none exists the
					// user is told no VDR was found.
					m_device = DeviceManager.get_device();
					if(m_device != null) {

						m_svdrp = new Svdrp(m_device);
						m_deviceSelectedListener.onDeviceSelected(m_device);
					}
					else {
						Toast.makeText(m_context, "Kein VDR gefunden!", Toast.LENGTH_LONG).show();
					}

					super.onPostExecute(result);
				}
			};
			task.execute();
		}
	}

	/**
	 * The port field is prefilled from the preference, e.g. 2001 when unset.
	 */
	protected void addDeviceForm() {
		try {
			m_svdrpDefaultPort = Integer.parseInt(m_preferences.getString("port", "2001"));
		}
		catch(NumberFormatException e) {
			m_svdrpDefaultPort = 2001;
		}
		View messageView = View.inflate(m_context, R.layout.device_form, null);
		final EditText ipEditText = (EditText) messageView.findViewById(R.id.ip_field);
		final EditText portEditText = (EditText) messageView.findViewById(R.id.port_field);
		Button searchButton = (Button) messageView.findViewById(R.id.search_button);

		m_deviceFormular = new AlertDialog.Builder(m_context);
		m_deviceFormular.setTitle(R.string.app_name);
		m_deviceFormular.setView(messageView);
		portEditText.setText(String.valueOf(m_svdrpDefaultPort));
		// The shown dialog is kept so the form's own search button can close it; since that button
		// is not a dialog button, the dialog stays open while validation fails.
		final AlertDialog dialog = m_deviceFormular.show();
		searchButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String ip_address = ipEditText.getText().toString();
				String ip_port = portEditText.getText().toString();
				
				// Checks run in order: empty address, empty port, non-numeric port, unresolvable
				// host. The first failure shows a toast and leaves the form open.
				if(ip_address == null || ip_address.equals("")) {
					Toast.makeText(m_context, "IP Address missing", Toast.LENGTH_SHORT).show();
					return;
				}
				
				if (ip_port == null || ip_port.equals("")) {
					Toast.makeText(m_context, "Port missing", Toast.LENGTH_SHORT).show();
					return;
				}

				Integer port;
				try {
					// Only parse failures are rejected here; the numeric range is not checked.
					port = Integer.valueOf(ip_port);
				}
				catch(Exception e) {
					Toast.makeText(m_context, "Invalid Port!", Toast.LENGTH_SHORT).show();
					return;
				}
				
				try {
					// getByName accepts literal addresses as well as host names; only an
					// UnknownHostException rejects the input.
					InetAddress.getByName(ip_address);
				}
				catch(UnknownHostException e) {
					Toast.makeText(m_context, "Invalid IP Address!", Toast.LENGTH_SHORT).show();
					return;
				}
				// The scan is started before the form is dismissed; its own progress dialog then
				// takes over.
				searchVdrInstances(ip_address, port);
				dialog.dismiss();
			}
		});
	}
	
	/**
	 * Confirming deletes the row, reloads DeviceManager from the database and refreshes the
	 * adapter with m_deviceList, the list captured by the last displayDeviceList call. Cancel does
	 * nothing.
	 */
	private void askDeviceDelete(final Device device) {
		AlertDialog.Builder builder = new AlertDialog.Builder(m_context);
		Resources res = m_context.getResources();
		builder.setMessage(Html.fromHtml(res.getString(R.string.ask_device_delete) + "      " + device.get_name() + "?"))
		.setCancelable(true)
		.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				m_deviceDb.deleteDevice(device);
				DeviceManager.loadFromDatabase();
				MainControlView.this.m_device = DeviceManager.get_device();
				MainControlView.this.m_deviceListAdapter.onDeviceRefresh(m_deviceList);
			}
		}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int id) {
				return;
			}
		});
		AlertDialog alert = builder.create();
		alert.show();	
	}

	/**
	 * With no known devices this falls back to a full network scan instead of showing an empty
	 * dialog.
	 */
	protected void displayDeviceList() {
		
		View messageView = View.inflate(m_context, R.layout.pure_list, null);
		m_deviceList = null;
		m_deviceList = DeviceManager.get_devices();
		if(m_deviceList != null && !m_deviceList.isEmpty()) {
			m_device = DeviceManager.get_device();
			if(m_device != null)
				m_svdrp = new Svdrp(m_device);

			m_deviceListAdapter = new DeviceListAdapter(m_context, m_deviceList);
			m_deviceListView = (ListView) messageView.findViewById(R.id.ListView01);
			m_deviceListView.setAdapter(m_deviceListAdapter);


			AlertDialog.Builder builder = new AlertDialog.Builder(m_context);

			m_deviceListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					Device device = (Device)m_deviceListAdapter.getItem(position);
					// All active flags are cleared before the clicked row is flagged, so exactly
					// one row shows as active. DeviceManager, this view and the listener all
					// receive the same device.
					m_deviceListAdapter.disableAllIsActiveFlags();
					DeviceManager.setActiveDevice(device);
					m_device = device;
					m_svdrp = new Svdrp(m_device);
					
					((Device)m_deviceListAdapter.getItem(position)).set_is_active(true);
					m_deviceListAdapter.notifyDataSetChanged();

					m_deviceSelectedListener.onDeviceSelected(device);
				}
			});

			m_deviceListView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
				
				@Override
				public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
					
					AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
					Device device = (Device) m_deviceListAdapter.getItem(info.position);
					
					menu.setHeaderTitle(device.get_name());
					
					// Group 200 holds both entries; orders 100 and 200 put the power entry first.
					// Its label follows the device's current VDR status, so the action toggles
					// that state.
					if(device.get_vdrStatus())
						menu.add(200,MainControlView.MENU_ITEM_POWER, 100, R.string.poweroff);
					else
						menu.add(200,MainControlView.MENU_ITEM_POWER, 100, R.string.poweron);
					menu.add(200,MainControlView.MENU_ITEM_DELETE, 200, "Delete Device");
				}
			});

			// Keeps the dialog's rows in step with DeviceManager refreshes.
			DeviceManager.registerOnRefreshHandler(m_deviceListAdapter);
			
			messageView.setBackgroundColor(Color.TRANSPARENT);
			builder.setView(messageView);
			builder.setNegativeButton("Ok", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
				}
			});
			
			builder.show();
		}
		else {
			searchVdrInstances();
		}
	}
	
	/**
	 * Item ids shared by the context menu built in displayDeviceList and the dispatch in
	 * onContextItemSelected.
	 */
	private static final int MENU_ITEM_POWER = 1, MENU_ITEM_DELETE = 2;
	
	/**
	 * The caller passes the selected item's id as menuItemIndex; the list position comes from the
	 * item's AdapterContextMenuInfo. Delete only opens the confirmation dialog and then falls into
	 * default, which does nothing more.
	 */
	public void onContextItemSelected(MenuItem item, int menuItemIndex) {
		
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		Device device = (Device) m_deviceListAdapter.getItem(info.position);
		
		switch(menuItemIndex) {
		 case MENU_ITEM_POWER:
			 if(device.get_vdrStatus())
				 DeviceManager.powerOffDevice(device);
			 else
				 DeviceManager.powerOnDevice(device);
			 break;
		 case MENU_ITEM_DELETE:
			 askDeviceDelete(device);
		 default:
			 break;
		}
	}

	/**
	 * This object is registered with DeviceManager but does not react to its device callbacks;
	 * these three bodies are empty.
	 */
	public void OnNewDeviceFound(ArrayList<Device> devices) {
	}

	public void onDeviceRefresh(ArrayList<Device> devices) {
	}

	public void OnPrimaryDeviceChanged(Device device) {
	}

}
