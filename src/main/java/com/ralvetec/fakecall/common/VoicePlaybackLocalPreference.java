package com.ralvetec.fakecall.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.preference.Preference;
import android.provider.MediaStore;
import android.util.AttributeSet;

/**
 * The user's own voice track: its value is the track's URI string. A click asks the settings
 * screen to pick an audio track, whose onActivityResult stores it.
 */
public class VoicePlaybackLocalPreference extends Preference {

	private Activity activity;

	public VoicePlaybackLocalPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setActivity(Activity activity) {
		this.activity = activity;
	}

	public String getValue() {
		return getPersistedString(null);
	}

	public void setValue(String value) {
		persistString(value);
		notifyChanged();
	}

	@Override
	protected void onClick() {
		Intent pick = new Intent(Intent.ACTION_PICK, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
		activity.startActivityForResult(pick, FakecallPreferenceActivity.req_song_pic);
	}
}
