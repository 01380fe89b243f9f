package com.ralvetec.fakecall.common;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.CallLog;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralvetec.fakecall.FakeCall;
import com.ralvetec.fakecall.StandInProvider;
import com.ralvetec.fakecall.pro.R;
import com.ralvetec.fakecall.utils.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVibrator;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = CallTest.RingerAudio.class)
public class CallTest {

	/** The host's audio service: it asks to vibrate in vibrate mode, as a phone does. */
	@Implements(AudioManager.class)
	public static class RingerAudio extends ShadowAudioManager {
		@Implementation
		protected boolean shouldVibrate(int type) {
			return getRingerMode() == AudioManager.RINGER_MODE_VIBRATE;
		}
	}

	private final Application app = RuntimeEnvironment.getApplication();
	private final AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
	private final List<ShadowMediaPlayer> players = new ArrayList<>();
	private static final Uri CONTACT_RINGTONE = Uri.parse("content://media/internal/audio/media/9");

	@Before
	public void setUp() {
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
		audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
	}

	private ActivityController<? extends Activity> controller;

	private static Intent alarm(String name, String number, int caller_id) {
		return new Intent(Utils.fake_call_free_action).putExtra("fake_call_id", -1)
				.putExtra("caller_name", name).putExtra("caller_number", number)
				.putExtra("caller_id", caller_id);
	}

	/** What FakeCallReceiver starts for the alarm's broadcast. */
	private Intent started(Intent alarm) {
		app.sendBroadcast(alarm);
		idle(0);
		return shadowOf(app).getNextStartedActivity();
	}

	private Activity ring(String name, String number, int caller_id) {
		return open(started(alarm(name, number, caller_id)));
	}

	private Activity open(Intent started) {
		try {
			controller = Robolectric.buildActivity(Class.forName(started.getComponent().getClassName())
					.asSubclass(Activity.class), started).setup();
			return controller.get();
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static void touch(Activity a, int id, int action, float x) {
		a.findViewById(id).dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, 0, 0));
	}

	private static void slide(Activity a, int id, float from, float to) {
		touch(a, id, MotionEvent.ACTION_DOWN, from);
		touch(a, id, MotionEvent.ACTION_MOVE, to);
	}

	private static void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	private void prefs(Object... pairs) {
		android.content.SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(app).edit();
		for (int i = 0; i < pairs.length; i += 2) {
			if (pairs[i + 1] instanceof Boolean) {
				e.putBoolean((String) pairs[i], (Boolean) pairs[i + 1]);
			} else {
				e.putString((String) pairs[i], (String) pairs[i + 1]);
			}
		}
		e.commit();
	}

	@Test
	public void launcherShowsItsFieldsAndButtons() {
		FakeCall launcher = Robolectric.setupActivity(FakeCall.class);
		assertEquals(app.getString(R.string.caller_name_hint),
				((EditText) launcher.findViewById(R.id.caller_name_edit)).getHint().toString());
		assertEquals(app.getString(R.string.caller_number_hint),
				((EditText) launcher.findViewById(R.id.caller_number_edit)).getHint().toString());
		assertEquals(app.getString(R.string.schedule_call), text(launcher, R.id.schedule_button));
		assertEquals(app.getString(R.string.settings), text(launcher, R.id.settings_button));
	}

	@Test
	public void scheduleFromLauncherRingsTheCallerWhenTheAlarmGoesOff() throws Exception {
		FakeCall launcher = Robolectric.setupActivity(FakeCall.class);
		((EditText) launcher.findViewById(R.id.caller_name_edit)).setText("Alice Example");
		((EditText) launcher.findViewById(R.id.caller_number_edit)).setText("5551234");
		long before = System.currentTimeMillis();
		launcher.findViewById(R.id.schedule_button).performClick();

		AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(am).getNextScheduledAlarm();
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
		assertTrue(alarm.triggerAtTime - before >= 5000 && alarm.triggerAtTime - before < 6000);
		android.database.Cursor row = new FakeCall.DatabaseHelper(app).getReadableDatabase().rawQuery(
				"SELECT millisecond, caller_name, caller_number FROM fakecalls", null);
		assertTrue(row.moveToFirst());
		assertEquals(alarm.triggerAtTime, row.getLong(0));
		assertEquals("Alice Example", row.getString(1));
		row.close();
		assertEquals(app.getString(R.string.ready_to_go), ShadowToast.getTextOfLatestToast());

		alarm.operation.send();
		idle(0);
		Activity screen = open(shadowOf(app).getNextStartedActivity());
		assertEquals("Alice Example", text(screen, R.id.caller_name_text));
		assertEquals("555-1234", text(screen, R.id.caller_number_text));
	}

	@Test
	public void emptyNameOrNumberFallsBackToTheLastCallerThenTheDefault() {
		Activity screen = ring("", null, -1);
		assertEquals(app.getString(R.string.fake_caller_name), text(screen, R.id.caller_name_text));
		app.getSharedPreferences(Utils.PREFS_NAME, 0).edit().putString("caller_name", "Bob")
				.putString("caller_number", "5550199").commit();
		screen = ring("", "", -1);
		assertEquals("Bob", text(screen, R.id.caller_name_text));
		assertEquals("555-0199", text(screen, R.id.caller_number_text));
	}

	private Class<?> screenForDevice(String manufacturer, String model, String device, String brand)
			throws Exception {
		ShadowBuild.setManufacturer(manufacturer);
		ShadowBuild.setModel(model);
		ShadowBuild.setDevice(device);
		ShadowBuild.setBrand(brand);
		return Class.forName(started(alarm("A", "1", -1)).getComponent().getClassName());
	}

	@Test
	public void receiverPicksTheScreenForTheDevice() throws Exception {
		assertEquals(CallingUIV16Activity.class, screenForDevice("google", "Pixel", "oriole", "google"));
		assertEquals(CallingUIGalaxyActivity2.class, screenForDevice("samsung", "SM-G991B", "o1s", "samsung"));
		assertEquals(CallingUIV16Activity.class, screenForDevice("samsung", "Nexus S", "crespo", "google"));
		assertEquals(CallingUIActivityHero.class, screenForDevice("htc", "x", "heroc", "htc"));
		assertEquals(CallingUIActivityHero.class, screenForDevice("htc", "ADR6200 Eris", "d", "htc"));
		assertEquals(CallingUIActivityHero.class, screenForDevice("htc", "HTC Hero", "d", "htc"));
		assertEquals(CallingUIActivityCliq.class, screenForDevice("motorola", "MB200", "d", "b"));
		assertEquals(CallingUIActivityCliq.class, screenForDevice("motorola", "x", "morrison", "b"));
		assertEquals(CallingUIActivityCliq.class, screenForDevice("motorola", "x", "d", "blur"));
		for (String defy : new String[] { "MB525", "ME525", "DROIDX" }) {
			assertEquals(CallingUIActivityDefy.class, screenForDevice("motorola", defy, "d", "b"));
		}
		app.getSharedPreferences(Utils.PREFS_NAME, 0).edit().putBoolean("is_sense_ui", true).commit();
		assertEquals(CallingUIActivityHero.class, screenForDevice("google", "Pixel", "oriole", "google"));
	}

	@Test
	public void startedScreenCarriesTheCallAndItsDevice() {
		Intent started = started(alarm("Alice", "5551234", 4).putExtra("fake_call_id", 12));
		assertEquals(12, started.getIntExtra("fake_call_id", 0));
		assertEquals("Alice", started.getStringExtra("caller_name"));
		assertEquals("5551234", started.getStringExtra("caller_number"));
		assertEquals(4, started.getIntExtra("caller_id", 0));
		assertEquals("robolectric", started.getStringExtra("device_string"));
		assertEquals("com.ralvetec.fakecall.filter.free", started.getAction());
		assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
	}

	private static byte[] png() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}

	/** Phone row 7 of contact 3, with its type, label and ringtone, and the contact's photo. */
	private static void contact(String name, int type, String label) {
		Robolectric.setupContentProvider(StandInProvider.class, "com.android.contacts");
		StandInProvider.answer = (uri, args) -> {
			if (uri.getPath().endsWith("/photo")) {
				MatrixCursor photo = new MatrixCursor(new String[] { "data15" });
				photo.addRow(new Object[] { png() });
				return photo;
			}
			MatrixCursor phone = new MatrixCursor(
					new String[] { "display_name", "data2", "data3", "custom_ringtone", "contact_id" });
			if ("7".equals(args[0])) {
				phone.addRow(new Object[] { name, type, label, CONTACT_RINGTONE.toString(), 3 });
			}
			return phone;
		};
	}

	private static ImageView icon(Activity screen) {
		return (ImageView) screen.findViewById(R.id.caller_icon_imageview);
	}

	@Test
	public void contactCallShowsItsLabelRingtoneAndPhoto() {
		contact("Alice Example", 2, null);
		Activity screen = ring("Alice Example", "5551234", 7);
		assertEquals("Mobile 555-1234", text(screen, R.id.caller_number_text));
		assertEquals(CONTACT_RINGTONE, players.get(0).getSourceUri());
		assertTrue(icon(screen).getDrawable() instanceof BitmapDrawable);
	}

	@Test
	public void numberTypeGivesTheLabel() {
		Object[][] labels = { { 0, "Pager" }, { 4, app.getString(R.string.fax_label) },
				{ 1, app.getString(R.string.home_label) }, { 7, app.getString(R.string.other_label) },
				{ 3, app.getString(R.string.work_label) }, { 6, null } };
		for (Object[] label : labels) {
			contact("Alice Example", (Integer) label[0], "Pager");
			String number = text(ring("Alice Example", "5551234", 7), R.id.caller_number_text);
			assertEquals(label[1] == null ? "555-1234" : label[1] + " 555-1234", number);
		}
		contact("Alice Example", 2, null);
		assertEquals("555-1234", text(ring("Alice Example", "5551234", 8), R.id.caller_number_text));
	}

	@Test
	public void renamedContactRingsTheDefaultWithTheUsersIcon() {
		contact("Alice Example", 2, null);
		Activity screen = ring("Boss", "5551234", 7);
		assertEquals(Settings.System.DEFAULT_RINGTONE_URI, players.get(0).getSourceUri());
		assertEquals(R.drawable.user_icon, shadowOf(icon(screen).getDrawable()).getCreatedFromResId());
	}

	@Test
	public void chosenIconOrTheSystemIconShows() throws Exception {
		app.openFileOutput(Utils.CacheIconImage, 0).write(png());
		app.getSharedPreferences(Utils.PREFS_NAME, 0).edit().putBoolean("user_select_icon", true).commit();
		int row = (int) Utils.insert_new_fakecall(java.util.Calendar.getInstance(),
				new FakeCall.DatabaseHelper(app), "A", "1", -1, app);
		assertTrue(icon(open(started(alarm("A", "1", -1).putExtra("fake_call_id", row))))
				.getDrawable() instanceof BitmapDrawable);

		ShadowBuild.setModel("MB525");
		assertEquals(R.drawable.cliq_icon, shadowOf(icon(ring("A", "1", -1)).getDrawable()).getCreatedFromResId());
		ShadowBuild.setModel("SM-G991B");
		ShadowBuild.setManufacturer("samsung");
		Activity samsung = ring("A", "1", -1);
		assertEquals(View.GONE, icon(samsung).getVisibility());
		assertEquals(View.VISIBLE, samsung.findViewById(R.id.caller_icon_anim).getVisibility());
	}

	@Test
	public void ringerModeDecidesRingOrVibrate() {
		ShadowVibrator vibrator = shadowOf((android.os.Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE));
		Settings.System.putInt(app.getContentResolver(), Settings.System.VOLUME_RING, 5);
		Settings.System.putInt(app.getContentResolver(), Settings.System.VOLUME_MUSIC, 3);
		ring("A", "1", -1);
		assertEquals(AudioManager.STREAM_MUSIC, players.get(0).getTheAudioStreamType());
		assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
		assertEquals(5 * audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
				/ audio.getStreamMaxVolume(AudioManager.STREAM_RING),
				audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		assertFalse(vibrator.isVibrating());
		assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());

		players.clear();
		audio.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
		ring("A", "1", -1);
		assertTrue(vibrator.isVibrating());
		assertTrue(players.isEmpty());

		audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
		prefs("use_customize_setting", true, "vibrate_setting", false, "ringtone_setting", CONTACT_RINGTONE.toString());
		ring("A", "1", -1);
		assertEquals(CONTACT_RINGTONE, players.get(0).getSourceUri());
	}

	@Test
	public void unansweredCallClosesAfterThirtySeconds() {
		Activity screen = ring("A", "1", -1);
		idle(29_900);
		assertFalse(screen.isFinishing());
		idle(100);
		assertTrue(screen.isFinishing());

		screen = ring("A", "1", -1);
		screen.onKeyUp(KeyEvent.KEYCODE_CALL, null);
		idle(30_000);
		assertFalse(screen.isFinishing());
	}

	@Test
	public void slidingTheCallKeyAnswersAndPlaysTheBundledVoice() {
		prefs("voice_playback_bundled_setting", true, "voice_playback_bundled", "2");
		Activity screen = ring("A", "1", -1);
		slide(screen, R.id.call_key, 40, 210);
		assertEquals(View.GONE, screen.findViewById(R.id.dialpad_container).getVisibility());
		touch(screen, R.id.call_key, MotionEvent.ACTION_MOVE, 211);
		assertEquals(View.VISIBLE, screen.findViewById(R.id.dialpad_container).getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.dialer_container).getVisibility());
		assertEquals(ShadowMediaPlayer.State.STOPPED, players.get(0).getState());
		assertEquals(R.raw.obama_asking_to_vote, players.get(1).getSourceResId());
		assertEquals(ShadowMediaPlayer.State.STARTED, players.get(1).getState());
		assertEquals(AudioManager.MODE_IN_CALL, audio.getMode());
		idle(1200);
		assertEquals("00:01", text(screen, R.id.clock_text));
		idle(1000);
		assertEquals("00:02", text(screen, R.id.clock_text));
	}

	@Test
	public void callKeyAnswersWithTheLocalTrackOnTheSpeakerAndEndsWithIt() {
		prefs("voice_playback_local_setting", true, "voice_playback_local", CONTACT_RINGTONE.toString(),
				"voice_playback_speaker_phone_setting", true, "voice_playback_auto_finish", true);
		Activity screen = ring("A", "1", -1);
		screen.onKeyUp(KeyEvent.KEYCODE_CALL, null);
		assertEquals(CONTACT_RINGTONE, players.get(1).getSourceUri());
		assertNotEquals(AudioManager.MODE_IN_CALL, audio.getMode());
		idle(3000);
		assertEquals(app.getString(R.string.call_ended), text(screen, R.id.incoming_call_text));
		idle(1000);
		assertTrue(screen.isFinishing());
	}

	@Test
	public void slidingTheEndKeyPastItsThresholdEndsTheCall() {
		Activity screen = ring("A", "1", -1);
		slide(screen, R.id.end_call_key, 300, 135);
		assertEquals(app.getString(R.string.incoming_call), text(screen, R.id.incoming_call_text));
		touch(screen, R.id.end_call_key, MotionEvent.ACTION_MOVE, 134);
		assertEquals(app.getString(R.string.call_ended), text(screen, R.id.incoming_call_text));
		assertEquals(R.drawable.fake_calling_off_bg,
				shadowOf(screen.findViewById(R.id.calling_container).getBackground()).getCreatedFromResId());
		idle(999);
		assertFalse(screen.isFinishing());
		idle(1);
		assertTrue(screen.isFinishing());
	}

	@Test
	public void backHomeAndTheDialpadKeyEndTheCall() {
		Activity screen = ring("A", "1", -1);
		screen.onKeyUp(KeyEvent.KEYCODE_BACK, null);
		assertEquals(app.getString(R.string.call_ended), text(screen, R.id.incoming_call_text));
		screen = ring("A", "1", -1);
		screen.onKeyUp(KeyEvent.KEYCODE_HOME, null);
		assertEquals(app.getString(R.string.call_ended), text(screen, R.id.incoming_call_text));
		screen = ring("A", "1", -1);
		screen.onKeyUp(KeyEvent.KEYCODE_CALL, null);
		touch(screen, R.id.dialpad_end_call_key, MotionEvent.ACTION_DOWN, 0);
		assertEquals(app.getString(R.string.call_ended), text(screen, R.id.incoming_call_text));
	}

	private ContentValues closeAndReadTheCallLog() {
		controller.pause().stop().destroy();
		List<ShadowContentResolver.InsertStatement> rows =
				shadowOf(app.getContentResolver()).getInsertStatements();
		assertEquals(1, rows.size());
		assertEquals(CallLog.Calls.CONTENT_URI, rows.get(0).getUri());
		return rows.get(0).getContentValues();
	}

	@Test
	public void closingRestoresTheAudioAndWritesTheCallLog() {
		Settings.System.putInt(app.getContentResolver(), Settings.System.VOLUME_RING, 5);
		Settings.System.putInt(app.getContentResolver(), Settings.System.VOLUME_MUSIC, 3);
		ring("A", "5551234", -1);
		controller.pause().stop().destroy();
		assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
		assertTrue(shadowOf(app.getContentResolver()).getInsertStatements().isEmpty());

		prefs("calllog_setting", true);
		ring("A", "5551234", -1);
		ContentValues missed = closeAndReadTheCallLog();
		assertEquals(CallLog.Calls.MISSED_TYPE, (int) missed.getAsInteger(CallLog.Calls.TYPE));
		assertEquals(0, (long) missed.getAsLong(CallLog.Calls.DURATION));
		assertEquals("555-1234", missed.getAsString(CallLog.Calls.NUMBER));

		shadowOf(app.getContentResolver()).getInsertStatements().clear();
		ring("A", "5551234", -1).onKeyUp(KeyEvent.KEYCODE_CALL, null);
		idle(2500);
		ContentValues answered = closeAndReadTheCallLog();
		assertEquals(CallLog.Calls.INCOMING_TYPE, (int) answered.getAsInteger(CallLog.Calls.TYPE));
		assertEquals(2, (long) answered.getAsLong(CallLog.Calls.DURATION));
	}
}
