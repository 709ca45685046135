package org.miririo.reeldroid.data.channel;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Looks channels up by number and by VDR's channel id.
 */
public class ChannelIndex {
	private HashMap<Integer, Channel> m_byNum = new HashMap<Integer, Channel>();
	private HashMap<String, Channel> m_byId = new HashMap<String, Channel>();

	/**
	 * A null list gives an empty index. A later channel with the same number or id replaces the
	 * earlier one in that map.
	 */
	public ChannelIndex(ArrayList<Channel> channels) {
		if (channels != null)
			for (Channel channel : channels) {
				m_byNum.put(channel.get_channel(), channel);
				m_byId.put(channel.get_channelId(), channel);
			}
	}

	/** null when there is no such channel */
	public Channel getChannelByNum(int chnum) {
		// chnum is boxed to Integer, matching the map's keys.
		return m_byNum.get(chnum);
	}

	/** null when there is no such channel */
	public Channel getChannelById(String channelId) {
		return m_byId.get(channelId);
	}

	/** 0 when there is no such channel */
	public int getChannelNumById(String channelId) {
		Channel channel = m_byId.get(channelId);
		return channel == null ? 0 : channel.get_channel();
	}
}
