/*
 * Serves three pages to a ViewPager from views built elsewhere and passed to the constructor:
 * device list at position 0, channel list at 1, EPG at 2. instantiateItem adds the stored view to
 * the pager and returns that same view as the page key. isViewFromObject then matches pages by
 * equality, and destroyItem removes the key as a view. No view is inflated here, so a null saved
 * view leaves its page empty.
 */
package org.miririo.reeldroid.adapter;

import android.content.Context;
import android.os.Parcelable;
import android.os.Vibrator;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;

import org.miririo.reeldroid.views.MainChannelView;
import org.miririo.reeldroid.views.MainDeviceView;
import org.miririo.reeldroid.views.MainEpgView;

/**
 * this class is an adapter to switch view inside the ViewPager for the main view
 */
public class MainViewPagerAdapter extends PagerAdapter {
	
	private MainChannelView m_mainChannelView;
	
	private MainDeviceView m_mainDeviceView;
	private View m_deviceListViewGroup;	
	
	private MainEpgView m_mainEpgView;
	private View m_mainEpgViewGroup;	
	
	/** channel list view element*/
	private View m_channelListViewGroup;
	private final Context m_context;
	private LayoutInflater m_inflater;
	private int m_ch_id;
	private int m_rec_id;

	private int m_epg_id;

	private Vibrator m_vib;
	
	public MainViewPagerAdapter(Context context, View savedDeviceView, View savedChannelView, 
			View savedEpgView) {
		m_context = context;		
		m_deviceListViewGroup = savedDeviceView;
		m_channelListViewGroup = savedChannelView;	
		m_mainEpgViewGroup = savedEpgView;
	}
	
	/**
	 * instantiateItem Handle the creation of our selected view.
	 */
	@Override
	public Object instantiateItem(View container, int position) 
	{
		// Stays null when the position is outside 0 to 2 or the stored view is null, so the pager
		// receives null as that page's key.
		View v = null;
		
		switch (position) {
		
		case 0:
			if (m_deviceListViewGroup != null) {
				((ViewPager) container).addView(m_deviceListViewGroup, 0);
				v=m_deviceListViewGroup;
			}
		break;

		
		case 1:	
			if (m_channelListViewGroup != null) {
				((ViewPager) container).addView(m_channelListViewGroup, 0);
				v=m_channelListViewGroup;
			}
		break;

		case 2:
			if (m_mainEpgViewGroup != null) {				
				((ViewPager) container).addView(m_mainEpgViewGroup, 0);
				v=m_mainEpgViewGroup;
			}
			break;
		}
		return v;		
	}

	@Override
	public int getCount() {
		// device, channel and epg page
		return 3;
	}

	@Override
	public boolean isViewFromObject(View arg0, Object arg1) {
		// Equality holds because instantiateItem returns the page view itself as its key.
		return arg0.equals(arg1);
	}


	
	@Override
	public void destroyItem(View container, int position, Object object) {
		((ViewPager) container).removeView((View) object);
	}

	
	@Override
	public void finishUpdate(View container) {

		
	}

	@Override
	public Parcelable saveState() {

		// Returning null keeps no adapter state for the pager to restore.
		return null;
	}

	@Override
	public void restoreState(Parcelable state, ClassLoader loader) {

		
	}


	@Override
	public void startUpdate(View container) {

		
	}
}
