package org.miririo.reeldroid.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.HashMap;

import org.miririo.reeldroid.R;
import org.miririo.reeldroid.data.record.Record;
import org.miririo.reeldroid.views.RecordListView;

/**
 * The RecordListAdapter class is the ListAdapter used to fill the list of
 * recordings in combination with the RecordListView.
 */
public class RecordListAdapter extends BaseAdapter implements ListAdapter {
	
	/** The Recordlist to store the current data for display */
	private ArrayList<Record> m_record;
	/** a index HashMap for fast getView */

	private HashMap<String, Record> m_recordHash = new HashMap<String, Record>();

	/**
	 * Returns the live index; callers see and change the same map.
	 */
	public final HashMap<String, Record> get_recordHash()
	{
		return m_recordHash;
	}

	
	private int m_pathPosition = 0;

	/** The Context the adapter is currently living in */
	private Context m_context;
	
	/** Constructor
	 * @param context
	 * @param record
	 */
	public RecordListAdapter(Context context, ArrayList<Record> record) {
		m_record = record;
		m_context = context;
		// initialize the hash index
		createHashIndex();
	}

	/**
	 * pathsize is passed to each row as the path position, so rows can show the path relative to
	 * this depth; the other constructor uses 0.
	 */
	public RecordListAdapter(Context context, ArrayList<Record> record, int pathsize) {
		m_pathPosition = pathsize;
		m_record = record;
		m_context = context;
		// initialize the hash index
		createHashIndex();
	}
	
	/**
	 * @return count The count method of RecordListAdapter returns the count
	 *         of the items in the list.
	 */
	@Override
	public int getCount() 
	{
		return m_record == null ? 0 : m_record.size();
	}

	/**
	 * getItem 
	 * returns the recordlist content in our list at the given position.
	 */
	@Override
	public Object getItem(int position) 
	{
		return m_record == null ? null : m_record.get(position);
	}

	/**
	 * getItemId 
	 * returns the id of the item at a given position.
	 */
	@Override
	public long getItemId(int position) 
	{
		return position;
	}

	/**
	 * getView 
	 * returns a RecordListView to display for this adapter.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		RecordListView returnView;
		
		if (convertView == null) 
		{
			returnView = (RecordListView) View.inflate(m_context, R.layout.record_list_item, null);
		} else 
		{
			returnView = (RecordListView) convertView;
		}
	
		// Every row is rebound in full, which makes reusing any convertView safe.
		returnView.setRecordEntry(m_record.get(position), m_pathPosition);
		
		return returnView;
	}
	/**
	 * createHashIndex 
	 * indexes the records by their record id
	 */
	private void createHashIndex() 
	{
		// Throws if record is null. Ids are stored as strings, and a duplicate id keeps the last
		// record.
		for (Record e : m_record) 
		{
			m_recordHash.put(String.valueOf(e.get_recordId()), e);
		}
		notifyDataSetChanged();
	}

}
