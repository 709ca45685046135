/*
 * Binds a Device to one list row: its name, status icon, active marker and current channel with
 * the title of the running programme. The row also has a power button and a volume bar that send
 * commands back to the device. onFinishInflate finds the widgets and setDeviceEntry fills them.
 * setDeviceEntry also installs listeners that capture the given device, so they act on the device
 * most recently bound. Shutdown goes through a confirmation dialog built in askDeviceShutdown,
 * while wake-up and volume changes are sent at once.
 */
package org.miririo.reeldroid.views;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import org.miririo.reeldroid.R;
import org.miririo.reeldroid.data.device.Device;
import org.miririo.reeldroid.data.epg.Epg;
import org.miririo.reeldroid.network.DeviceManager;
import org.miririo.reeldroid.network.Svdrp;

public class DeviceListView extends RelativeLayout {
	private TextView m_deviceName;
	private ImageView m_deviceIsActive;
	private ImageView m_deviceStatus;
	private SeekBar m_volumeSeek;
	private TextView m_deviceIp;
	private Button m_powerButton;
	private TextView m_channelNum;
	private TextView m_channelName;
	private TextView m_channelEpg;
	private Context m_context;
	private LinearLayout m_group2;

	public DeviceListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The constructor context is kept for the Toast, the click listeners and the shutdown
		// dialog.
		this.m_context = context;
	}

	@Override
	protected void onFinishInflate() {
		// Every call looks up each child again by id and replaces the earlier references.
		m_deviceName = (TextView) findViewById(R.id.device_name);
		m_deviceIsActive = (ImageView) findViewById(R.id.is_active);
		m_deviceStatus = (ImageView) findViewById(R.id.device_status);
		m_powerButton = (Button) findViewById(R.id.power_button);
		m_volumeSeek = (SeekBar) findViewById(R.id.volumeseek);
		m_channelNum = (TextView) findViewById(R.id.channel_num);
		m_channelName = (TextView) findViewById(R.id.channel);
		m_channelEpg = (TextView) findViewById(R.id.epg);
		m_group2 = (LinearLayout) findViewById(R.id.group2);		
		super.onFinishInflate();
	}

	public void setDeviceEntry(final Device device) {
		if (m_deviceName != null) {
			m_deviceName.setText(device.get_name());
		}
		if (m_deviceStatus != null) {
			// The status icon is set to the online drawable whatever the device state.
			Drawable drawable = getResources().getDrawable(R.drawable.presence_online);
			m_deviceStatus.setImageDrawable(drawable);
		}
		if (m_deviceIsActive != null) {
			if (device.get_is_active())
				m_deviceIsActive.setVisibility(View.VISIBLE);
			else
				m_deviceIsActive.setVisibility(View.GONE);
		}
		// The channel group is shown only when the device is active, its VDR status is true and it
		// reports a channel number above 0. It is hidden only when the device is inactive or its
		// VDR status is false. With no channel, or a number of 0, its visibility stays as it was.
		if (m_channelNum != null && m_channelName != null && m_channelEpg != null) {
			if (device.get_is_active() && device.get_vdrStatus()) {
				if (device.get_channel() != null) {
					if (device.get_channel().get_channel() > 0) {
						m_group2.setVisibility(View.VISIBLE);
						m_channelNum.setText(String.valueOf(device.get_channel().get_channel()));
						m_channelName.setText(device.get_channel().get_channelName());
						if (device.get_epgNow() != null) {
							Epg epg = device.get_epgNow();
							// Minutes left are the end time minus the current epoch seconds,
							// divided by 60 and rounded down. Example: 1500 s left shows "Title
							// [-25min]". Once the end time is reached, only the title is shown.
							long unixTime = System.currentTimeMillis() / 1000;
							long diff = epg.get_EndTime() - unixTime;
							if (diff > 0) {
								m_channelEpg.setText(epg.get_title() + "  " + "[-"
										+ diff / 60 + "min]");
							} else {
								m_channelEpg.setText(epg.get_title());
							}
						}
					}
				}
			} else {
				m_group2.setVisibility(View.GONE);
			}
		}
		if (m_powerButton != null) {
			// A running VDR gets the on icon, and a click asks for confirmation before powering
			// off. Otherwise the button gets the off icon, and a click shows a short toast and
			// wakes the device at once.
			if (device.get_vdrStatus()) {
				m_powerButton.setBackgroundResource(R.drawable.ic_lock_power_on);
				m_powerButton.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						askDeviceShutdown(m_context, device);
					}
				});
			} else {
				m_powerButton.setBackgroundResource(R.drawable.ic_lock_power_off);
				m_powerButton.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						Toast.makeText(m_context, "WakeUp!", Toast.LENGTH_SHORT).show();
						DeviceManager.powerOnDevice(device);
					}
				});
			}
		}
		if (m_volumeSeek != null && device.get_volume() != null) {
			m_volumeSeek.setProgress(device.get_volume());
			m_volumeSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
					device.set_volume(Integer.toString(m_volumeSeek.getProgress()));
					Svdrp svdrp = new Svdrp(device);
					svdrp.sendCmdNoReturn("VOLU " + m_volumeSeek.getProgress());
				}
				
				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}
				
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress,
						boolean fromUser) {
				}
			});
		}
	}
	
	/**
	 * flag goes straight to setVisibility, so it is expected to be View.VISIBLE, INVISIBLE or
	 * GONE.
	 */
	public void setActiveFlag(int flag) {
		m_deviceIsActive.setVisibility(flag);
	}

	private void askDeviceShutdown(Context context, final Device device) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this.m_context);
		
		Resources res = getResources();
		
		// The message is the resource text, the device name and a question mark, parsed as HTML.
		// Shutdown calls DeviceManager.powerOffDevice. Cancel, or the back key (the dialog is
		// cancelable), only closes the dialog.
		builder.setMessage(Html.fromHtml(res.getString(R.string.ask_device_shutdown) + " " + device.get_name() + "?"))
				.setCancelable(true)
				.setPositiveButton(R.string.shutdown,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								DeviceManager.powerOffDevice(device);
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
}
