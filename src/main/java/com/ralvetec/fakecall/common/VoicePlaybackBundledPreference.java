package com.ralvetec.fakecall.common;

import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;

/**
 * The list of bundled voice clips; its values are indexes into Utils.getBundledMP3Files().
 */
public class VoicePlaybackBundledPreference extends ListPreference {

	public VoicePlaybackBundledPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
