/*
 * Checks that ChannelListAdapter clears a recycled row's next-event title when the channel now
 * shown in it has no next entry; the helpers build bare channels and EPG entries that share one
 * string for channel name and id.
 */
package org.miririo.reeldroid.adapter;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.miririo.reeldroid.R;
import org.miririo.reeldroid.data.channel.Channel;
import org.miririo.reeldroid.data.epg.Epg;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Channel rows as the list recycles them. */
@RunWith(RobolectricTestRunner.class)
public class ChannelListAdapterTest {

	@Test
	public void aRecycledRowShowsNoNextEntryOfTheRowBefore() {
		ChannelListAdapter adapter = new ChannelListAdapter(RuntimeEnvironment.getApplication(),
				new ArrayList<Channel>(Arrays.asList(channel(1, "A"), channel(2, "B"))));
		adapter.addEpgNowData(new ArrayList<Epg>(Arrays.asList(epg("A", "a now"), epg("B", "b now"))));
		adapter.addEpgNextData(new ArrayList<Epg>(Arrays.asList(epg("A", "a next"))));
		// The row built for position 0 (channel A, whose next title is "a next") is passed back as
		// the convert view for position 1, so the adapter refills an already filled row instead of
		// inflating a new one.
		View row = adapter.getView(1, adapter.getView(0, null, null), null);
		assertEquals("b now", ((TextView) row.findViewById(R.id.epg_now_title)).getText().toString());
		// Channel B has only a now entry, so the next title must be empty; "a next" here would
		// mean the adapter left A's text in the recycled view.
		assertEquals("", ((TextView) row.findViewById(R.id.epg_next_title)).getText().toString());
	}

	private static Channel channel(int number, String id) {
		Channel channel = new Channel();
		channel.set_channel(number);
		channel.set_channelName(id);
		channel.set_channelId(id);
		return channel;
	}

	private static Epg epg(String channelId, String title) {
		Epg epg = new Epg();
		epg.set_channelId(channelId);
		epg.set_title(title);
		return epg;
	}
}
