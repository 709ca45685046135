package org.miririo.reeldroid.views;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;

import org.miririo.reeldroid.R;
import org.miririo.reeldroid.adapter.EpgListAdapter;
import org.miririo.reeldroid.data.channel.Channel;
import org.miririo.reeldroid.data.channel.ChannelIndex;
import org.miririo.reeldroid.data.epg.Epg;
import org.miririo.reeldroid.data.epg.EpgData;
import org.miririo.reeldroid.data.timer.TimerTools;
import org.miririo.reeldroid.db.ChannelDatabase;
import org.miririo.reeldroid.network.DeviceManager;
import org.miririo.reeldroid.network.Svdrp;

public class MainEpgView {

	private TextView			m_headerTitle;
	private Button				m_refreshButton;
	private EpgData				m_epgData;
	public final static String	ASYNC_TASK_RUNNING	= "RUNNING";
	private Context				m_context;
	private Button				m_dateSelectorButton;
	private DatePickerDialog.OnDateSetListener	m_DateSetListener;
	private int					m_channelNum		= 1;
	private ListView			m_epgListView;
	private Channel				m_previousChannel;
	private TextView			m_prevChannelView;
	private Channel				m_nextChannel;
	private TextView			m_nextChannelView;
	private ArrayList<Channel>	m_channels;
	private EpgListAdapter		m_epgListAdapter;
	private View				m_throbberView;
	private View				m_epgListViewGroup;
	private ChannelDatabase		m_channelDb;
	private int					m_activeChannelCount;
	private Channel				m_channel;
	private AsyncTask<Void, Void, Boolean>	m_importEpgTask;
	private TimerTools			m_timerTools;
	private OnChannelSelected	m_onChannelSelected;

	public MainEpgView(Context context, View epgListViewGroup) {
		m_context = context;
		m_epgListViewGroup = epgListViewGroup;
		init();
	}

	public MainEpgView(Context context, View epgListViewGroup, Channel channel) {
		m_context = context;
		m_epgListViewGroup = epgListViewGroup;
		m_channel = channel;
		// Must precede init(), because the footer and the first fetch both read m_channelNum;
		// without a channel it stays 1.
		m_channelNum = m_channel.get_channel();
		init();
	}

	public MainEpgView(Context context, View epgListViewGroup, OnChannelSelected onChannelSelected) {
		m_context = context;
		m_epgListViewGroup = epgListViewGroup;
		m_onChannelSelected = onChannelSelected;
		init();
	}

	private void init() {

		m_channelDb = new ChannelDatabase(m_context);
		m_channels = m_channelDb.getChannels();
		// Channels are loaded once here; after a channel import ReelDroid builds the view anew.
		m_timerTools = new TimerTools(m_context, m_channels);

		// Views have to be looked up before importEpgData(), whose callbacks use m_throbberView
		// and m_epgListView.
		setUpHeaderView();
		setUpFooterView();
		setUpViews();
		importEpgData();

		// fill in data
		if (m_channel != null) {
			m_headerTitle.setText(m_channel.get_channelName());
		}

	}

	public void setChannel(Channel channel) {
		m_channel = channel;
		m_channelNum = m_channel.get_channel();
		setUpFooterView();
		importEpgData();
	}

	private void setUpHeaderView() {
		// set up views
		m_headerTitle = (TextView) m_epgListViewGroup.findViewById(R.id.HeaderText);
		m_refreshButton = (Button) m_epgListViewGroup.findViewById(R.id.refresh_epg);
		m_dateSelectorButton = (Button) m_epgListViewGroup.findViewById(R.id.epg_date_select);

		m_DateSetListener = new DatePickerDialog.OnDateSetListener() {
			@Override
			public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
				// Clamped to the last adapter position so a date past the loaded range scrolls to
				// the final entry; with an empty list idx becomes -1. Before the first fetch ends
				// there is no adapter, and the selection does nothing.
				int idx = m_epgData.getDayIndex(year, monthOfYear, dayOfMonth);
				if (m_epgListAdapter != null && idx > m_epgListAdapter.getCount() - 1) idx = m_epgListAdapter.getCount() - 1;
				m_epgListView.setSelection(idx);
			}
		};

		// listeners
		m_refreshButton.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				importEpgData();
			}

		});

		m_dateSelectorButton.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Jumps to position 10 before the picker opens, independent of the date later
				// chosen.
				MainEpgView.this.m_epgListView.setSelection(10);

				// Process to get Current Date
				final Calendar c = Calendar.getInstance();
				int mYear = c.get(Calendar.YEAR);
				// Calendar.MONTH is 0-based, matching what DatePickerDialog expects and what
				// onDateSet hands back as monthOfYear.
				int mMonth = c.get(Calendar.MONTH);
				int mDay = c.get(Calendar.DAY_OF_MONTH);
				DatePickerDialog dp = new DatePickerDialog(m_context, m_DateSetListener, mYear, mMonth, mDay);
				dp.show();
			}
		});
	}

	/**
	 * Sets up the footer with the previous and next channel and the listeners
	 * to step through the channels.
	 */
	private void setUpFooterView() {
		m_prevChannelView = (TextView) m_epgListViewGroup.findViewById(R.id.previous_channel);
		m_nextChannelView = (TextView) m_epgListViewGroup.findViewById(R.id.next_channel);

		m_prevChannelView.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				displayPreviousChannel();
			}
		});

		m_nextChannelView.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				displayNextChannel();
			}
		});

		if (m_channels != null && m_channels.size() != 0) {
			// Neighbours come from the database, not from m_channels; either may be null at the
			// ends of the list.
			m_previousChannel = m_channelDb.getPreviousChannel(m_channelNum);
			m_nextChannel = m_channelDb.getNextChannel(m_channelNum);

			if (m_previousChannel != null) {
				m_prevChannelView.setText(m_previousChannel.get_channelName());
			}

			if (m_nextChannel != null) {
				m_nextChannelView.setText(m_nextChannel.get_channelName());
			}
		}
	}

	protected void displayNextChannel() {
		// Channel number 0 is treated like no next channel, so stepping stops there.
		if (m_nextChannel != null && m_nextChannel.get_channel() != 0) {
			m_channelNum = m_nextChannel.get_channel();
			m_previousChannel = m_channelDb.getPreviousChannel(m_channelNum);
			m_nextChannel = m_channelDb.getNextChannel(m_channelNum);

			if (m_previousChannel != null) {
				m_prevChannelView.setText(m_previousChannel.get_channelName());
			}

			if (m_nextChannel != null) {
				m_nextChannelView.setText(m_nextChannel.get_channelName());
			}
			// The neighbour labels update at once, while the list and header change only when the
			// fetch finishes.
			importEpgData();
		}
	}

	protected void displayPreviousChannel() {
		// Channel number 0 is treated like no previous channel, so stepping stops there.
		if (m_previousChannel != null && m_previousChannel.get_channel() != 0) {
			m_channelNum = m_previousChannel.get_channel();
			m_previousChannel = m_channelDb.getPreviousChannel(m_channelNum);
			m_nextChannel = m_channelDb.getNextChannel(m_channelNum);

			// The labels are blanked when no neighbour with a positive number exists.
			if (m_previousChannel != null && m_previousChannel.get_channel() > 0) {
				m_prevChannelView.setText(m_previousChannel.get_channelName());
			} else {
				m_prevChannelView.setText("");
			}

			if (m_nextChannel != null && m_nextChannel.get_channel() > 0) {
				m_nextChannelView.setText(m_nextChannel.get_channelName());
			} else {
				m_nextChannelView.setText("");
			}
			importEpgData();
		}
	}

	/**
	 * Sets up the list view and its context menu.
	 */
	private void setUpViews() {
		m_epgListView = (ListView) m_epgListViewGroup.findViewById(R.id.epg_list);
		m_throbberView = m_epgListViewGroup.findViewById(R.id.itemLoading);

		m_epgListView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
			@Override
			public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
				AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
				Epg epg = (Epg) m_epgListAdapter.getItem(info.position);
				menu.setHeaderTitle(epg.get_title());
				// Both items share group 200; MENU_ITEM_DETAIL and MENU_ITEM_RECORD are the ids
				// onContextItemSelected switches on.
				menu.add(200, MENU_ITEM_DETAIL, 100, "Details");
				menu.add(200, MENU_ITEM_RECORD, 200, "Aufnehmen");
			}
		});
	}

	private static final int	MENU_ITEM_DETAIL	= 1;
	private static final int	MENU_ITEM_RECORD	= 2;

	protected void displayEpgDetail(Epg epg) {
		if (epg != null) {
			final View messageView = View.inflate(m_context, R.layout.epg_detail, null);
			AlertDialog.Builder builder = new AlertDialog.Builder(m_context);

			((TextView) messageView.findViewById(R.id.epg_channel)).setText(epg.get_channelName());
			((TextView) messageView.findViewById(R.id.epg_time)).setText(epg.get_shortStartTime() + " - " + epg.get_shortEndTime() + "  (" + epg.get_durationInMin() + " min)");
			((TextView) messageView.findViewById(R.id.epg_detail)).setText(epg.get_longDescription());
			builder.setTitle(epg.get_title());
			builder.setView(messageView);
			builder.show();

		}
	}

	/**
	 * Display epg data that is stored in <code>m_epgData</code>.
	 */
	private void displayEpgData() {

		m_epgListAdapter = new EpgListAdapter(m_context, m_epgData.getData());

		m_epgListView.setAdapter(m_epgListAdapter);

		if (m_channels != null) {
			// Looked up by number, as the numbering may have gaps; an unknown number keeps the
			// current header text.
			Channel channel = new ChannelIndex(m_channels).getChannelByNum(m_channelNum);
			if (channel != null) {
				m_headerTitle.setText(channel.get_channelName());
			}
		}

		m_epgListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Reads from the adapter, which keeps the list shown while the next fetch fills a
				// new m_epgData.
				displayEpgDetail((Epg) m_epgListAdapter.getItem(position));
			}
		});

		m_epgListAdapter.notifyDataSetChanged();
	}

	/**
	 * Import epg data of the current channel from the device via SVDRP.
	 */
	private void importEpgData() {
		/*
		 * Important to run asynch to avoid blocking UI thread
		 */
		// A fetch still running, for a channel stepped away from, is cancelled: its entries are
		// not shown, and the fetch below reads the channel now selected.
		if (m_importEpgTask != null)
			m_importEpgTask.cancel(false);
		// A fresh EpgData per fetch, so the task fills an empty container instead of appending
		// to the previous channel's entries.
		m_epgData = new EpgData();
		m_importEpgTask = new AsyncTask<Void, Void, Boolean>() {

			@Override
			protected Boolean doInBackground(Void... arg0) {
				try {
					Svdrp svdrp = new Svdrp(DeviceManager.get_device());
					// The command reads m_channelNum when the background thread runs, not when
					// the task is created, so the channel number in effect at that moment is
					// queried.
					svdrp.sendPlainCmd("LSTE " + m_channelNum, m_epgData);
				} catch (Exception e) {
					// Any failure, including an unreachable device, only yields false;
					// onPostExecute still runs and shows whatever entries were collected,
					// possibly none.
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
			protected void onPostExecute(Boolean result) {
				m_throbberView.setVisibility(View.GONE);
				// Runs regardless of result, so the adapter is always rebuilt from m_epgData
				// after each fetch.
				displayEpgData();
			}
		}.execute();
	}

	/**
	 * menuItemIndex must be one of the ids added in the context menu; any other value does
	 * nothing. The position comes from the menu info, so the adapter must still hold the list the
	 * menu was built for.
	 */
	public void onContextItemSelected(final MenuItem item, int menuItemIndex) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		Epg epg = (Epg) m_epgListAdapter.getItem(info.position);
		switch (menuItemIndex) {
			case MENU_ITEM_DETAIL:
				displayEpgDetail(epg);
				return;
			case MENU_ITEM_RECORD:
				m_timerTools.askTimerAdd(epg);
		}
	}

	public interface OnChannelSelected {
		public void OnSelect(Channel channel);
	}

}
