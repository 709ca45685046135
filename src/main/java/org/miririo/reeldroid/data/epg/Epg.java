/*
 * Holds one EPG event or recording info, with its channel, texts and timing. set_time is the one
 * place that keeps the seconds-based start and duration in step with the start and end Dates. The
 * HH:mm strings are formatted from those Dates.
 */
package org.miririo.reeldroid.data.epg;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * One EPG event (or a recording's info) as VDR lists it: start in unix seconds, duration in
 * seconds.
 */
public class Epg implements Cloneable {
	private String m_channelId;
	private String m_channelName;
	private String m_title;
	private String m_shortText;
	private String m_longDescription;
	private long m_startTime;
	private long m_duration;
	private Date m_startDate;
	private Date m_endDate;
	private boolean m_weekDayFlag = false;

	public void set_channelId(String channelId) {
		m_channelId = channelId;
	}

	public String get_channelId() {
		return m_channelId;
	}

	public void set_channelName(String channelName) {
		m_channelName = channelName;
	}

	public String get_channelName() {
		return m_channelName;
	}

	public void set_title(String title) {
		m_title = title;
	}

	public String get_title() {
		return m_title;
	}

	public void set_shortText(String shortText) {
		m_shortText = shortText;
	}

	public void set_longDescription(String longDescription) {
		m_longDescription = longDescription;
	}

	public String get_longDescription() {
		return m_longDescription;
	}

	/**
	 * Sets start and duration, and the start and end Dates from them.
	 */
	public void set_time(long startTime, long duration) {
		m_startTime = startTime;
		m_duration = duration;
		// VDR gives times in unix seconds and Date needs milliseconds. For example, start 3600 and
		// duration 5400 give an end Date of 9000 s, which is 9,000,000 ms.
		m_startDate = new Date(startTime * 1000L);
		m_endDate = new Date((startTime + duration) * 1000L);
	}

	public long get_startTime() {
		return m_startTime;
	}

	public long get_duration() {
		return m_duration;
	}

	public long get_EndTime() {
		return m_startTime + m_duration;
	}

	public int get_durationInMin() {
		// Integer division truncates. 5400 s gives 90 minutes, and 5399 s gives 89.
		return (int) (m_duration / 60);
	}

	public void set_startDate(Date startDate) {
		// This setter and set_endDate change only the Dates. get_startTime and get_EndTime then
		// keep their old values unless set_time is called too.
		m_startDate = startDate;
	}

	public Date get_startDate() {
		return m_startDate;
	}

	public void set_endDate(Date endDate) {
		m_endDate = endDate;
	}

	public Date get_endDate() {
		return m_endDate;
	}

	public String get_shortStartTime() {
		// Both short times are formatted in the device's default time zone. They are null until a
		// Date has been set.
		return m_startDate == null ? null : new SimpleDateFormat("HH:mm").format(m_startDate);
	}

	public String get_shortEndTime() {
		return m_endDate == null ? null : new SimpleDateFormat("HH:mm").format(m_endDate);
	}

	public void setWeekDayFlag(boolean weekDayFlag) {
		m_weekDayFlag = weekDayFlag;
	}

	public boolean getWeekDayFlag() {
		return m_weekDayFlag;
	}

	@Override
	public Epg clone() {
		try {
			// Object.clone copies fields shallowly, so a clone shares its Date objects with the
			// original. set_time replaces those Dates instead of mutating them.
			return (Epg) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new AssertionError(e); // Epg is Cloneable
		}
	}
}
