/*
 * Holds one timer parsed from a server reply line: status, channel number, start date, start and
 * end time strings, priority, lifetime, title, description, EPG text, id and channel name. Apart
 * from the date parse, the setters only store values and the getters return them. The title is
 * kept in m_file. TimerComparable orders timers by m_date.
 */
package org.miririo.reeldroid.data.timer;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Timer implements Comparable<Timer> {

	private int m_status;
	private long m_chnum;
	private Date m_date;
	private String m_startTime;
	private String m_endTime;
	private int m_prio;
	private long m_lifetime;
	private String m_file;
	private String m_description;
	private int m_timerId;
	private String m_channelName;
	private String m_epg;


	public void set_status(int status) {
		m_status = status;
	}

	public int get_status() {
		return m_status;
	}

	public void set_chnum(long l) {
		m_chnum = l;
	}
	
	public long get_chnum() {
		return m_chnum;
	}

	public void set_date(Date date) {
		m_date = date;
	}
	
	public void set_date(String date) {
		// TimerData joins the date field and the start-time field with no separator. A yyyy-MM-dd
		// date followed by a four-digit hhmm time therefore parses. On failure m_date keeps its
		// previous value, null on a new timer.
		DateFormat df = new SimpleDateFormat("yyyy-MM-ddkkmm");
		try {
			m_date = df.parse(date);
		} catch (ParseException e) {
		}
	}

	public Date get_date() {
		return m_date;
	}



	public void set_startTime(String string) {
			m_startTime = string;
	}

	public String get_startTime() {
		return m_startTime;
	}

	public final String get_shortStartTime() {
		return m_epg;
	}

	public void set_endTime(String string) {
		m_endTime = string;
	}

	public String get_endTime() {
		return m_endTime;
	}

	public void set_prio(int number) {
		m_prio = number;
	}

	public int get_prio() {
		return m_prio;
	}

	public void set_lifetime(long length) {
		m_lifetime = length;
	}

	public long get_lifetime() {
		return m_lifetime;
	}

	public void set_title(String string) {
		m_file = string;
	}

	public String get_title() {
		return m_file;
	}

	public void set_description(String string) {
		m_description = string;
	}

	public String get_description() {
		return m_description;
	}

	public void set_epg(String string) {
		m_epg = string;
	}

	public String get_epg() {
		return m_epg;
	}

	public void set_timerId(int timerId) {
		m_timerId = timerId;				
	}
	
	public int get_timerId() {
		return m_timerId;
	}

	@Override
	public int compareTo(Timer another) {
		return 0;
	}
	
	public void set_channelName(String name) {
		m_channelName = name;
	}

	public String get_channelName() {
		return m_channelName;
	}
}
