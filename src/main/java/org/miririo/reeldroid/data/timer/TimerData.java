/*
 * Parses a timer list reply: each line starting with "250" becomes one Timer. Its id comes from
 * the digits after the code, and the rest is split on colons into its fields. startOfData has to
 * run before readLine because it creates the list that readLine appends to. getData sorts the list
 * in place by date on each call.
 */
package org.miririo.reeldroid.data.timer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.miririo.reeldroid.network.Svdrp;

public class TimerData implements Svdrp.SvdrpHandler{
	private ArrayList<Timer> m_timers;
	private Exception m_svdrpException;
	private final Pattern m_timerPattern = Pattern.compile("250.(\\d+)\\s+");

	
	private static final int TIMER_IS_ACTIVE = 1;
	private static final int TIMER_IS_INSTANT_RES = 2;
	private static final int TIMER_USE_VPS = 4;
	private static final int TIMER_IS_RECORDING = 8;
	
	public ArrayList<Timer> getData() {
		// With zero or one timer there is nothing to sort. Before startOfData, null is returned.
		if (m_timers != null && m_timers.size() > 1)
			Collections.sort(m_timers, new TimerComparable());
		return m_timers;
	}

	@Override
	public void readLine(String line) {
		if (line.regionMatches(0, "250", 0, 3)) {
			Timer timer = new Timer();
			Matcher m = m_timerPattern.matcher(line);
			while(m.find()) {
				try {
					int timerId = Integer.valueOf(m.group(1));
					timer.set_timerId(timerId);
				} catch (Exception e) {
				}
				
			}
			// Strips the reply code and id, so "250-3 1:5:..." becomes "1:5:...". The fields are
			// then: 0 status, 1 channel, 2 date, 3 start, 4 end, 5 priority, 6 lifetime, 7 title.
			line = line.replaceAll("250.\\d+\\s+", "");
			// Fewer than eight fields throws ArrayIndexOutOfBoundsException, and a non-numeric
			// number field throws NumberFormatException out of readLine. A title that contains ':'
			// keeps only its part before the first colon.
			String[] values = line.split(":");
			timer.set_status(Integer.valueOf(values[0]));	
			timer.set_chnum(Integer.valueOf(values[1]));
			String dateTime = values[2] + values[3];
			timer.set_date(dateTime);
			timer.set_startTime(values[3]);
			timer.set_endTime(values[4]);
			timer.set_prio(Integer.valueOf(values[5]));
			timer.set_lifetime(Integer.valueOf(values[6]));
			timer.set_endTime(values[4]);
			timer.set_title(values[7]);
			
			m_timers.add(timer);
			
		}
	}

	@Override
	public void startOfData() {
		m_timers = new ArrayList<Timer>();
	}

	@Override
	public void endOfData() {
		
	}

	@Override
	public void onError(Exception e) {
		m_svdrpException = e;
		
	}

}
