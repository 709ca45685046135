/*
 * A plain data holder for one row of the EVENTS table. The event type and event name together
 * identify the row, and the other fields carry a message, an extra value, a status and two
 * timestamps. EventDatabase fills it from a cursor and reads it back when inserting or updating.
 */
package org.miririo.reeldroid.event;

import java.util.Date;

public class Event {
	private String m_eventName = null; 	// Event Name variable
	/**
	 * Boxed, so it stays null until set, unlike the int status.
	 */
	private Integer m_eventType;		// Event Type variable
	private String m_eventMessage;		// Event Message
	private String m_eventValue;		// Event Value for additional data if it is required
	private Date m_eventTime;			// Event Time when it occured
	private Date m_eventLastUpdate;		// Date of last event occurrence 
	/**
	 * Maps to the event_status column and is 0 when never set.
	 */
	private int m_eventStatus;
	
	/**
	 * Values for the event_name column; getEvent pairs one of these with a type code to find a
	 * row.
	 */
	public static final String EVENT_NAME_CHANGE_LOG = "EVENT_NAME_CHANGE_LOG";
	public static final String EVENT_NAME_RECORD_DISPLAY = "EVENT_NAME_RECORD_DISPLAY";
	public static final String EVENT_NAME_RECORD_IMPORT = "EVENT_NAME_RECORD_IMPORT";
	public static final String EVENT_NAME_WELCOME_MSG = "EVENT_NAME_WELCOME_MSG";
	
	/**
	 * Codes for the event_type column, matched together with the name.
	 */
	public static final int EVENT_TYPE_TIMESTAMP = 0;
	public static final int EVENT_TYPE_DISPLAY	= 1;
	
	public void set_eventName (String m_eventName) {
		this.m_eventName = m_eventName;
	}
	public String get_eventName () {
		return m_eventName;
	}
	public void set_eventType (Integer m_eventType) {
		this.m_eventType = m_eventType;
	}
	public Integer get_eventType () {
		return m_eventType;
	}
	public void set_eventMessage (String m_eventMessage) {
		this.m_eventMessage = m_eventMessage;
	}
	public String get_eventMessage () {
		return m_eventMessage;
	}
	/**
	 * In EventDatabase only event_time is ever written; the last-update time is read back but
	 * never stored.
	 */
	public void set_eventTime (Date m_eventTime) {
		this.m_eventTime = m_eventTime;
	}
	public Date get_eventTime () {
		return m_eventTime;
	}
	public void set_eventLastUpdate (Date m_evetLastUpdate) {
		this.m_eventLastUpdate = m_evetLastUpdate;
	}
	public Date get_eventLastUpdate () {
		return m_eventLastUpdate;
	}
	public void set_eventValue (String m_eventValue) {
		this.m_eventValue = m_eventValue;
	}
	public String get_eventValue () {
		return m_eventValue;
	}
	public void set_eventStatus (int m_eventStatus) {
		this.m_eventStatus = m_eventStatus;
	}
	public int get_eventStatus () {
		return m_eventStatus;
	}
}
