/*
 * Runs a remote-control screen in which on-screen buttons, hardware keys, the trackball, drawn
 * gestures and a volume seek bar are each turned into text commands. The commands go through an
 * Svdrp object built for the device that DeviceManager returns in onStart. A ViewFlipper holds
 * several pages of buttons, switched by the previous/next buttons or by horizontal flings. The
 * hardware-key and vibration preferences are re-read in onStart, onResume and on configuration
 * changes, and they decide how keys are handled and whether clicks vibrate. Every send is skipped
 * while svdrp is null.
 */
package org.miririo.reeldroid;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.gesture.Gesture;
import android.gesture.GestureLibraries;
import android.gesture.GestureLibrary;
import android.gesture.GestureOverlayView;
import android.gesture.Prediction;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import java.util.ArrayList;

import org.miririo.reeldroid.animations.SimpleAnimation;
import org.miririo.reeldroid.data.device.Device;
import org.miririo.reeldroid.network.DeviceManager;
import org.miririo.reeldroid.network.Svdrp;

public class RemoteActivity extends Activity implements
		GestureOverlayView.OnGesturePerformedListener {
	private GestureLibrary gLibrary;
	private Vibrator vib;
	/**
	 * Stays null until onStart finds a device; each sender checks it before use.
	 */
	private Svdrp svdrp;
	/**
	 * Vibration length in milliseconds, passed straight to Vibrator.vibrate.
	 */
	private int s_vibTime = 40;
	private boolean s_useVibFeedback = false;
	private boolean s_useHwKeys = false;
	/**
	 * When true, onKeyUp swallows the next key-up and clears the flag; onResume resets it to
	 * false.
	 */
	private boolean retValue = false;
	private SharedPreferences m_preferences;
	private Device m_device;
	private Context m_context;

	private GestureDetector gestureDetector;

	/**
	 * Shared by the page buttons, the fling detector and moreDroid, so they all move through the
	 * same page sequence.
	 */
	ViewFlipper flipper;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		m_context = this;
		setContentView(R.layout.main);

		flipper = (ViewFlipper) this.findViewById(R.id.details);

		final Button buttonBack = (Button) findViewById(R.id.previous);
		buttonBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				flipper.setInAnimation(SimpleAnimation.inFromLeftAnimation());
				flipper.setOutAnimation(SimpleAnimation.outToRightAnimation());
				flipper.showPrevious();
			}
		});

		final Button buttonTwo = (Button) findViewById(R.id.more2);
		buttonTwo.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				flipper.setInAnimation(SimpleAnimation.inFromRightAnimation());
				flipper.setOutAnimation(SimpleAnimation.outToLeftAnimation());
				flipper.showNext();
			}
		});

		vib = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

		m_preferences = PreferenceManager.getDefaultSharedPreferences(this);

		// Must run after setContentView, because it looks every button up by id in R.layout.main.
		createButtonListener();

		gLibrary = GestureLibraries.fromRawResource(this, R.raw.gestures);
		gLibrary.load();
		((GestureOverlayView) findViewById(R.id.gestures)).addOnGesturePerformedListener(this);

		gestureDetector = new GestureDetector(new MyGestureDetector());
		// Touches on the flipper are sent to the fling detector so swipes over the button pages
		// change the page; the detector's result decides whether the touch is consumed.
		flipper.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return gestureDetector.onTouchEvent(event);
			}
		});

	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return gestureDetector.onTouchEvent(event);
	}

	public void onStart() {
		super.onStart();
		// A failed network check only shows a dialog; setup continues either way.
		if (getStuffApplication().checkNetworkConnection() == false) {
			networkIsDown(this);
		}

		setUpConfigParams();

		// The device is fetched again on every start, so a new Svdrp is built each time one is
		// found.
		m_device = DeviceManager.get_device();
		if (m_device != null) {
			svdrp = new Svdrp(m_device);
		} else {
			Toast.makeText(m_context, "Kein VDR gefunden!", Toast.LENGTH_LONG)
					.show();
		}

		// Placed after svdrp is set, so the first volume read can reach the device. onResume also
		// updates the bar, so a fresh start reads the volume twice.
		SetUpVolumeBar();
	}

	@Override
	protected void onResume() {
		// Preferences are reloaded here so changes made in the Preferences activity take effect on
		// return.
		m_preferences = PreferenceManager.getDefaultSharedPreferences(this);
		retValue = false;
		setUpConfigParams();
		UpdateVolumeBar();
		super.onResume();
	}

	private void networkIsDown(Context context) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.app_name);
		builder.setMessage("Network is down!");

		builder.setNeutralButton("Ok",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
					}
				}).show();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu, menu);
		// The shared menu resource is cut down to the remote group by removing the channel group.
		menu.setGroupVisible(R.id.remotegroup, true);
		menu.removeGroup(R.id.channelgroup);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
		case (R.id.menu_return):
			finish();
			break;
		case (R.id.menu_config):
			editConfig();
			break;
		case (R.id.menu_about):
			showAbout();
			break;
		default:
			// Unknown items return false so the system can handle them further.
			handled = false;
			break;
		}
		return handled;
	}

	public void setContentView() {
		setContentView(R.layout.main);
	}

	@Override
	public boolean onTrackballEvent(MotionEvent motion) {
		boolean result = false;
		// With hardware keys enabled, only a trackball press sends "Ok". Other trackball actions
		// return false and are not passed to the superclass.
		if (s_useHwKeys) {
			switch (motion.getAction()) {
			case MotionEvent.ACTION_DOWN:
				buttonClick("Ok");
				result = true;
				break;
			default:
				break;
			}
		} else {
			result = super.onTrackballEvent(motion);
		}
		return result;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		// For example, with hardware keys on, volume-up sends "HITK Volume+" and returns true, so
		// the system volume is left unchanged. Keys not listed fall through to the superclass.
		if (s_useHwKeys) {
			switch (keyCode) {
			case KeyEvent.KEYCODE_VOLUME_UP:
				buttonClick("Volume+");
				result = true;
				break;
			case KeyEvent.KEYCODE_VOLUME_DOWN:
				buttonClick("Volume-");
				result = true;
				break;
			case KeyEvent.KEYCODE_DPAD_DOWN:
				buttonClick("Down");
				result = true;
				break;
			case KeyEvent.KEYCODE_DPAD_UP:
				buttonClick("Up");
				result = true;
				break;
			case KeyEvent.KEYCODE_DPAD_LEFT:
				buttonClick("Left");
				result = true;
				break;
			case KeyEvent.KEYCODE_DPAD_RIGHT:
				buttonClick("Right");
				result = true;
				break;
			case KeyEvent.KEYCODE_ENTER:
				buttonClick("Ok");
				result = true;
				break;
			case KeyEvent.KEYCODE_DPAD_CENTER:
				buttonClick("Ok");
				result = true;
				break;
			}
			if (result == false) {
				result = super.onKeyDown(keyCode, event);
			} else {
				result = true;
			}
		} else {
			result = super.onKeyDown(keyCode, event);
		}

		return result;
	}

	@Override
	public boolean onKeyUp(int i, KeyEvent e) {
		boolean result = false;
		if (retValue == true) {
			retValue = false;
			result = true;
		} else {
			result = super.onKeyUp(i, e);
		}
		return result;
	}

	@Override
	public void onBackPressed() {
		// With hardware keys enabled, Back is sent to the device as a key, and the activity is not
		// closed.
		if (s_useHwKeys) {
			buttonClick("Back");
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		setUpConfigParams();
		super.onConfigurationChanged(newConfig);
	}

	private void setUpConfigParams() {
		s_useHwKeys = m_preferences.getBoolean("usehwkeys", false);
		s_useVibFeedback = m_preferences.getBoolean("vibrator", false);
	}

	/**
	 * Each button id is bound to the key name it sends, which can differ from its id: epg2 sends
	 * "User5" and txt sends "tt". A missing id makes addButton throw NullPointerException on the
	 * null button.
	 */
	public void createButtonListener() {
		Button b;
		b = (Button) findViewById(R.id.key_1);
		addButton(b, "1");
		b = (Button) findViewById(R.id.key_2);
		addButton(b, "2");
		b = (Button) findViewById(R.id.key_3);
		addButton(b, "3");
		b = (Button) findViewById(R.id.key_4);
		addButton(b, "4");
		b = (Button) findViewById(R.id.key_5);
		addButton(b, "5");
		b = (Button) findViewById(R.id.key_6);
		addButton(b, "6");
		b = (Button) findViewById(R.id.key_7);
		addButton(b, "7");
		b = (Button) findViewById(R.id.key_8);
		addButton(b, "8");
		b = (Button) findViewById(R.id.key_9);
		addButton(b, "9");
		b = (Button) findViewById(R.id.key_0);
		addButton(b, "0");

		b = (Button) findViewById(R.id.Menu);
		addButton(b, "Menu");
		b = (Button) findViewById(R.id.Setup);
		addButton(b, "Setup");
		b = (Button) findViewById(R.id.Back);
		addButton(b, "Back");
		b = (Button) findViewById(R.id.ok);
		addButton(b, "Ok");

		b = (Button) findViewById(R.id.red);
		addButton(b, "Red");
		b = (Button) findViewById(R.id.green);
		addButton(b, "Green");
		b = (Button) findViewById(R.id.blue);
		addButton(b, "Blue");
		b = (Button) findViewById(R.id.yellow);
		addButton(b, "Yellow");
		b = (Button) findViewById(R.id.audio2);
		addButton(b, "Audio");
		b = (Button) findViewById(R.id.mute2);
		addButton(b, "Mute");
		b = (Button) findViewById(R.id.Power2);
		addButton(b, "Power");

		b = (Button) findViewById(R.id.Up2);
		addButton(b, "Up");
		b = (Button) findViewById(R.id.Down2);
		addButton(b, "Down");
		b = (Button) findViewById(R.id.left2);
		addButton(b, "Left");
		b = (Button) findViewById(R.id.right2);
		addButton(b, "Right");

		b = (Button) findViewById(R.id.epg2);
		addButton(b, "User5");
		b = (Button) findViewById(R.id.pip2);
		addButton(b, "PiP");

		b = (Button) findViewById(R.id.pause2);
		addButton(b, "Pause");
		b = (Button) findViewById(R.id.play2);
		addButton(b, "Play");
		b = (Button) findViewById(R.id.Rec2);
		addButton(b, "Record");

		b = (Button) findViewById(R.id.txt);
		addButton(b, "tt");
	}

	public int getS_vibTime() {
		return s_vibTime;
	}

	public void setS_vibTime(int sVibTime) {
		s_vibTime = sVibTime;
	}

	/**
	 * Sends "HITK " plus the key, for example "HITK Red". Vibration still happens when no device
	 * is connected.
	 */
	public final void buttonClick(String key) {
		if (svdrp != null)
			svdrp.sendCmdNoReturnSeq("HITK " + key);

		if (s_useVibFeedback) {
			vib.vibrate(s_vibTime);
		}
	}

	/**
	 * Shows the about layout in a dialog whose Ok button only closes it.
	 */
	protected void showAbout() {
		View messageView = getLayoutInflater().inflate(R.layout.about, null,
				false);
		TextView view = (TextView) messageView.findViewById(R.id.about_credits);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.app_name);
		builder.setView(messageView);
		builder.setNeutralButton("Ok",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
					}
				}).show();
	}

	protected void editConfig() {
		Intent i = new Intent(this, Preferences.class);
		startActivity(i);
	}

	protected void zapperGestures() {
		Intent i = new Intent(this, ZapperGestures.class);
		startActivity(i);
	}

	protected void moreDroid() {
		flipper.showNext();
	}

	/**
	 * Ok opens the Preferences screen; Cancel only closes the dialog.
	 */
	protected void alertDialog(String alertMsg) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(alertMsg)
				.setCancelable(true)
				.setPositiveButton("Ok",
						new DialogInterface.OnClickListener() {
							public void onClick(
									@SuppressWarnings("unused") final DialogInterface dialog,
									@SuppressWarnings("unused") final int id) {
								Intent i = new Intent(getApplicationContext(),
										Preferences.class);
								startActivity(i);
							}
						})
				.setNegativeButton("Cancel",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
							}
						});
		final AlertDialog alert = builder.create();
		alert.show();
	}

	@Override
	public void onGesturePerformed(GestureOverlayView arg0, Gesture gesture) {
		// Predictions come back ordered by score, highest first, so only the best match is tried.
		// It is accepted only above a score of 1.0, and the gesture name itself is used as the
		// key, so a gesture named "Up" sends "HITK Up".
		ArrayList<Prediction> predictions = gLibrary.recognize(gesture);
		if (predictions.size() > 0) {
			Prediction prediction = predictions.get(0);
			if (prediction.score > 1.0) {
				Toast.makeText(this, prediction.name, Toast.LENGTH_SHORT)
						.show();
				if (s_useVibFeedback) {
					vib.vibrate(s_vibTime);
				}
				if (svdrp != null)
					svdrp.sendCmd("HITK " + prediction.name);
			}
		}
	}

	public void addButton(Button newButton, final String args) {
		View.OnClickListener newListener = new View.OnClickListener() {
			public void onClick(View v) {
				buttonClick(args);
			}
		};
		newButton.setOnClickListener(newListener);
	}

	/**
	 * The thresholds are in pixels (distances) and pixels per second (velocity).
	 */
	class MyGestureDetector extends GestureDetector.SimpleOnGestureListener {
		private static final int SWIPE_MIN_DISTANCE = 120;
		private static final int SWIPE_MAX_OFF_PATH = 250;
		private static final int SWIPE_THRESHOLD_VELOCITY = 200;

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			System.out.println(" in onFling() :: ");
			// A fling that drifts more than 250 pixels vertically is treated as not horizontal and
			// is ignored.
			if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH) {
				return false;
			}

			// Example: a fling from x=400 to x=200 (200 > 120) at a speed of 900 shows the next
			// page, sliding in from the right. The reverse direction shows the previous page.
			if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE
					&& Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
				flipper.setInAnimation(SimpleAnimation.inFromRightAnimation());
				flipper.setOutAnimation(SimpleAnimation.outToLeftAnimation());

				flipper.showNext();
			} else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE
					&& Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
				flipper.setInAnimation(SimpleAnimation.inFromLeftAnimation());
				flipper.setOutAnimation(SimpleAnimation.outToRightAnimation());

				flipper.showPrevious();
			}
			// The base SimpleOnGestureListener returns false, so the fling is reported as not
			// consumed.
			return super.onFling(e1, e2, velocityX, velocityY);
		}
	}

	protected ReelDroidApplication getStuffApplication() {
		// The cast requires the manifest's application class to be ReelDroidApplication.
		return (ReelDroidApplication) getApplication();
	}

	protected void SetUpVolumeBar() {
		final SeekBar seekBar = (SeekBar) findViewById(R.id.volumeseek);
		UpdateVolumeBar();

		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// The volume is sent only when the user lets go of the bar, so one drag produces
				// one command; releasing at 128 sends "VOLU 128".
				if (svdrp != null)
					svdrp.sendCmd("VOLU " + seekBar.getProgress());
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

	protected void UpdateVolumeBar() {
		final SeekBar seekBar = (SeekBar) findViewById(R.id.volumeseek);
		// The device is queried on a background thread, and the bar is updated in onPostExecute on
		// the UI thread.
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				String progressValue = null;
				if (svdrp != null)
					progressValue = svdrp.getVolume();
				return progressValue;
			}

			@Override
			protected void onPostExecute(String result) {
				// A null or non-numeric reply leaves the bar where it was.
				if (result != null) {
					try {
						int p = Integer.valueOf(result);
						seekBar.setProgress(p);
					} catch (NumberFormatException e) {
					}
				}
				super.onPostExecute(result);
			}

		}.execute();
	}
}
