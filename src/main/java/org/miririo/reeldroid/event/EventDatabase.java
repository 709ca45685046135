/*
 * Reads and writes Event objects in the EVENTS table of the database opened through the
 * ReelDroidDatabase superclass. Times are stored as text in the DATE_FORMAT pattern and parsed
 * back into Date objects when rows are read. Rows are located by the pair of event type and event
 * name. Each method opens the writable database and closes it before returning, so no connection
 * is kept between calls.
 */
package org.miririo.reeldroid.event;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

import org.miririo.reeldroid.db.ReelDroidDatabase;

public class EventDatabase extends ReelDroidDatabase {
	private SharedPreferences m_preferences;
	private Context m_appContext;
	/**
	 * Uses a 24-hour clock with zero-padded fields, so a time of 9:05:07 is written as 09:05:07.
	 */
	public static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
	
	/**
	 * The formatter shared by getEvent, insertEvent and updateEvent; getEvents builds its own.
	 */
	DateFormat m_dateFormat = new SimpleDateFormat(DATE_FORMAT);

	public EventDatabase (Context context) {
    	super(context, m_name, null, m_version);
    	m_preferences =PreferenceManager.getDefaultSharedPreferences(context);
    	m_appContext = context.getApplicationContext();
	} 
	
	/**
	 * The type is concatenated into the SQL while the name is bound as a parameter. If several
	 * rows match, each one overwrites the previous event, so the last row wins. With no match the
	 * method returns null.
	 */
	public Event getEvent (int eventType, String eventName) {
		SQLiteDatabase db = this.getWritableDatabase();
        Cursor cur =
        	db.rawQuery("select event_type, event_name,event_msg,event_value,event_time,event_last_upd_ts," +
        			" event_status from EVENTS" +
        			" WHERE event_type=" + eventType + 
        			" AND event_name=?", new String[] { String.valueOf(eventName) });

        Event event = null;
        while ( cur.moveToNext() ) {
        	event = new Event ();
    		event.set_eventType(cur.getInt(0));
    		event.set_eventName(cur.getString(1));
    		event.set_eventMessage(cur.getString(2));
    		event.set_eventValue(cur.getString(3));
    		event.set_eventStatus(cur.getInt(6));
	        	
    		// Both dates sit in one try, so a failure on event_time leaves event_last_upd_ts unset
    		// as well.
    		try {
    			event.set_eventTime(m_dateFormat.parse(cur.getString(4)));
    			event.set_eventLastUpdate(m_dateFormat.parse(cur.getString(5)));
	        } catch (Exception e) {
	        }
        }
        cur.close();
        db.close();
        return event;
	}
	
	/**
	 * Returns every row in cursor order, or an empty list when the table has no rows.
	 */
	public ArrayList<Event> getEvents () {
		SQLiteDatabase db = this.getWritableDatabase();
        Cursor cur =
        	db.rawQuery("select event_type, event_name,event_msg,event_value,event_time,event_last_upd_ts," +
        				" event_status from EVENTS", null);

        DateFormat dateFormat = new SimpleDateFormat(DATE_FORMAT);
        ArrayList<Event> events = new ArrayList<Event>();
        while ( cur.moveToNext() ) {
    		Event event = new Event ();
    		event.set_eventType(cur.getInt(0));
    		event.set_eventName(cur.getString(1));
    		event.set_eventMessage(cur.getString(2));
    		event.set_eventValue(cur.getString(3));
    		event.set_eventStatus(cur.getInt(6));
	        	
    		try {
	
	            event.set_eventTime(dateFormat.parse(cur.getString(4)));
	            event.set_eventLastUpdate(dateFormat.parse(cur.getString(5)));
	        } catch (ParseException e) {
	        }
    		// The event is added even if date parsing failed, in which case its times stay null.
    		events.add(event);
        }
        cur.close();
        db.close();
        return events;
	}
	
	/**
	 * event_time is put only when it is set, and event_last_upd_ts is never supplied, so those
	 * columns take the table's default.
	 */
	public long insertEvent (Event event) {
		ContentValues cv = new ContentValues();
		SQLiteDatabase db = this.getWritableDatabase();
        
	    cv.put("event_type",     event.get_eventType());
		cv.put("event_name",     event.get_eventName());
		cv.put("event_msg",      event.get_eventMessage());
		cv.put("event_value",    event.get_eventValue());
		cv.put("event_status",   event.get_eventStatus());
        if (event.get_eventTime() != null) {
            cv.put("event_time", m_dateFormat.format(event.get_eventTime()));
	    }
        // SQLite returns the new row id, or -1 when the insert is rejected.
        Long ret = db.insert("EVENTS", null, cv);
        db.close();
        return ret;
	}
	
	/**
	 * Changes only event_time on the rows matching type and name and ignores the other fields. Any
	 * failure, such as a null event time, is swallowed, so the caller cannot tell whether a row
	 * was updated.
	 */
	public void updateEvent (Event event) {
		
		try {
			SQLiteDatabase db = this.getWritableDatabase();
			
			db.execSQL("UPDATE EVENTS" +
					" set event_time='" + m_dateFormat.format(event.get_eventTime()) + "'" +
					" WHERE event_type=" + event.get_eventType() +
					" AND event_name=?", new Object[] { String.valueOf(event.get_eventName()) });
			
			db.close();
		} catch (Exception e) {}
	}

}
