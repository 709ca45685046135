/*
 * Base SQLiteOpenHelper that ChannelDatabase and DeviceDatabase extend. Both pass the same file
 * name and version, so they share one database and its tables. onCreate builds CHANNELS, DEVICES
 * and EVENTS for a new install. onUpgrade moves older schemas forward.
 */
package org.miririo.reeldroid.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class ReelDroidDatabase extends SQLiteOpenHelper {

	protected static final String m_name = "reeldroid.db";
	/**
	 * Raising this makes SQLiteOpenHelper call onUpgrade with the old number the next time the
	 * database is opened, so each new version needs a matching upgrade step.
	 */
	protected static final int m_version = 5;
	protected static final String TABLE_NAME_CHANNELS = "CHANNELS";
	protected static final String TABLE_NAME_EPG = "EPGDATA";
	protected static final String TABLE_NAME_EVENT = "EVENTS";
	protected static final String TABLE_NAME_DEVICES = "DEVICES";
	
	/**
	 * The composite key allows the same channel number to exist once for each host.
	 */
	private static final String create_channel_sql = 
			  "CREATE TABLE CHANNELS ( chnum NOT NULL, vdrip STRING NOT NULL, "
			+ "channel_name TEXT, source TEXT, bouqet TEXT, channel_id TEXT, PRIMARY KEY(chnum,vdrip  ))";
	
	private static final String create_epg_sql =  
			  "CREATE TABLE EPGDATA ( chnum NUMBER PRIMARY KEY NOT NULL, "
			+ "channel_name TEXT, source TEXT, bouqet TEXT)";

	/**
	 * is_active is declared BOOLEAN, but DeviceDatabase writes and queries it as the text 'true'
	 * or 'false'.
	 */
	private static final String create_devices_sql =  
			  "CREATE TABLE DEVICES (devid INTEGER, ip_address STRING NOT NULL, name STRING, mac STRING, "
			+ "port STRING, last_access_ts DATETIME, is_active BOOLEAN, PRIMARY KEY(mac))";	

	private static final String create_event_sql =
			  "CREATE TABLE EVENTS (event_type INTEGER NOT NULL, event_name STRING NOT NULL, "
			+ "event_msg STRING, event_value STRING, event_time DATETIME,"
			+ " event_last_upd_ts DATETIME, event_status INTEGER, PRIMARY KEY(event_name, event_type ))";
	
	private static final String drop_channel_sql = "DROP TABLE CHANNELS";
	private static final String drop_device_sql = "DROP TABLE DEVICES";
	private static final String drop_event_sql = "DROP TABLE DEVICES";
	

	
	public ReelDroidDatabase(Context context, String name,
			SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
	  
		db.execSQL(create_channel_sql);
		db.execSQL(create_devices_sql);
		db.execSQL(create_event_sql);
		
	}

	/**
	 * An upgrade from a version before 5 adds EVENTS, which those versions lack.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// The cases have no break, so every version from 1 to 4 falls through to the same
		// statement. A step added below it would also run for all of those versions. Version 5 or
		// newer matches no case and changes nothing.
		switch(oldVersion){
		case 1:
		case 2:
		case 3:
		case 4:
			db.execSQL(create_event_sql);	
		}
	}	
}
