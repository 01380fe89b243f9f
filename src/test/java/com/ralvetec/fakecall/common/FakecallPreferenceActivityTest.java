/*
 * Drives the settings screen under Robolectric, opening it the way a user does, from the
 * launcher's settings button. The tests then check which preferences exist, are enabled and show
 * which summaries in the free and paid editions, how switches gate their dependent options, and
 * how picker results become titles. They also cover the revert, save and back actions and the
 * analytics log lines around the screen's lifecycle. setPaid(true) has to come before start() so
 * that the screen is built for the paid edition, and tearDown puts the edition back afterwards.
 */
package com.ralvetec.fakecall.common;

import static com.ralvetec.fakecall.Host.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.MatrixCursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.preference.*;
import android.view.KeyEvent;

import com.ralvetec.fakecall.FakeCall;
import com.ralvetec.fakecall.StandInProvider;
import com.ralvetec.fakecall.pro.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FakecallPreferenceActivityTest {

	/**
	 * The last path segment is 5, so the provider answer set in setUp titles this URI "Track 5",
	 * which is the summary the ringtone and local-track assertions expect.
	 */
	private static final Uri TRACK = Uri.parse("content://media/external/audio/media/5");
	/**
	 * Kept so that the analytics test can drive the screen through pause and stop after start()
	 * has created it.
	 */
	private ActivityController<? extends Activity> controller;
	private FakecallPreferenceActivity settings;

	@Before
	public void setUp() throws Exception {
		// ShadowMediaPlayer rejects data sources that it has no media info for, so a provider that
		// answers for every source lets any preview playback on the screen go ahead.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
		Robolectric.setupContentProvider(StandInProvider.class, "media");
		// Every query gets a one-row cursor whose title is built from the URI's last segment, so
		// any ringtone or local track ending in 5 shows as "Track 5".
		StandInProvider.answer = (uri, args) -> {
			MatrixCursor title = new MatrixCursor(new String[] { "_id", "title" });
			title.addRow(new Object[] { 5, "Track " + uri.getLastPathSegment() });
			return title;
		};
	}

	@After
	public void tearDown() throws Exception {
		// The paid flag persists beyond a single test, so it is reset here to keep the next test
		// in the free edition.
		setPaid(false);
	}

	/** Opens the screen from the launcher's settings button. */
	private void start() throws Exception {
		FakeCall launcher = Robolectric.setupActivity(FakeCall.class);
		launcher.findViewById(R.id.settings_button).performClick();
		// The launcher's click only records the intent it started, and open() turns that intent
		// into a running controller for the settings screen.
		controller = open(shadowOf(launcher).getNextStartedActivity());
		settings = (FakecallPreferenceActivity) controller.get();
	}

	private Preference pref(String key) {
		return settings.findPreference(key);
	}

	private boolean enabled(String key) {
		return pref(key).isEnabled();
	}

	private boolean checked(String key) {
		return ((CheckBoxPreference) pref(key)).isChecked();
	}

	private void click(String key) {
		// performClick needs the enclosing screen, which is taken from the activity under test.
		pref(key).performClick(settings.getPreferenceScreen());
	}

	private VoicePlaybackLocalPreference local() {
		return (VoicePlaybackLocalPreference) pref("voice_playback_local");
	}

	private String clip() {
		return ((ListPreference) pref("voice_playback_bundled")).getValue();
	}

	private String summary(String key) {
		return String.valueOf(pref(key).getSummary());
	}

	@Test
	public void freeEditionHidesThePaidOptions() throws Exception {
		start();
		// In the free edition the call-log category is removed from the screen altogether, while
		// the local and speakerphone options stay visible but disabled.
		assertNull(pref("calllog_setting_category"));
		assertFalse(enabled("voice_playback_local_setting"));
		assertEquals("Only in the paid edition", summary("voice_playback_local_setting"));
		assertFalse(enabled("voice_playback_speaker_phone_setting"));
		assertEquals("Only in the paid edition", summary("voice_playback_speaker_phone_setting"));
		ListPreference bundled = (ListPreference) pref("voice_playback_bundled");
		// The free list offers 6 clips, defaulting to value "0", whose summary is "Babies crying".
		assertEquals(6, bundled.getEntries().length);
		assertEquals("0", bundled.getValue());
		assertEquals("Babies crying", summary("voice_playback_bundled"));
	}

	@Test
	public void ringOptionsFollowTheCustomizeSwitch() throws Exception {
		start();
		// Vibrate and ringtone stay disabled until the customize checkbox is checked.
		assertFalse(enabled("vibrate_setting"));
		assertFalse(enabled("ringtone_setting"));
		click("use_customize_setting");
		assertTrue(enabled("vibrate_setting"));
		assertTrue(enabled("ringtone_setting"));

		assertEquals("Off", summary("vibrate_setting"));
		click("vibrate_setting");
		assertEquals("On", summary("vibrate_setting"));

		click("ringtone_setting");
		// The ringtone click starts a picker for result, and its intent is replayed back with
		// different answers.
		Intent picker = shadowOf(settings).getNextStartedActivityForResult().intent;
		shadowOf(settings).receiveResult(picker, Activity.RESULT_OK,
				new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, TRACK));
		assertEquals("Track 5", summary("ringtone_setting"));
		// A result that carries no picked URI is shown as "Silent" rather than keeping the
		// previous title.
		shadowOf(settings).receiveResult(picker, Activity.RESULT_OK, new Intent());
		assertEquals("Silent", summary("ringtone_setting"));
	}

	@Test
	public void paidEditionShowsEveryOptionAndTheVoiceSourcesExcludeEachOther() throws Exception {
		setPaid(true);
		start();
		assertNotNull(pref("calllog_setting_category"));
		assertTrue(enabled("voice_playback_speaker_phone_setting"));
		// The paid edition offers 24 clips against the free edition's 6.
		assertEquals(24, ((ListPreference) pref("voice_playback_bundled")).getEntries().length);
		click("voice_playback_bundled_setting");
		assertTrue(enabled("voice_playback_bundled"));
		// Traced sources: checking local unchecks bundled and disables the clip list; checking
		// bundled unchecks local; a second click on bundled unchecks it, leaving both sources off.
		click("voice_playback_local_setting");
		assertFalse(checked("voice_playback_bundled_setting"));
		assertFalse(enabled("voice_playback_bundled"));
		assertTrue(enabled("voice_playback_local"));
		click("voice_playback_bundled_setting");
		assertFalse(checked("voice_playback_local_setting"));
		assertFalse(enabled("voice_playback_local"));
		click("voice_playback_bundled_setting");
		assertFalse(enabled("voice_playback_bundled"));
	}

	@Test
	public void chosenClipAndPickedTrackShowTheirTitles() throws Exception {
		setPaid(true);
		start();
		click("voice_playback_bundled_setting");
		click("voice_playback_bundled");
		AlertDialog clips = ShadowAlertDialog.getLatestAlertDialog();
		// Position 2 is the third entry, whose stored value is "2".
		clips.getListView().performItemClick(null, 2, 2);
		clips.dismiss();
		idle(0);
		assertEquals("2", clip());
		assertEquals("A child: is somebody there?", summary("voice_playback_bundled"));

		click("voice_playback_local_setting");
		click("voice_playback_local");
		// The local track is chosen through an ACTION_PICK result, and the returned data URI is
		// stored as a string and titled through the provider.
		Intent pick = shadowOf(settings).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		shadowOf(settings).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(TRACK));
		assertEquals(TRACK.toString(), local().getValue());
		assertEquals("Track 5", summary("voice_playback_local"));
	}

	@Test
	public void saveRevertAndBack() throws Exception {
		start();
		// Backing out in the free edition with nothing changed finishes the screen without showing
		// a toast.
		settings.onKeyUp(KeyEvent.KEYCODE_BACK, null);
		assertTrue(settings.isFinishing());
		assertNull(ShadowToast.getLatestToast());

		setPaid(true);
		start();
		click("use_customize_setting");
		click("vibrate_setting");
		click("calllog_setting");
		click("voice_playback_local_setting");
		((ListPreference) pref("voice_playback_bundled")).setValue("3");
		local().setValue(TRACK.toString());
		put(pref("ringtone_setting").getSharedPreferences(), "ringtone_setting", TRACK.toString());
		// Revert restores the default ringtone URI, unchecks every switch, resets the clip to "0"
		// and clears the local track, but keeps the screen open.
		shadowOf(settings).clickMenuItem(FakecallPreferenceActivity.MENU_REVERT);
		assertEquals(android.provider.Settings.System.DEFAULT_RINGTONE_URI.toString(),
				pref("ringtone_setting").getSharedPreferences().getString("ringtone_setting", null));
		for (String key : new String[] { "use_customize_setting", "vibrate_setting", "calllog_setting",
				"voice_playback_local_setting" }) {
			assertFalse(key, checked(key));
		}
		assertFalse(enabled("vibrate_setting"));
		assertFalse(enabled("voice_playback_local"));
		assertEquals("0", clip());
		assertNull(local().getValue());
		assertFalse(settings.isFinishing());

		// Save confirms with a toast and closes the screen.
		shadowOf(settings).clickMenuItem(FakecallPreferenceActivity.MENU_SAVE);
		assertEquals("Settings saved", ShadowToast.getTextOfLatestToast());
		assertTrue(settings.isFinishing());
	}

	@Test
	public void analyticsSessionRunsWhileTheScreenShows() throws Exception {
		start();
		// Indexes are positions among every FlurryAgent line logged during the test, so these
		// checks depend on how many lines are logged before the screen opens.
		assertTrue(ShadowLog.getLogsForTag("FlurryAgent").get(1).msg.startsWith("start session"));
		controller.pause().stop();
		assertTrue(ShadowLog.getLogsForTag("FlurryAgent").get(2).msg.startsWith("end session"));
	}
}
