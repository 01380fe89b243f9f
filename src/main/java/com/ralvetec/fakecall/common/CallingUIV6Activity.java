/*
 * Shows a simulated incoming-call screen that rings or vibrates, lets the user answer by dragging
 * the call key right or decline by dragging the end key left, then runs an in-call clock and can
 * play a recorded voice clip. onCreate builds the layout, binds the views, then calls
 * init_hardware, which wakes the screen, disables the keyguard, loads the caller and starts
 * ringing, and schedules a 30-second unanswered hang-up. Answering goes through start_the_call and
 * ending through end_the_call, which finishes the activity one second later. onDestroy puts back
 * the music volume, speakerphone, audio mode and ringer mode saved earlier, then may write the
 * call to the system call log. Subclasses can swap the layout and hook in through endcall_prepare
 * and fakecall_prepare.
 */
package com.ralvetec.fakecall.common;

import android.app.KeyguardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.CallLog;
import android.provider.Contacts;
import android.provider.Settings;
import android.provider.Settings.SettingNotFoundException;
import android.telephony.PhoneNumberUtils;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralvetec.fakecall.businesscard.ContactAccessor;
import com.ralvetec.fakecall.businesscard.ContactInfo;
import com.ralvetec.fakecall.pro.R;
import com.ralvetec.fakecall.utils.Utils;
import com.ralvetec.utils.AsLibUtils;
import com.flurry.android.FlurryAgent;

public class CallingUIV6Activity extends FakeCallAbstractActivity {
	private final float volumn_simulator_jack = 0.05f;
	protected View dialpad_container;
	private Uri ringtone_uri;
	/**
	 * old_music_volume and old_ringer_mode hold the phone's levels from before the fake call so
	 * onDestroy can restore them.
	 */
	private int device_width, device_height, old_music_volume,
			old_ringer_mode;
	private boolean old_speakerphone_on;
	private ImageView caller_icon_imageview;

	private MediaPlayer player;
	private PowerManager.WakeLock wake_lock;
	private KeyguardManager.KeyguardLock lock;
	private Vibrator vibrate;

	protected ImageView call_key, end_call_key, call_long_key, end_call_long_key;
	private ImageView dialpad_end_call_key;
	private TextView caller_name_text, caller_number_text, clock_text,
			incoming_call_text, notice_text;
	protected RelativeLayout call_long_key_bundle, endcall_long_key_bundle;
	private RelativeLayout caller_info_container, calling_container, dialer_container;
	protected int default_user_icon;

	/**
	 * Start of the on-screen clock, set in start_tick; mUpdateTimeTask measures elapsed time from
	 * it.
	 */
	private long m_start_time;
	/**
	 * True once the call is answered. It stops the 30-second auto hang-up, blocks a second answer,
	 * and makes onDestroy log the call as incoming rather than missed.
	 */
	private boolean is_fake_on = false;
	private final Handler m_disconnect_handler = new Handler();

	private String caller_name, real_name, ringtone, caller_number, call_label;
	private int caller_id;
	/**
	 * Set in start_the_call and used only for the call-log duration, separately from m_start_time.
	 */
	private long callStartTime;
	private MediaPlayer voice_back_player;

	/**
	 * Shared by both key listeners: the x of the touch that began the drag and the x of the
	 * current touch.
	 */
	protected int key_last_motion_x, key_loc_x;

	/**
	 * Writes only when the "calllog_setting" preference is on; it defaults to off. The date stored
	 * is the time of this call, which runs from onDestroy, not the time the fake call started.
	 */
	private void add_calllog(String caller_name, String caller_number,
			String call_label, boolean answered) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(getBaseContext());
		// check if we should log the call
		boolean logcall = prefs.getBoolean("calllog_setting", false);
		Log.i("fakecall", "add call to call log? " + logcall
				+ ". answered? " + answered);
		if (logcall) {
			ContentValues values = new ContentValues();
			values.put(CallLog.Calls.NUMBER, caller_number);
			values.put(CallLog.Calls.CACHED_NAME, caller_name);
			values.put(CallLog.Calls.CACHED_NUMBER_LABEL, call_label);
			values.put(CallLog.Calls.DATE, String.valueOf(System
					.currentTimeMillis()));
			// Answered calls are logged as incoming with their length in seconds; unanswered ones
			// as missed with zero duration.
			if(answered) {
				values.put(CallLog.Calls.TYPE, CallLog.Calls.INCOMING_TYPE);
				values.put(CallLog.Calls.DURATION, String.valueOf(getCallDuration()));
			} else {
				values.put(CallLog.Calls.TYPE, CallLog.Calls.MISSED_TYPE);
				values.put(CallLog.Calls.DURATION, 0);
			}
			Log.i("fakecall", "add to call log");
			getContentResolver().insert(CallLog.Calls.CONTENT_URI,
					values);
		}
	}

	/**
	 * Whole seconds since the call was answered, rounded down by integer division, e.g. 65,900 ms
	 * gives 65.
	 */
	private long getCallDuration() {
		return (System.currentTimeMillis() - callStartTime)/1000;
	}

	/**
	 * Reads the caller from the intent extras, chooses ringtone, label and icon, fills the caller
	 * texts and starts ringing. It uses the views, so init_view_assets must run first. A caller_id
	 * of -1 means the caller is not a saved contact.
	 */
	private void init_and_play_ringtone() {

		Bundle bundle = getIntent().getExtras();
		Log.i("fakecall", "got it");
		caller_name = bundle.getString("caller_name");
		caller_number = bundle.getString("caller_number");
		caller_id = bundle.getInt("caller_id");
		Log.i("fakecall", "caller_id "
				+ String.valueOf(this.caller_id));
		Log.i("fakecall", caller_name + caller_number);
		this.call_label = null;

		AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		boolean is_vibrate_mode = am
				.shouldVibrate(AudioManager.VIBRATE_TYPE_RINGER);
		// Vibrate mode counts as silent here, so the phone's own ring setting decides whether a
		// ringtone plays at all.
		boolean is_ringer_silent_mode = am.getRingerMode() == AudioManager.RINGER_MODE_SILENT
				|| am.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE;

		Log.i("fakecall", "is_vibrate_mode " + is_vibrate_mode);
		Log.i("fakecall", "is_ringer_silent_mode " + is_ringer_silent_mode);

		// use phone's ringer volume as the fake-call's media volume
		float ringer_volume = -1;
		try {
			int audio_max_volume = am
					.getStreamMaxVolume(AudioManager.STREAM_RING);
			// Ring level as a fraction of its maximum, e.g. 5 of 7 gives about 0.714.
			// Settings.System.getInt throws SettingNotFoundException when the setting is absent,
			// which sends control to the catch block.
			ringer_volume = (float) Settings.System.getInt(
					getContentResolver(), Settings.System.VOLUME_RING)
					/ audio_max_volume;
			
			Log.i("fakecall", "ringer_volume: " + ringer_volume);
			
			// Saved before the music stream is changed, so onDestroy can put it back.
			old_music_volume = Settings.System.getInt(getContentResolver(),
					Settings.System.VOLUME_MUSIC);
			
			Log.i("fakecall", "setting old_music_volume: "
					+ old_music_volume);
			
			// Scales the fraction onto the music stream, e.g. 0.714 of a 15-step maximum gives
			// (int)10.71 = 10, so the ringtone, played on the music stream, sounds as loud as the
			// phone's ringer.
			int media_volume = (int) (ringer_volume * am
					.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
			am.setStreamVolume(AudioManager.STREAM_MUSIC, media_volume,
					AudioManager.FLAG_ALLOW_RINGER_MODES);
			
			Log.i("fakecall", "setting fake-call stream music volume: "
					+ media_volume);

		} catch (SettingNotFoundException e) {
			Log.i("fakecall", "SettingNotFoundException: "
					+ e.toString());
			// The music volume is not changed yet, so its current level is what onDestroy restores.
			old_music_volume = am.getStreamVolume(AudioManager.STREAM_MUSIC);
		}

		// Still -1 here when the ring setting could not be read.
		Log.i("fakecall", String.valueOf(ringer_volume));

		// contact exists, use it
		if (caller_id != -1) {
			ContactAccessor accessor = ContactAccessor.getInstance();
			ContactInfo info = accessor.loadContactById(getContentResolver(),
					caller_id, getApplicationContext());
			int contact_id = -1;
			if (info != null) {
				real_name = info.getDisplayName();
				int call_type = info.getCallType();
				ringtone = info.getRingtone();
				contact_id = info.getCallerId();

				// Only these phone types get a label; any other type leaves call_label null, so
				// the number is shown without a prefix.
				switch (call_type) {
				case Contacts.PhonesColumns.TYPE_CUSTOM:
					call_label = info.getCallCustomLabel();
					break;
				case Contacts.PhonesColumns.TYPE_FAX_WORK:
					call_label = getString(R.string.fax_label);
					break;
				case Contacts.PhonesColumns.TYPE_HOME:
					call_label = getString(R.string.home_label);
					break;
				case Contacts.PhonesColumns.TYPE_MOBILE:
					call_label = getString(R.string.mobile_label);
					break;
				case Contacts.PhonesColumns.TYPE_OTHER:
					call_label = getString(R.string.other_label);
					break;
				case Contacts.PhonesColumns.TYPE_WORK:
					call_label = getString(R.string.work_label);
					break;
				default:
					break;
				}
			}

			// the user changed the contact's name for this call: use the
			// default ringtone and the user's chosen icon
			if (real_name != null && !real_name.equals(caller_name))
			{
				ringtone_uri = Settings.System.DEFAULT_RINGTONE_URI;

				Log.d("fakecall", "ringtone_uri " + ringtone_uri);

				Utils.load_user_icon(caller_icon_imageview, getIntent(), this);
			} else {
				// the caller's contact ringtone if any
				if (ringtone != null) {
					ringtone_uri = Uri.parse(ringtone);
				} else {
					// caller selects use default ringtone or no contact found
					ringtone_uri = Settings.System.DEFAULT_RINGTONE_URI;
				}

				Log.d("fakecall", "ringtone_uri "
						+ (ringtone_uri == null ? "null" : ringtone_uri)
						+ ", ringtone " + (ringtone == null ? "null" : ringtone));

				// "user_select_icon" in FakePrefsFile lets the user's chosen icon win over the
				// contact photo.
				SharedPreferences settings = getSharedPreferences("FakePrefsFile",
						0);
				boolean user_select_icon = settings.getBoolean(
						"user_select_icon", false);
				// show the contact's own photo unless the user picked an icon
				if (contact_id != -1 && !user_select_icon) {
					Bitmap bitmap = accessor.loadIcon(contact_id, getApplicationContext());
					if (bitmap != null) {
						// The contact photo is scaled to 100 by 100 pixels without filtering; with
						// no photo the system user icon is shown.
						caller_icon_imageview.setImageBitmap(Bitmap.createScaledBitmap(
								bitmap, 100, 100, false));
					} else {
						Utils.load_system_user_icon(caller_icon_imageview, this);
					}
				} else {
					// use user's default icon for this caller
					Utils.load_user_icon(caller_icon_imageview, getIntent(), this);
				}
			}
		} else {
			// no contact: default ringtone and the user's icon
			ringtone_uri = Settings.System.DEFAULT_RINGTONE_URI;
			Utils.load_user_icon(caller_icon_imageview, getIntent(), this);
		}

		caller_name_text.setText(caller_name);
		// Formatted once here, so both the screen and the call log get the formatted number.
		caller_number = PhoneNumberUtils.formatNumber(caller_number);
		// With a label, the text shown becomes the label, a space, then the formatted number. The
		// call log keeps the number alone, with the label in its own column.
		String shown_number = caller_number;
		if (call_label != null)
			shown_number = call_label + " " + caller_number;
		caller_number_text.setText(shown_number);

		// With the custom preference on, this replaces the ringtone_uri chosen above.
		play_sound_or_vibrate(is_vibrate_mode, is_ringer_silent_mode);
	}

	/**
	 * Order matters: the wake lock and keyguard come before ringing so the screen is on and shown
	 * over the lock screen.
	 */
	private void init_hardware() {
		//init the flurry reporting
		FlurryAgent.onEvent("fakecall_initiated");
		
		final WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		device_width = display.getWidth();
		device_height = display.getHeight();

		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// FULL_WAKE_LOCK with ACQUIRE_CAUSES_WAKEUP turns the screen on; ON_AFTER_RELEASE keeps it
		// lit briefly after onDestroy releases the lock.
		wake_lock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP
				| PowerManager.ON_AFTER_RELEASE, "FakeCall");
		wake_lock.acquire();
		KeyguardManager km = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
		lock = km.newKeyguardLock("keyguard");
		lock.disableKeyguard();

		init_and_play_ringtone();

		// set volume controller
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// hang up after 30 seconds if the call was not answered
		m_disconnect_handler.postDelayed(new Runnable() {
			// Leaves an answered call running and skips an activity that is already finishing;
			// otherwise finish leads to onDestroy, which logs a missed call.
			public void run() {

				if (CallingUIV6Activity.this.isFinishing()) {

					return;
				}

				if (CallingUIV6Activity.this.is_fake_on == false) {
					CallingUIV6Activity.this.finish();
				}
			}
		}, 30 * 1000);

		// silence the phone's own ringer while the fake call is shown
		AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		// Read after init_and_play_ringtone has used the ringer mode for its own choices, and kept
		// so onDestroy can restore it.
		old_ringer_mode = am.getRingerMode();
		old_speakerphone_on = am.isSpeakerphoneOn();
		am.setRingerMode(AudioManager.RINGER_MODE_SILENT);
	}

	/**
	 * Without the custom preference it follows the phone: vibrate if the ringer would vibrate,
	 * ring unless the phone is silent or in vibrate mode. With it, vibration follows
	 * "vibrate_setting" and the ringtone always plays, taken from "ringtone_setting" or the system
	 * default, overriding any contact ringtone.
	 */
	private void play_sound_or_vibrate(boolean is_vibrate_mode,
			boolean is_ringer_silent_mode) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(getBaseContext());
		boolean use_customize_setting = prefs.getBoolean(
				"use_customize_setting", false);
		boolean vibrate_setting = prefs.getBoolean("vibrate_setting", false);
		String local_ringtone_uri = prefs.getString("ringtone_setting",
				Settings.System.DEFAULT_RINGTONE_URI.toString());

		if (!use_customize_setting) {
			if (is_vibrate_mode)
				vibrate_it();

			if (!is_ringer_silent_mode) {
				ring_it();
			}

		} else {
			if (vibrate_setting) {
				vibrate_it();
			}

			ringtone_uri = Uri.parse(local_ringtone_uri);

			ring_it();
		}
	}

	/**
	 * Plays the chosen voice clip once the call is answered, through the earpiece unless the
	 * speakerphone preference is set. A local file is loaded first and a bundled clip after it, so
	 * when both options are on the bundled one is what plays.
	 */
	private void play_voice_back() {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(getBaseContext());
		boolean voice_playback_local_setting = prefs.getBoolean(
				"voice_playback_local_setting", false);
		boolean voice_playback_bundled_setting = prefs.getBoolean(
				"voice_playback_bundled_setting", false);
		boolean voice_playback_auto_finish = prefs.getBoolean(
				"voice_playback_auto_finish", false);
		boolean voice_playback_speaker_phone_setting = prefs.getBoolean(
				"voice_playback_speaker_phone_setting", false);
		Log.i("fakecall", "voice_playback_local_setting "
				+ voice_playback_local_setting);
		Log.i("fakecall", "voice_playback_bundled_setting "
				+ voice_playback_bundled_setting);
		Log.i("fakecall",
				"voice_playback_auto_finish " + voice_playback_auto_finish);
		Log.i("fakecall", "voice_playback_speaker_phone_setting "
				+ voice_playback_speaker_phone_setting);

		AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		// route the voice to the earpiece unless speaker phone is chosen
		if (!voice_playback_speaker_phone_setting) {
			am.setSpeakerphoneOn(false);
			am.setMode(AudioManager.MODE_IN_CALL);
			am.setRouting(AudioManager.MODE_NORMAL,
					AudioManager.ROUTE_EARPIECE,
					AudioManager.ROUTE_ALL);
		}

		// set music volume to three quarters of its maximum
		Log.i("fakecall", "old_music_volume " + old_music_volume);
		// Three quarters of the maximum, rounded down, e.g. 15 * 3 / 4 = 11.
		am.setStreamVolume(AudioManager.STREAM_MUSIC, am
				.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
				* 3 / 4,
				AudioManager.FLAG_ALLOW_RINGER_MODES);

		if (voice_playback_local_setting) {
			try {
				String user_voice_selected = prefs.getString(
						"voice_playback_local", null);
				if (user_voice_selected != null) {

					Log.i("fakecall", "user_voice_selected "
							+ user_voice_selected);

					voice_back_player = MediaPlayer.create(
							CallingUIV6Activity.this,
							Uri.parse(user_voice_selected));
				}
			} catch (Exception e) {
				Log.e("fakecall", AsLibUtils.getStackTrace(e));
			}
		}
		// use bundled voice files
		if (voice_playback_bundled_setting) {
			Integer resource_id = Utils.getSelectedBundledMp3ResourceID(prefs);
			
			if (resource_id != null) {
				voice_back_player = MediaPlayer.create(
						CallingUIV6Activity.this, resource_id);
			}
		}

		if (voice_back_player != null) {
			int audio_max_volume = am
					.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
			float ringer_volume = 1.0f;
			try {
				// Voice level as a fraction, e.g. 4 of 5 gives 0.8; if the setting is missing the
				// player stays at full volume, 1.0.
				ringer_volume = (float) Settings.System.getInt(
						getContentResolver(), Settings.System.VOLUME_VOICE)
						/ audio_max_volume;
			} catch (SettingNotFoundException e) {
				Log.e("fakecall", AsLibUtils.getStackTrace(e));
			}

			Log.i("fakecall", "ringer_volume " + ringer_volume);

			voice_back_player.setVolume(ringer_volume, ringer_volume);
			// With auto finish on, the call hangs up on its own when the clip ends, unless the
			// activity is already finishing.
			if (voice_playback_auto_finish) {
				voice_back_player
						.setOnCompletionListener(new OnCompletionListener() {
							public void onCompletion(MediaPlayer mediaPlayer) {
								if (!CallingUIV6Activity.this.isFinishing())
									end_the_call();
							}
						});
			}
			voice_back_player.start();
		}
	}

	/**
	 * MediaPlayer.create returns null when the URI cannot be played, so the next call throws; the
	 * catch then leaves player null and nothing rings.
	 */
	private void ring_it() {
		
		if (ringtone_uri != null) {
			try
			{
				player = MediaPlayer.create(this, ringtone_uri);
				player.setAudioStreamType(AudioManager.STREAM_MUSIC);
				player.start();
				// Restarting on completion loops the ringtone until stop_ringtone_vibrate stops
				// it.
				player.setOnCompletionListener(new OnCompletionListener() {
					public void onCompletion(MediaPlayer mediaPlayer) {
						player.start();
					}
				});
			} catch ( Exception e ) {
				Log.i("fakecall", "there is no ringtone!");
				player = null;
			}
			Log.i("fakecall", "play the ringtone");
		}
	}

	/**
	 * Only stops playback; the players are released in onDestroy. It runs on answer, on hang-up
	 * and again in onDestroy.
	 */
	private void stop_ringtone_vibrate() {
		if (player != null) {
			player.stop();
		}

		if (vibrate != null) {
			vibrate.cancel();
		}

		if (voice_back_player != null) {
			voice_back_player.stop();
		}
	}

	private void vibrate_it() {
		Log.i("fakecall", "vibrate mode");
		vibrate = (Vibrator) getApplication().getSystemService(
				Context.VIBRATOR_SERVICE);
		// Waits 100 ms, buzzes 250 ms, waits 100 ms, buzzes 500 ms; repeat index 0 loops the whole
		// pattern until cancel.
		long[] pattern = { 100, 250, 100, 500 }; // OFF/ON/OFF/ON...
		vibrate.vibrate(pattern, 0);
	}

	/**
	 * Runs the subclass hook, shows the "call ended" state, silences everything and finishes after
	 * one second, so onDestroy does the restoring and logging.
	 */
	protected void end_the_call()
	{
		endcall_prepare();
		
		incoming_call_text.setVisibility(View.VISIBLE);
		incoming_call_text.setText(getString(R.string.call_ended));
		incoming_call_text.setTextColor(0xFFFF6173);
		calling_container.setBackgroundResource(R.drawable.fake_calling_off_bg);
		clock_text.setTextColor(getResources().getColor(R.color.fake));

		stop_ringtone_vibrate();

		m_handler.postDelayed(new Runnable() {
			public void run() {
				CallingUIV6Activity.this.finish();
			}
		}, 1000);
	}

	/**
	 * Empty hook a subclass can override to act just before the call-ended screen.
	 */
	protected void endcall_prepare()
	{
		
	}
	
	/**
	 * Empty hook a subclass can override; runs last when a call is answered.
	 */
	protected void fakecall_prepare()
	{
		
	}
	
	/**
	 * A subclass may give another layout, but it must hold every id that init_view_assets looks
	 * up.
	 */
	protected void init_content_view()
	{
		setContentView(R.layout.calling_v6);
	}
	
	protected void init_view_assets() {
		caller_info_container = (RelativeLayout) findViewById(R.id.caller_info_container);
		calling_container = (RelativeLayout) findViewById(R.id.calling_container);
		caller_name_text = (TextView) findViewById(R.id.caller_name_text);
		caller_number_text = (TextView) findViewById(R.id.caller_number_text);
		clock_text = (TextView) findViewById(R.id.clock_text);
		caller_icon_imageview = (ImageView) findViewById(R.id.caller_icon_imageview);
		call_key = (ImageView) findViewById(R.id.call_key);
		end_call_key = (ImageView) findViewById(R.id.end_call_key);

		call_long_key = (ImageView) findViewById(R.id.call_long_key);
		call_long_key_bundle = (RelativeLayout) findViewById(R.id.call_long_key_bundle);

		end_call_long_key = (ImageView) findViewById(R.id.endcall_long_key);
		endcall_long_key_bundle = (RelativeLayout) findViewById(R.id.endcall_long_key_bundle);

		call_key.setOnTouchListener(call_key_bundle_listener);
		end_call_key.setOnTouchListener(end_call_key_bundle_listener);
		
		
		incoming_call_text = (TextView) findViewById(R.id.incoming_call_text);

		notice_text = (TextView) findViewById(R.id.notice_text);
		// The notice text is optional in the layout, so it is null-checked here and in both
		// listeners; the other views are used without a check.
		if (notice_text != null)
			notice_text.setVisibility(View.GONE);

		dialer_container = (RelativeLayout) findViewById(R.id.dialer_container);
		dialpad_container = findViewById(R.id.dialpad_container);
		dialpad_end_call_key = (ImageView) findViewById(R.id.dialpad_end_call_key);
		// Any touch event on the dialpad end key hangs up at once.
		dialpad_end_call_key.setOnTouchListener(new OnTouchListener() {
			public boolean onTouch(View view, MotionEvent event) {
				end_the_call();
				return false;
			}
		});
	}

	/**
	 * Resting margin in pixels for both drag keys; the drag moves the key from this margin by the
	 * distance dragged.
	 */
	private int key_offset = -170;
	private OnTouchListener call_key_bundle_listener = new OnTouchListener() {
		int new_x;

		RelativeLayout.LayoutParams p;
		public boolean onTouch(View view, MotionEvent event) {
			final int action = event.getAction();

			key_loc_x = (int) event.getX();

			switch (action & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
				call_key.setVisibility(View.GONE);
				end_call_key.setVisibility(View.GONE);
				call_long_key_bundle.setVisibility(View.VISIBLE);
				if (notice_text != null) {
					notice_text.setVisibility(View.VISIBLE);
					notice_text.setText(R.string.answer_notice);
					notice_text.setTextColor(0xFFA5DB4A);
				}
				key_last_motion_x = key_loc_x;
				break;

			case MotionEvent.ACTION_MOVE:
				// Margin is the rightward distance dragged plus the offset, so answering needs
				// more than 170 px, e.g. down at 40 and move to 230 gives 230 - 40 - 170 = 20,
				// which is above 0.
				new_x = key_loc_x - key_last_motion_x + key_offset;
				if( new_x > 0 && !is_fake_on)
				{
					// Set before start_the_call so further move events cannot answer again.
					is_fake_on = true;
					start_the_call();
					return true;
				}
				// Below the threshold the key bundle just follows the finger through its left
				// margin.
				p = new RelativeLayout.LayoutParams(
					      RelativeLayout.LayoutParams.WRAP_CONTENT,
					      RelativeLayout.LayoutParams.WRAP_CONTENT);
				p.setMargins(new_x, 0, 0, 0);
				call_long_key_bundle.setLayoutParams(p);
				break;

			// Lifting the finger restores the two small keys and returns the bundle to its resting
			// margin.
			case MotionEvent.ACTION_UP:
				call_key.setVisibility(View.VISIBLE);
				end_call_key.setVisibility(View.VISIBLE);
				call_long_key_bundle.setVisibility(View.GONE);
				if (notice_text != null) {
					notice_text.setVisibility(View.GONE);
				}
				p = new RelativeLayout.LayoutParams(
					      RelativeLayout.LayoutParams.WRAP_CONTENT,
					      RelativeLayout.LayoutParams.WRAP_CONTENT);
				p.setMargins( key_offset, 0, 0, 0);
				call_long_key_bundle.setLayoutParams(p);
				break;
			}

			// Redraws the key area after each change of visibility or margin.
			dialer_container.invalidate();

			return true;
		}
	};
	private OnTouchListener end_call_key_bundle_listener = new OnTouchListener() {
		int new_x;

		RelativeLayout.LayoutParams p;
		public boolean onTouch(View view, MotionEvent event) {
			final int action = event.getAction();

			key_loc_x = (int) event.getX();

			switch (action & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
				call_key.setVisibility(View.GONE);
				end_call_key.setVisibility(View.GONE);
				endcall_long_key_bundle.setVisibility(View.VISIBLE);

				if (notice_text != null) {
					notice_text.setVisibility(View.VISIBLE);
					notice_text.setText(R.string.decline_notice);
					notice_text.setTextColor(0xFFFF085A);
				}

				key_last_motion_x = key_loc_x;
				break;

			case MotionEvent.ACTION_MOVE:
				// Mirrored for the end key: dragging left raises the value, and more than 165 px
				// ends the call, e.g. down at 300 and move to 134 gives 300 - 134 - 170 = -4,
				// which is above -5.
				new_x = key_last_motion_x - key_loc_x + key_offset;
				Log.i("fakecall", "" + new_x);
				if( new_x > -5)
				{
					dialer_container.setVisibility(View.GONE);
					end_the_call();
					return true;
				}
				p = new RelativeLayout.LayoutParams(
					      RelativeLayout.LayoutParams.WRAP_CONTENT,
					      RelativeLayout.LayoutParams.WRAP_CONTENT);
				// The end key sits at the right edge, so it moves through its right margin.
				p.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				p.setMargins( 0, 0, new_x, 0);
				endcall_long_key_bundle.setLayoutParams(p);
				break;

			case MotionEvent.ACTION_UP:
				call_key.setVisibility(View.VISIBLE);
				end_call_key.setVisibility(View.VISIBLE);
				endcall_long_key_bundle.setVisibility(View.GONE);
				if (notice_text != null) {
					notice_text.setVisibility(View.GONE);
				}
				p = new RelativeLayout.LayoutParams(
					      RelativeLayout.LayoutParams.WRAP_CONTENT,
					      RelativeLayout.LayoutParams.WRAP_CONTENT);
				p.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				p.setMargins( 0, 0, key_offset, 0);
				endcall_long_key_bundle.setLayoutParams(p);
				break;
			}

			dialer_container.invalidate();

			return true;
		}
	};

	/**
	 * The order is required: the window feature must be requested before setContentView, the views
	 * must exist before init_view_assets looks them up, and init_hardware fills those views.
	 */
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		default_user_icon = R.drawable.user_icon;

		init_content_view();
		init_view_assets();
		init_hardware();
	}

	/**
	 * Undoes init_hardware and play_voice_back: releases the wake lock, re-enables the keyguard,
	 * frees both players and stops the clock, then restores the saved audio settings.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (wake_lock != null && wake_lock.isHeld()) {
			wake_lock.release();
		}

		lock.reenableKeyguard();
		stop_ringtone_vibrate();
		if (player != null) {
			player.release();
		}
		if (voice_back_player != null) {
			voice_back_player.release();
		}
		m_handler.removeCallbacks(mUpdateTimeTask);

		AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

		am.setStreamVolume(AudioManager.STREAM_MUSIC, old_music_volume,
				AudioManager.FLAG_ALLOW_RINGER_MODES);
		am.setSpeakerphoneOn(old_speakerphone_on);
		am.setMode(AudioManager.MODE_NORMAL);

		am.setRingerMode(old_ringer_mode);

		Log.i("fakecall", "ondestroy");
		// record the fake call in the call log
		add_calllog(caller_name, caller_number, call_label, is_fake_on);
	}

	/**
	 * Consumes the call and back keys on press so the back key does not close the screen at once;
	 * both are acted on in onKeyUp.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return (keyCode == KeyEvent.KEYCODE_CALL)
				|| (keyCode == KeyEvent.KEYCODE_BACK);
	}

	/**
	 * The call key answers a ringing call; back or home hangs up through end_the_call.
	 */
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_CALL) && (!is_fake_on))
			start_the_call();
		else if (keyCode == KeyEvent.KEYCODE_BACK
				|| (keyCode == KeyEvent.KEYCODE_HOME))
			end_the_call();

		// Returns true for every key except the volume keys once the call is answered.
		return ((keyCode != KeyEvent.KEYCODE_VOLUME_DOWN)
				&& (keyCode != KeyEvent.KEYCODE_VOLUME_UP)) || (!is_fake_on);
	}

	protected void onPause() {
		super.onPause();
		Log.i("fakecall", "onpause");
	}

	protected void onRestart() {
		super.onRestart();
		Log.i("fakecall", "onrestart");
	}

	/**
	 * callStartTime feeds the call-log duration; start_tick stops the ring and starts the clock
	 * before the voice clip plays.
	 */
	protected void start_the_call() {
		callStartTime = System.currentTimeMillis();
		
		start_tick();

		play_voice_back();
		
		fakecall_prepare();

		//flurry report
		FlurryAgent.onEvent("fakecall_answered");
	}

	/**
	 * Swaps the ringing screen for the in-call screen. Removing pending ticks first keeps one
	 * clock loop running if this is called twice; the first tick comes after 100 ms.
	 */
	protected void start_tick() {
		calling_container.setBackgroundResource(R.drawable.fake_calling_on_bg);

		clock_text.setVisibility(View.VISIBLE);
		incoming_call_text.setVisibility(View.INVISIBLE);
		dialer_container.setVisibility(View.GONE);
		dialpad_container.setVisibility(View.VISIBLE);

		stop_ringtone_vibrate();

		m_start_time = System.currentTimeMillis();
		m_handler.removeCallbacks(mUpdateTimeTask);
		m_handler.postDelayed(mUpdateTimeTask, 100);

		is_fake_on = true;
	}

	private final Handler m_handler = new Handler();
	/**
	 * Formats the elapsed time as minutes and seconds, e.g. 754 s gives m = 12 and s = 34, shown
	 * "12:34", and 65 s shows "01:05". Minutes are not capped, so 6000 s shows "100:00".
	 */
	private Runnable mUpdateTimeTask = new Runnable() {

		public void run() {
			long seconds = (System.currentTimeMillis() - m_start_time);
			seconds /= 1000;
			long m = seconds / 60;
			long s = seconds % 60;
			StringBuilder sb = new StringBuilder();

			if (m < 10)
				sb.append("0");

			sb.append(m);

			if (s < 10)
				sb.append(":0").append(s);
			else
				sb.append(":").append(s);

			clock_text.setText(sb.toString());

			// Reschedules itself every second until onDestroy removes it.
			m_handler.postDelayed(mUpdateTimeTask, 1000);
		}
	};
}
