/*
 * Keeps known VDR devices in the DEVICES table, keyed by MAC address, and reads them back as
 * Device objects. The active flag is written as the text "true" or "false" and read back with
 * Boolean.parseBoolean. The port is read as a string and parsed, falling back to 2001.
 * updateActiveDevice marks the device that getActiveDevice later returns. The update and delete
 * methods swallow every exception.
 */
package org.miririo.reeldroid.db;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.ArrayList;

import org.miririo.reeldroid.data.device.Device;

public class DeviceDatabase extends ReelDroidDatabase {
	private SharedPreferences m_preferences;
	private Context m_appContext;
	public DeviceDatabase(Context context) {
		super(context, m_name, null, m_version);
		m_preferences = PreferenceManager.getDefaultSharedPreferences(context);
		m_appContext = context.getApplicationContext();
	}

	public long insertDevice(Device device) {
		ContentValues cv = new ContentValues();
		Long ret = 0L;
		SQLiteDatabase db = this.getWritableDatabase();
		cv.put("devid", device.get_devid());
		cv.put("name", device.get_name());
		cv.put("mac", device.get_mac_address());
		cv.put("name", device.get_name());
		cv.put("ip_address", device.get_ip_address());
		cv.put("port", device.get_port());
		cv.put("is_active", String.valueOf(device.get_is_active()));
		// A plain insert: a MAC that is already stored breaks the primary key, and insert then
		// returns -1.
		ret = db.insert(TABLE_NAME_DEVICES, null, cv);
		db.close();
		return ret;
	}

	public void insertDevices(ArrayList<Device> devices) {
		SQLiteDatabase db = this.getWritableDatabase();
		db.beginTransaction();
		for (Device device : devices) {
			ContentValues cv = new ContentValues();
			cv.put("devid", device.get_devid());
			cv.put("name", device.get_name());
			cv.put("mac", device.get_mac_address());
			cv.put("ip_address", device.get_ip_address());
			cv.put("is_active", String.valueOf(device.get_is_active()));
			cv.put("port", device.get_port());
			try {
				// Works as an upsert. insertOrThrow raises SQLiteConstraintException on a
				// duplicate MAC, and that row is updated in place instead. Any other error is
				// logged and the row is skipped, while the rest of the batch still commits.
				db.insertOrThrow(TABLE_NAME_DEVICES, null, cv);
			}
			catch (SQLiteConstraintException e) {
				db.update(TABLE_NAME_DEVICES, cv, "mac=?", new String[] { String.valueOf(device.get_mac_address()) });
			}
			catch (Exception e) {
				Log.e("DEVICE_DB",e.toString());
			}
		}
		db.setTransactionSuccessful();
		db.endTransaction();
		db.close();
	}

	public ArrayList<Device> getDevices() {
		SQLiteDatabase db = this.getWritableDatabase(); 
		Cursor cur =  db.rawQuery("SELECT devid,ip_address,name,mac,is_active,port FROM "+TABLE_NAME_DEVICES, null);
		ArrayList<Device> devices = new ArrayList<Device>();
		while (cur.moveToNext()) {
			Device device = new Device();
			device.set_devid(cur.getInt(0));
			device.set_ip_address(cur.getString(1));
			device.set_name(cur.getString(2));
			device.set_mac_address(cur.getString(3));
			device.set_is_active(Boolean.parseBoolean(cur.getString(4)));
			try {
			// A null or non-numeric port makes Integer.valueOf throw, so the device gets port
			// 2001.
			device.set_port(Integer.valueOf(cur.getString(5)));
			}
			catch (Exception e){
				device.set_port(2001);
			}
		devices.add(device);
		}  
		cur.close();
		db.close();
		return devices;
	}	
	

	public Device getActiveDevice(){
			SQLiteDatabase db = this.getWritableDatabase(); 
			Cursor cur =  db.rawQuery("SELECT devid,ip_address,name,mac,is_active,port FROM "+TABLE_NAME_DEVICES+" where is_active='true' ", null);
			
			Device device = new Device();
			
			// Each row overwrites the same Device, so with several active rows the last one the
			// cursor returns wins. With none, an empty Device is returned.
			while (cur.moveToNext()){
				device.set_devid(cur.getInt(0));
				device.set_ip_address(cur.getString(1));
				device.set_name(cur.getString(2));
				device.set_is_active(Boolean.parseBoolean(cur.getString(4)));
				device.set_mac_address(cur.getString(3));
				try {
					device.set_port(Integer.valueOf(cur.getString(5)));
					}
					catch (Exception e){
						device.set_port(2001);
					}
				
			}  
			cur.close();
			db.close();
			return device;
		}
	
	public void updateActiveDevice(Device device){
		try {
			SQLiteDatabase db = this.getWritableDatabase();
			// All rows are cleared first, then one is set by MAC. Both steps run outside a
			// transaction, so if the MAC matches no row, no device is left active.
			db.execSQL("UPDATE " + TABLE_NAME_DEVICES + " set is_active='false'");
			db.execSQL("UPDATE " + TABLE_NAME_DEVICES + " set is_active='true' where mac=?", new Object[] { String.valueOf(device.get_mac_address()) });
			db.close();
		} catch (Exception e) {
		}
	}	
	
	public void updateDevice(Device device){
		try {
			SQLiteDatabase db = this.getWritableDatabase();
			ContentValues cv = new ContentValues();
			cv.put("devid", device.get_devid());
			cv.put("name", device.get_name());
			cv.put("ip_address", device.get_ip_address());
			cv.put("is_active", String.valueOf(device.get_is_active()));
			cv.put("port", device.get_port());
			// Rows are matched by MAC, and the MAC itself is not in the values, so this method
			// can't change a device's key.
			db.update(TABLE_NAME_DEVICES, cv, "mac=?", new String[] { String.valueOf(device.get_mac_address()) });
			db.close();
		} catch (Exception e) {
		}
	}
	
	public void deleteDevice(Device device){
		try {
			SQLiteDatabase db = this.getWritableDatabase();
			db.delete(TABLE_NAME_DEVICES, "mac=?", new String[] { String.valueOf(device.get_mac_address()) });
			db.close();
		} catch (Exception e) {
		}
	}

}
