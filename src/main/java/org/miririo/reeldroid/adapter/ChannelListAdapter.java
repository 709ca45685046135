package org.miririo.reeldroid.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.HashMap;

import org.miririo.reeldroid.R;
import org.miririo.reeldroid.data.channel.Channel;
import org.miririo.reeldroid.data.epg.Epg;
import org.miririo.reeldroid.views.ChannelListView;

/**
 * The ChannelListAdapter class is the ListAdapter used to fill the list of
 * channels for the ChannelListActivity.
 */
public class ChannelListAdapter extends BaseAdapter implements ListAdapter 
{
	
	/** The lists to store the current data for display */
	private ArrayList<Channel> m_channels;
	/** epg entries indexed by channel id for fast getView */	
	private HashMap<String, Epg> m_epgNextHash;

	/**
	 * Starts empty so getView works before any EPG data has been added.
	 */
	private HashMap<String, Epg> m_epgNowHash = new HashMap<String, Epg>();
	private HashMap<String, Channel> m_channelHash = new HashMap<String, Channel>();
	/**
	 * Returns the live map, not a copy; changes made by callers affect the adapter.
	 */
	public final HashMap<String, Channel> get_channelHash()
	{
		return m_channelHash;
	}
	
	/** The Context the adapter is currently living in */
	private Context m_context;
	/** Constructor
	 * @param context
	 * @param channel
	 */
	public ChannelListAdapter(Context context, ArrayList<Channel> channel) 
	{
		m_channels = channel;
		m_context = context;
	}

	/**
	 * @return count the count of the items in the list.
	 */
	@Override
	public int getCount() 
	{
		return m_channels == null ? 0 : m_channels.size();
	}

	/**
	 * getItem returns the channel in our current content at the given position.
	 * 
	 * @param position
	 *            the position of the content list to be returned
	 * @return the Channel at the selected position.
	 */
	@Override
	public Object getItem(int position) 
	{
		return m_channels == null ? null : m_channels.get(position);
	}
	 

	/**
	 * getItemId returns the id of the item at a given position.
	 * 
	 * @param position
	 *            the position of the content list to have its id returned
	 * @return the position itself.
	 */
	@Override
	public long getItemId(int position) 
	{
		return position;
	}

	/**
	 * returns a ChannelListView to display for this adapter.
	 * @see org.miririo.reeldroid.views.ChannelListView
	 * @param position
	 *            the position of the ChannelListView to return
	 * @param convertView
	 *            the old view to overwrite, if one is passed
	 * @return returnView the view corresponding to the selected items
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		ChannelListView returnView;
		// Throws if m_channels is null, although getCount treats null as empty; with a null list
		// getCount is 0, so this is not reached.
		String chanId = m_channels.get(position).get_channelId();
		boolean nullEpgNow = true;
		boolean nullEpgNext = true;

		if (m_epgNowHash != null && m_epgNowHash.containsKey(chanId))
			nullEpgNow = false;

		if (m_epgNextHash != null && m_epgNextHash.containsKey(chanId))
			nullEpgNext = false;

		// A recycled row is reused only when there is both now and next EPG data for it; any other
		// channel gets a fresh view, so the old row's now/next text never shows on it.
		if (convertView == null || nullEpgNext || nullEpgNow) 
		{
			returnView = (ChannelListView) View.inflate(m_context, R.layout.rich_channel_list_item, null);
		} else 
		{
			returnView = (ChannelListView) convertView;
		}
		// set the entry.
		returnView.setChannel(m_channels.get(position));

		// set the epgNow and epgNext if they exist
		if (m_epgNowHash != null && !nullEpgNow)
			returnView.setEpgNow(m_epgNowHash.get(chanId));
		// epgNext
		if (m_epgNextHash != null && !nullEpgNext)
			returnView.setEpgNext(m_epgNextHash.get(chanId));

		return returnView;
	}

	/**
	 * replaces the current Epg Now entries
	 * 
	 * @param epg
	 */
	public void addEpgNowData(ArrayList<Epg> epg) 
	{
		m_epgNowHash = new HashMap<String, Epg>();

		// An empty or null list clears all entries, and the list redraws without them.
		if (epg == null || epg.isEmpty()) 
		{
			notifyDataSetChanged();
			return;
		} else 
		{
			for (Epg e : epg)
			{
				// If several entries share a channel id, the last one wins.
				m_epgNowHash.put(e.get_channelId(), e);
			}
				
		}
		notifyDataSetChanged();
	}

	/**
	 * replaces the current Epg Next entries
	 * 
	 * @param epg
	 */
	public void addEpgNextData(ArrayList<Epg> epg) 
	{
		m_epgNextHash = new HashMap<String, Epg>();

		if (epg == null || epg.isEmpty()) 
		{
			notifyDataSetChanged();
			return;
		} else 
		{
			for (Epg e : epg)
			{
				// Same rule as the now data: one entry per channel id, and the later one replaces
				// the earlier.
				m_epgNextHash.put(e.get_channelId(), e);
			}	
		}
		notifyDataSetChanged();
	}
}
