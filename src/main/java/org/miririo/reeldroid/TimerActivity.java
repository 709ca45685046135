/*
 * Shows a single timer screen: the timer layout is inflated, given a black background, and handed
 * to a MainTimerView that drives it before it becomes the content view. The options menu is
 * limited to the remote group. Every context-menu choice is passed to the timer view along with
 * its item id.
 */
package org.miririo.reeldroid;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import org.miririo.reeldroid.activities.BaseActivity;
import org.miririo.reeldroid.views.MainTimerView;

public class TimerActivity extends BaseActivity {

    private Context m_context;
    private LayoutInflater m_inflater;

    private MainTimerView m_mainTimerView;
    private View m_timerListViewGroup;


    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        m_context = this;
        m_inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
        m_timerListViewGroup = m_inflater.inflate(R.layout.main_timer_view, null, false);
        // The background is set in code on the inflated root, before it becomes the content view.
        m_timerListViewGroup.setBackgroundResource(R.drawable.background_black_480x1024);
        m_mainTimerView = new MainTimerView(m_context, m_timerListViewGroup);
        setContentView(m_timerListViewGroup);
    }


    protected void onResume() {
        super.onResume();
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu, menu);
        menu.setGroupVisible(R.id.remotegroup, true);
        // Removing the channel group leaves only the remote entries from the shared menu resource.
        menu.removeGroup(R.id.channelgroup);
        return true;
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        int menuItemIndex = item.getItemId();
        // Each context item goes to the timer view; the superclass result is still returned.
        m_mainTimerView.onContextItemSelected(item, menuItemIndex);
        return super.onContextItemSelected(item);
    }
}
