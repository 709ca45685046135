package org.miririo.reeldroid.data.channel;

/**
 * One channel of a VDR: its number, name, VDR's channel id and the bouquet (channel group) it
 * belongs to.
 */
public class Channel {
	/**
	 * The number is 0 until set.
	 */
	private Integer m_channel = 0;
	private String m_channelName;
	private String m_channelId;
	/**
	 * The bouquet is empty, not null, until set, so a fresh Channel compares without a null check.
	 */
	private String m_bouqet = "";

	public void set_channel(Integer channel) {
		m_channel = channel;
	}

	public Integer get_channel() {
		return m_channel;
	}

	public void set_channelName(String channelName) {
		m_channelName = channelName;
	}

	public String get_channelName() {
		return m_channelName;
	}

	public void set_channelId(String channelId) {
		m_channelId = channelId;
	}

	public String get_channelId() {
		return m_channelId;
	}

	public void set_bouqet(String bouqet) {
		m_bouqet = bouqet;
	}

	public String get_bouqet() {
		return m_bouqet;
	}
}
