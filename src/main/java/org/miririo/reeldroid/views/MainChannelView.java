/*
 * Drives a channel list screen: it reads bouquets and their channels from a local ChannelDatabase,
 * shows one bouquet at a time in a ListView with header buttons and previous/next footer labels,
 * and decorates the rows with now/next EPG data fetched over SVDRP in a background task.
 * Construction runs init, which wires the header and footer, loads bouquets through
 * setUpChannelList and shows the first one through displayChannelList. Every later bouquet change
 * goes through displayChannelList, which rebuilds the adapter and starts the EPG refresh. A
 * channel import deletes the active device's stored channels, reloads them with an SVDRP command
 * off the UI thread and then repeats the setup and display steps, while row taps and context menu
 * choices go to an optional OnChannelSelected listener or become SVDRP commands, timer requests or
 * a stream intent.
 */
package org.miririo.reeldroid.views;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.text.Html;
import android.util.Log;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import org.miririo.reeldroid.R;
import org.miririo.reeldroid.ReelDroid;
import org.miririo.reeldroid.adapter.ChannelListAdapter;
import org.miririo.reeldroid.data.channel.Channel;
import org.miririo.reeldroid.data.channel.ChannelData;
import org.miririo.reeldroid.data.epg.Epg;
import org.miririo.reeldroid.data.epg.EpgData;
import org.miririo.reeldroid.data.timer.TimerTools;
import org.miririo.reeldroid.db.ChannelDatabase;
import org.miririo.reeldroid.network.DeviceManager;
import org.miririo.reeldroid.network.Svdrp;

public class MainChannelView {

	/**
	 * Callback for the hosting screen; only the three-argument constructor sets it, and without it
	 * row taps and the EPG menu entry do nothing.
	 */
	public interface OnChannelSelected {
		void onChannelSelected(Channel channel);

		/** After a channel import, so that views holding the old channels are built anew. */
		void onChannelsImported();
	}

	/**
	 * Item ids for the context menu built in displayChannelList and dispatched in
	 * onContextItemSelected; the menu shows SWITCH, EPG, RECORD, RECORD_NEXT and STREAM in that
	 * order through sort values 100 to 500.
	 */
	private static final int MENU_ITEM_EPG = 2;
	private static final int MENU_ITEM_RECORD = 3;
	private static final int MENU_ITEM_RECORD_NEXT = 4;
	private static final int MENU_ITEM_STREAM = 5;
	private static final int MENU_ITEM_DELC = 6;
	private static final int MENU_ITEM_SWITCH = 1;

	/**
	 * Compared with the text of AsyncTask.getStatus() before starting an EPG fetch or an import.
	 */
	private static final String ASYNC_TASK_RUNNING = "RUNNING";
	private OnChannelSelected m_onChannelSelected;
	private View m_channelListViewGroup;
	private ChannelDatabase m_channelDb;
	private ArrayList<String> m_bouqetList;
	private View m_throbberView;
	private Context m_context;
	/**
	 * Shared "Loading..." dialog, shown only while a channel import runs.
	 */
	private ProgressDialog m_dialog;
	private ArrayList<Channel> m_channelList;
	private Channel m_channel;
	private ListView m_channelListView;
	private AsyncTask<Void, Void, Boolean> m_importTask;
	/**
	 * Set false by setUpChannelList and true by displayChannelList; the row click handler reads it
	 * to treat a position as a bouquet or as a channel.
	 */
	private boolean m_channelListStatus;
	/**
	 * Name and index of the shown bouquet within m_bouqetList; the footer labels and the bouquet
	 * dialog keep both in step, and the index bounds the previous/next moves.
	 */
	private String m_activeBouqet = "";
	private int m_activeBouqetCount = 0;
	/**
	 * Now and next EPG results filled by the SVDRP fetch; both are replaced with empty objects
	 * before each new fetch.
	 */
	protected EpgData m_epgNow;
	protected EpgData m_epgNext;
	/**
	 * Seconds since the epoch at which the last EPG fetch finished; zero makes the next
	 * enrichChannelsWithEpgData call fetch again.
	 */
	protected long m_epgImportTime = 0;
	private AsyncTask<Void, Void, Boolean> m_importEpgTask;
	private ChannelListAdapter m_channelListAdapter;
	/**
	 * Built from every stored channel, not just the shown bouquet, and rebuilt after each import.
	 */
	private TimerTools m_timerTools;
	private SharedPreferences m_preferences;
	private TextView m_headerTitle;
	private Button m_bouqetButton;
	private Button m_refreshButton;
	private Button m_importButton;
	private TextView m_previousBouqet;
	private TextView m_nextBouqet;

	public MainChannelView(Context context, View channelListViewGroup) {
		m_context = context;
		m_channelListViewGroup = channelListViewGroup;
		init();
	}

	public MainChannelView(Context context, View channelListViewGroup,
			OnChannelSelected channelSelectListener) {
		m_context = context;
		m_channelListViewGroup = channelListViewGroup;
		m_onChannelSelected = channelSelectListener;
		init();
	}

	/**
	 * Order matters: the header and footer views must be found before displayChannelList writes to
	 * the title and footer labels, and setUpChannelList must choose m_activeBouqet first. With no
	 * bouquets, displayChannelList still runs with the empty name and the isEmpty view stays
	 * visible.
	 */
	private void init() {
		m_channelDb = new ChannelDatabase(m_context);
		m_dialog = new ProgressDialog(m_context);
		m_dialog.setMessage("Loading...");

		m_bouqetList = new ArrayList<String>();
		m_throbberView = m_channelListViewGroup.findViewById(R.id.itemLoading);
		m_timerTools = new TimerTools(m_context, m_channelDb.getChannels());
		m_preferences = PreferenceManager.getDefaultSharedPreferences(m_context);

		setUpHeaderView();
		setUpFooterView();
		m_epgNow = new EpgData();
		m_epgNext = new EpgData();

		TextView emptyView = (TextView) m_channelListViewGroup
				.findViewById(R.id.isEmpty);
		// Tapping the empty-list hint starts an import at once, without the confirmation that the
		// import button asks for.
		emptyView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				importChannelData();
			}
		});
		setUpChannelList();
		displayChannelList(m_activeBouqet);
		m_headerTitle.setText(m_activeBouqet);
	}

	private void setUpHeaderView() {
		m_headerTitle = (TextView) m_channelListViewGroup
				.findViewById(R.id.channelHeaderText);

		m_bouqetButton = (Button) m_channelListViewGroup
				.findViewById(R.id.bouqet_button);
		m_refreshButton = (Button) m_channelListViewGroup
				.findViewById(R.id.refresh_button);
		m_importButton = (Button) m_channelListViewGroup
				.findViewById(R.id.import_button);

		m_bouqetButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				displayBouqetList();

			}
		});
		m_importButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				askImportChannelData();

			}
		});

		// Zeroing the import time defeats the one-minute cache in enrichChannelsWithEpgData, so a
		// new fetch starts unless no channels are shown.
		m_refreshButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				m_epgImportTime = 0;
				if (m_channelList != null && !m_channelList.isEmpty()) {
					enrichChannelsWithEpgData();
				}
			}
		});
	}

	private void setUpFooterView() {
		m_previousBouqet = (TextView) m_channelListViewGroup
				.findViewById(R.id.previous_bouqet);
		m_nextBouqet = (TextView) m_channelListViewGroup
				.findViewById(R.id.next_bouqet);
		m_previousBouqet.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				displayPreviousBouqet();
			}
		});
		m_nextBouqet.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				displayNextBouqet();

			}
		});
	}

	/**
	 * Steps one bouquet back and does nothing at the first bouquet or with none; example: at index
	 * 2 of A, B, C it moves to index 1, B.
	 */
	protected void displayPreviousBouqet() {
		if (m_bouqetList != null && !m_bouqetList.isEmpty()
				&& m_activeBouqetCount > 0) {
			m_activeBouqetCount--;
			m_activeBouqet = m_bouqetList.get(m_activeBouqetCount);
			displayChannelList(m_activeBouqet);
		}
	}

	/**
	 * Steps forward while index + 1 is below the size; with three bouquets index 2 is the last one
	 * reachable.
	 */
	protected void displayNextBouqet() {
		if (m_bouqetList != null && !m_bouqetList.isEmpty()
				&& m_activeBouqetCount + 1 < m_bouqetList.size()) {
			m_activeBouqetCount++;
			m_activeBouqet = m_bouqetList.get(m_activeBouqetCount);
			displayChannelList(m_activeBouqet);
		}
	}

	/**
	 * Lists every bouquet in a dialog; picking one sets both index and name to that position, so
	 * the footer moves continue from there.
	 */
	protected void displayBouqetList() {
		View messageView = View.inflate(m_context,
				R.layout.pure_list, null);
		AlertDialog.Builder builder = new AlertDialog.Builder(m_context);
		ArrayAdapter<String> bouqetAdapter = new ArrayAdapter<String>(m_context,
				R.layout.list_item, m_bouqetList);
		builder.setAdapter(bouqetAdapter, new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int position) {
						m_activeBouqetCount = position;
						m_activeBouqet = m_bouqetList.get(position);
						displayChannelList(m_activeBouqet);
					}
				});
		builder.setTitle(R.string.bouqet);
		messageView.setBackgroundColor(Color.TRANSPARENT);
		builder.setView(messageView);
		builder.show();

	}

	/**
	 * Reloads bouquets and resets the selection to the first one, showing the empty hint when
	 * there are none; in that case m_activeBouqet keeps its earlier value. It also replaces the
	 * ChannelDatabase made in init.
	 */
	private void setUpChannelList() {
		m_channelListView = (ListView) m_channelListViewGroup
				.findViewById(R.id.channel_list);
		m_channelListStatus = false;
		m_channelDb = new ChannelDatabase(m_context);
		m_bouqetList = m_channelDb.getBouqet();
		if (m_bouqetList.isEmpty()) {
			m_channelListViewGroup.findViewById(R.id.isEmpty).setVisibility(
					View.VISIBLE);
		} else {
			m_activeBouqet = m_bouqetList.get(0);
			m_activeBouqetCount = 0;
			m_channelListViewGroup.findViewById(R.id.isEmpty).setVisibility(
					View.GONE);
		}
	}

	/**
	 * Reads the bouquet's channels and updates header and footer; only when channels exist does it
	 * build a new adapter, attach the click and context menu listeners and start EPG enrichment,
	 * so an empty bouquet leaves the previous adapter in place.
	 */
	private void displayChannelList(final String bouqet) {
		m_channelListStatus = true;
		m_channelList = m_channelDb.getChannels(bouqet);
		m_headerTitle.setText(bouqet);

		// Footer auf letze Bouqetposition setzen
		if (m_bouqetList != null && !m_bouqetList.isEmpty()) {
			// Footer labels show the neighbouring names; example: index 0 of A, B, C shows B as
			// next and an empty previous label, index 2 shows B as previous and an empty next.
			if (m_activeBouqetCount < m_bouqetList.size() - 1) {
				m_nextBouqet.setText(m_bouqetList.get(m_activeBouqetCount + 1));
			} else {
				m_nextBouqet.setText("");
			}
			if (m_activeBouqetCount > 0) {
				m_previousBouqet
						.setText(m_bouqetList.get(m_activeBouqetCount - 1));
			} else {
				m_previousBouqet.setText("");
			}
		}

		if (!m_channelList.isEmpty()) {
			m_channelListViewGroup.findViewById(R.id.isEmpty).setVisibility(
					View.GONE);
			m_channelListAdapter = new ChannelListAdapter(m_context,
					m_channelList);
			m_channelListView.setAdapter(m_channelListAdapter);
			m_channelListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						// When the flag is false the position indexes m_bouqetList; otherwise the
						// channel is handed to the listener and the app switches to the EPG
						// screen.
						if (!m_channelListStatus) {
							displayChannelList(m_bouqetList.get(position));
						} else {
							if (m_onChannelSelected != null) {
								m_onChannelSelected.onChannelSelected(m_channelList.get(position));
								ReelDroid.setCurrentScreen(ReelDroid.SCREEN_EPG);
							}
						}
					}
				});
			m_channelListView
					.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
						@Override
				public void onCreateContextMenu(
						ContextMenu menu, 
						View v, 
						ContextMenu.ContextMenuInfo menuInfo) {
						// The header uses the adapter item at the long-pressed position;
						// onContextItemSelected later reads the same position from the item's menu
						// info.
						AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
						Channel channel = (Channel)m_channelListAdapter.getItem(info.position);
						menu.setHeaderTitle(channel.get_channelName());
						menu.add(200, MENU_ITEM_SWITCH, 100, "Umschalten");
						menu.add(200, MENU_ITEM_EPG, 200, "EPG");
						menu.add(200, MENU_ITEM_RECORD, 300, "Aufnehmen");
						menu.add(200, MENU_ITEM_RECORD_NEXT, 400, "nächste Sendung aufnehmen");
						menu.add(200, MENU_ITEM_STREAM, 500, "Stream");
				}});
			// Runs on every bouquet display; within a minute of the last fetch the stored now/next
			// data is reused instead of asking the device again.
			enrichChannelsWithEpgData();
		}
	}

	/**
	 * Stored data is reused only when both now and next results are non-empty and the last fetch
	 * finished under 60 seconds ago; example: fetched at 1000 s, a call at 1059 s reuses it, one
	 * at 1060 s fetches. Otherwise both holders are replaced and the two LSTE commands run in the
	 * background with the loading view shown.
	 */
	private void enrichChannelsWithEpgData() {
		if (m_importEpgTask == null
				|| m_importEpgTask.getStatus().toString() != ASYNC_TASK_RUNNING) {
			if (m_epgNow != null 
					&& !m_epgNow.getData().isEmpty()
					&& m_epgNext != null 
					&& !m_epgNext.getData().isEmpty()) {
				// if time difference is smaller than 1
				// minute use the stored data
				long actTime = System.currentTimeMillis() / 1000;
				if (actTime - m_epgImportTime < 60) {
					enrichListViewsWithEpgData();
					return;
				}
			}
			m_epgNow = new EpgData();
			m_epgNext = new EpgData();
			m_importEpgTask = new AsyncTask<Void, Void, Boolean>() {
				@Override
				protected Boolean doInBackground(Void... params) {
					Svdrp svdrp = new Svdrp(DeviceManager.get_device());
					try {
						// Replies are written into the holder objects; if either command throws
						// the task returns false, but onPostExecute applies whatever arrived
						// whatever the result.
						svdrp.sendPlainCmd("LSTE now", m_epgNow);
						svdrp.sendPlainCmd("LSTE next", m_epgNext);
					} catch (Exception e) {
						e.printStackTrace();
						Log.e("getNowNextEpgData", e.getStackTrace().toString());
						return false;
					}
					return true;
				}

				@Override
				protected void onPreExecute() {
					m_throbberView.setVisibility(View.VISIBLE);
					super.onPreExecute();
				}

				@Override
				protected void onPostExecute(Boolean resultat) {
					m_throbberView.setVisibility(View.GONE);
					// The time is stored even after a failure; the cache check then still needs
					// non-empty data before reusing it.
					m_epgImportTime = System.currentTimeMillis() / 1000;
					enrichListViewsWithEpgData();
				}
			}.execute();
		}
	}

	/**
	 * Needs m_channelListAdapter, which exists only after a bouquet with channels has been shown.
	 */
	private void enrichListViewsWithEpgData() {
		m_channelListAdapter.addEpgNowData(m_epgNow.getData());
		m_channelListAdapter.addEpgNextData(m_epgNext.getData());
		m_channelListAdapter.notifyDataSetChanged();
	}

	/**
	 * Deletes the active device's stored channels on the UI thread before the background fetch;
	 * the LSTC :groups reply fills a ChannelData whose entries are inserted and then reread as
	 * bouquets.
	 */
	private void importChannelData() {
		if (m_importTask == null
				|| m_importTask.getStatus().toString() != ASYNC_TASK_RUNNING) {
			m_channelDb.deleteChannels(DeviceManager.getActiveDeviceIP());
			m_importTask = new AsyncTask<Void, Void, Boolean>() {
				// Number of channels read, kept on the task so onPostExecute can report it.
				Long cCount;

				@Override
				protected Boolean doInBackground(Void... params) {
					ChannelData cdata = new ChannelData();
					Svdrp svdrp = new Svdrp(DeviceManager.get_device());
					svdrp.sendPlainCmd("LSTC :groups", cdata);
					cCount = (long) cdata.getChannelData().size();
					m_channelDb.insertChannel(cdata.getChannelData());
					m_bouqetList = m_channelDb.getBouqet();
					return true;
				}

				@Override
				protected void onPreExecute() {
					m_dialog.show();
					super.onPreExecute();
				}

				@Override
				protected void onPostExecute(Boolean resultat) {
					try {
						// Any exception from dismissing the dialog is ignored so the steps after
						// it still run.
						m_dialog.dismiss();
					} catch (Exception e) {
					}
					displayChannelCount(cCount);
					// Timers are made for the channels just imported.
					m_timerTools = new TimerTools(m_context, m_channelDb.getChannels());
					if (m_onChannelSelected != null) {
						m_onChannelSelected.onChannelsImported();
					}
					setUpChannelList();
					displayChannelList(m_activeBouqet);
				}
			}.execute();
		}
	}

	private void displayChannelCount(Long cCount) {
		Toast.makeText(m_context, "Kanaele importiert: " + cCount,
				Toast.LENGTH_LONG).show();
	}

	/**
	 * Asks before re-importing, since an import first deletes the stored channels; cancel does
	 * nothing.
	 */
	protected void askImportChannelData() {
		AlertDialog.Builder builder = new AlertDialog.Builder(m_context);
		builder.setMessage(Html.fromHtml("Kanaele erneut importieren?"))
				.setCancelable(true)
				.setPositiveButton("Ok",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int id) {
								importChannelData();
							}
						})
				.setNegativeButton(R.string.cancel,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int id) {
							}
						});
		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Sends CHAN with the channel number and expects no reply; the toast appears before the
	 * command is sent.
	 */
	public final void setChannel(Integer chnum) {
		Svdrp svdrp = new Svdrp(DeviceManager.get_device());
		Toast.makeText(m_context, "Switch to channel: " + chnum, Toast.LENGTH_SHORT).show();
		svdrp.sendCmdNoReturn("CHAN " + chnum.toString());
	}

	/**
	 * Handles context menu selections
	 */
	public void onContextItemSelected(MenuItem item, int menuItemIndex) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
				.getMenuInfo();
		Channel channel = (Channel) m_channelListAdapter.getItem(info.position);

		switch (menuItemIndex) {
		case MENU_ITEM_SWITCH:
			this.setChannel(channel.get_channel());
			break;
		case MENU_ITEM_EPG:
			if (m_onChannelSelected != null) {
				m_onChannelSelected.onChannelSelected(channel);
			}
			break;
		case MENU_ITEM_RECORD:
			Epg epgRec = ((ChannelListView)m_channelListAdapter.getView(info.position, null, null)).getEpgNow();
			m_timerTools.askTimerAdd(epgRec);
			break;
		case MENU_ITEM_RECORD_NEXT:
			Epg epgRecNext = ((ChannelListView)m_channelListAdapter.getView(info.position, null, null)).getEpgNext();
			m_timerTools.askTimerAdd(epgRecNext);
			break;
		case MENU_ITEM_STREAM:	
			// Default is PES. Set it in Preferences
			String streamType = m_preferences.getString("streamtype", "PES");
			int streamPort = 3000;
			try {
				// A port preference that is not a number leaves the default 3000.
				streamPort = Integer.valueOf(m_preferences.getString("streamport", "3000"));	
			} catch (Exception e) {}
			
			Intent intent = new Intent(Intent.ACTION_VIEW);
			Uri uri = Uri.parse("http://"+DeviceManager.getActiveDeviceIP()+":"+streamPort+"/"+streamType+"/"+channel.get_channel());
			intent.setDataAndType(uri, "video/*");
			m_context.startActivity(intent);
			break;
		case MENU_ITEM_DELC:
			break;

		}
	}

	@Override
	protected void finalize() throws Throwable {
		if (m_importEpgTask != null
				&& m_importEpgTask.getStatus().toString() == ASYNC_TASK_RUNNING) {
			m_importEpgTask.cancel(true);
		}
		super.finalize();
	}

}
