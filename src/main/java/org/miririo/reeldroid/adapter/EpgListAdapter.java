package org.miririo.reeldroid.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import org.miririo.reeldroid.R;
import org.miririo.reeldroid.data.epg.Epg;
import org.miririo.reeldroid.views.EpgListView;

/**
 * this class is the Adapter to adapt the epg information to our own listview
 * layout.
 */

public class EpgListAdapter extends BaseAdapter implements ListAdapter {

	/** a list of epg entries to display. */
	private ArrayList<Epg> m_epg;

	private HashMap<String, Epg> m_epgHash = new HashMap<String, Epg>();
	public final HashMap<String, Epg> get_epgHash()
	{
		return m_epgHash;
	}
	
	/** The Context the adapter is currently living in */
	private Context m_context;
	/** last date of epg added for right computation of weekdays */
	private int m_lastDate;

	/** Constructor
	 * @param context
	 * @param epg
	 */
	public EpgListAdapter(Context context, ArrayList<Epg> epg) {
		m_epg = epg;
		m_context = context;
		// Seeds the day with today's weekday (0 = Sunday), so the first entry is flagged only if
		// it starts on another day.
		m_lastDate = Calendar.getInstance().getTime().getDay();
		// Flags are set once, here; a later change to the list is not re-indexed.
		createWeekIndex();
	}

	/**
	 * @return count The countElements method returns the
	 *         count of the items in the list.
	 */
	@Override
	public int getCount() 
	{
		return m_epg == null ? 0 : m_epg.size();
	}

	/**
	 * getItem returns the epg in our current content at the given position.
	 */
	@Override
	public Object getItem(int position) 
	{
		return m_epg == null ? null : m_epg.get(position);
	}

	/**
	 * getItemId 
	 * Method for getting an ID of an item in the list
	 */
	@Override
	public long getItemId(int position) 
	{
		return position;
	}

	/**
	 * getView 
	 * returns a EpgListView to display for this adapter.
	 * 
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		EpgListView returnView;
	
		// A recycled row is dropped when the new or old entry carries a weekday header, because
		// header rows have a different look than plain ones.
		if (convertView == null || m_epg.get(position).getWeekDayFlag() 
				|| ((EpgListView) convertView).getEpgEntry().getWeekDayFlag()) 
		{
			returnView = (EpgListView) View.inflate(m_context, R.layout.epg_list_item, null);
		} 
		else 
		{
			returnView = (EpgListView) convertView;
		}

		// set the entry.
		returnView.setEpgEntry(m_epg.get(position));

		if (m_epg.get(position) != null && m_epg.get(position).getWeekDayFlag()) 
		{
			// Updates m_lastDate as a side effect of drawing, so its value follows scroll order,
			// not list order.
			m_lastDate = m_epg.get(position).get_startDate().getDay();
			returnView.setWeekDay(m_lastDate);
		}

		return returnView;
	}

	/**
	 * createWeekIndex 
	 * function to set for every list item a weekDay flag.
	 */

	private void createWeekIndex() 
	{
		for (Epg e : m_epg) 
		{
			if (e != null && e.get_startDate() != null) 
			{
				// Only a change of day from the previous dated entry sets the flag. For example,
				// the days Mon, Mon, Tue flag only the first Mon (if today is not Monday) and Tue;
				// entries with no date are skipped and keep their old flag.
				if (e.get_startDate().getDay() != m_lastDate) 
				{
					m_lastDate = e.get_startDate().getDay();
					e.setWeekDayFlag(true);
				} else 
				{
					e.setWeekDayFlag(false);
				}
			}
		}
		notifyDataSetChanged();
	}
}
