/*
 * Runs the fake call end to end under Robolectric. It covers scheduling from the launcher, the
 * alarm's broadcast and the receiver's choice of call screen, then that screen's caller display,
 * ringing or vibrating, answering by slide or key, ending and cleanup. The helpers chain: alarm
 * builds the broadcast, started sends it and returns the activity intent the receiver starts, ring
 * opens that intent and keeps its controller in screen, and close tears the screen down. setUp
 * records each MediaPlayer in players in creation order, so index 0 is the ringtone and index 1
 * the voice played after answering.
 */
package com.ralvetec.fakecall.common;

import static com.ralvetec.fakecall.Host.*;
import static android.media.AudioManager.*;
import static android.provider.CallLog.Calls.*;
import static android.view.KeyEvent.KEYCODE_BACK;
import static android.view.KeyEvent.KEYCODE_CALL;
import static android.view.KeyEvent.KEYCODE_HOME;
import static android.view.MotionEvent.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowMediaPlayer.State.*;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.*;
import android.database.MatrixCursor;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.*;
import android.widget.*;

import com.ralvetec.fakecall.FakeCall;
import com.ralvetec.fakecall.StandInProvider;
import com.ralvetec.fakecall.pro.R;
import com.ralvetec.fakecall.utils.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.*;
import org.robolectric.shadows.*;

import java.util.ArrayList;
import java.util.List;

/**
 * The Config puts RingerAudio in place of the usual AudioManager shadow for every test here.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CallTest.RingerAudio.class)
public class CallTest {

	/** The host's audio service: it asks to vibrate in vibrate mode, as a phone does. */
	@Implements(AudioManager.class)
	public static class RingerAudio extends ShadowAudioManager {
		@Implementation
		protected boolean shouldVibrate(int type) {
			// Vibration follows the ringer mode alone, so normal mode rings without vibrating.
			return getRingerMode() == RINGER_MODE_VIBRATE;
		}
	}

	/**
	 * One media URI serves as contact ringtone, custom ringtone and local voice track; no file is
	 * read, since setUp's media info answers for any source.
	 */
	private static final Uri TONE = Uri.parse("content://media/internal/audio/media/9");
	private final AudioManager audio = (AudioManager) app().getSystemService(Context.AUDIO_SERVICE);
	private final List<ShadowMediaPlayer> players = new ArrayList<>();
	private ActivityController<? extends Activity> screen;

	@Before
	public void setUp() {
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		// Every source reports 3000 ms of audio with no preparation delay, which is why the local
		// track ends after idle(3000).
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
		audio.setRingerMode(RINGER_MODE_NORMAL);
		ContentResolver settings = app().getContentResolver();
		// Ringing maps ring volume 5 onto the music stream, and closing must restore music volume
		// 3.
		Settings.System.putInt(settings, Settings.System.VOLUME_RING, 5);
		Settings.System.putInt(settings, Settings.System.VOLUME_MUSIC, 3);
	}

	private static Intent alarm(String name, String number, int caller_id) {
		// These are the extras FakeCall.schedule_call puts on the alarm; fake_call_id -1 points at
		// no row.
		return new Intent(Utils.fake_call_free_action).putExtra("fake_call_id", -1)
				.putExtra("caller_name", name).putExtra("caller_number", number).putExtra("caller_id", caller_id);
	}

	private static Intent started(Intent alarm) {
		app().sendBroadcast(alarm);
		// idle(0) lets the queued broadcast reach the receiver, whose startActivity is only
		// recorded; the returned intent is opened separately.
		idle(0);
		return shadowOf(app()).getNextStartedActivity();
	}

	private Activity ring(Intent alarm) throws Exception {
		screen = open(started(alarm));
		return screen.get();
	}

	private Activity ring(String name, int caller_id) throws Exception {
		return ring(alarm(name, "5551234", caller_id));
	}

	private static void touch(Activity a, int id, int action, float x) {
		// Only x varies, since the call and end keys slide horizontally; obtain's first two
		// arguments are the down and event times.
		a.findViewById(id).dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, 0, 0));
	}

	private static void prefs(Object... pairs) {
		put(PreferenceManager.getDefaultSharedPreferences(app()), pairs);
	}

	private static void assertEnded(Activity a) {
		assertEquals("Call ended", text(a, R.id.incoming_call_text));
	}

	@Test
	public void launcherShowsItsFieldsAndButtons() {
		FakeCall launcher = Robolectric.setupActivity(FakeCall.class);
		assertEquals("Caller name", launcher.<EditText>findViewById(R.id.caller_name_edit).getHint());
		assertEquals("Caller number", launcher.<EditText>findViewById(R.id.caller_number_edit).getHint());
		assertEquals("Call me in 5 seconds|Settings",
				text(launcher, R.id.schedule_button) + "|" + text(launcher, R.id.settings_button));
	}

	@Test
	public void scheduleFromTheLauncherRingsTheCallerWhenTheAlarmGoesOff() throws Exception {
		FakeCall launcher = Robolectric.setupActivity(FakeCall.class);
		launcher.<EditText>findViewById(R.id.caller_name_edit).setText("Alice Example");
		launcher.<EditText>findViewById(R.id.caller_number_edit).setText("5551234");
		long before = System.currentTimeMillis();
		launcher.findViewById(R.id.schedule_button).performClick();

		AlarmManager am = (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(am).getNextScheduledAlarm();
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
		// The trigger must land 5 to 6 seconds after the click, and the row's millisecond must
		// equal it exactly.
		assertTrue(alarm.triggerAtTime - before >= 5000 && alarm.triggerAtTime - before < 6000);
		assertEquals(alarm.triggerAtTime + ",Alice Example", rows("SELECT millisecond, caller_name FROM fakecalls"));
		assertEquals("The fake call is on its way", ShadowToast.getTextOfLatestToast());

		// send() fires the PendingIntent as the alarm would, so the receiver turns it into a call
		// screen.
		alarm.operation.send();
		idle(0);
		Activity call = open(shadowOf(app()).getNextStartedActivity()).get();
		assertEquals("Alice Example", text(call, R.id.caller_name_text));
		assertEquals("555-1234", text(call, R.id.caller_number_text));
	}

	@Test
	public void emptyNameOrNumberFallsBackToTheLastCallerThenTheDefault() throws Exception {
		// A null name with nothing saved shows the default caller; empty strings then fall back to
		// the saved last caller.
		assertEquals("Mom", text(ring(null, -1), R.id.caller_name_text));
		put(fakePrefs(), "caller_name", "Bob", "caller_number", "5550199");
		Activity call = ring(alarm("", "", -1));
		assertEquals("Bob", text(call, R.id.caller_name_text));
		assertEquals("555-0199", text(call, R.id.caller_number_text));
	}

	private static Class<?> screenFor(String manufacturer, String model, String device, String brand)
			throws Exception {
		ShadowBuild.setManufacturer(manufacturer);
		ShadowBuild.setModel(model);
		ShadowBuild.setDevice(device);
		ShadowBuild.setBrand(brand);
		return Class.forName(started(alarm("A", "1", -1)).getComponent().getClassName());
	}

	@Test
	public void receiverPicksTheScreenForTheDevice() throws Exception {
		// The columns are manufacturer, model, device, brand and the expected screen suffix. The
		// third row shares the second's manufacturer yet gets another screen, decided by its
		// model, device or brand.
		String[][] devices = { { "google", "Pixel", "oriole", "google", "V16Activity" },
				{ "samsung", "SM-G991B", "o1s", "samsung", "GalaxyActivity2" },
				{ "samsung", "Nexus S", "crespo", "google", "V16Activity" },
				{ "htc", "x", "heroc", "htc", "ActivityHero" }, { "htc", "ADR6200 Eris", "d", "htc", "ActivityHero" },
				{ "htc", "HTC Hero", "d", "htc", "ActivityHero" }, { "motorola", "MB200", "d", "b", "ActivityCliq" },
				{ "motorola", "x", "morrison", "b", "ActivityCliq" }, { "motorola", "x", "d", "blur", "ActivityCliq" },
				{ "motorola", "MB525", "d", "b", "ActivityDefy" },
				{ "motorola", "DROIDX", "d", "b", "ActivityDefy" } };
		for (String[] d : devices) {
			assertEquals(d[1], "CallingUI" + d[4], screenFor(d[0], d[1], d[2], d[3]).getSimpleName());
		}
		// The is_sense_ui flag picks the Hero screen even on the first row's device.
		put(fakePrefs(), "is_sense_ui", true);
		assertEquals(CallingUIActivityHero.class, screenFor("google", "Pixel", "oriole", "google"));

		// The started intent must carry the alarm's extras plus device_string, which is
		// Build.DEVICE here. It must also keep the action and have exactly FLAG_ACTIVITY_NEW_TASK,
		// which starting from a receiver's context requires.
		Intent started = started(alarm("Alice", "5551234", 4).putExtra("fake_call_id", 12));
		assertEquals(12, started.getIntExtra("fake_call_id", 0));
		assertEquals(4, started.getIntExtra("caller_id", 0));
		assertEquals("Alice5551234oriole", started.getStringExtra("caller_name")
				+ started.getStringExtra("caller_number") + started.getStringExtra("device_string"));
		assertEquals("com.ralvetec.fakecall.filter.free", started.getAction());
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, started.getFlags());
	}

	/** Phone row 7 of contact 3, and the contact's photo. */
	private static void contact(int type, String label) {
		Robolectric.setupContentProvider(StandInProvider.class, "com.android.contacts");
		StandInProvider.answer = (uri, args) -> {
			if (uri.getPath().endsWith("/photo")) {
				// A photo query gets one row whose data15 column holds PNG bytes; below, data2 and
				// data3 are the phone type and label columns.
				MatrixCursor photo = new MatrixCursor(new String[] { "data15" });
				photo.addRow(new Object[] { png() });
				return photo;
			}
			MatrixCursor phone = new MatrixCursor(
					new String[] { "display_name", "data2", "data3", "custom_ringtone", "contact_id" });
			// Only phone row 7 exists, so loading id 8 finds an empty cursor and no contact.
			if ("7".equals(args[0])) {
				phone.addRow(new Object[] { "Alice Example", type, label, TONE.toString(), 3 });
			}
			return phone;
		};
	}

	private static ImageView icon(Activity call) {
		return call.findViewById(R.id.caller_icon_imageview);
	}

	private static int iconRes(Activity call) {
		return shadowOf(icon(call).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void contactCallShowsItsLabelRingtoneAndPhoto() throws Exception {
		contact(2, "Pager");
		prefs("calllog_setting", true);
		Activity call = ring("Alice Example", 7);
		// Type 2 puts "Mobile " before the number, and the contact's own ringtone plays as the
		// first player.
		assertEquals("Mobile 555-1234", text(call, R.id.caller_number_text));
		assertEquals(TONE, players.get(0).getSourceUri());
		assertTrue(icon(call).getDrawable() instanceof BitmapDrawable);
		assertEquals("555-1234", close().get(0).getContentValues().get(NUMBER));
		players.clear();
		// A name other than the contact's display name falls back to the default ringtone and the
		// generic icon.
		call = ring("Boss", 7);
		assertEquals(Settings.System.DEFAULT_RINGTONE_URI, players.get(0).getSourceUri());
		assertEquals(R.drawable.user_icon, iconRes(call));

		// Each pair maps a type to its prefix: type 0 shows the row's own label, and type 6 shows
		// none.
		Object[][] labels = { { 0, "Pager " }, { 4, "Work fax " }, { 1, "Home " }, { 7, "Other " },
				{ 3, "Work " }, { 6, "" } };
		for (Object[] label : labels) {
			contact((Integer) label[0], "Pager");
			assertEquals(label[1] + "555-1234", text(ring("Alice Example", 7), R.id.caller_number_text));
		}
		assertEquals("555-1234", text(ring("Alice Example", 8), R.id.caller_number_text));
	}

	@Test
	public void chosenIconOrTheSystemIconShows() throws Exception {
		// A cached icon file plus user_select_icon, together with a row for the call's id, make
		// the screen show the chosen bitmap.
		app().openFileOutput(Utils.CacheIconImage, 0).write(png());
		put(fakePrefs(), "user_select_icon", true);
		int row = (int) Utils.insert_new_fakecall(java.util.Calendar.getInstance(),
				new FakeCall.DatabaseHelper(app()), "A", "1", -1, app());
		assertTrue(icon(ring(alarm("A", "1", -1).putExtra("fake_call_id", row))).getDrawable() instanceof BitmapDrawable);

		// With no chosen icon the device decides: this model shows its own icon resource, and the
		// second device hides the image in favour of an animation view.
		ShadowBuild.setModel("MB525");
		assertEquals(R.drawable.cliq_icon, iconRes(ring("A", -1)));
		ShadowBuild.setModel("SM-G991B");
		ShadowBuild.setManufacturer("samsung");
		Activity samsung = ring("A", -1);
		assertEquals(View.GONE, icon(samsung).getVisibility());
		assertEquals(View.VISIBLE, samsung.findViewById(R.id.caller_icon_anim).getVisibility());
	}

	@Test
	public void ringerModeDecidesRingOrVibrate() throws Exception {
		ShadowVibrator vibrator = shadowOf((android.os.Vibrator) app().getSystemService(Context.VIBRATOR_SERVICE));
		ring("A", -1);
		assertEquals(STREAM_MUSIC, players.get(0).getTheAudioStreamType());
		assertEquals(STARTED, players.get(0).getState());
		// Normal mode plays on the music stream at the ring volume scaled by the two maxima; with
		// maxima 15 and 7 that is 5 * 15 / 7 = 10 in integer math. The ringer itself is set silent
		// while the screen rings.
		assertEquals(5 * audio.getStreamMaxVolume(STREAM_MUSIC)
				/ audio.getStreamMaxVolume(STREAM_RING), audio.getStreamVolume(STREAM_MUSIC));
		assertFalse(vibrator.isVibrating());
		assertEquals(RINGER_MODE_SILENT, audio.getRingerMode());

		players.clear();
		audio.setRingerMode(RINGER_MODE_VIBRATE);
		ring("A", -1);
		assertTrue(vibrator.isVibrating());
		assertTrue(players.isEmpty());

		audio.setRingerMode(RINGER_MODE_SILENT);
		// A custom ringtone plays even in silent mode.
		prefs("use_customize_setting", true, "ringtone_setting", TONE.toString());
		ring("A", -1);
		assertEquals(TONE, players.get(0).getSourceUri());
	}

	@Test
	public void unansweredCallClosesAfterThirtySeconds() throws Exception {
		Activity call = ring("A", -1);
		// An unanswered call finishes at exactly 30,000 ms, and answering with the call key
		// cancels that timeout.
		idle(29_900);
		assertFalse(call.isFinishing());
		idle(100);
		assertTrue(call.isFinishing());

		call = ring("A", -1);
		call.onKeyUp(KEYCODE_CALL, null);
		idle(30_000);
		assertFalse(call.isFinishing());
	}

	@Test
	public void slidingTheCallKeyAnswersAndPlaysTheBundledVoice() throws Exception {
		prefs("voice_playback_bundled_setting", true, "voice_playback_bundled", "2");
		Activity call = ring("A", -1);
		touch(call, R.id.call_key, ACTION_DOWN, 40);
		// Pressed at x 40, a move to 210 leaves the call ringing and 211 answers, so the threshold
		// lies between them.
		touch(call, R.id.call_key, ACTION_MOVE, 210);
		assertEquals(View.GONE, call.findViewById(R.id.dialpad_container).getVisibility());
		touch(call, R.id.call_key, ACTION_MOVE, 211);
		assertEquals(View.VISIBLE, call.findViewById(R.id.dialpad_container).getVisibility());
		assertEquals(View.GONE, call.findViewById(R.id.dialer_container).getVisibility());
		// Answering stops the ringtone player and starts bundled clip 2 as player 1, in
		// MODE_IN_CALL.
		assertEquals(STOPPED, players.get(0).getState());
		assertEquals(R.raw.obama_asking_to_vote, players.get(1).getSourceResId());
		assertEquals(STARTED, players.get(1).getState());
		assertEquals(MODE_IN_CALL, audio.getMode());
		idle(1200);
		// The clock counts whole seconds since answering, and a later move on the key does not
		// restart it.
		assertEquals("00:01", text(call, R.id.clock_text));
		touch(call, R.id.call_key, ACTION_MOVE, 212);
		idle(1000);
		assertEquals("00:02", text(call, R.id.clock_text));
	}

	@Test
	public void callKeyAnswersWithTheLocalTrackOnTheSpeakerAndEndsWithIt() throws Exception {
		prefs("voice_playback_local_setting", true, "voice_playback_local", TONE.toString(),
				"voice_playback_speaker_phone_setting", true, "voice_playback_auto_finish", true);
		Activity call = ring("A", -1);
		call.onKeyUp(KEYCODE_CALL, null);
		assertEquals(TONE, players.get(1).getSourceUri());
		// The speaker setting keeps the audio mode out of MODE_IN_CALL. Auto finish ends the call
		// when the 3000 ms track completes and closes the screen 1000 ms later.
		assertNotEquals(MODE_IN_CALL, audio.getMode());
		idle(3000);
		assertEnded(call);
		idle(1000);
		assertTrue(call.isFinishing());
	}

	@Test
	public void endKeyBackHomeAndTheDialpadKeyEndTheCall() throws Exception {
		Activity call = ring("A", -1);
		touch(call, R.id.end_call_key, ACTION_DOWN, 300);
		// The end key, pressed at 300, must be dragged to 134 or less to end the call; at 135 it
		// still shows the incoming call. The ended screen finishes exactly 1000 ms later.
		touch(call, R.id.end_call_key, ACTION_MOVE, 135);
		assertEquals("Incoming call", text(call, R.id.incoming_call_text));
		touch(call, R.id.end_call_key, ACTION_MOVE, 134);
		assertEnded(call);
		assertEquals(R.drawable.fake_calling_off_bg,
				shadowOf(call.findViewById(R.id.calling_container).getBackground()).getCreatedFromResId());
		idle(999);
		assertFalse(call.isFinishing());
		idle(1);
		assertTrue(call.isFinishing());

		// Back and Home end a ringing call, and after answering, the dialpad's end key ends it on
		// touch down.
		for (int key : new int[] { KEYCODE_BACK, KEYCODE_HOME }) {
			call = ring("A", -1);
			call.onKeyUp(key, null);
			assertEnded(call);
		}
		call = ring("A", -1);
		call.onKeyUp(KEYCODE_CALL, null);
		touch(call, R.id.dialpad_end_call_key, ACTION_DOWN, 0);
		assertEnded(call);
	}

	private List<ShadowContentResolver.InsertStatement> close() {
		// The shadow resolver keeps every insert since the test began, so later closes in one test
		// must index past earlier rows.
		screen.pause().stop().destroy();
		return shadowOf(app().getContentResolver()).getInsertStatements();
	}

	@Test
	public void closingRestoresTheAudioAndWritesTheCallLog() throws Exception {
		ring("A", -1);
		// Without calllog_setting nothing is logged, and music volume and ringer mode return to
		// setUp's values.
		assertTrue(close().isEmpty());
		assertEquals(3, audio.getStreamVolume(STREAM_MUSIC));
		assertEquals(RINGER_MODE_NORMAL, audio.getRingerMode());

		prefs("calllog_setting", true);
		ring("A", -1);
		ContentValues missed = close().get(0).getContentValues();
		assertEquals("555-1234", missed.getAsString(NUMBER));
		// A ring closed unanswered logs a missed call of duration 0.
		assertEquals(MISSED_TYPE + "/0", missed.get(TYPE) + "/" + missed.get(DURATION));

		ring("A", -1).onKeyUp(KEYCODE_CALL, null);
		idle(2500);
		List<ShadowContentResolver.InsertStatement> rows = close();
		assertEquals(CONTENT_URI, rows.get(1).getUri());
		ContentValues answered = rows.get(1).getContentValues();
		// Answered and closed 2500 ms later, the call logs as incoming with duration 2, so
		// duration is in whole seconds; index 1 skips the missed row logged above.
		assertEquals(INCOMING_TYPE + "/2", answered.get(TYPE) + "/" + answered.get(DURATION));
	}
}
