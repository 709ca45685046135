/*
 * Shows the recordings list of the current device and lets the user browse its folders, sort it,
 * view details, play, delete and send remote-control keys. importRecordData fetches the listing in
 * the background with the SVDRP command "LSTR " into m_recordData, then displayRecordData builds a
 * RecordListAdapter from it, sorted by m_sortOrder. Folder navigation is tracked by
 * m_pathPosition, which the click handler, the context menu, sortRecordData and onBackPressed all
 * read and change. After a complete, error-free load, checkNewRecordsFound offers to show only new
 * recordings and stores the time of that check as an event in the EventDatabase.
 */
package org.miririo.reeldroid.views;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Vibrator;
import android.text.Html;
import android.util.Log;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnCreateContextMenuListener;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Calendar;

import org.miririo.reeldroid.R;
import org.miririo.reeldroid.adapter.RecordListAdapter;
import org.miririo.reeldroid.data.epg.Epg;
import org.miririo.reeldroid.data.epg.EpgData;
import org.miririo.reeldroid.data.record.Record;
import org.miririo.reeldroid.data.record.RecordData;
import org.miririo.reeldroid.event.Event;
import org.miririo.reeldroid.event.EventDatabase;
import org.miririo.reeldroid.network.DeviceManager;
import org.miririo.reeldroid.network.Svdrp;

public class MainRecordView {

	/**
	 * Line counter copied from the Svdrp object after a full listing; it is written on the
	 * background thread of the import task.
	 */
	protected double m_lineCounter;
	private Context m_context;
	private ProgressDialog m_dialog;
	private View m_recordListViewGroup;
	private ListView m_recordListView;
	private RecordListAdapter m_recordListAdapter;
	private RecordData m_recordData;
	/**
	 * Seconds since the epoch when the last import finished; 0 makes the next importRecordData
	 * call fetch again instead of reusing the cached list.
	 */
	private long m_recordImportTime = 0;
	private EpgData m_recordDetailData;
	private Button m_refreshButton;
	private Button m_sortButton;
	private TextView m_headerTitle;
	private Button m_controlNext;
	private Button m_controlPrevious;
	private Button m_controlFastFwd;
	private Button m_controlFastRew;
	private Button m_controlPlay;
	private Button m_controlPause;
	private Button m_controlStop;
	/**
	 * Folder depth of the list being shown, 0 for the top level; a record is opened as a folder
	 * only while its path has more elements than this depth plus one.
	 */
	private int m_pathPosition;
	/**
	 * Sort mode from 0 to 3, cycled by the sort button and passed to RecordData.getData when a
	 * list is built.
	 */
	private int m_sortOrder;
	/**
	 * True while the list shows only new recordings; onBackPressed clears it and shows the full
	 * list again.
	 */
	protected boolean m_displayNewRecords;
	private Vibrator m_vib;
	private Event m_event;
	private EventDatabase m_eventDB;

	private static final int MENU_ITEM_DETAIL = 1;
	private static final int MENU_ITEM_PLAY = 2;
	private static final int MENU_ITEM_BPLAY = 3;
	private static final int MENU_ITEM_DELETE = 4;
	/**
	 * Name of the AsyncTask status that marks a task as still running; both import methods compare
	 * against it to avoid starting a second task of the same kind.
	 */
	public static final String ASYNC_TASK_RUNNING = "RUNNING";
	private AsyncTask<Void, Void, Boolean> m_importRecordTask;
	private AsyncTask<Void, Void, Boolean> m_importRecordDetailTask;

	public MainRecordView(Context context, View recordListViewGroup,
			Vibrator vibrator) {
		m_context = context;
		m_recordListViewGroup = recordListViewGroup;
		m_vib = vibrator;
		init();
	}

	private void init() {
		m_dialog = new ProgressDialog(m_context);
		m_dialog.setMessage("Loading...");
		m_pathPosition = 0;
		m_sortOrder = 0;
		setUpHeaderView();
		setUpFooterView();
		setUpViews();
		setUpEvent();
		// setUpEvent must run before the import, because displayRecordData and
		// checkNewRecordsFound use m_eventDB and m_event once the data has arrived.
		importRecordData();
	}

	// ----------------------------------------------------
	// Event settings
	// ----------------------------------------------------
	private void setUpEvent() {
		m_eventDB = new EventDatabase(m_context);
		// A null result is handled in displayRecordData, which creates and inserts this event
		// after the first error-free import.
		m_event = m_eventDB.getEvent(Event.EVENT_TYPE_TIMESTAMP, Event.EVENT_NAME_RECORD_IMPORT);
	}

	// ----------------------------------------------------
	// Sets up header view
	// ----------------------------------------------------
	private void setUpHeaderView() {
		m_headerTitle = (TextView) m_recordListViewGroup
				.findViewById(R.id.HeaderText);
		m_refreshButton = (Button) m_recordListViewGroup
				.findViewById(R.id.refresh_records);
		m_sortButton = (Button) m_recordListViewGroup
				.findViewById(R.id.sort_records);
		m_refreshButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Resetting the time skips the one-hour cache in importRecordData, so the list is
				// always fetched from the device again.
				m_recordImportTime = 0;
				importRecordData();
			}
		});
		m_sortButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Each press moves to the next mode, 0 to 1 to 2 to 3 and back to 0, and the toast
				// names the mode just chosen.
				switch (m_sortOrder) {
				case 0:
					m_sortOrder = 1;
					Toast.makeText(m_context, R.string.sort_date_minus,
							Toast.LENGTH_SHORT).show();
					break;
				case 1:
					m_sortOrder = 2;
					Toast.makeText(m_context, "A-Z", Toast.LENGTH_SHORT).show();
					break;
				case 2:
					m_sortOrder = 3;
					Toast.makeText(m_context, "Z-A", Toast.LENGTH_SHORT).show();
					break;
				case 3:
					m_sortOrder = 0;
					Toast.makeText(m_context, R.string.sort_date_plus,
							Toast.LENGTH_SHORT).show();
					break;
				}
				// Rebuilds the list in the new order, staying in the current folder.
				sortRecordData();
			}
		});
	}

	// ----------------------------------------------------
	// Sets up your footer view
	// ----------------------------------------------------
	private void setUpFooterView() {
		m_controlPrevious = (Button) m_recordListViewGroup
				.findViewById(R.id.record_previous);
		m_controlNext = (Button) m_recordListViewGroup
				.findViewById(R.id.record_next);
		m_controlPlay = (Button) m_recordListViewGroup
				.findViewById(R.id.record_play);
		m_controlPause = (Button) m_recordListViewGroup
				.findViewById(R.id.record_pause);
		m_controlStop = (Button) m_recordListViewGroup
				.findViewById(R.id.record_stop);
		m_controlFastFwd = (Button) m_recordListViewGroup
				.findViewById(R.id.record_ff);
		m_controlFastRew = (Button) m_recordListViewGroup
				.findViewById(R.id.record_rew);

		// Each footer button only forwards a key name to hitKey, which sends it as an HITK
		// command.
		m_controlFastRew.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				hitKey("FastRew");
			}
		});
		m_controlPrevious.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				hitKey("Left");
			}
		});
		m_controlNext.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				hitKey("Right");
			}
		});
		m_controlPlay.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				hitKey("Play");
			}
		});
		m_controlPause.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				hitKey("Pause");
			}
		});
		m_controlStop.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				hitKey("Stop");
			}
		});
		m_controlFastFwd.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				hitKey("FastFwd");
			}
		});
	}

	// ----------------------------------------------------
	// Sets up different kind of views
	// ----------------------------------------------------
	private void setUpViews() {
		m_recordListView = (ListView) m_recordListViewGroup
				.findViewById(R.id.record_list);
		m_recordListView.setOnCreateContextMenuListener(new OnCreateContextMenuListener() {
			public void onCreateContextMenu(ContextMenu menu, View v,
					ContextMenuInfo menuInfo) {
				AdapterContextMenuInfo info = (AdapterContextMenuInfo) menuInfo;
				Record record = (Record) m_recordListAdapter
						.getItem(info.position);
				// Example: at the top level (m_pathPosition 0) a folder record whose path has two
				// elements gives 2 > 1, so it gets only an "open" entry; at its last level it
				// falls through to the normal recording menu.
				if (record.get_directory()
						&& record.get_path().length > m_pathPosition + 1) {
					menu.setHeaderTitle(record.get_channelName());
					menu.add(200, MENU_ITEM_DETAIL,
							100, R.string.open);
				} else {
					menu.setHeaderTitle(record.get_channelName());
					menu.add(200, MENU_ITEM_DETAIL,
							100, R.string.details);
					menu.add(200, MENU_ITEM_PLAY,
							200, R.string.play);
					if (!record.get_newFlag()) {
						menu.add(200, MENU_ITEM_BPLAY,
								300, R.string.play_at_begin);
					}
					menu.add(200, MENU_ITEM_DELETE,
							400, R.string.delete);
				}
			}
		});
	}

	private void displayRecordData() {
		if (m_recordData.get_exception() != null) {
			Toast.makeText(
					m_context,
					"EXCEPTION: " + m_recordData.get_exception().toString(),
					Toast.LENGTH_SHORT).show();
		}
		// The event is created only after an import without an exception, so checkNewRecordsFound,
		// which runs only in that case, always has a non-null m_event.
		if ((m_event == null) && (m_recordData.get_exception() == null)) {
			m_event = new Event();
			m_event.set_eventType(Event.EVENT_TYPE_TIMESTAMP);
			m_event.set_eventName(Event.EVENT_NAME_RECORD_IMPORT);
			Calendar cal = Calendar.getInstance();
			m_event.set_eventTime(cal.getTime());
			m_eventDB.insertEvent(m_event);
		}
		// A new adapter is built on every call, so a redisplay also resets the list to the top
		// level with the current sort order.
		m_recordListAdapter = new RecordListAdapter(m_context,
				m_recordData.getData(m_sortOrder));
		m_recordListView.setAdapter(m_recordListAdapter);
		m_recordListView.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View itemView,
					int position, long id) {
				Record record = (Record) m_recordListAdapter.getItem(position);
				// The same folder test as in the context menu; the depth is raised before
				// navigateRecordData, which reads it to pick the next level.
				if (record.get_directory()
						&& record.get_path().length > m_pathPosition + 1) {
					m_pathPosition++;
					navigateRecordData(record);
				} else {
					importRecordDetailData(record.get_recordId());
				}
			}
		});
		m_recordListAdapter.notifyDataSetChanged();
		// New recordings are offered only for a complete listing; a partial load would report
		// wrong results.
		if ((m_recordData.get_exception() == null)
				&& (m_recordData.get_recordLoadComplete())) {
			checkNewRecordsFound();
		}
	}

	private void checkNewRecordsFound() {
		// With no new recordings the event time is updated right away; otherwise it is updated in
		// both dialog buttons, so the check counts as done whichever the user picks.
		ArrayList<Record> records = m_recordData.get_newRecords();
		final Calendar cal = Calendar.getInstance();
		if ((records == null) || (records.size() == 0)) {
			m_event.set_eventTime(cal.getTime());
			m_eventDB.updateEvent(m_event);
		} else {
			AlertDialog.Builder builder = new AlertDialog.Builder(m_context);
			builder.setTitle(R.string.new_records);
			builder.setMessage(
					records.size() + " "
							+ m_context.getString(R.string.new_records_text))
					.setCancelable(true)
					.setPositiveButton(R.string.show,
							new DialogInterface.OnClickListener() {
								public void onClick(
										final DialogInterface dialog,
										final int id) {
									// Sorting does not apply to the new-records list, so the
									// button is hidden until onBackPressed shows the full list
									// again.
									m_sortButton.setVisibility(View.GONE);
									m_displayNewRecords = true;
									m_recordListAdapter = new RecordListAdapter(
											m_context,
											m_recordData.get_newRecords());
									m_recordListView
											.setAdapter(m_recordListAdapter);
									m_recordListAdapter.notifyDataSetChanged();
									// Eventzeit setzen
									m_event.set_eventTime(cal.getTime());
									m_eventDB.updateEvent(m_event);
								}
							})
					.setNegativeButton(R.string.cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(
										final DialogInterface dialog,
										final int id) {
									// Eventzeit setzen
									m_event.set_eventTime(cal.getTime());
									m_eventDB.updateEvent(m_event);
								}
							});
			AlertDialog alert = builder.create();
			alert.show();
		}
	}

	/**
	 * Shows the level given by the already raised m_pathPosition, using the record to pick which
	 * folder's entries to list.
	 */
	protected void navigateRecordData(Record record) {
		m_recordListAdapter = new RecordListAdapter(m_context,
				m_recordData.getData(m_pathPosition, record, m_sortOrder),
				m_pathPosition);
		m_recordListView.setAdapter(m_recordListAdapter);
		m_recordListAdapter.notifyDataSetChanged();
	}

	protected void sortRecordData() {
		// man bleibt im unterverzeichnis
		if (m_pathPosition > 0) {
			// Inside a folder the first shown record stands for the current folder, so getData can
			// rebuild the same level in the new order.
			Record record = (Record) m_recordListAdapter.getItem(0);
			m_recordListAdapter = new RecordListAdapter(m_context,
					m_recordData.getData(m_pathPosition, record, m_sortOrder),
					m_pathPosition);
		} else {
			m_recordListAdapter = new RecordListAdapter(m_context,
					m_recordData.getData(m_sortOrder), m_pathPosition);
		}
		m_recordListView.setAdapter(m_recordListAdapter);
		m_recordListAdapter.notifyDataSetChanged();
	}

	private void importRecordData() {
		if ((m_importRecordTask == null)
				|| (m_importRecordTask.getStatus().toString() != ASYNC_TASK_RUNNING)) {
			// Cache rule: when data is already loaded and the last import finished under an hour
			// ago, the list is only redisplayed. Example: import at 1000 s, call at 4500 s gives
			// 3500 < 3600 and reuses the data; a call at 4700 s fetches again.
			if ((m_recordData != null) && (!m_recordData.getData().isEmpty())) {
				long actTime = System.currentTimeMillis() / 1000;
				if (actTime - m_recordImportTime < 3600) {
					displayRecordData();
					return;
				}
			}
			// A fresh listing starts at the top level, since the old folder depth would not match
			// the new data.
			m_pathPosition = 0;
			m_recordData = new RecordData(m_context);
			m_importRecordTask = new AsyncTask<Void, Void, Boolean>() {
				@Override
				protected Boolean doInBackground(Void... params) {
					try {
						// Any exception while talking to the device makes the task return false;
						// the result is not read afterwards, and onPostExecute shows whatever
						// m_recordData holds.
						Svdrp svdrp = new Svdrp(DeviceManager.get_device());
						svdrp.sendPlainCmd("LSTR ",
								m_recordData);

						m_lineCounter = svdrp.get_lineCounter();
					} catch (Exception e) {
						return false;
					}
					return true;
				}

				protected void onPreExecute() {
					m_dialog.show();
					super.onPreExecute();
				}

				@Override
				protected void onPostExecute(Boolean result) {
					if (m_dialog.isShowing()) {
						try {
							m_dialog.dismiss();
						} catch (Exception e) {
						}
					}
					// The toast warns of a partial list, but the partial data is still shown and
					// counted in the header.
					if (!m_recordData.get_recordLoadComplete()) {
						Toast.makeText(m_context, "Record load incomplete",
								Toast.LENGTH_SHORT).show();
					}
					// Stored in seconds to match the cache check in importRecordData.
					m_recordImportTime = System.currentTimeMillis() / 1000;
					m_headerTitle.setText("Aufnahmen  ("
							+ m_recordData.getCount() + ")");
					displayRecordData();
				}
			}.execute();
		}
	}

	/**
	 * Fetches one recording's details by sending "LSTR" with its id, reading the reply as EPG
	 * data, and shows the first entry in a dialog.
	 */
	private void importRecordDetailData(final int recId) {
		if ((m_importRecordDetailTask == null)
				|| (m_importRecordDetailTask.getStatus().toString() != ASYNC_TASK_RUNNING)) {

			m_recordDetailData = new EpgData();
			m_importRecordDetailTask = new AsyncTask<Void, Void, Boolean>() {
				@Override
				protected Boolean doInBackground(Void... params) {
					try {
						Svdrp svdrp = new Svdrp(DeviceManager.get_device());
						svdrp.sendPlainCmd("LSTR "
								+ recId, m_recordDetailData);
					} catch (Exception e) {
						Log.d(this.toString(), e.toString());
						return false;
					}
					return true;
				}

				protected void onPreExecute() {
					m_dialog.show();
					super.onPreExecute();
				}

				@Override
				protected void onPostExecute(Boolean result) {
					if (m_dialog.isShowing()) {
						try {
							m_dialog.dismiss();
						} catch (Exception e) {
							Log.d(this.toString(), e.toString());
						}
					}
					// Nothing is shown when the reply held no entries, for example after a failed
					// request.
					if ((m_recordDetailData.getData() != null)
							&& (m_recordDetailData.getData().size() != 0)) {
						Epg record = m_recordDetailData.getData().get(0);
						displayRecordDetail(record);
					}
				}
			}.execute();
		}
	}

	/**
	 * Puts the long description into the inflated layout and uses the title as the dialog title.
	 */
	protected void displayRecordDetail(Epg record) {
		View messageView = View.inflate(m_context, R.layout.epg_detail, null);
		AlertDialog.Builder builder = new AlertDialog.Builder(m_context);

		TextView dis = (TextView) messageView.findViewById(R.id.epg_detail);
		dis.setText(record.get_longDescription());
		builder.setTitle(record.get_title());
		builder.setView(messageView);
		builder.show();
	}

	/**
	 * Dispatches the chosen context-menu entry; the record is looked up again from the menu
	 * position, and the same folder test as in onCreateContextMenu decides which set of entries
	 * applies.
	 */
	public void onContextItemSelected(MenuItem item, int menuItemIndex) {
		AdapterContextMenuInfo info = (AdapterContextMenuInfo) item.getMenuInfo();
		Record record = (Record) m_recordListAdapter.getItem(info.position);

		if ((record.get_directory())
				&& (record.get_path().length > m_pathPosition + 1)) {
			switch (menuItemIndex) {
			case MENU_ITEM_DETAIL:
				m_pathPosition++;
				navigateRecordData(record);
				break;
			}
		} else {
			switch (menuItemIndex) {
			case MENU_ITEM_PLAY: {
				Svdrp svdrp = new Svdrp(DeviceManager.get_device());
				// Plays the recording from the position the device keeps; the "begin" variant
				// below is offered only for recordings not flagged as new.
				svdrp.sendCmdNoReturn("PLAY "
						+ record.get_recordId());
				break;
			}
			case MENU_ITEM_BPLAY: {
				Svdrp svdrp = new Svdrp(DeviceManager.get_device());
				svdrp.sendCmdNoReturn("PLAY "
						+ record.get_recordId() + " begin");
				break;
			}
			case MENU_ITEM_DELETE:
				askDeleteRecord(record);
				break;
			case MENU_ITEM_DETAIL:
				importRecordDetailData(record.get_recordId());
			}
		}
	}

	/**
	 * Asks for confirmation with the title below a bold prompt; cancel does nothing.
	 */
	private void askDeleteRecord(final Record record) {
		AlertDialog.Builder builder = new AlertDialog.Builder(m_context);
		builder.setMessage(
				Html.fromHtml("<b>"
						+ m_context.getString(R.string.ask_record_delete)
						+ "</b><p/>" + record.get_title())).setCancelable(true)
				.setPositiveButton(R.string.delete,
						new DialogInterface.OnClickListener() {
							public void onClick(final DialogInterface dialog,
									final int id) {
								Svdrp svdrp = new Svdrp(
										DeviceManager.get_device());
								svdrp.sendCmdNoReturn("DELR "
										+ record.get_recordId());
								// Clearing the import time forces a full reload, so the deleted
								// recording leaves the list.
								m_recordImportTime = 0;
								importRecordData();
							}
						})
				.setNegativeButton(R.string.cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(final DialogInterface dialog,
									final int id) {

							}
						});
		AlertDialog alert = builder.create();
		alert.show();
	}

	private void hitKey(final String key) {
		// Vibrate
		m_vib.vibrate(40);
		Svdrp svdrp = new Svdrp(DeviceManager.get_device());

		svdrp.sendCmdNoReturn("HITK " + key);
	}

	/**
	 * Steps back one view level and returns false, or returns true when there is nothing to undo
	 * so the caller can close the view. The new-records view is left first, then folder levels.
	 */
	public boolean onBackPressed() {
		boolean finish = true;
		if (m_displayNewRecords) {
			m_displayNewRecords = false;
			m_sortButton.setVisibility(View.VISIBLE);
			displayRecordData();
			finish = false;
		} else if (m_pathPosition == 1) {
			// From the first folder level the full top-level list is rebuilt by displayRecordData.
			m_pathPosition--;
			displayRecordData();
			finish = false;
		} else if (m_pathPosition > 1) {
			m_pathPosition--;
			// Deeper down, the first record of the current list is used to build its parent level
			// at the lowered depth.
			Record record = (Record) m_recordListAdapter.getItem(0);
			navigateRecordData(record);
			finish = false;
		}
		return finish;
	}
}
