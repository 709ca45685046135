package org.miririo.reeldroid.data.timer;

import java.util.Comparator;
import java.util.Date;

public class TimerComparable implements Comparator<Timer> {

	public TimerComparable() {
	}

	/**
	 * A timer with a null date sorts after the others; two such timers are equal.
	 */
	public int compare(Timer obj1, Timer obj2) {
		int ret = 0;
		// null sorts after an object, and two nulls are equal
		if ((obj1 == null || obj1.get_date() == null) && (obj2 == null || obj2.get_date() == null))
			return 0;
		if (obj1 == null || obj1.get_date() == null)
			return 1;
		if (obj2 == null || obj2.get_date() == null)
			return -1;
		
		Date date1 = obj1.get_date();
		Date date2 = obj2.get_date();
		ret = date1.compareTo(date2);
	
		return ret;		
	}
	
}
