package org.miririo.reeldroid.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;

import org.miririo.reeldroid.R;
import org.miririo.reeldroid.data.timer.Timer;
import org.miririo.reeldroid.views.TimerListView;

/**
 * this class is the Adapter to adapt the timer information to our own listview
 * layout.
 */
public class TimerListAdapter extends BaseAdapter {

	/** a list of timer entries to display. */
	private ArrayList<Timer> m_timers = new ArrayList<Timer>();

	/** The Context the adapter is currently living in */
	private Context m_context;

	public TimerListAdapter(Context context, ArrayList<Timer> timer) {
		// The default empty list is replaced by the argument, which may be null; getCount then
		// reports 0.
		m_timers = timer;
		m_context = context;
	}

	/**
	 * @return count the count of the items in the list.
	 */
	@Override
	public int getCount() {
		return (m_timers == null) ? 0 : m_timers.size();
	}

	/**
	 * getItem returns the timer in our current content at the given position.
	 */
	@Override
	public Object getItem(int position) {
		return m_timers == null ? null : m_timers.get(position);
	}

	/**
	 * getItemId returns the id of the item at a given position.
	 */
	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * returns a TimerListView to display for this adapter.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TimerListView returnView;

		if (convertView == null) {
			returnView = (TimerListView) View.inflate(m_context, R.layout.timer_list_item, null);
		} else {
			returnView = (TimerListView) convertView;
		}

		// set the entry.
		returnView.setTimerEntry(m_timers.get(position));

		return returnView;
	}
}
