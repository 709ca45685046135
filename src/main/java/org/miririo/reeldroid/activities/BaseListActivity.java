package org.miririo.reeldroid.activities;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import org.miririo.reeldroid.Preferences;
import org.miririo.reeldroid.R;
import org.miririo.reeldroid.ReelDroidApplication;
import org.miririo.reeldroid.db.ChannelDatabase;
import org.miririo.reeldroid.network.DeviceManager;
import org.miririo.reeldroid.network.Svdrp;

/**
 * The BaseListActivity class is a base class for activities that use a
 * ListView.
 */
public class BaseListActivity extends ListActivity 
{
	
	/**
	 * Holds this activity itself; the context for the Preferences intent and for toasts.
	 */
	protected Context m_context;
	
	/** saved window configs */
	public static SharedPreferences s_preferences;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		// The custom title feature must be requested after super.onCreate but before any content
		// view is set, otherwise Android throws when requestWindowFeature is called.
		super.onCreate(savedInstanceState);
		// load the shared prefs
		
		s_preferences = PreferenceManager.getDefaultSharedPreferences(this);
		
		// setup our window title
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.default_list);
		// setFeatureInt only works once a content view exists, so it has to follow the first
		// setContentView.
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.default_title);		
		m_context = this;
		m_db = new ChannelDatabase(m_context);		
		// The content view is set a second time with the same layout; setUpViews must come after
		// it so the title TextView lookup runs against the final window.
		setContentView(R.layout.default_list);
		setUpViews();		
	}
    
	 @Override
     public boolean onCreateOptionsMenu(Menu menu) {
		final MenuInflater mi = getMenuInflater();
		mi.inflate(R.menu.menu, menu);
		// Subclasses that need the remote or channel items must make these groups visible again
		// themselves.
		menu.setGroupVisible(R.id.remotegroup, false);
		menu.setGroupVisible(R.id.channelgroup, false);
        return true;
     }

     @Override
     public boolean onOptionsItemSelected(MenuItem item) {
        // Returning false for unknown ids lets subclasses and the framework handle their own menu
        // items.
        boolean handled = true;

        switch (item.getItemId()) {
            case R.id.menu_return:
              finish();
              break;
            case R.id.menu_config:
            	editConfig();
            	break;
            case R.id.menu_about:
            	showAbout();
            	break;
            default:
            	handled = false;
            	break;
        }
        return handled;
    }
     
     /**
      * Builds the same menu as onCreateOptionsMenu, with the remote and channel groups hidden.
      */
     public boolean SetMenuContext(Menu menu) {
         final MenuInflater mi = getMenuInflater();
         mi.inflate(R.menu.menu, menu);
         menu.setGroupVisible(R.id.remotegroup, false);
         menu.setGroupVisible(R.id.channelgroup, false);
         return true;
      }
	
	/**
	 * Public constant indicating that the async task is currently running
	 */
	public static final String ASYNC_TASK_RUNNING = "RUNNING";

	/** the header title of TextView */
	private TextView m_headerTitle;
	/** Local channel database */	
	private ChannelDatabase m_db;
	
	/**
	 * setUpViews finds the TextView for our custom window title.
	 */
	protected void setUpViews() 
	{
		// setup our window title
		m_headerTitle = (TextView) findViewById(R.id.default_title);
	}	

	/**
	 * sets the text of the header title.
	 */
	public void SetTitle(String str) {
		// Requires setUpViews to have run, or m_headerTitle is still null.
		m_headerTitle.setText(str);
	}
	
	/**
		 * editConfig access the config activity
		 */
		protected void editConfig() {
			Intent settingsActivity = new Intent(m_context, Preferences.class);
			this.startActivity(settingsActivity);
		}
	
	/**
	 * Display the About information in a Dialog view.
	 */
	protected void showAbout() 
	{
		LayoutInflater inflater = this.getLayoutInflater();
		// Inflated without a parent because the dialog, not a view group, takes ownership of it.
		View aboutView = inflater.inflate(R.layout.about, null, false);

		TextView credits = (TextView) aboutView.findViewById(R.id.about_credits);
		AlertDialog.Builder b = new AlertDialog.Builder(this);
		b.setTitle(R.string.app_name);
		b.setView(aboutView);
		b.setNeutralButton("Ok", new DialogInterface.OnClickListener() {

			// Empty on purpose; the neutral button only closes the dialog.
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		b.show();
	}
    
	/**
	* Switches the channel at the Device side directly
	* 
	* @param chnum
	*            the channel number
	*/
	public final void SetChannel(Integer chnum) 
	{					
		Svdrp svdrp = new Svdrp( DeviceManager.get_device());
					   	
		Toast toast_set = Toast.makeText(m_context, "Switch to channel: " + chnum , Toast.LENGTH_SHORT);
		toast_set.show();	
		// Sends an SVDRP CHAN command to the current device and waits for no reply, so no error
		// shows up here; the toast appears whether or not the switch succeeds.
		svdrp.sendCmdNoReturn("CHAN " + chnum.toString());						
	}
	
	/**
	 * getStuffApplication provides access to the ReelDroidApplication object
	 * associated with this activity.
	 * 
	 * @return ReelDroidApplication
	 */
	protected ReelDroidApplication getStuffApplication() 
	{
		// Only valid while the manifest declares ReelDroidApplication as the application class;
		// otherwise this cast fails.
		return (ReelDroidApplication) getApplication();
	}
}
