/*
 * Builds the EPG screen for one channel, taking its number and name from the launching intent. It
 * inflates the layout, passes the layout and the channel to MainEpgView, and forwards context-menu
 * selections to that view.
 */
package org.miririo.reeldroid;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;

import org.miririo.reeldroid.activities.BaseActivity;
import org.miririo.reeldroid.data.channel.Channel;
import org.miririo.reeldroid.views.MainEpgView;

public class EpgActivity extends BaseActivity {
	private LayoutInflater m_inflater;
	private View m_epgListViewGroup;
	private MainEpgView m_mainEpgView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		m_inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated with no parent so it can be handed to MainEpgView before it becomes the content
		// view.
		m_epgListViewGroup = m_inflater.inflate(R.layout.main_epg_view, null,
				false);
		m_epgListViewGroup.setBackgroundResource(R.drawable.background_black_1280x1024);
		// Channel number and name come from ChannelActivity's extras; the number falls back to 1.
		Channel channel = new Channel();
		channel.set_channel(getIntent().getIntExtra("EPG_CHNUM", 1));
		channel.set_channelName(getIntent().getStringExtra("EPG_CHNAME"));
		m_mainEpgView = new MainEpgView(this, m_epgListViewGroup, channel);

		setContentView(m_epgListViewGroup);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int menuItemIndex = item.getItemId();
		// MainEpgView receives both the item and its id and handles the selection itself.
		m_mainEpgView.onContextItemSelected(item, menuItemIndex);
		return super.onContextItemSelected(item);
	}

}
