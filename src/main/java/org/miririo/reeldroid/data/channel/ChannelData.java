package org.miririo.reeldroid.data.channel;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.miririo.reeldroid.network.Svdrp;

/**
 * Parses an "LSTC :groups" reply: channels.conf lines after "250-N ", and group separators
 * "250-0 :Name" that set the bouquet of the channels after them.
 */
public class ChannelData implements Svdrp.SvdrpHandler {
	private ArrayList<Channel> m_channels = new ArrayList<Channel>();
	private String m_bouqet = "";
	/**
	 * Accepts both "250-" (more lines follow) and "250 " (last line), so the final channel is
	 * kept.
	 */
	private final Pattern m_linePattern = Pattern.compile("250[- ](\\d+) (.*)");

	public ChannelData() {
	}

	/**
	 * Parses a whole reply given as one string; null gives no channels.
	 */
	public ChannelData(String reply) {
		if (reply != null)
			for (String line : reply.split("\\n"))
				readLine(line);
	}

	public ArrayList<Channel> getChannelData() {
		return m_channels;
	}

	@Override
	public void readLine(String line) {
		// The pattern must match the whole line, and '.' does not match '\r', so a CRLF line only
		// matches after trim.
		Matcher m = m_linePattern.matcher(line.trim());
		if (!m.matches())
			return;
		int number = Integer.parseInt(m.group(1));
		String conf = m.group(2);
		// A number 0 with a leading colon is a group separator. "250-0 :@100 Radio" sets the
		// bouquet "Radio" for every channel after it.
		if (number == 0 && conf.startsWith(":")) {
			// an "@n " after the colon is a numbering hint, not part of the name
			m_bouqet = conf.substring(1).replaceFirst("^@\\d+\\s*", "");
			return;
		}
		// name;provider:freq:params:source:srate:vpid:apid:tpid:caid:sid:nid:tid:rid
		String[] f = conf.split(":");
		// A line with fewer than 13 fields is skipped without error.
		if (f.length < 13)
			return;
		Channel channel = new Channel();
		channel.set_channel(number);
		// The name ends at the first comma or semicolon, so "Name,Short;Provider" gives "Name".
		channel.set_channelName(f[0].split("[,;]", 2)[0]);
		// The id is source-nid-tid-sid, plus "-rid" only when rid is not "0". Source S19.2E, nid
		// 1, tid 1019 and sid 10301 give "S19.2E-1-1019-10301".
		String id = f[3] + "-" + f[10] + "-" + f[11] + "-" + f[9];
		if (!f[12].equals("0"))
			id = id + "-" + f[12];
		channel.set_channelId(id);
		channel.set_bouqet(m_bouqet);
		m_channels.add(channel);
	}

	@Override
	public void startOfData() {
	}

	@Override
	public void endOfData() {
	}

	@Override
	public void onError(Exception ex) {
	}
}
