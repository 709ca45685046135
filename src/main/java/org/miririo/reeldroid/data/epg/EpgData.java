package org.miririo.reeldroid.data.epg;

import java.util.ArrayList;
import java.util.Calendar;

import org.miririo.reeldroid.network.Svdrp;

/**
 * Collects the entries of an LSTE reply, or the info of one recording (LSTR n): 215 lines with
 * C (channel), E (event), T, S, D (texts), e and c (ends of event and channel).
 */
public class EpgData implements Svdrp.SvdrpHandler {
	private ArrayList<Epg> m_data = new ArrayList<Epg>();
	private String m_channelId;
	private String m_channelName;
	/** The entry that T, S and D lines fill; null after C or e */
	private Epg m_current;

	public ArrayList<Epg> getData() {
		return m_data;
	}

	/**
	 * The index of the first entry that starts on or after the given day (month counted from 0),
	 * or the list's size when none does.
	 */
	public int getDayIndex(int year, int month, int day) {
		Calendar c = Calendar.getInstance();
		// clear() removes the current time of day, so the bound is midnight of the given day.
		// Month 0 is January.
		c.clear();
		c.set(year, month, day);
		for (int i = 0; i < m_data.size(); i++) {
			// Scans in list order, so the result is the first matching entry only while entries
			// are sorted by start.
			if (!m_data.get(i).get_startDate().before(c.getTime()))
				return i;
		}
		return m_data.size();
	}

	@Override
	public void startOfData() {
		// Drops the open entry so a new reply never fills the previous reply's last entry. m_data
		// is kept and keeps growing.
		m_current = null;
	}

	@Override
	public void readLine(String line) {
		// Only "215-" lines carry data. The closing "215 " line and other reply codes are skipped.
		if (line.length() < 5 || !line.startsWith("215-"))
			return;
		char type = line.charAt(4);
		// The value starts after "215-X ". A bare "215-e" gives "".
		String value = line.length() > 6 ? line.substring(6) : "";
		switch (type) {
		case 'C':
			String[] c = value.split(" ", 2);
			m_channelId = c[0];
			m_channelName = c.length > 1 ? c[1] : "";
			m_current = null;
			break;
		case 'E':
			// An E line is "id start duration ...". newEntry runs before the parse, so a malformed
			// E line still adds an entry, but one without times.
			String[] e = value.split(" ");
			try {
				newEntry().set_time(Long.parseLong(e[1]), Long.parseLong(e[2]));
			} catch (Exception ex) {
				m_current = null;
			}
			break;
		case 'T':
			currentEntry().set_title(value);
			break;
		case 'S':
			currentEntry().set_shortText(value);
			break;
		case 'D':
			currentEntry().set_longDescription(value);
			break;
		case 'e':
		case 'c':
			m_current = null;
			break;
		}
	}

	private Epg newEntry() {
		m_current = new Epg();
		m_current.set_channelId(m_channelId);
		m_current.set_channelName(m_channelName);
		m_data.add(m_current);
		return m_current;
	}

	/**
	 * A T, S or D line with no open entry, as in a recording's info without an E line, starts a
	 * new entry.
	 */
	private Epg currentEntry() {
		return m_current == null ? newEntry() : m_current;
	}

	@Override
	public void endOfData() {
	}

	@Override
	public void onError(Exception ex) {
	}
}
