/*
 * Feeds SVDRP replies into the reply handlers for channels (LSTC), EPG and recording info (LSTE
 * and LSTR with a number), the recordings list (LSTR) and timers (LSTT), then checks the parsed
 * objects. ChannelData takes the whole reply as one string in its constructor. The other handlers
 * go through feed, which calls startOfData, readLine for each line and endOfData in that order
 * without a socket, so each test checks only the parsing. The replies include greeting and closing
 * lines, group separators, empty and null input, and timestamps whose arithmetic the asserts
 * check.
 */
package org.miririo.reeldroid.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Calendar;

import org.junit.Test;
import org.miririo.reeldroid.data.channel.Channel;
import org.miririo.reeldroid.data.channel.ChannelData;
import org.miririo.reeldroid.data.epg.Epg;
import org.miririo.reeldroid.data.epg.EpgData;
import org.miririo.reeldroid.data.record.Record;
import org.miririo.reeldroid.data.record.RecordData;
import org.miririo.reeldroid.data.timer.Timer;
import org.miririo.reeldroid.data.timer.TimerData;

/** The parsing rules of the SVDRP replies, on replies as VDR 1.7 gives them. */
public class ParsersTest {

	@Test
	public void channelDataReadsGroupsIdsAndNames() {
		// The 220 greeting and 221 closing lines must not become channels, and the two "250-0 :"
		// group separator lines give the bouquet of the channels after them, so three channels
		// remain.
		ChannelData data = new ChannelData("220 vdr SVDRP VideoDiskRecorder 1.7.27; x; UTF-8\n"
				+ "250-1 Loose,L;Prov:11836:HC34M2S0:S19.2E:27500:101=2:102=deu@3:104:0:28106:1:1101:0\n"
				+ "250-0 :@10 Öffentlich-Rechtliche\n"
				+ "250-10 Das Erste HD;ARD:11494:HC23M5O35P0S1:S19.2E:22000:5101=27:5102=deu@3:5104:0:10301:1:1019:0\n"
				+ "250-0 :Privat\n"
				+ "250 11 RTL;CBC:12188:HC34M2S0:S19.2E:27500:163=2:104=deu@3:105:0:12003:1:1089:7\n"
				+ "221 closing connection\n");
		ArrayList<Channel> channels = data.getChannelData();
		assertEquals(3, channels.size());
		// "Loose" comes before any group line, so its bouquet is the empty string, not null.
		assertEquals("", channels.get(0).get_bouqet());
		// Only the text before the comma (short name) and the semicolon (provider) is kept:
		// "Loose,L;Prov" gives "Loose".
		assertEquals("Loose", channels.get(0).get_channelName());
		Channel ard = channels.get(1);
		assertEquals(Integer.valueOf(10), ard.get_channel());
		assertEquals("Das Erste HD", ard.get_channelName());
		assertEquals("Öffentlich-Rechtliche", ard.get_bouqet());
		// The id is source-NID-TID-SID taken from the channels.conf fields, S19.2E, 1, 1019 and
		// 10301 here; the trailing RID is 0, so no fifth part is added.
		assertEquals("S19.2E-1-1019-10301", ard.get_channelId());
		assertEquals("Privat", channels.get(2).get_bouqet());
		// RTL's RID is 7, not 0, so "-7" is appended to the id.
		assertEquals("S19.2E-1-1089-12003-7", channels.get(2).get_channelId());
		// A null reply gives an empty list rather than an exception.
		assertTrue(new ChannelData(null).getChannelData().isEmpty());
	}

	@Test
	public void epgDataReadsLsteBlocks() {
		// LSTE layout: C opens a channel, E carries event id, start in Unix seconds, duration in
		// seconds, table id and version, T, S and D carry the texts, e closes an event and c
		// closes the channel.
		EpgData data = feed(new EpgData(), "215-C S19.2E-1-1019-10301 Das Erste HD",
				"215-E 1 1700000000 3600 4E 1", "215-T Tagesschau", "215-S Nachrichten",
				"215-D Die Nachrichten.", "215-e", "215-E 2 1700003600 1800 4E 1",
				"215-T Wetter", "215-e", "215-c", "215-C S19.2E-1-1089-12003 RTL",
				"215-E 3 1700000000 600 4E 1", "215-T Punkt 12", "215-e", "215-c",
				"215 End of EPG data");
		ArrayList<Epg> epg = data.getData();
		assertEquals(3, epg.size());
		assertEquals("Tagesschau", epg.get(0).get_title());
		assertEquals("Die Nachrichten.", epg.get(0).get_longDescription());
		// The end time is start plus duration: 1700000000 + 3600 = 1700003600 seconds.
		assertEquals(1700003600L, epg.get(0).get_EndTime());
		// 3600 seconds gives 60 minutes.
		assertEquals(60, epg.get(0).get_durationInMin());
		// The second event has no C line of its own and takes its channel from the C line before
		// it.
		assertEquals("S19.2E-1-1019-10301", epg.get(1).get_channelId());
		assertEquals("RTL", epg.get(2).get_channelName());
		// The start date is in milliseconds: 1700000000 seconds times 1000.
		assertEquals(1700000000000L, epg.get(2).get_startDate().getTime());
	}

	@Test
	public void epgDataReadsRecordingInfoWithoutEventLines() {
		// A recording's info reply has no E or e lines, so the entry has to come from the C, T, S
		// and D lines alone, with the X and F lines also present.
		EpgData data = feed(new EpgData(), "215-C S19.2E-1-1019-10301 Das Erste HD",
				"215-T Tatort", "215-S Krimi", "215-D Ein Fall.", "215-X 1 01 deu 4:3",
				"215-F 25", "215 End of recording information");
		assertEquals(1, data.getData().size());
		assertEquals("Tatort", data.getData().get(0).get_title());
		assertEquals("Ein Fall.", data.getData().get(0).get_longDescription());
		assertEquals("Das Erste HD", data.getData().get(0).get_channelName());
	}

	@Test
	public void epgDayIndexFindsTheFirstEntryOfADay() {
		// 22:00 local time on 1 March; the second event starts three hours later, at 01:00 on 2
		// March.
		Calendar c = Calendar.getInstance();
		c.set(2026, Calendar.MARCH, 1, 22, 0, 0);
		long start = c.getTimeInMillis() / 1000;
		EpgData data = feed(new EpgData(), "215-C S19.2E-1-1-1 A",
				"215-E 1 " + start + " 3600 4E 1", "215-T a", "215-e",
				"215-E 2 " + (start + 3 * 3600) + " 3600 4E 1", "215-T b", "215-e");
		// The first event is on 1 March, so that day begins at index 0.
		assertEquals(0, data.getDayIndex(2026, Calendar.MARCH, 1));
		assertEquals(1, data.getDayIndex(2026, Calendar.MARCH, 2));
		// No event falls on 3 March, so the index given is 2, one past the last entry.
		assertEquals(2, data.getDayIndex(2026, Calendar.MARCH, 3));
		// An EpgData with no data gives an empty list, unlike TimerData, which gives null.
		assertTrue(new EpgData().getData().isEmpty());
	}

	@Test
	public void recordDataGroupsFoldersWithCounts() {
		// Each LSTR line holds number, date, time with "*" for a new recording, and a name whose
		// "~" separates folders; the last line has "250 " instead of "250-".
		RecordData data = feed(new RecordData(null), "220 vdr SVDRP VideoDiskRecorder 1.7.27",
				"250-1 24.12.09 20:15  Tatort~Der Fall", "250-2 25.12.09 20:15* Tatort~Zweiter Fall",
				"250-3 26.12.09 21:00  Serien~Lost~Pilot", "250-4 27.12.09 21:00* Serien~Lost~Teil 2",
				"250-5 28.12.09 18:00  Einzeln", "250 6 23.12.09 18:00  Beta");
		assertTrue(data.get_recordLoadComplete());
		ArrayList<Record> top = data.getData(0);
		// Top level: the folders Serien and Tatort, then the single recordings Beta and Einzeln.
		assertEquals(4, top.size());
		assertEquals("Serien", top.get(0).get_path()[0]);
		assertEquals("Tatort", top.get(1).get_path()[0]);
		// Tatort holds two recordings and only "Zweiter Fall" carries the "*", so one is new out
		// of two.
		assertEquals(1, top.get(1).get_dir_othersNewCount());
		assertEquals(2, top.get(1).get_dir_othersCount());
		assertEquals("Beta", top.get(2).get_title());
		assertFalse(top.get(3).get_newFlag());
		assertEquals("Einzeln", data.getData(1).get(2).get_title());

		// Inside Serien there is a single entry, the Lost subfolder that holds both Lost episodes.
		ArrayList<Record> lost = data.getData(1, top.get(0));
		assertEquals(1, lost.size());
		assertEquals("Lost", lost.get(0).get_path()[1]);
		// With the third argument 3 the list comes out with the newer, new-flagged "Zweiter Fall"
		// first.
		ArrayList<Record> tatort = data.getData(1, top.get(1), 3);
		assertEquals("Zweiter Fall", tatort.get(0).get_title());
		assertTrue(tatort.get(0).get_newFlag());
	}

	@Test
	public void recordDataKeepsSameNamedSubfoldersOfOtherFoldersApart() {
		// Both recordings sit in a subfolder named Lost but under different top folders, Serien
		// and Doku.
		RecordData data = feed(new RecordData(null), "220 vdr SVDRP VideoDiskRecorder 1.7.27",
				"250-1 26.12.09 21:00  Serien~Lost~Pilot", "250 2 27.12.09 21:00  Doku~Lost~Insel");
		// Doku sorts before Serien, so Serien is the second top-level entry.
		Record serien = data.getData(0).get(1);
		assertEquals("Serien", serien.get_path()[0]);
		// Opening Serien's Lost must list only Pilot; a lookup by folder name alone would also
		// pull in Doku's Insel.
		ArrayList<Record> lost = data.getData(2, data.getData(1, serien).get(0));
		assertEquals(1, lost.size());
		assertEquals("Pilot", lost.get(0).get_title());
	}

	@Test
	public void recordDataIsIncompleteWithoutTheLastLine() {
		// No line starting with "250 " (space, not dash) arrives, so the load counts as
		// incomplete.
		RecordData data = feed(new RecordData(null), "220 vdr SVDRP", "250-1 24.12.09 20:15  A");
		assertFalse(data.get_recordLoadComplete());
	}

	@Test
	public void timerDataReadsLsttSortedByDate() {
		// LSTT fields are flags:channel:day:start:stop:priority:lifetime:file:aux; timer 2 lies on
		// 20 December, before timer 1 on the 24th.
		TimerData data = feed(new TimerData(), "220 vdr SVDRP VideoDiskRecorder 1.7.27",
				"250-1 1:10:2026-12-24:2015:2200:50:99:Tatort:", "250 2 1:11:2026-12-20:1800:1900:50:99:RTL aktuell:");
		ArrayList<Timer> timers = data.getData();
		assertEquals(2, timers.size());
		Timer first = timers.get(0);
		// Sorting by date puts timer 2 first, and it keeps its own number 2 from the reply, not
		// its list position.
		assertEquals(2, first.get_timerId());
		assertEquals(11, first.get_chnum());
		assertEquals("RTL aktuell", first.get_title());
		// The stop time stays the raw "hhmm" string from the reply.
		assertEquals("1900", first.get_endTime());
		Calendar c = Calendar.getInstance();
		// The date combines the day with the start field "2015", so it reads 20:15.
		c.setTime(timers.get(1).get_date());
		assertEquals(20, c.get(Calendar.HOUR_OF_DAY));
		assertEquals(15, c.get(Calendar.MINUTE));
		// A TimerData with no data gives null, not an empty list.
		assertNull(new TimerData().getData());
	}

	/**
	 * Drives a handler with startOfData, readLine for each line, then endOfData, and returns it so
	 * the test can read what it parsed.
	 */
	private static <T extends org.miririo.reeldroid.network.Svdrp.SvdrpHandler> T feed(T handler,
			String... lines) {
		handler.startOfData();
		for (String line : lines)
			handler.readLine(line);
		handler.endOfData();
		return handler;
	}
}
