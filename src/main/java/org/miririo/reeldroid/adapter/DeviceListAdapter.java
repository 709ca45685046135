package org.miririo.reeldroid.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

import java.util.ArrayList;

import org.miririo.reeldroid.R;
import org.miririo.reeldroid.data.device.Device;
import org.miririo.reeldroid.network.DeviceManager;
import org.miririo.reeldroid.views.DeviceListView;

/**
 * The DeviceListAdapter class is the ListAdapter used to fill the list of
 * device for the DeviceListActivity.
 */
public class DeviceListAdapter extends BaseAdapter implements ListAdapter, DeviceManager.OnDeviceUpdateListener{
	/**
	 * An List as an source fro showing the data on the ListView
	 */
	private ArrayList<Device> m_devices;
	
	// context for changing the view
	private Context m_context;
	
	/**
	 * DeviceListAdapter Constructor
	 * 
	 * @param Context - the current context for changing the view
	 * @param Devices - ArrayList with an list of devices which will be shown in the ListView
	 */
	public DeviceListAdapter(Context context, ArrayList<Device> devices) {
		m_devices = devices;
		m_context = context;
	}
	
	/**
	 * onDeviceRefresh 
	 * replaces the device list and refreshes the view
	 * 
	 * @param devices - the new list of devices
	 */
	// implementation of devicemanager 
	@Override
	public void onDeviceRefresh(ArrayList<Device> devices)
	{
		// Swaps in the list reference without copying; later changes to that list by the manager
		// show up here after the next notify.
		m_devices = devices;
		refreshData();
	}
	
	
	/**
	 * getCount() 
	 * Method for counting the elements in the list
	 * 
	 * @return number of elements in the list
	 */
	@Override
	public int getCount() {
		return m_devices == null ? 0 : m_devices.size();
	}
	
	/**
	 * getItem 
	 * Method for getting an item in the list
	 * 
	 * @param position - Position of the wanted element in the list
	 * @return Null if there is no list, Otherwise returns the Object on the position in the List
	 */
	@Override
	public Object getItem(int position) {
		return m_devices == null ? null : m_devices.get(position);
	}
	
	/**
	 * getItemId 
	 * Method for getting an ID of an item in the list
	 * 
	 * @param position - Position of the wanted element in the list
	 * @return the position itself
	 */
	@Override
	public long getItemId(int position) {
		return position;
	}
	
	/**
	 * getView() 
	 * Method for setting the object into view
	 * 
	 * @param Position - Position from which element the data should be shown
	 * @param ConvertView - UI 
	 * @param Parent - UI
	 * @return ListView with the informations about the device
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		DeviceListView returnView;
		// A new view is inflated on every call and convertView is ignored, so no device state
		// carries over from a recycled row.
		returnView = (DeviceListView) View.inflate(m_context, R.layout.device_list_item, null);		
		returnView.setDeviceEntry(m_devices.get(position));		
		return returnView;
	}
	
	/**
	 * disableAllIsActiveFlags 
	 * Method for disabling all active flags of all device list element
	 */
	public void disableAllIsActiveFlags() {
		// Throws if the list is null. It does not notify, so call refreshData afterwards to
		// redraw.
		for (Device e: m_devices) {
			e.set_is_active(false);
		}
	}
	
	/**
	 * refreshData 
	 * Method for refreshing the data
	 */
	public void refreshData() {
		notifyDataSetChanged();
	}
}
