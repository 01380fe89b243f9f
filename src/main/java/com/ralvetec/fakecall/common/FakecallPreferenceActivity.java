/*
 * A settings screen, built from the preferences XML resource, for vibration, ringtone, call log
 * and voice playback options, with a revertible snapshot. onCreate wires the listeners, swaps in
 * the free entry lists when needed, and calls save_the_state to record the starting values. The
 * Revert menu item restores that snapshot through revert_state. Save, or releasing Back, only
 * shows a notice if anything was clicked and then closes the activity. The two voice-playback
 * source checkboxes act as a pair in which checking one unchecks the other, and each one enables
 * its own picker.
 */
package com.ralvetec.fakecall.common;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.preference.RingtonePreference;
import android.provider.MediaStore;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.widget.Toast;

import com.ralvetec.fakecall.FakeCall;
import com.ralvetec.fakecall.pro.R;
import com.flurry.android.FlurryAgent;

public class FakecallPreferenceActivity extends PreferenceActivity {

	/**
	 * Request code whose result onActivityResult reads as the chosen local audio track.
	 */
	public static final int req_song_pic = 1;
	
	protected static final int MENU_SAVE = 1;
	protected static final int MENU_REVERT = 2;
	
	private CheckBoxPreference customize_pref;
	private CheckBoxPreference vibrate_pref;
	private RingtonePreference ringtone_pref;
	private CheckBoxPreference calllog_pref;
	
	/**
	 * The system default ringtone URI, used as the snapshot value when no ringtone_setting is
	 * stored.
	 */
	private String system_default_ringtone;
	
	/**
	 * The old_ fields are filled only by save_the_state, which runs once in onCreate, so Revert
	 * always returns to the values present when the screen opened.
	 */
	private boolean old_customize_check;
	private boolean old_vibrate_check;
	private boolean old_calllog_check;
	private String old_ringtone;
	
	private String old_voice_playback_bundled_value;
	private String old_voice_playback_local_value;
	
	private boolean old_voice_playback_bundled_setting_value;
	private boolean old_voice_playback_local_setting_value;	
	
	private CheckBoxPreference voice_playback_bundled_setting_pref;	
	private CheckBoxPreference voice_playback_local_setting_pref;	
	private VoicePlaybackLocalPreference voice_playback_local_pref;	
	private VoicePlaybackBundledPreference voice_playback_bundled_pref;	
	
	/**
	 * Set by any preference click, even one that leaves the value unchanged; it only decides
	 * whether the saved toast appears, and Revert does not clear it.
	 */
	private boolean is_changed = false;
	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// True is returned for every item, including ids this switch does not handle.
		super.onOptionsItemSelected(item);
					
		switch (item.getItemId()) {

			case MENU_SAVE:
				// Save writes nothing itself; it shows the notice and closes.
				make_setting_notice();
				finish();
				break;
				
			case MENU_REVERT:
				// Revert keeps the screen open so the restored values can be seen.
				revert_state();
				break;
		}
				
		return true;
	}
	
	
	private void make_setting_notice() {
		if( is_changed == true ) {
			Toast.makeText(this, getString(R.string.settings_saved), Toast.LENGTH_SHORT).show();	
		}
	}


	@Override  
	protected void onActivityResult(int requestCode, int resultCode, Intent in) {    
		super.onActivityResult(requestCode, resultCode, in);

		String song_name = null;
		String song_url = null;

		switch (requestCode) {
		
		case req_song_pic:
			// A cancelled pick changes nothing; otherwise the track's URI becomes the preference
			// value and its media store title becomes the summary.
			if (Activity.RESULT_OK == resultCode) {        
				//get the song url                        
				Uri sound_uri = in.getData();
				song_url = sound_uri.toString();

				//get the song name                        
				String[] proj = {MediaStore.Audio.Media.TITLE};
				
				// managedQuery ties the cursor's lifetime to this activity, so it is not closed
				// here.
				Cursor cursor = managedQuery(sound_uri, proj, null, null, null);
				cursor.moveToFirst();
				song_name = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE));
								
				voice_playback_local_pref.setSummary(song_name);
				voice_playback_local_pref.setValue(song_url);
			}
			break;
		}    
	}
	
	
	/**
	 * Both source checkboxes share this listener; it always accepts the change and updates the
	 * pickers from the new value before the checkbox itself is stored.
	 */
	private OnPreferenceChangeListener voice_playback_on_change_listener= new OnPreferenceChangeListener() {
													 
		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue) {		
			
			boolean is_checked = (Boolean)newValue;																		
							
			set_voice_playback_check_status(preference, is_checked);			
			return true;
		}
	};
	
	/**
	 * Checking one source enables its picker, then unchecks the other source and disables that
	 * picker; unchecking a source only disables its own picker, so both can end unchecked. Calling
	 * setChecked from code does not fire the change listener, so this does not recurse.
	 */
	private void set_voice_playback_check_status(Preference preference, boolean is_checked){		
		if( preference == voice_playback_bundled_setting_pref ) {
			
			if( is_checked == true ) {	
				voice_playback_bundled_pref.setEnabled(true);
				
				voice_playback_local_setting_pref.setChecked(false);
				voice_playback_local_pref.setEnabled(false);
			}
			else {
				voice_playback_bundled_pref.setEnabled(false);	
			}			
		} 		
		else if( preference == voice_playback_local_setting_pref ) {
			
			if( is_checked == true ) {			
				voice_playback_local_pref.setEnabled(true);
				
				voice_playback_bundled_setting_pref.setChecked(false);
				voice_playback_bundled_pref.setEnabled(false);
			}
			else {
				voice_playback_local_pref.setEnabled(false);
			}
		}
	}
	
	/**
	 * The bundled value is read as an index into the entries, so a value of "2" shows the third
	 * entry's title. If the local lookup throws, the bundled summary is skipped as well, because
	 * both steps share one try block.
	 */
	private void set_voice_playback_summary() {
		
		try 
		{
			// set the summary base on voice_playback's value		
			if( voice_playback_local_pref.getValue() != null ) {				
						
				Cursor cursor = managedQuery(Uri.parse(voice_playback_local_pref.getValue()), 
											 new String[]{MediaStore.Audio.Media.TITLE}, null, null, null);			
				cursor.moveToFirst();
				String song_name = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE));	
				voice_playback_local_pref.setSummary(song_name);
			}
			
			int song_index = Integer.parseInt(voice_playback_bundled_pref.getValue());
			voice_playback_bundled_pref.setSummary(voice_playback_bundled_pref.getEntries()[song_index]);			
		} 
		catch(Exception e){
			Log.e("fakecal", e.getMessage());
		}		
	}
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	
		// Requesting a window feature has to happen before content is added, which is why it comes
		// before super.onCreate and addPreferencesFromResource.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
				
		super.onCreate(savedInstanceState);				
		addPreferencesFromResource(R.xml.preferences);		

		customize_pref = (CheckBoxPreference)findPreference("use_customize_setting");
		
		// The customize checkbox is re-read from the default shared preferences that the XML
		// preferences use.
		SharedPreferences pref_setting = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		boolean use_customize_setting = pref_setting.getBoolean("use_customize_setting", false);
		customize_pref.setChecked(use_customize_setting);
		
		vibrate_pref = (CheckBoxPreference)findPreference("vibrate_setting");
		calllog_pref = (CheckBoxPreference)findPreference("calllog_setting");					
		
		
		ringtone_pref = (RingtonePreference)findPreference("ringtone_setting");
		
		ringtone_pref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
		
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				String uri_str = (String)newValue;
				set_ringtone_summary(uri_str);
				return true;
			}
		});
	
		
		voice_playback_local_pref = (VoicePlaybackLocalPreference) findPreference("voice_playback_local");
		voice_playback_local_pref.setActivity(this);
		
		voice_playback_local_setting_pref = (CheckBoxPreference) findPreference("voice_playback_local_setting");					
		// Each picker starts enabled only when its source checkbox is checked.
		voice_playback_local_pref.setEnabled( voice_playback_local_setting_pref.isChecked()==true);
		
				
		voice_playback_bundled_setting_pref = (CheckBoxPreference) findPreference("voice_playback_bundled_setting");					
		voice_playback_bundled_pref = (VoicePlaybackBundledPreference) findPreference("voice_playback_bundled");		
		voice_playback_bundled_pref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {				
				// The new value is parsed as an entries index, so "1" shows the second title.
				int musicIndex = Integer.parseInt((String)newValue);
				voice_playback_bundled_pref.setSummary(voice_playback_bundled_pref.getEntries()[musicIndex]);
								
				return true;
			}
			
		});		
		
		voice_playback_bundled_pref.setEnabled(voice_playback_bundled_setting_pref.isChecked()==true);
		
		
		voice_playback_local_setting_pref.setOnPreferenceChangeListener(voice_playback_on_change_listener);
		voice_playback_bundled_setting_pref.setOnPreferenceChangeListener(voice_playback_on_change_listener);		
		
		
		String[] bundled_values = getResources().getStringArray(R.array.voice_playback_bundled_values);
		// In the free build, bundled_values switches to the free list, so the default chosen below
		// comes from the same list the picker shows.
		if ( ! FakeCall.is_paid_version() ) {
			
			bundled_values = getResources().getStringArray(R.array.voice_playback_bundled_values_free);
			voice_playback_bundled_pref.setEntries(R.array.voice_playback_bundled_free);
			voice_playback_bundled_pref.setEntryValues(R.array.voice_playback_bundled_values_free);
		}
				
		
		// On first run no value is stored, so the first bundled value becomes the default.
		if( voice_playback_bundled_pref.getValue() == null ) {	
			voice_playback_bundled_pref.setValue(bundled_values[0]);			
		}
				
		system_default_ringtone = android.provider.Settings.System.DEFAULT_RINGTONE_URI.toString();			
		// Summaries and enabled states are set before save_the_state, so the snapshot and the
		// screen agree from the start.
		disable_customize_according_to_settings();
		change_vibrate_pref_summary();
		set_voice_playback_summary();		
		save_the_state();
		
		// These restrictions are applied after the snapshot, so the call-log checkbox is still
		// recorded even though its category is removed here.
		if ( ! FakeCall.is_paid_version() ) {
			
			PreferenceCategory calllog_category = (PreferenceCategory) findPreference("calllog_setting_category");
			getPreferenceScreen().removePreference(calllog_category);			
						
			voice_playback_local_setting_pref.setEnabled(false);
			voice_playback_local_setting_pref.setSummary(R.string.pro_only);
			
			PreferenceCategory category = (PreferenceCategory) findPreference("voice_playback_channel_category");
			category.setEnabled(false);
			
			Preference speaker_setting_pref = findPreference("voice_playback_speaker_phone_setting");
			speaker_setting_pref.setSummary(R.string.pro_only);
		}				
	}
							
	
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {        
        boolean handled = false;
        // Back is consumed on key down so the framework does not close the activity there; the
        // save action runs on key up instead.
        switch (keyCode) {
            // Capture the back key       
            case KeyEvent.KEYCODE_BACK:    
                handled = true;
                break;
            default:
                handled = super.onKeyDown(keyCode, event);
                break;
        }
        return handled;
    }
	

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	super.onCreateOptionsMenu(menu);
    	
        menu.add(0, MENU_SAVE, 0, R.string.menu_save).setIcon(android.R.drawable.ic_menu_save);
        menu.add(0, MENU_REVERT, 0, R.string.menu_revert).setIcon(android.R.drawable.ic_menu_revert);
        
        return true;
    }
	
	
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean handled = false;
        switch (keyCode) {   
            // Capture the back key        
            case KeyEvent.KEYCODE_BACK:    
                doSaveAction();
                handled = true;
                break;
            default:
                handled = super.onKeyUp(keyCode, event);
                break;
        }
        return handled;
    }	
	
	
	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen,	Preference preference) {
		
		// Only the customize and vibrate checkboxes need dependent updates, but any click marks
		// the screen as changed.
		if( preference.equals(customize_pref) ){			
			
			disable_customize_according_to_settings();				
			 
		} else if( preference.equals(vibrate_pref) ) {						
			change_vibrate_pref_summary();
		}
					
		is_changed = true;		
		return super.onPreferenceTreeClick(preferenceScreen, preference);
	}
	
	
	/**
	 * Vibrate and ringtone are editable only while the customize checkbox is checked.
	 */
	private void disable_customize_according_to_settings() {			
		if ( customize_pref.isChecked() == false ) {			
			vibrate_pref.setEnabled(false);
			ringtone_pref.setEnabled(false);			
		} else {			
			vibrate_pref.setEnabled(true);
			ringtone_pref.setEnabled(true);			
		}		
	}
	
	private void change_vibrate_pref_summary() {
		if( vibrate_pref.isChecked() == false  ) {
			vibrate_pref.setSummary(R.string.off);					
		} else {
			vibrate_pref.setSummary(R.string.on);
		}
	}
	
	
	private void revert_state() {
		// revert the state
		customize_pref.setChecked(old_customize_check);					
		vibrate_pref.setChecked(old_vibrate_check);				
		calllog_pref.setChecked(old_calllog_check);
		
		// The old ringtone URI is written straight into the preference's shared preferences under
		// ringtone_setting, and the summary is then refreshed from it.
		SharedPreferences sp = ringtone_pref.getSharedPreferences();			
		SharedPreferences.Editor editor = sp.edit();						
		editor.putString("ringtone_setting",old_ringtone);			
		editor.commit();
		
		set_ringtone_summary(old_ringtone);				
		disable_customize_according_to_settings();
		
		voice_playback_bundled_pref.setValue(old_voice_playback_bundled_value);
		voice_playback_local_pref.setValue(old_voice_playback_local_value);
		set_voice_playback_summary();					
		
		voice_playback_bundled_setting_pref.setChecked(old_voice_playback_bundled_setting_value);
		voice_playback_local_setting_pref.setChecked(old_voice_playback_local_setting_value);
		
		// Re-applying the status for both sources after restoring the checkboxes makes the
		// pickers' enabled state match the restored pair.
		set_voice_playback_check_status(voice_playback_bundled_setting_pref, old_voice_playback_bundled_setting_value);
		set_voice_playback_check_status(voice_playback_local_setting_pref, old_voice_playback_local_setting_value);
	}

	private void save_the_state() {		
		
		old_customize_check = customize_pref.isChecked();		
		old_vibrate_check = vibrate_pref.isChecked();				
		old_calllog_check = calllog_pref.isChecked();
		
		// The stored ringtone is read with the system default as fallback, and its summary is
		// shown at the same time.
		old_ringtone = ringtone_pref.getSharedPreferences().getString("ringtone_setting", system_default_ringtone);		
		set_ringtone_summary(old_ringtone);
		
		old_voice_playback_bundled_value = voice_playback_bundled_pref.getValue();
		old_voice_playback_local_value = voice_playback_local_pref.getValue();		
		
		old_voice_playback_bundled_setting_value = voice_playback_bundled_setting_pref.isChecked();
		old_voice_playback_local_setting_value = voice_playback_local_setting_pref.isChecked();		
	}
	
	
	@Override
	protected void onStart() {
		super.onStart();		
		
		// Analytics sessions are started here and ended in onStop, so each visible period counts
		// as one session.
		new FlurryAgent.Builder().withLogEnabled(true).build(this, "YOUR_FLURRY_API_KEY");
		
		FlurryAgent.onStartSession(this);
	}
	
	@Override
	protected void onStop() {
		super.onStop();				
		FlurryAgent.onEndSession(this);		
	}
	
	private void set_ringtone_summary(String ringtoneUri) {
		// An empty URI string means silent; otherwise the ringtone's title is looked up, and a
		// NullPointerException during that lookup is logged and leaves the previous summary in
		// place.
		if( ringtoneUri.length() != 0 ){
		
			try {
				Ringtone ringtone = RingtoneManager.getRingtone(this, Uri.parse(ringtoneUri));								
				String ringtoneName = ringtone.getTitle(this);
				ringtone_pref.setSummary(ringtoneName);			
			} catch (NullPointerException e) {
				Log.e("fakecall", "No default ringtone");
			}			
		}
		else {				
			ringtone_pref.setSummary(R.string.silent);			
		}
	}	
	
    /**
     * Same steps as the Save menu item: a notice if something was clicked, then close.
     */
    private void doSaveAction() {    	
    	make_setting_notice();    	    	
    	finish();
    }
}
