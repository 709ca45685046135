/*
 * Main screen, a ViewPager with three pages: devices, channels and EPG. Each page is an inflated
 * layout driven by its own controller object. onCreate inflates the layouts once, builds the
 * controllers and hands the same layouts to the pager adapter. Selection callbacks from the device
 * and channel controllers rebuild the later controllers on those layouts, so a choice flows
 * forward page by page. Context-menu picks are routed to the controller whose list raised them,
 * and back asks before exiting.
 */
package org.miririo.reeldroid;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;

import org.miririo.reeldroid.activities.BaseActivity;
import org.miririo.reeldroid.adapter.MainViewPagerAdapter;
import org.miririo.reeldroid.data.channel.Channel;
import org.miririo.reeldroid.data.device.Device;
import org.miririo.reeldroid.network.DeviceManager;
import org.miririo.reeldroid.views.ChannelListView;
import org.miririo.reeldroid.views.DeviceListView;
import org.miririo.reeldroid.views.EpgListView;
import org.miririo.reeldroid.views.MainChannelView;
import org.miririo.reeldroid.views.MainDeviceView;
import org.miririo.reeldroid.views.MainEpgView;

public class ReelDroid extends BaseActivity implements
		MainDeviceView.DeviceSelectedListener, MainChannelView.OnChannelSelected {

	private MainDeviceView m_mainDeviceView;
	private MainChannelView m_mainChannelView;
	private MainEpgView m_mainEpgView;

	private Vibrator m_vib;
	private Context m_context;

	private LayoutInflater m_inflater;

	// The views to display
	public static final int SCREEN_DEVICE = 0;
	public static final int SCREEN_CHANNEL = 1;
	public static final int SCREEN_EPG = 2;

	/**
	 * True from the end of onCreate until onStop; onStart reads it.
	 */
	private boolean m_status = false;

	/**
	 * Static so that the static setCurrentScreen can reach it. It stays null until onCreate
	 * assigns it, and each new activity instance overwrites it.
	 */
	private static ViewPager m_pager;
	/**
	 * Our Adapter that controlls the viewpager.
	 */
	private MainViewPagerAdapter m_adapter;
	private View m_deviceListViewGroup;
	private View m_channelListViewGroup;
	private View m_epgListViewGroup;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.m_context = this;
		this.setContentView(R.layout.viewpager);
		this.m_inflater = (LayoutInflater) this.m_context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		this.m_vib = (Vibrator) this
				.getSystemService(Context.VIBRATOR_SERVICE);

		// The layouts must exist first, because each setUp call below passes its layout to a
		// controller constructor.
		this.setUpViews();
		this.setUpRemoteList();
		this.setUpChannelList();
		this.setUpEpgList();
		this.m_status = true;

		this.m_adapter = new MainViewPagerAdapter(
				this,
				this.m_deviceListViewGroup,
				this.m_channelListViewGroup,
				this.m_epgListViewGroup
			);

		m_pager = (ViewPager) findViewById(R.id.viewpager);
		m_pager.setBackgroundResource(R.drawable.background_black_480x1024);
		// The adapter receives the same three layout instances that the controllers were given.
		m_pager.setAdapter(this.m_adapter);

	}

	@Override
	protected void onStop() {
		if (this.m_mainDeviceView != null) {
			this.m_mainDeviceView.onStop();
		}
		this.m_status = false;

		super.onStop();
	}

	@Override
	protected void onDestroy() {
		DeviceManager.finish();

		super.onDestroy();
	}

	@Override
	protected void onStart() {
		// The dialog only warns; startup goes on whether or not the check passes.
		if (this.getStuffApplication().checkNetworkConnection() == false) {
			networkIsDown(this);
		}
		// Skipped on the first start after onCreate, while m_status is still true. After onStop it
		// is false, so the device controller is started again.
		if (!this.m_status) {
			if (this.m_mainDeviceView != null) {
				this.m_mainDeviceView.onStart();
			}
		}

		super.onStart();
	}

	@Override
	public void onBackPressed() {
		// Back never finishes the activity directly; it closes only if the user confirms in the
		// dialog.
		this.askExitReelDroid();
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {

		AdapterView.AdapterContextMenuInfo adpinfo = (AdapterView.AdapterContextMenuInfo) item
				.getMenuInfo();

		int menuItemIndex = item.getItemId();
		// Dispatches on the class of the long-pressed list: device, channel or EPG controller. A
		// target of any other class reaches only the superclass.
		if (DeviceListView.class.isInstance(adpinfo.targetView)) {
			this.m_mainDeviceView.onContextItemSelected(item, menuItemIndex);
		} else if (ChannelListView.class.isInstance(adpinfo.targetView)) {
			this.m_mainChannelView.onContextItemSelected(item, menuItemIndex);
		} else if (EpgListView.class.isInstance(adpinfo.targetView)) {
			this.m_mainEpgView.onContextItemSelected(item, menuItemIndex);
		}

		// The result is always the superclass's, whichever controller handled the item.
		return super.onContextItemSelected(item);
	}

	/*
	 * Setup all Views if there is no Views exists
	 */
	private void setUpViews() {
		// Each layout is inflated only while its field is null, so repeated calls reuse the
		// existing views. With no parent and attachToRoot false, the views stay detached.
		if (this.m_deviceListViewGroup == null) {
			this.m_deviceListViewGroup = this.m_inflater.inflate(
					R.layout.main_device_view, null, false);
		}

		if (this.m_channelListViewGroup == null) {
			this.m_channelListViewGroup = this.m_inflater.inflate(
					R.layout.main_channel_view, null, false);
		}

		if (this.m_epgListViewGroup == null) {
			this.m_epgListViewGroup = this.m_inflater.inflate(
					R.layout.main_epg_view, null, false);
		}

	}

	private void setUpRemoteList() {
		// Each call builds a new controller over the same layout and replaces the previous one;
		// onDeviceSelected relies on this to rebuild the pages.
		this.m_mainDeviceView = new MainDeviceView(this.m_context,
				this.m_deviceListViewGroup, this, this.m_inflater, this.m_vib);
	}

	private void setUpChannelList() {
		this.m_mainChannelView = new MainChannelView(this.m_context,
				this.m_channelListViewGroup, this);
	}

	private void setUpEpgList() {
		this.m_mainEpgView = new MainEpgView(this.m_context,
				this.m_epgListViewGroup);
	}

	/*
	 * Dialog to ask the user to exit ReelDroid
	 */
	protected final void askExitReelDroid() {
		AlertDialog.Builder builder = new AlertDialog.Builder(m_context);
		builder.setMessage(Html.fromHtml(this.getString(R.string.ask_app_exit)))
				.setCancelable(true)
				.setPositiveButton(R.string.exit,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								// The positive button finishes the activity, while the negative
								// button's empty listener only lets the dialog close.
								ReelDroid.this.finish();
							}
						})
				.setNegativeButton(R.string.cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
							}
						});
		AlertDialog alert = builder.create();
		alert.show();

	}

	private void networkIsDown(Context context) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.app_name);
		builder.setMessage("Network is down!");

		builder.setNeutralButton("Ok",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				}).show();
	}

	/*
	 * Switch between main screen
	 */
	public static synchronized void setCurrentScreen(int currentScreen) {
		// Works through the static pager, so onCreate must have run first, or m_pager is null and
		// this throws NullPointerException. For example, setCurrentScreen(SCREEN_EPG) moves to
		// page 2.
		ReelDroid.m_pager.setCurrentItem(currentScreen);
	}

	/*
	 * Callback from MainChannelView if user select a channel
	 * @see
	 * org.miririo.reeldroid.views.MainChannelView.OnChannelSelected#onChannelSelected
	 * (org.miririo.reeldroid.data.channel.Channel)
	 */
	@Override
	public void onChannelSelected(Channel channel) {
		// Replaces the EPG controller with one bound to the chosen channel on the same layout,
		// then moves the pager to page 2 to show it.
		this.m_mainEpgView = new MainEpgView(this.m_context,
				this.m_epgListViewGroup, channel);
		ReelDroid.m_pager.setCurrentItem(SCREEN_EPG);
	}

	/*
	 * Callback from MainChannelView after a channel import: the EPG page is built anew on the
	 * imported channels.
	 */
	@Override
	public void onChannelsImported() {
		// Builds an EPG controller with no channel, which discards any channel-bound one made by
		// onChannelSelected.
		this.setUpEpgList();
	}

	/*
	 * Callback from MainDeviceView to setup the ChannelView and EpgView
	 * @see org.miririo.reeldroid.views.MainDeviceView.DeviceSelectedListener#
	 * onDeviceSelected(org.miririo.reeldroid.data.device.Device)
	 */
	@Override
	public void onDeviceSelected(Device device) {
		// A new device rebuilds the channel controller and then the EPG controller on their
		// existing layouts; the device page is left as it is.
		this.setUpChannelList();
		this.setUpEpgList();
	}
}
