package org.miririo.reeldroid.data.record;

import java.text.Collator;
import java.util.Comparator;

public class RecordComparable implements Comparator<Record> {
	
	private int m_path_position;
	int m_sortOrder;
	
	public RecordComparable(int order) {
		this.m_sortOrder = order;
	}
	
	public RecordComparable(int order, int path_pos) {
		this.m_sortOrder = order;
		this.m_path_position = path_pos;
	}

	public static final int DATE_ASC = 0;
	public static final int DATE_DES = 1;
	public static final int NAME_ASC = 2;
	public static final int NAME_DES = 3;
	public static final int DIR_ASC = 4;
	public static final int DIR_DES = 5;
	
	/**
	 * A record with a null date sorts last in every mode, including the name and directory modes;
	 * two such records are equal.
	 */
	public int compare(Record obj1, Record obj2) {		
		int ret = 0;
		// null sorts after an object, and two nulls are equal
		if ((obj1 == null || obj1.get_date() == null) && (obj2 == null || obj2.get_date() == null))
			return 0;
		if (obj1 == null || obj1.get_date() == null)
			return 1;
		if (obj2 == null || obj2.get_date() == null)
			return -1;
		
		Collator collator = Collator.getInstance();
		// An unknown mode leaves ret at 0, so Collections.sort keeps the input order.
		switch(m_sortOrder) {
		case DATE_ASC:
			ret = obj1.get_date().compareTo(obj2.get_date());
			break;
		case DATE_DES:
			ret = obj2.get_date().compareTo(obj1.get_date());
			break;
		case NAME_ASC:
			ret = obj1.compareTo(obj2);
			break;
		case NAME_DES:
			ret = obj2.compareTo(obj1);
			break;
		case DIR_ASC:
			// Both records need a path with more than m_path_position elements, or this throws
			// ArrayIndexOutOfBoundsException.
			ret = collator.compare(obj1.get_path()[m_path_position], obj2.get_path()[m_path_position]);
			break;
		case DIR_DES:
			ret = collator.compare(obj2.get_path()[m_path_position], obj1.get_path()[m_path_position]);
			break;
		default:
			break;
		}
		
		return ret;		
	}
	
}
