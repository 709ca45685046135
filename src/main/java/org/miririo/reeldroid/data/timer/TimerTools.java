/*
 * Shows confirmation dialogs for creating and deleting VDR timers and, once the user confirms,
 * sends an SVDRP NEWT or DELT command on a new thread, reporting the result through one shared
 * toast. A ChannelIndex maps EPG channel ids to channel numbers and names. It is built either from
 * a channel list the caller passes in or from ChannelDatabase. askTimerAdd pads a cloned Epg by
 * the "timerdiff" preference before showing and sending it. askTimerDel sends the timer's id and
 * passes the outcome to the optional TimerToolsInterface.
 */
package org.miririo.reeldroid.data.timer;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.miririo.reeldroid.R;
import org.miririo.reeldroid.data.channel.Channel;
import org.miririo.reeldroid.data.channel.ChannelIndex;
import org.miririo.reeldroid.data.epg.Epg;
import org.miririo.reeldroid.db.ChannelDatabase;
import org.miririo.reeldroid.network.DeviceManager;
import org.miririo.reeldroid.network.Svdrp;

public class TimerTools {
	Context m_context;
	
	/**
	 * Receives the outcome of a delete confirmed in askTimerDel: status is true when any reply
	 * line began with 250.
	 */
	public interface TimerToolsInterface {
		public void onTimerDelDone(boolean status);
	}
	
	private ChannelIndex m_channelIndex;
	private SharedPreferences m_pref;
	/**
	 * One toast reused for every message, so each new text replaces the one shown before.
	 */
	private Toast m_toast;
	private TimerToolsInterface m_timerToolsInterface;

	/**
	 * Gives the yyyy-MM-dd date used in the NEWT line and in the delete dialog.
	 */
	private DateFormat m_dateFormat = new SimpleDateFormat("yyyy-MM-dd");
	private DateFormat m_dateHumanFormat = new SimpleDateFormat("EEEE dd-MMM-yyyy");
	/**
	 * Start and end share the HHmm pattern, so 20:10 is sent as "2010".
	 */
	private DateFormat m_startTimeFormat = new SimpleDateFormat("HHmm");
	private DateFormat m_endTimeFormat = new SimpleDateFormat("HHmm");
	
	/**
	 * Loads channels from ChannelDatabase. Without a listener, delete results are only toasted.
	 */
	public TimerTools(Context context) {
		m_context = context;
		m_channelIndex = new ChannelIndex(new ChannelDatabase(m_context).getChannels());
		init();
	}
	  
	public TimerTools(Context context, ArrayList<Channel> channel) {
		m_context = context;
		m_channelIndex = new ChannelIndex(channel);
		init();
	}
	public TimerTools(Context context, ArrayList<Channel> channel, TimerToolsInterface timerToolsInterface) {
		m_context = context;
		m_timerToolsInterface = timerToolsInterface;
		m_channelIndex = new ChannelIndex(channel);
		init();
	}
	public TimerTools(Context context,  TimerToolsInterface timerToolsInterface) {
		m_context = context;
		m_timerToolsInterface = timerToolsInterface;
		m_channelIndex = new ChannelIndex(new  ChannelDatabase(m_context).getChannels());
		init();
	}
	/**
	 * Every constructor calls this. The toast starts with empty text, and each message sets its
	 * own text before showing it.
	 */
	private void init(){
		m_toast = Toast.makeText(m_context, "", Toast.LENGTH_LONG);
	    m_pref = PreferenceManager.getDefaultSharedPreferences(m_context);	
	}

	/**
	 * Epg start and end are in seconds, so they are scaled by 1000L. The padding is given in
	 * minutes. With the default 5, a programme from 20:15 to 21:45 becomes 20:10 to 21:50. If the
	 * preference can't be parsed, the method returns before setting either date, so the Epg keeps
	 * the dates it had.
	 */
	private void _calculateTimerEpg(Epg epgData) {
		int diff;
 		try {
 			diff = Integer.valueOf(m_pref.getString("timerdiff", "5"));
		} catch (Exception e) {
			return;
		}
		epgData.set_endDate(new Date(epgData.get_EndTime()*1000L+(diff*60*1000)));
		epgData.set_startDate(new Date(epgData.get_startTime()*1000L-(diff*60*1000)));
	}

	public void setChannelName(ArrayList<Timer> timer) {
		if (timer == null || timer.size() == 0)
			return;
		// Any exception from the lookup is swallowed, so that timer keeps its earlier name and the
		// loop goes on to the next one.
		for (Timer t : timer)
			try {
				t.set_channelName(m_channelIndex.getChannelByNum((int) t.get_chnum()).get_channelName());	
			} catch (Exception e) {
			}
	}

	public void askTimerAdd(Epg shownEpg) {
		// A start date is required because the dialog and the NEWT line both format it.
		if (shownEpg == null || shownEpg.get_startDate() == null) {
			Toast.makeText(m_context, "Keine EPG Daten vorhanden!",	Toast.LENGTH_SHORT).show();
			return;
		}
		
		// Widens a copy before the dialog and addTimer read the start and end dates, so both show
		// and send the padded times while the caller's Epg keeps the programme's own.
		final Epg epgData = shownEpg.clone();
		_calculateTimerEpg(epgData);
		
		View messageView = View.inflate(m_context, R.layout.ask_timer_add, null);

		AlertDialog.Builder timer_box = new AlertDialog.Builder(m_context);
		timer_box.setTitle("Timer erstellen");

		((TextView) messageView.findViewById(R.id.timer_add_channel))
			.setText(m_channelIndex.getChannelById(epgData.get_channelId()).get_channelName());
		
		((TextView) messageView.findViewById(R.id.timer_add_titel))
			.setText(epgData.get_title());
		
		((TextView) messageView.findViewById(R.id.timer_add_date))
			.setText(m_dateHumanFormat.format(epgData.get_startDate()));

		((TextView) messageView.findViewById(R.id.timer_add_time))
			.setText(epgData.get_shortStartTime()+" - "+epgData.get_shortEndTime()+"  ( "+epgData.get_durationInMin()+"min )");
		
		
		timer_box.setView(messageView);

		timer_box.setPositiveButton("Ok",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// Each click starts a fresh thread, so the network send never runs on the
						// UI thread that shows the dialog.
						new Thread(new Runnable() {											
							public void run() {
								addTimer(epgData);			
							}
						}).start();			
						}
				});

		timer_box.setNegativeButton(R.string.cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						return;
					}
				});
		timer_box.show();
	}

	
	/**
	 * Reuses the add layout but fills in only the title and the date, so the channel and time
	 * views keep their layout defaults.
	 */
	public void askTimerDel(final Timer timer) {
		View messageView = View.inflate(m_context, R.layout.ask_timer_add, null);

		AlertDialog.Builder timer_box = new AlertDialog.Builder(m_context);
		timer_box.setTitle("Timer löschen");

		((TextView) messageView.findViewById(R.id.timer_add_titel)).setText(timer.get_title());
		((TextView) messageView.findViewById(R.id.timer_add_date)).setText(m_dateFormat.format(timer.get_date()));

		timer_box.setView(messageView);

		timer_box.setPositiveButton("Ok",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						new Thread(new Runnable() {											
							public void run() {
								delTimer(timer);			
							}
						}).start();
					}
				});

		timer_box.setNegativeButton(R.string.cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						return;
					}
				});
		timer_box.show();
	}

	

	/**
	 * Builds an SVDRP NEWT line as flag:channel:date:start:stop:priority:lifetime:title, e.g.
	 * "1:12:2024-01-31:2010:2150:50:99:Title". Start and stop are in HHmm and date in yyyy-MM-dd.
	 * A ':' in the title is sent as '|', as VDR writes it, so that the fields do not shift.
	 */
	private void addTimer(Epg epgData) {
		
  		// The command needs the channel number, so the Epg's channel id is turned into a number
  		// through the index.
  		String channel_no = String.valueOf(m_channelIndex.getChannelNumById(epgData.get_channelId()));
		String new_timer = "1:"
				+ channel_no + ":"
				+ m_dateFormat.format(epgData.get_startDate()) + ":"
				+ m_startTimeFormat.format(epgData.get_startDate()) + ":"
				+ m_endTimeFormat.format(epgData.get_endDate()) + ":50:99:"
				+ epgData.get_title().replace(':', '|');
		// Builds a new Svdrp for each command, aimed at whatever device DeviceManager currently
		// returns.
		Svdrp svdrp = new Svdrp(DeviceManager.get_device());
		boolean timer_status = false;
		String ret = svdrp.sendCmd("NEWT " + new_timer); 
		// A null reply counts as failure, and no reply lines are examined.
		if (ret == null){
			m_toast.setText("Timer konnte nicht erstellt werden");
			m_toast.show();
			return;
		}		
		// Lines are scanned in order. A 250 line sets success, but the scan continues, and the
		// first 501 or 550 line ends the method with its own toast. For the reply "250 …" then
		// "550 …", the user sees "Timer already exists". Lines with other codes are ignored.
		String line[] = ret.split("\\n");
		for (String s : line)
			if (s.regionMatches(0, "250", 0, 3)) {
				timer_status = true;
			} else if (s.regionMatches(0, "501", 0, 3)) {
				m_toast.setText("Timer konnte nicht erstellt werden");
				m_toast.show();
				return;
			} else if (s.regionMatches(0, "550", 0, 3)){
				m_toast.setText("Timer already exists");
				m_toast.show();
				return;
			}
		if (timer_status) {
			m_toast.setText("Timer erstellt! ");
			m_toast.show();		
		}
		else {
			m_toast.setText("Timer konnte nicht erstellt werden");
			m_toast.show();
		}
		return;
	}
	
	
	private void delTimer(Timer timer) {
		boolean timer_status = false;
		Svdrp svdrp = new Svdrp(DeviceManager.get_device());
		// An id of 0 counts as missing, so no DELT command is sent.
		if (timer.get_timerId() == 0){
			m_toast.setText("Timer ID missing!");
			m_toast.show();
			return;
		}		
		String ret = svdrp.sendCmd("DELT " + timer.get_timerId());
		if (ret == null){
			m_toast.setText("Timer konnte nicht geloescht werden");
			m_toast.show();
			return;
		}		
		String line[] = ret.split("\\n");
		// Only the 250 code is checked. Any such line means success, whatever the other lines say.
		for (String s : line)
			if (s.regionMatches(0, "250", 0, 3)) {
				timer_status = true;
			}
		if (timer_status) {
			m_toast.setText("Timer geloescht!");
			m_toast.show();		
		}
		else {
			m_toast.setText("Timer konnte nicht geloescht werden");
			m_toast.show();
		}	
		
		// Reports the outcome to the listener; it is skipped when the send returned null or the id
		// was 0. It runs on the worker thread, not the UI thread.
		if (m_timerToolsInterface != null)
			m_timerToolsInterface.onTimerDelDone(timer_status);
			
		
		return;
	}
}
