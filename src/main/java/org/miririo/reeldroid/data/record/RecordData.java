package org.miririo.reeldroid.data.record;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.miririo.reeldroid.event.Event;
import org.miririo.reeldroid.event.EventDatabase;
import org.miririo.reeldroid.network.Svdrp;

public class RecordData implements Svdrp.SvdrpHandler {
	
	private ArrayList<Record> m_records;
	private Exception m_exception = null;
	/**
	 * Groups: 1 record id, 2 date, 3 time, 4 an optional "*" new marker, 5 the title, whose "~"
	 * separators mark directory levels.
	 */
	private final Pattern m_recordPattern = Pattern.compile("250.(\\d+)\\s+(\\S+?)\\s+(\\S+?)(\\*?)\\s+(.+)");
	private ArrayList<Record> m_newRecords;
	private boolean m_recordLoadComplete;
	private Context m_context;
	
	public RecordData(Context c) {
		m_context = c;
	}
	

	@Override
	public void readLine(String line) {
		// A 220 greeting resets completion; only "250 " with a space, the last reply line, marks
		// the list as complete, while "250-" continuation lines do not.
		if (line.regionMatches(0, "220", 0, 3))
			this.m_recordLoadComplete = false;
		else if (line.regionMatches(0, "250 ", 0, 4))
			this.m_recordLoadComplete = true;

		
		if (line.regionMatches(0, "250", 0, 3)) {
			Matcher m = m_recordPattern.matcher(line);

			while (m.find()) {
				Record record = new Record();

				// Integer.valueOf cannot fail here because group 1 matched only digits.
				record.set_recordId(Integer.valueOf(m.group(1)));
				record.set_date(m.group(2) + " " + m.group(3));
				record.set_time(m.group(3));
				record.set_new_flag(m.group(4));
				parseTitle(record, m.group(5));

				m_records.add(record);
			}
			
		}
		
	}

	@Override
	public void startOfData() {
		// Must run before readLine, since readLine adds to this list without a null check.
		m_records = new ArrayList<Record>();
		m_exception = null;
		m_recordLoadComplete = false;
	}

	@Override
	public void endOfData() {
	}

	@Override
	public void onError(Exception e) {
		set_exception(e);
	}
	
	public ArrayList<Record> getDData() {
		return this.m_records;
	}
	
	public  ArrayList<Record> getData() {
		return getData(RecordComparable.DATE_ASC);
	}

	// returns all records: directories sorted Directory ASC, followed by the single records sorted by SortOrder
	// records per Directory are items with record.get_directory() == false
	// directories items are items with record.get_directory() == true
	public  ArrayList<Record> getData(int SortOrder) {
		// Directory records are grouped by their first path element. The first record seen for a
		// key stands for the whole group and carries its counts; later records only raise those
		// counts and are not returned.
		ArrayList<Record> recs = new ArrayList<Record>();
		ArrayList<Record> single = new ArrayList<Record>();
		HashMap<String, Record> hm = new HashMap<String, Record>();
		
		if (this.m_records != null) {
			for (Record r : this.m_records) {
				if (r.get_directory()) { 
					String key = r.get_path()[0];
					if (hm.containsKey(key)) {
						hm.get(key).inc_dir_othersCount();
						if (r.get_newFlag())
							hm.get(key).inc_dir_othersNewCount();
					} else {
						hm.put(r.get_path()[0], r);
						r.set_dir_othersCount(1);
						if (r.get_newFlag())
							r.set_dir_othersNewCount(1);
						else
							r.set_dir_othersNewCount(0);
						recs.add(r);
					}				
				} else {
					single.add(r);
				}
			}
		
			// The result holds the sorted group representatives first, then the sorted single
			// records.
			Collections.sort(single, new RecordComparable(SortOrder));
			Collections.sort(recs, new RecordComparable(RecordComparable.DIR_ASC, 0));
			recs.addAll(single);
		}
				
		return recs;
	}

	// pos is direcory substring Position, 1 is first folder, 2 second, ...
	// returns all records with dirs & directories
	// records per Directory are items with record.get_directory() == false
	// directories items are items with record.get_directory() == true
	// records sorted DATE_ASC-ending, directories sorted Directory ASC
	public  ArrayList<Record> getData(int pos, Record currentDir) {
		return getData(pos, currentDir, RecordComparable.DATE_ASC);
	}
	
	public  ArrayList<Record> getData(int pos, Record currentDir, int SortOrder) {
		ArrayList<Record> recs = new ArrayList<Record>();
		ArrayList<Record> single = new ArrayList<Record>();
		HashMap<String, Record> hm = new HashMap<String, Record>();

		if (this.m_records != null) {
			// currentDir's path needs at least pos elements; pos must be 1 or more, or path[pos - 1]
			// throws.
			String[] dirIndex = currentDir.get_path();
			for (Record r : this.m_records) {
				String[] path = r.get_path();
				// A path of exactly pos + 1 elements is a recording at the current level, while a
				// longer one belongs to a subfolder keyed by path[pos]. Only paths that start with
				// currentDir's first pos elements count. Records without a path are skipped.
				if (r.get_directory() && path.length == pos + 1) {
					// this is a single Record in actual Directory, not a Dir
					if (samePrefix(path, dirIndex, pos)) {
						single.add(r);
					}
				} else if (r.get_directory() && path.length > pos + 1) {
					// this is a directory or a file in this directory and pos is the position of the actual folder
					String key = "";
					if (samePrefix(path, dirIndex, pos)) {
						key = r.get_path()[pos];
						if (hm.containsKey(key)) {
							hm.get(key).inc_dir_othersCount();
							if (r.get_newFlag())
								hm.get(key).inc_dir_othersNewCount();
						} else {
							hm.put(r.get_path()[pos], r);
							r.set_dir_othersCount(1);
							if (r.get_newFlag())
								r.set_dir_othersNewCount(1);
							else 
								r.set_dir_othersNewCount(0);
							recs.add(r);
						}
					}

				} 
				
			}
			
			Collections.sort(single, new RecordComparable(SortOrder));
			Collections.sort(recs, new RecordComparable(RecordComparable.DIR_ASC, pos)); // sort directories
			recs.addAll(single);
		}

		return recs;
	}

	/** Whether both paths start with the same first pos elements; both need at least pos. */
	private static boolean samePrefix(String[] path, String[] other, int pos) {
		return Arrays.asList(path).subList(0, pos).equals(Arrays.asList(other).subList(0, pos));
	}

	private void parseTitle(Record record, String title) {
		// "a~b~c" becomes the path [a, b, c] with title "c"; a title without "~" gets no path.
		String[] path = title.split("~");
		if (path.length > 1 ) {
			record.set_directory(true);
			record.set_path(path);
			record.set_title(path[path.length -1]); // last path element only
		} else
			record.set_title(title);
	}

	private void set_exception(Exception e) {
		this.m_exception = e;
		
	}

	public Exception get_exception() {
		return this.m_exception;
	}
	
	public int getCount() {
		return (this.m_records == null)? 0 : this.m_records.size();
	}

	public boolean get_recordLoadComplete() {
		return m_recordLoadComplete;
	}

	public void set_newRecords(ArrayList<Record> newRecords) {
		this.m_newRecords = newRecords;
		
	}

	public ArrayList<Record> get_newRecords() {
		// Records newer than the stored import event time are returned as copies with
		// get_directory cleared, so that the shared Record objects keep their folders in getData.
		EventDatabase eventDatabase = new EventDatabase(m_context);
		Event e = eventDatabase.getEvent(Event.EVENT_TYPE_TIMESTAMP, Event.EVENT_NAME_RECORD_IMPORT);
		m_newRecords = new ArrayList<Record>();
		if (this.m_records != null) {
			for (Record r : m_records) {
				// e is dereferenced without a check, so a null event throws here.
				if (r.get_date() != null && e.get_eventTime() != null) {
					if (r.get_date().after(e.get_eventTime())) {
						Record plain = r.clone();
						plain.set_directory(false);
						m_newRecords.add(plain);
					}	
				}
			} 
			Collections.sort(m_newRecords, new RecordComparable(RecordComparable.DATE_ASC, 0));
		}
		return m_newRecords;
	}
	
}
