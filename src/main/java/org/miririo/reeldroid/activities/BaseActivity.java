/*
 * Supplies a shared options menu for plain Activity screens and handles its return, settings and
 * about items. The remote and channel groups of the menu are hidden, so only the general items
 * show. The settings item opens Preferences, and the about item shows the about layout in a dialog
 * titled with the app name.
 */
package org.miririo.reeldroid.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import org.miririo.reeldroid.Preferences;
import org.miririo.reeldroid.R;
import org.miririo.reeldroid.ReelDroidApplication;

/**
 * The Activity twin of BaseListActivity: the same options menu and the same handling of its
 * items.
 */
public class BaseActivity extends Activity {

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		final MenuInflater mi = getMenuInflater();
		mi.inflate(R.menu.menu, menu);
		// The remote and channel groups are hidden so that a screen built on this class shows only
		// the return, settings and about items.
		menu.setGroupVisible(R.id.remotegroup, false);
		menu.setGroupVisible(R.id.channelgroup, false);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// An unknown item id returns false, so the platform's default handling or a subclass can
		// still act on it.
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

	protected void editConfig() {
		startActivity(new Intent(this, Preferences.class));
	}

	protected void showAbout() {
		View aboutView = getLayoutInflater().inflate(R.layout.about, null, false);
		AlertDialog.Builder b = new AlertDialog.Builder(this);
		b.setTitle(R.string.app_name);
		b.setView(aboutView);
		// The listener is empty because an AlertDialog button closes its dialog by default.
		b.setNeutralButton("Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		b.show();
	}

	protected ReelDroidApplication getStuffApplication() {
		// This cast throws ClassCastException unless the manifest names ReelDroidApplication as
		// the application class.
		return (ReelDroidApplication) getApplication();
	}
}
