/*
 * Shows one Epg entry as a list row: its title, channel, start time, duration, time range, a
 * duration bar and an optional weekday header. onFinishInflate finds the widgets. setEpgEntry
 * stores the entry and fills every widget that is present. setWeekDay reads that stored entry, so
 * setEpgEntry must come first.
 */
package org.miririo.reeldroid.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

import org.miririo.reeldroid.R;
import org.miririo.reeldroid.data.epg.Epg;

public class EpgListView extends RelativeLayout {
	private TextView m_title;
	private TextView m_channelName;
	private TextView m_shortStartTime;
	private TextView m_weekDay;
	private TextView m_durationBar;
	private TextView m_duration;
	private TextView m_date;
	private Epg m_epg;

	public EpgListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		// The superclass runs first, then each lookup runs only while its field is still null.
		super.onFinishInflate();
		if(m_title == null) {
			m_title = (TextView) findViewById(R.id.title);
		}
		
		if(m_channelName == null) {
			m_channelName = (TextView) findViewById(R.id.channel_name);
		}
		
		if(m_shortStartTime == null) {
			m_shortStartTime = (TextView) findViewById(R.id.short_start_time);
		}
		
		if(m_weekDay == null) {
			m_weekDay = (TextView) findViewById(R.id.week_day);
		}
		
		if(m_durationBar == null) {
			m_durationBar = (TextView) findViewById(R.id.duration_bar);
		}
		
		if(m_duration == null) {
			m_duration = (TextView) findViewById(R.id.duration);
		}
		
		if(m_date == null) {
			m_date = (TextView) findViewById(R.id.epg_time);
		}
	}

	public void setEpgEntry(Epg epg) {
		this.m_epg = epg;
		if(m_title != null) {
			m_title.setText(epg.get_title());
		}
		if(m_channelName != null) {
			m_channelName.setText(epg.get_channelName());
		}
		if(m_shortStartTime != null) {
			m_shortStartTime.setText(epg.get_shortStartTime());
		}
		if(m_duration != null) {
			m_duration.setText(epg.get_durationInMin() + " min");
		}
		if(m_date != null) {
			// Builds text such as "start - end  (N min)" from the short start and end times.
			m_date.setText(epg.get_shortStartTime() + " - " +
					epg.get_shortEndTime() + "  (" +
					epg.get_durationInMin() + " min)");
		}
		// Longer broadcasts get more bottom padding, in pixels, with a divisor that grows as the
		// length shrinks. Examples: 150 min gives 150, 90 gives 45, 45 gives 7 and 20 gives 1. At
		// 10 min or less the bar is hidden and its padding reset to 0, so a reused row loses an
		// earlier bar.
		if(m_durationBar != null) {
			if(epg.get_durationInMin() > 120) {
				m_durationBar.setVisibility(View.VISIBLE);
				m_durationBar.setPadding(0, 0, 0, epg.get_durationInMin());
			} else if(epg.get_durationInMin() > 60) {
				m_durationBar.setVisibility(View.VISIBLE);
				m_durationBar.setPadding(0, 0, 0, epg.get_durationInMin() / 2);
			} else if(epg.get_durationInMin() > 30) {
				m_durationBar.setVisibility(View.VISIBLE);
				m_durationBar.setPadding(0, 0, 0, epg.get_durationInMin() / 6);
			} else if(epg.get_durationInMin() > 10) {
				m_durationBar.setVisibility(View.VISIBLE);
				m_durationBar.setPadding(0, 0, 0, epg.get_durationInMin() / 20);
			} else {
				m_durationBar.setVisibility(View.GONE);
				m_durationBar.setPadding(0, 0, 0, 0);
			}
		}
	}
	
	public Epg getEpgEntry() {
		return m_epg;
	}
	
	public void setWeekDay(int position) {
		if(m_weekDay != null) {
			// The pattern gives the full weekday name, two spaces and then day.month in the
			// default locale.
			DateFormat df = new SimpleDateFormat("EEEE  dd.MM");
			m_weekDay.setVisibility(View.VISIBLE);
			m_weekDay.setText(df.format(m_epg.get_startDate()));
			
		}
	}
	
	/**
	 * Sets the channel name view to an exact height in pixels; the other widgets keep their size.
	 */
	public void setHeight(int height) {
		if(m_channelName != null) {
			m_channelName.setHeight(height);
		}
	}
}
