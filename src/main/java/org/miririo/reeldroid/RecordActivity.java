/*
 * Runs the recording screen. onCreate inflates one layout, hands its root and the vibrator to a
 * MainRecordView, and then shows that root. Back presses and context-menu picks are passed on to
 * that view.
 */
package org.miririo.reeldroid;

import android.content.Context;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import org.miririo.reeldroid.activities.BaseActivity;
import org.miririo.reeldroid.views.MainRecordView;

public class RecordActivity extends BaseActivity {

	private View m_recordListViewGroup;
	private LayoutInflater m_inflater;
	private MainRecordView m_mainRecordView;
	private Vibrator m_vib;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.m_vib = (Vibrator) this
				.getSystemService(Context.VIBRATOR_SERVICE);

		this.m_inflater = (LayoutInflater) this
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		m_recordListViewGroup = m_inflater.inflate(R.layout.main_record_view,
				null, false);
		m_recordListViewGroup
				.setBackgroundResource(R.drawable.background_black_480x1024);

		m_mainRecordView = new MainRecordView(this, this.m_recordListViewGroup,
				this.m_vib);

		this.setContentView(m_recordListViewGroup);
	}

	@Override
	public void onBackPressed() {
		// The default back handling, which finishes the activity, runs only when MainRecordView
		// returns true; a false result keeps the screen open.
		if (this.m_mainRecordView.onBackPressed()) {
			super.onBackPressed();
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {

		int menuItemIndex = item.getItemId();
		this.m_mainRecordView.onContextItemSelected(item, menuItemIndex);

		return super.onContextItemSelected(item);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu, menu);
		// The menu resource holds both groups; this screen shows the remote group and drops the
		// channel group, and returning true lets the menu appear.
		menu.setGroupVisible(R.id.remotegroup, true);
		menu.removeGroup(R.id.channelgroup);
		return true;
	}

}
