/*
 * Calls the shared helpers directly in a Robolectric app and checks what each leaves behind. News
 * items rotate through three stored slots, and the clock format follows the system setting before
 * the locale. Images are decoded scaled down through a content provider, and the bundled clip
 * lookup depends on the edition. Calls whose time has passed are dropped when the launcher starts.
 * tearDown resets the paid flag that one test sets.
 */
package com.ralvetec.fakecall.utils;

import static com.ralvetec.fakecall.Host.*;
import static org.junit.Assert.*;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.Settings;

import com.ralvetec.fakecall.FakeCall;
import com.ralvetec.fakecall.StandInProvider;
import com.ralvetec.fakecall.pro.R;
import com.ralvetec.fakecall.rss.RssNew;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Calendar;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

	@After
	public void tearDown() throws Exception {
		setPaid(false);
	}

	private static RssNew news(String title) {
		// desc and link are fixed, so a stored slot reads "title###d###l".
		RssNew item = new RssNew();
		item.title = title;
		item.desc = "d";
		item.link = "l";
		return item;
	}

	private static String slots(SharedPreferences prefs) {
		// A slot that was never written reads as empty, keeping the three "|" separated positions.
		return prefs.getString("news_1", "") + "|" + prefs.getString("news_2", "") + "|" + prefs.getString("news_3", "");
	}

	@Test
	public void checkNewsStoresAnUnseenItemAndShiftsTheSlots() {
		FakeCall launcher = Robolectric.setupActivity(FakeCall.class);
		SharedPreferences prefs = fakePrefs();
		// Null or empty input returns true and stores nothing; three unseen items fill the slots
		// in order and return false.
		assertTrue(Utils.check_news(null, launcher));
		assertTrue(Utils.check_news(new RssNew[0], launcher));
		assertFalse(Utils.check_news(new RssNew[] { news("a"), news("b"), news("c") }, launcher));
		assertEquals("a###d###l|b###d###l|c###d###l", slots(prefs));
		// An item already stored returns true; the unseen "z" takes slot 1, the older items shift
		// down and "c" falls out.
		assertTrue(Utils.check_news(new RssNew[] { news("b") }, launcher));
		assertFalse(Utils.check_news(new RssNew[] { news("z") }, launcher));
		assertEquals("z###d###l|a###d###l|b###d###l", slots(prefs));
	}

	@Test
	public void is24HourFormatFollowsTheSettingThenTheLocale() {
		// Without a system setting the locale decides: US gives 12-hour and Germany 24-hour; once
		// TIME_12_24 is set, it wins over the locale.
		app().getResources().getConfiguration().locale = Locale.US;
		assertFalse(Utils.is24HourFormat(app()));
		app().getResources().getConfiguration().locale = Locale.GERMANY;
		assertTrue(Utils.is24HourFormat(app()));
		Settings.System.putString(app().getContentResolver(), Settings.System.TIME_12_24, "12");
		assertFalse(Utils.is24HourFormat(app()));
		Settings.System.putString(app().getContentResolver(), Settings.System.TIME_12_24, "24");
		app().getResources().getConfiguration().locale = Locale.US;
		assertTrue(Utils.is24HourFormat(app()));
	}

	@Test
	public void readBitmapDecodesAtAFifthOfTheSize() throws Exception {
		Robolectric.setupContentProvider(StandInProvider.class, "images");
		StandInProvider.file = new File(app().getFilesDir(), "photo.png");
		// A 40×20 PNG decoded at a sample size of 5 comes back as 8×4.
		Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100,
				new FileOutputStream(StandInProvider.file));
		Bitmap read = Utils.readBitmap(app().getContentResolver(), Uri.parse("content://images/1"));
		// Robolectric's decoder divides by the sample size as given; a device rounds 5 down to 4.
		assertEquals(8, read.getWidth());
		assertEquals(4, read.getHeight());
		// An authority with no registered provider yields null instead of an exception.
		assertNull(Utils.readBitmap(app().getContentResolver(), Uri.parse("content://none/1")));
	}

	@Test
	public void selectedBundledClipIndexesTheEditionsList() throws Exception {
		SharedPreferences prefs = fakePrefs();
		// With nothing stored, the first clip is used; "5" is the last of the free edition's six,
		// and "6" has no free clip, so the lookup is null until the paid list applies.
		assertEquals(R.raw.multiple_babies_crying_1, (int) Utils.getSelectedBundledMp3ResourceID(prefs));
		put(prefs, "voice_playback_bundled", "5");
		assertEquals(R.raw.santa_claus_1, (int) Utils.getSelectedBundledMp3ResourceID(prefs));
		put(prefs, "voice_playback_bundled", "6");
		assertNull(Utils.getSelectedBundledMp3ResourceID(prefs));
		setPaid(true);
		assertEquals(R.raw.woman_laughing_baby_crying, (int) Utils.getSelectedBundledMp3ResourceID(prefs));
	}

	@Test
	public void launcherStartDeletesOnlyTheExpiredCalls() {
		// Aligns Robolectric's clock with wall time so that the one-minute offsets fall on either
		// side of the app's idea of now.
		SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
		FakeCall.DatabaseHelper db = new FakeCall.DatabaseHelper(app());
		Calendar at = Calendar.getInstance();
		at.add(Calendar.MINUTE, -1);
		// One call is a minute in the past and one a minute ahead; starting the launcher must
		// delete only the past one.
		Utils.insert_new_fakecall(at, db, "past", "1", -1, app());
		at.add(Calendar.MINUTE, 2);
		Utils.insert_new_fakecall(at, db, "future", "1", -1, app());
		Robolectric.setupActivity(FakeCall.class);
		assertEquals("future", rows("SELECT caller_name FROM fakecalls"));
	}
}
