/*
 * Stores channel lists per VDR host in the CHANNELS table of the shared ReelDroidDatabase and
 * reads them back as Channel objects. Rows are keyed by channel number and vdrip. The list insert
 * and getBouqet take the host from DeviceManager's active device IP, while the single insert takes
 * it from the application object. Each method opens the database, does its work and closes it, so
 * no handle is shared between calls. Readers fill in only number, name and id; bouqet is used only
 * as a filter.
 */
package org.miririo.reeldroid.db;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;

import java.util.ArrayList;

import org.miririo.reeldroid.ReelDroidApplication;
import org.miririo.reeldroid.data.channel.Channel;
import org.miririo.reeldroid.network.DeviceManager;

public class ChannelDatabase extends ReelDroidDatabase {
	private SharedPreferences m_preferences;
	private Context m_appContext;
	public ChannelDatabase(Context context) {
		super(context, m_name, null, m_version);
		m_preferences = PreferenceManager.getDefaultSharedPreferences(context);
		// Kept for the cast to ReelDroidApplication in insertChannel, which throws
		// ClassCastException if the application is another class.
		m_appContext = context.getApplicationContext();
	}

	/**
	 * Stores the IP from the application object as vdrip, unlike the list insert which uses the
	 * active device IP.
	 */
	public  long insertChannel(Channel channel) {
		ContentValues cv = new ContentValues();
		long ret = 0;
		SQLiteDatabase db = this.getWritableDatabase();
		String ipAddress = ((ReelDroidApplication)m_appContext).get_ipAddress();
		cv.put("vdrip", ipAddress);
		cv.put("chnum", channel.get_channel());
		cv.put("channel_name", channel.get_channelName());
		cv.put("bouqet", channel.get_bouqet());
		cv.put("channel_id", channel.get_channelId());
		// SQLiteDatabase.insert returns -1 instead of throwing when, for example, the (chnum,
		// vdrip) key already exists.
		ret = db.insert(TABLE_NAME_CHANNELS, null, cv);
		db.close();
		return ret;
	}

	public  void insertChannel(ArrayList<Channel> channels) {
		SQLiteDatabase db = this.getWritableDatabase();
		// All inserts commit together in one transaction. A duplicate key makes insert return -1,
		// and that value is not checked, so that row is skipped while the rest commit.
		db.beginTransaction();
		for (Channel channel : channels) {
			ContentValues cv = new ContentValues();
			cv.put("vdrip",DeviceManager.getActiveDeviceIP());
			cv.put("chnum", channel.get_channel());
			cv.put("channel_name", channel.get_channelName());
			cv.put("bouqet",channel.get_bouqet());
			cv.put("channel_id",channel.get_channelId());
			db.insert(TABLE_NAME_CHANNELS, null, cv);
		}
		db.setTransactionSuccessful();
		db.endTransaction();
		db.close();
	}

	public  void deleteChannels(String ip_address) {
		SQLiteDatabase db = this.getWritableDatabase();
		// String.valueOf turns a null address into the text "null", so a null argument matches no
		// real host.
		db.delete(TABLE_NAME_CHANNELS, "vdrip=?", new String[] { String.valueOf(ip_address) });
		db.close();
	}

	public Channel getPreviousChannel(int chnum ) {
		SQLiteDatabase db = this.getWritableDatabase();
		Channel channel = new Channel();
		// Descending order makes the first row the nearest lower number: with channels 3, 7 and
		// 12, asking for 10 gives 7. With no lower channel, a Channel with its default fields is
		// returned.
		Cursor cur = db.rawQuery("select chnum,channel_name,channel_id from CHANNELS WHERE chnum < " + chnum + " order by chnum desc", null);
		if (cur.moveToNext()) {
			channel.set_channel(cur.getInt(0));
			channel.set_channelName(cur.getString(1));
			channel.set_channelId(cur.getString(2));
		}
		cur.close();
		db.close();
		return channel;	
	}


	public Channel getNextChannel(int chnum ) {
		SQLiteDatabase db = this.getWritableDatabase();
		Channel channel = new Channel();
		// Ascending order gives the nearest higher number: with channels 3, 7 and 12, asking for
		// 10 gives 12.
		Cursor cur = db.rawQuery("select chnum,channel_name,channel_id from CHANNELS WHERE chnum > " + chnum + " order by chnum asc", null);
		if (cur.moveToNext()) {
			channel.set_channel(cur.getInt(0));
	 		channel.set_channelName(cur.getString(1));
			channel.set_channelId(cur.getString(2));
		}
		cur.close();
		 db.close();
		return channel;	
	}
	  


	public ArrayList<Channel> getChannels() {
		SQLiteDatabase db = this.getWritableDatabase(); 
		// Has no vdrip condition, so it returns rows for every stored host, sorted by channel
		// number.
		Cursor cur =  db.rawQuery("select chnum,channel_name,channel_id from "+TABLE_NAME_CHANNELS+"  order by chnum", null);
		ArrayList<Channel> channels = new ArrayList<Channel>();
		while (cur.moveToNext()) {
			Channel channel = new Channel();
			channel.set_channel(cur.getInt(0));
			channel.set_channelName(cur.getString(1));
			channel.set_channelId(cur.getString(2));
			channels.add(channel);
		}
		cur.close();
		db.close();
		return channels;
	}

	public ArrayList<Channel> getChannels(String bouqet) {
		SQLiteDatabase db = this.getReadableDatabase(); 
		// Filters by bouquet only and has no order clause, so the order is whatever SQLite
		// returns.
		Cursor cur =  db.rawQuery("select chnum,channel_name,channel_id from "+TABLE_NAME_CHANNELS+" where bouqet = ?", new String[] { String.valueOf(bouqet) });
		ArrayList<Channel> channels = new ArrayList<Channel>();
		while (cur.moveToNext()) {
			Channel channel = new Channel();
			channel.set_channel(cur.getInt(0));
			channel.set_channelName(cur.getString(1));
			channel.set_channelId(cur.getString(2));
			channels.add(channel);
		}
		cur.close();
		db.close();
		return channels;
	}

	public ArrayList<String> getBouqet() {
	
		SQLiteDatabase db = this.getReadableDatabase(); 
		// Limited to the active device's rows, with one entry per distinct bouquet name.
		Cursor cur =  db.rawQuery("select distinct(bouqet) as bouqet from "+TABLE_NAME_CHANNELS+" where vdrip = ? order by chnum" , new String[] { String.valueOf(DeviceManager.getActiveDeviceIP()) });
		ArrayList<String> bouqet = new ArrayList<String>();
		while (cur.moveToNext()) 
			bouqet.add(cur.getString(0));
		cur.close();
		db.close(); 
		return bouqet;
	}
}
