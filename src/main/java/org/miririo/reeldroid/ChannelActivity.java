/*
 * Shows the channel groups stored in a local channel database; tapping a group lists its channels,
 * and each channel can be switched to or opened in the EPG screen. The flag m_channelListStatus
 * records which of the two lists the single ListView holds, and the click, context-menu and back
 * handlers all branch on it. The import task fetches the channel list from the active device over
 * SVDRP in the background, stores it and redraws the group list. Opening a group also starts a
 * background task that fetches the now and next EPG entries and hands them to the channel adapter
 * once both are read.
 */
package org.miririo.reeldroid;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import org.miririo.reeldroid.activities.BaseListActivity;
import org.miririo.reeldroid.adapter.ChannelListAdapter;
import org.miririo.reeldroid.data.channel.Channel;
import org.miririo.reeldroid.data.channel.ChannelData;
import org.miririo.reeldroid.data.epg.Epg;
import org.miririo.reeldroid.data.epg.EpgData;
import org.miririo.reeldroid.db.ChannelDatabase;
import org.miririo.reeldroid.network.DeviceManager;
import org.miririo.reeldroid.network.Svdrp;

public class ChannelActivity extends BaseListActivity {
	private ChannelDatabase m_db;
	private ChannelListAdapter m_channelListAdapter;
	private ProgressDialog m_dialog;
	private View m_throbberView;
	/**
	 * Both task fields are static, so they outlive this activity instance and are checked before a
	 * new import or EPG fetch is started.
	 */
	private static AsyncTask<Void, Void, Boolean> m_importTask;
	private static AsyncTask<Void, Void, Boolean> m_importEpgTask;
	/**
	 * Text form of AsyncTask.Status.RUNNING, which the tasks' status strings are compared with.
	 */
	private static final String ASYNC_TASK_RUNNING = "RUNNING";

	// list
	private boolean m_channelListStatus = false;

	/**
	 * Holds the group names in list order, so a click position maps straight to a group.
	 */
	private ArrayList<String> m_bouqetList = new ArrayList<String>();
	private ArrayList<Channel> m_channelList = new ArrayList<Channel>();

	private Context m_context;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.default_list);
		m_context = this;
		m_db = new ChannelDatabase(m_context);

		m_dialog = new ProgressDialog(m_context);
		m_dialog.setMessage("Loading...");

		// Loading indicator shown only while a channel import runs.
		m_throbberView = findViewById(R.id.itemLoading);
		TextView emptyView = (TextView) findViewById(R.id.isEmpty);
		// An empty list shows this view, and tapping it starts the first channel import.
		emptyView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				importChannelData();
			}
		});

		SetTitle(getString(R.string.bouqet));

		displayBouqetList();
		registerForContextMenu(getListView());
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// The position is read from whichever list is on screen: group names in group mode,
		// Channel objects in channel mode.
		if (m_channelListStatus == false) {
			displayChannelList(m_bouqetList.get(position));
		} else {
			Integer chnum = m_channelList.get(position).get_channel();
			SetChannel(chnum);
		}
		super.onListItemClick(l, v, position, id);
	}

	@Override
	public void onBackPressed() {
		// In channel mode Back returns to the group list instead of leaving the activity.
		if (m_channelListStatus == true) {
			m_channelListStatus = false;
			displayBouqetList();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		menu.setGroupVisible(R.id.channelgroup, true);
		return true;
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
				.getMenuInfo();
		int menuItemIndex = item.getItemId();
		if (m_channelListStatus == true) {
			Channel channel = (Channel) getListAdapter().getItem(info.position);
			// The ids 1 and 2 match the items added in onCreateContextMenu: 1 switches to the
			// channel, 2 opens EpgActivity with its number and name.
			switch (menuItemIndex) {
			case 1:
				SetChannel(channel.get_channel());
				break;
			case 2:
				Intent intent = new Intent().setClass(getApplicationContext(),
						EpgActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra("EPG_CHNUM", channel.get_channel());
				intent.putExtra("EPG_CHNAME", channel.get_channelName());
				startActivity(intent);
				break;
			}
		}
		return super.onContextItemSelected(item);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		// The group list gets no context menu; only channel rows do.
		if (m_channelListStatus == true) {
			super.onCreateContextMenu(menu, v, menuInfo);
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
			Channel channel = (Channel) getListAdapter().getItem(info.position);
			menu.setHeaderTitle(channel.get_channelName());
			menu.add(200, 1, 100, "Umschalten");
			menu.add(200, 2, 200, "EPG");
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean r = false;
		switch (item.getItemId()) {
		case R.id.menu_import:
			importChannelData();
			r = true;
			break;
		default:
			r = super.onOptionsItemSelected(item);
			break;
		}
		return r;
	}

	private void displayBouqetList() {
		m_channelListStatus = false;
		m_bouqetList = m_db.getBouqet();
		// The empty view is shown exactly when the database holds no groups, which lets the user
		// start an import.
		if (m_bouqetList.isEmpty()) {
			findViewById(R.id.isEmpty).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.isEmpty).setVisibility(View.GONE);
		}
		setListAdapter(new ArrayAdapter<String>(this, R.layout.list_item,
				m_bouqetList));
		SetTitle(getString(R.string.bouqet));
	}

	private void displayChannelList(String bouqet) {
		m_channelListStatus = true;
		// The adapter is rebuilt from the database on every group tap, then EPG data is requested
		// for it.
		m_channelList = m_db.getChannels(bouqet);
		SetTitle("'" + bouqet + "'");
		m_channelListAdapter = new ChannelListAdapter(getApplicationContext(), m_channelList);
		setListAdapter(m_channelListAdapter);
		enrichChannelsWithEpgData();
	}

	private void importChannelData() {
		if (m_importTask == null
				|| m_importTask.getStatus().toString() != ASYNC_TASK_RUNNING) {
			// Stored channels of the active device are deleted first, only when a new import
			// starts.
			m_db.deleteChannels(DeviceManager.getActiveDeviceIP());
			m_importTask = new AsyncTask<Void, Void, Boolean>() {
				Long cCount;

				@Override
				protected Boolean doInBackground(Void... arg0) {
					// Sends "LSTC :groups" to the device and parses the reply into channels,
					// counting them before they are inserted.
					Svdrp svdrp = new Svdrp(DeviceManager.get_device());
					String ret = svdrp.sendCmd("LSTC :groups");
					ChannelData cdata = new ChannelData(ret);

					cCount = (long) cdata.getChannelData().size();

					m_db.insertChannel(cdata.getChannelData());
					m_bouqetList = m_db.getBouqet();
					return true;
				}

				protected void onPreExecute() {
					m_throbberView.setVisibility(View.VISIBLE);
					super.onPreExecute();
				}

				// Runs on the UI thread after the insert: hides the indicator, shows the count as
				// a toast and reloads the group list from the database.
				protected void onPostExecute(Boolean result) {
					m_throbberView.setVisibility(View.GONE);
					displayChannelCount(cCount);
					displayBouqetList();
				}
			}.execute();
		}
	}

	// collects the EPG entries currently running
	final Svdrp.SvdrpHandler svdrpEpgNowHandler = new Svdrp.SvdrpHandler() {
		// Created fresh in startOfData, so each response starts with an empty collector before
		// lines arrive.
		EpgData edata;
		@Override
		public void readLine(String line) {
			edata.readLine(line);
		}
		@Override
		public void startOfData() {
			edata = new EpgData();
		}
		@Override
		public void endOfData() {
			// Publishes the parsed list for onPostExecute of the EPG task to read.
			m_epgNow = edata.getData();
		}

		@Override
		public void onError(Exception e) {
		}
	};

	// collects the EPG entries following the current ones
	final Svdrp.SvdrpHandler svdrpEpgNextHandler = new Svdrp.SvdrpHandler() {
		EpgData edata;
		@Override
		public void readLine(String line) {
			edata.readLine(line);
		}
		@Override
		public void startOfData() {
			edata = new EpgData();
		}
		@Override
		public void endOfData() {
			// Same cycle as the now handler, but the result goes to m_epgNext.
			m_epgNext = edata.getData();
		}

		@Override
		public void onError(Exception e) {
		}
	};

	protected ArrayList<Epg> m_epgNow;
	protected ArrayList<Epg> m_epgNext;

	private void enrichChannelsWithEpgData() {
		// A new EPG fetch starts only when the status checks show neither the import task nor a
		// previous EPG task as running.
		if ((m_importTask == null || m_importTask.getStatus().toString() != ASYNC_TASK_RUNNING)
				&& (m_importEpgTask == null || m_importEpgTask.getStatus().toString() != ASYNC_TASK_RUNNING)) {
			m_importEpgTask = new AsyncTask<Void, Void, Boolean>() {
				@Override
				protected Boolean doInBackground(Void... arg0) {
					Svdrp svdrp = new Svdrp(DeviceManager.get_device());
					try {
						// The two commands run one after the other on the same connection object;
						// an exception in either ends the task with false.
						svdrp.sendPlainCmd("LSTE now", svdrpEpgNowHandler);
						svdrp.sendPlainCmd("LSTE next", svdrpEpgNextHandler);
					} catch (Exception e) {
						return false;
					}
					return true;
				}

				protected void onPreExecute() {
					m_dialog.show();
					super.onPreExecute();
				}
				protected void onPostExecute(Boolean result) {
					m_dialog.dismiss();
					// Passes the lists gathered by the two handlers to the current channel
					// adapter.
					enrichListViewsWithEpgData();
				}
			}.execute();
		}
	}

	private void enrichListViewsWithEpgData() {
		m_channelListAdapter.addEpgNowData(m_epgNow);
		m_channelListAdapter.addEpgNextData(m_epgNext);
	}

	private void refreshList() {
		m_channelListAdapter.notifyDataSetChanged();
	}

	/**
	 * Toast text reads "Kanaele importiert: " followed by the count, e.g. "Kanaele importiert:
	 * 120".
	 */
	private void displayChannelCount(Long count) {
		Toast.makeText(this, "Kanaele importiert: " + count, Toast.LENGTH_LONG)
				.show();
	}

}
