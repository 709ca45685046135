/*
 * Shows the timer list of the current device and lets the user refresh it or delete a timer. Each
 * load builds a new AsyncTask that sends "LSTT " through a shared Svdrp object into m_timerData,
 * then displayTimerData fills in channel names with TimerTools and sets a new TimerListAdapter.
 * Deletion goes through TimerTools.askTimerDel, which reports back through onTimerDelDone, where a
 * reload is started on the UI thread.
 */
package org.miririo.reeldroid.views;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnCreateContextMenuListener;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import org.miririo.reeldroid.R;
import org.miririo.reeldroid.adapter.TimerListAdapter;
import org.miririo.reeldroid.data.timer.Timer;
import org.miririo.reeldroid.data.timer.TimerData;
import org.miririo.reeldroid.data.timer.TimerTools;
import org.miririo.reeldroid.network.DeviceManager;
import org.miririo.reeldroid.network.Svdrp;

public class MainTimerView implements
		TimerTools.TimerToolsInterface {
	private TextView m_headerTitle;
	private Button m_refreshButton;
	private ProgressDialog m_dialog;
	/**
	 * An AsyncTask can run only once, so setUpAsyncTasks must build a new instance before every
	 * execute.
	 */
	private AsyncTask<Void, Void, Void> m_timerTask;
	/**
	 * Built once in init and reused by each load of the timer list.
	 */
	protected Svdrp m_svdrp;
	private ListView m_timerListView;
	private Context m_context;
	private View m_timerListViewGroup;
	protected View m_throbberView;
	/**
	 * Created once in init and passed to every LSTT request; displayTimerData reads its list after
	 * each load.
	 */
	protected TimerData m_timerData;
	private TimerTools m_timerTools;
	private TimerListAdapter m_timerListAdapter;
	/**
	 * Item id of the only context-menu entry, delete.
	 */
	public static final int MENU_ITEM_DELETE = Menu.FIRST;

	public MainTimerView(Context context, View timerListViewGroup) {
		m_context = context;
		m_timerListViewGroup = timerListViewGroup;
		init();
	}

	private void init() {
		m_dialog = new ProgressDialog(m_context);
		m_dialog.setMessage("Loading...");
		m_svdrp = new Svdrp(DeviceManager.get_device());
		m_timerData = new TimerData();
		m_timerTools = new TimerTools(m_context, this);
		setUpViews();
		setUpHeaderView();
		// The views must exist before the task runs, because onPostExecute sets the adapter on
		// m_timerListView; setUpAsyncTasks must come before execute since each task instance can
		// run only once.
		setUpAsyncTasks();
		m_timerTask.execute();
	}

	// ----------------------------------------------------
	// Sets up header view
	// ----------------------------------------------------
	private void setUpHeaderView() {
		m_headerTitle = (TextView) m_timerListViewGroup
				.findViewById(R.id.HeaderText);
		m_refreshButton = (Button) m_timerListViewGroup
				.findViewById(R.id.refresh_timer);

		m_refreshButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// A new task is built before each execute, since a finished AsyncTask cannot be
				// started again.
				setUpAsyncTasks();
				m_timerTask.execute();
			}
		});
	}

	// ----------------------------------------------------
	// Sets up different kind of views
	// ----------------------------------------------------
	private void setUpViews() {
		m_timerListView = (ListView) m_timerListViewGroup
				.findViewById(R.id.timer_list);
		m_throbberView = m_timerListViewGroup.findViewById(R.id.itemLoading);
		m_timerListView.setOnCreateContextMenuListener(new OnCreateContextMenuListener() {
			public void onCreateContextMenu(ContextMenu menu, View v,
					ContextMenuInfo menuInfo) {
				AdapterContextMenuInfo info = (AdapterContextMenuInfo) menuInfo;
				// The list position from the menu info selects the timer whose description becomes
				// the menu title.
				Timer timer = (Timer) m_timerListAdapter.getItem(info.position);

				menu.setHeaderTitle(timer.get_description());
				menu.add(200, MENU_ITEM_DELETE,
						100, R.string.delete);
			}
		});
	}

	private void setUpAsyncTasks() {
		m_timerTask = new AsyncTask<Void, Void, Void>() {
			@Override
			protected void onPreExecute() {
				m_dialog.show();
				super.onPreExecute();
			}

			@Override
			protected Void doInBackground(Void... params) {
				// Runs on the background thread; the reply is stored in m_timerData and read only
				// after the task finishes, in onPostExecute.
				m_svdrp.sendPlainCmd(
						"LSTT ", m_timerData);
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				if (m_dialog.isShowing()) {
					try {
						m_dialog.dismiss();
					} catch (Exception e) {
					}
				}
				// Runs on the UI thread after the dialog is closed, so the list adapter can be
				// replaced safely.
				displayTimerData();
				super.onPostExecute(result);
			}
		};
	}

	protected void displayTimerData() {
		ArrayList<Timer> td = m_timerData.getData();
		// Channel names are filled in before the adapter is built so the rows can show them.
		m_timerTools.setChannelName(td);
		m_timerListAdapter = new TimerListAdapter(m_context, td);
		m_timerListView.setAdapter(m_timerListAdapter);
		m_timerListAdapter.notifyDataSetChanged();
	}

	public void onContextItemSelected(MenuItem item, int menuItemIndex) {
		AdapterContextMenuInfo info = (AdapterContextMenuInfo) item.getMenuInfo();
		Timer timer = (Timer) m_timerListAdapter.getItem(info.position);
		switch (menuItemIndex) {
		case MENU_ITEM_DELETE:
			// Only the delete entry exists; TimerTools asks for confirmation and later calls
			// onTimerDelDone.
			m_timerTools.askTimerDel(timer);
			break;
		}
	}

	/**
	 * The status is ignored: the list is reloaded after each delete attempt, whether it succeeded
	 * or failed.
	 */
	@Override
	public void onTimerDelDone(boolean status) {
		// TimerTools calls this on its worker thread; the reload runs on the UI thread.
		m_timerListView.post(new Runnable() {
			public void run() {
				setUpAsyncTasks();
				m_timerTask.execute();
			}
		});
	}
}
