/*
 * Fills one channel row from a Channel and the current and next Epg entries. onFinishInflate finds
 * the child widgets. The setters write only into widgets the layout provides and skip any that are
 * missing. The two Epg setters also keep their entry, so getEpgNow and getEpgNext can return it
 * later.
 */
package org.miririo.reeldroid.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.miririo.reeldroid.R;
import org.miririo.reeldroid.data.channel.Channel;
import org.miririo.reeldroid.data.epg.Epg;

public class ChannelListView extends RelativeLayout {
	private TextView m_channelNum;
	private TextView m_channelName;
	private TextView m_epgNowTitle;
	private TextView m_epgNextTitle;
	private TextView m_epgNowStartTime;
	private TextView m_epgNextStartTime;
	private ProgressBar m_progressBar;
	private Epg m_epgNow;
	private Epg m_epgNext;

	public ChannelListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		// Each lookup runs only while its field is still null, so a repeated call keeps the
		// widgets already found.
		if(m_channelNum == null) {
			m_channelNum = (TextView) findViewById(R.id.channel_number);
		}
		if(m_channelName == null) {
			m_channelName = (TextView) findViewById(R.id.channel_name);
		}
		if(m_epgNowTitle == null) {
			m_epgNowTitle = (TextView) findViewById(R.id.epg_now_title);
		}
		if(m_epgNowStartTime == null) {
			m_epgNowStartTime = (TextView) findViewById(R.id.epg_now_start_time);
		}
		if(m_epgNextTitle == null) {
			m_epgNextTitle = (TextView) findViewById(R.id.epg_next_title);
		}
		if(m_epgNextStartTime == null) {
			m_epgNextStartTime = (TextView) findViewById(R.id.epg_next_start_time);
		}
		if(m_progressBar == null) {
			m_progressBar = (ProgressBar) findViewById(R.id.epg_progress);
		}
		super.onFinishInflate();
	}

	public void setChannel(Channel channel) {
		if(m_channelName != null) {
			m_channelName.setText(channel.get_channelName());
		}
		if(m_channelNum != null) {
			Integer i = channel.get_channel();
			m_channelNum.setText(i.toString());
		}
	}

	public void setEpgNow(Epg epg) {
		m_epgNow = epg;
		if(m_epgNowTitle != null) {
			// A null title or start time is shown as empty text.
			m_epgNowTitle.setText(epg.get_title() == null ? "" : epg.get_title());
		}
		if(m_epgNowStartTime != null) {
			m_epgNowStartTime.setText(epg.get_shortStartTime() == null ? "": epg.get_shortStartTime());
		}
		// The bar shows the elapsed share: the seconds left until the end time become a remaining
		// percentage, which is subtracted from 100.
		if(m_progressBar != null) {
			m_progressBar.setProgress(0);

			long unixTime = System.currentTimeMillis() / 1000;
			long diff = epg.get_EndTime() - unixTime;
			long diffPct = 0;
			long dur = epg.get_duration();
			
			// share of the broadcast still remaining, in percent
			if(dur > 0)
				diffPct = (100000/dur) * diff / 1000;
		
			// Example: a duration of 3600 with 1800 left gives 100000/3600 = 27, then 27*1800/1000
			// = 48, so the progress is 52. A duration of 0 or less keeps diffPct at 0 and sets the
			// progress to 100.
			m_progressBar.setProgress(100 - (int)diffPct);
		}
	}

	public void setEpgNext(Epg epg) {
		m_epgNext = epg;
		if(m_epgNextTitle != null) {
			m_epgNextTitle.setText(epg.get_title());
		}
		if(m_epgNextStartTime != null) {
			m_epgNextStartTime.setText(epg.get_shortStartTime());
		}
	}
	
	/**
	 * Returns the entry last passed to setEpgNow, or null if setEpgNow was never called.
	 */
	public Epg getEpgNow() {
		return m_epgNow;
	}
	
	public Epg getEpgNext() {
		return m_epgNext;
	}
}
