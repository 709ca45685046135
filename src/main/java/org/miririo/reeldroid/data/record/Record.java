/*
 * Holds one recording from a server listing: its id, start date and time, title, the new flag, and
 * an optional folder path split from the title. For folder entries it also carries how many
 * recordings share its folder and how many of those are new. The grouping code sets these counts
 * on the first record it sees for each folder. The natural order compares titles with the default
 * locale's Collator. clone makes a shallow copy, so a copy can change its own flags while the path
 * array stays shared.
 */
package org.miririo.reeldroid.data.record;

import java.text.Collator;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Record implements Comparable, Cloneable {
	private int m_recordId;
	private Date m_date;			// start Date
	private String m_time;		// Start Time, only time
	private String m_title;
	private boolean m_directory = false;
	/**
	 * Includes this record itself: the first record seen for a folder starts at 1, and each later
	 * one in the same folder adds 1.
	 */
	private int m_dir_othersCount = 0;	//only set if it is a directory
	private int m_dir_othersNewCount = 0;	//only set if it is a directory
	private boolean m_newFlag = false;
	private String[] m_path;
	
	public void set_recordId(int recordId) {
		this.m_recordId = recordId;
	}
	public final String get_time() {
		return m_time;
	}
	public final void set_time(String m_time) {
		this.m_time = m_time;
	}
	public final String get_title() {
		return m_title;
	}
	public final void set_title(String m_title) {
		this.m_title = m_title;
	}
	public int get_recordId() {
		return m_recordId;
	}
	
	public void set_date(String date) {
		// Two-digit day, month and year, then hour 1 to 24 and minutes; on a parse failure m_date
		// keeps its old value, which is null on a new record, and comparators then sort it last.
		DateFormat df = new SimpleDateFormat("dd.MM.yy kk:mm");
		try {
			this.m_date = df.parse(date);
		} catch (ParseException e) {
		}
	}
	
	public void set_date(Date date) {
		m_date = date;
	}
	
	public Date get_date() {
		return m_date;
	}
	
	public String get_channelName() {
		return null;
	}
	
	public CharSequence get_shortStartTime() {
		return null;
	}

	public void set_directory(boolean b) {
		this.m_directory = b;
	}
	
	public boolean get_directory() {
		return this.m_directory;
	}

	public void set_path(String[] split) {
		this.m_path = split;
	}
	
	public String[] get_path() {
		return m_path;
	}

	public void set_dir_othersCount(int i) {
		this.m_dir_othersCount = i;
	}

	public int get_dir_othersCount() {
		return m_dir_othersCount;
	}
	
	public void inc_dir_othersCount() {
		m_dir_othersCount = m_dir_othersCount + 1;
	}

	public void set_dir_othersNewCount(int i) {
		this.m_dir_othersNewCount = i;		
	}
	
	public int get_dir_othersNewCount() {
		return m_dir_othersNewCount;
	}
	
	public void inc_dir_othersNewCount() {
		m_dir_othersNewCount = m_dir_othersNewCount + 1;
		
	}

	/**
	 * Any non-empty string sets the flag, such as the "*" marker from a listing line; null or ""
	 * leave the flag as it is rather than clearing it.
	 */
	public void set_new_flag(String group) {
		if (group != null && !group.equals("")) {
			set_newFlag(true);
		}
	}
	
	public void set_newFlag(boolean newFlag) {
		this.m_newFlag = newFlag;
	}
		
	public boolean get_newFlag() {
		return m_newFlag;
	}
	
	@Override
	public Record clone() {
		try {
			// Object.clone copies fields one by one, so m_path and the strings are the same
			// objects as in the original.
			return (Record) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new AssertionError(e); // Record is Cloneable
		}
	}

	@Override
	public int compareTo(Object another) {
		Record b = (Record) another;
		String otherTitle = b.get_title();
		String thisTitle = this.m_title;
		// A Collator is fetched on every compare, so sorting a list does this once per comparison.
		Collator collator = Collator.getInstance();
		return collator.compare(thisTitle, otherTitle);
	}
}
