/*
 * Static helpers and shared constants for a fake-call app. Scheduled calls are stored as rows in a
 * "fakecalls" table: insert_new_fakecall writes one, adding the cached icon bytes when a
 * preference flag is set, delete_expired_fakecalls purges rows whose time has passed, and
 * load_user_icon reads a row's icon back for display, falling back to a device-dependent system
 * icon. Other helpers pick a bundled audio resource from a stored index, detect unseen news
 * through three rotating preference slots, and decide 24-hour formatting. Device details are read
 * by reflection on Build, and static caches keep the locale result and SDK level between calls.
 */
package com.ralvetec.fakecall.utils;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

import com.ralvetec.fakecall.FakeCall;
import com.ralvetec.fakecall.pro.R;
import com.ralvetec.fakecall.rss.RssNew;
import com.ralvetec.utils.AsLibUtils;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class Utils {
	public static final int PICK_CONTACT = 1;
	public static final int TIME_PICK_REQUEST = 2;
	public static final int ICON_PICK_REQUEST = 3;
	public static final int ICON_CROP_REQUEST = 4;
	public static final int SHOW_SCHEDULED_CALLS = 16;
	/**
	 * File name in app-private storage; insert_new_fakecall reads it with openFileInput to copy
	 * the chosen icon into the new row.
	 */
	public static final String CacheIconImage = "cache_icon_image.jpg";
	/**
	 * Intent extra carrying a fakecalls row _id; load_user_icon treats a missing value (read as 0)
	 * as no stored call.
	 */
	public static final String FAKE_CALL_ID = "fake_call_id";
	// Preference constants
	public static final String PREFS_NAME = "FakePrefsFile";
	public static final String CALLER_NAME_PREFS_KEY = "caller_name";
	public static final String CALLER_NUMBER_PREFS_KEY = "caller_number";
	public static final String CALLER_ID_PREFS_KEY = "caller_id";
	public static final String TIMER_HOUR_PREFS_KEY = "weather_update_hour";
	public static final String TIMER_MIN_PREFS_KEY = "weather_update_time";
	public static final String CALLER_TIMERTYPE_PREFS_KEY = "timer_type";


	public static final int DEFAULT_TIMER_HOUR = 0;
	public static final int DEFAULT_TIMER_MIN = 1;
	public static final String HTML_TAG_START = "<html><head></head><body>";
	public static final String HTML_TAG_END = "</body></html>";

	public static final String FAKE_CALL_PRO_LINK = "<a href='http://blog.vendor.example/tagged/Fake-Call%20Me'>"
			+ "Fake-Call Me Pro" + "</a>";


	public static final String FAKE_CALL_LITE_LINK = "<a href='http://blog.vendor.example/tagged/Fake-Call%20Me'>"
			+ "Fake-Call Me " + "</a>";

	/* Shared preference for storing the news */
	public static final String NEWS_3_PREFS_KEY = "news_3";

	/* Shared preference for storing the news */
	public static final String NEWS_2_PREFS_KEY = "news_2";

	/* Shared preference for storing the news */
	public static final String NEWS_1_PREFS_KEY = "news_1";

	/* Shared preference for storing the icon */
	public static final String USER_SELECTE_ICON_PREFS_KEY = "user_select_icon";
	public static final String SENSEUI_PREFS_KEY = "is_sense_ui";
	public static final String DEVICE_STRING = "device_string";
	public static final String AUTO_CLOSE_PREFS_KEY = "auto_close";

	public static final String fake_call_free_action = "com.ralvetec.fakecall.FAKECALL_ALERT.free";
	public static final String fake_call_pro_action = "com.ralvetec.fakecall.FAKECALL_ALERT.pro";
	public static final String fake_call_pro_filter_action = "com.ralvetec.fakecall.filter.pro";
	public static final String fake_call_free_filter_action = "com.ralvetec.fakecall.filter.free";

	/*
	 * list of bundled mp3 files
	 */
	private static final int[] BUNDLED_MP3_FILES_PRO_VERSION = {
			R.raw.multiple_babies_crying_1, R.raw.footstep_then_woman_screaming,
			R.raw.child_somebody_there, R.raw.multiple_women_screaming_owl,
			R.raw.multiple_babies_crying_medium, R.raw.multiple_women_babies_crying,
			R.raw.woman_laughing_baby_crying, R.raw.chuc, R.raw.scary1,
			R.raw.axe_murderer_background, R.raw.pssing_me_off,
			R.raw.depressed_man, R.raw.santa_cheer, R.raw.male_where_are_you,
			R.raw.cat_sound_1, R.raw.screeching_cat, R.raw.obama_asking_to_vote,
			R.raw.mitt_romney_what_can_i_do_for_you, R.raw.female_lunch_hour,
			R.raw.femal_i_am_here, R.raw.obama_thank_you,
			R.raw.human_beings_are_diseases, R.raw.santa_claus_1, R.raw.santa_claus_2 };

	/**
	 * Holds 6 entries against the paid list's 24; only indices 0 and 1 name the same sounds in
	 * both lists.
	 */
	private static final int[] BUNDLED_MP3_FILES_FREE_VERSION = {
			R.raw.multiple_babies_crying_1, R.raw.footstep_then_woman_screaming,
			R.raw.obama_asking_to_vote, R.raw.mitt_romney_what_can_i_do_for_you,
			R.raw.obama_thank_you, R.raw.santa_claus_1 };

	/**
	 * Stored playback indices point into whichever list this returns, so the same index can mean a
	 * different sound after the paid flag changes.
	 */
	public static int[] getBundledMP3Files() {
		return FakeCall.is_paid_version() ? BUNDLED_MP3_FILES_PRO_VERSION
				: BUNDLED_MP3_FILES_FREE_VERSION;
	}

	// get Selected Bundled Mp3 resource ID based on shared preference settings.
	// Utility method for the Service class to play the audio
	public static Integer getSelectedBundledMp3ResourceID(
			SharedPreferences settings) {
		Integer resourceID = null;

		String voicePlaybackBundledIndexString = settings.getString(
				"voice_playback_bundled", "0");
		int[] bundledMp3Files = Utils.getBundledMP3Files();
		// A non-numeric stored value throws NumberFormatException here, which propagates to the
		// caller.
		int fileIndex = Integer.parseInt(voicePlaybackBundledIndexString);
		// Out-of-range indices leave the result null, e.g. "7" against the 6-entry free list,
		// while "2" there returns its third entry.
		if (fileIndex >= 0 && fileIndex < bundledMp3Files.length) {
			resourceID = bundledMp3Files[fileIndex];
			Log.i("fakecall", "bundled mp3_file for in-call audio "
					+ resourceID);
		}
		return resourceID;
	}

	public static long insert_new_fakecall(Calendar c,
			FakeCall.DatabaseHelper mDatabaseHelper, String caller_name,
			String caller_numberString, int caller_id, Context mContext) {
		SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("millisecond", c.getTimeInMillis());
		values.put("caller_name", caller_name);
		values.put("caller_number", caller_numberString);
		values.put("caller_id", caller_id);

		/* Store the user selected icon image, if any, with the call */
		SharedPreferences settings = mContext.getSharedPreferences(PREFS_NAME,
				0);

		// Only when this flag is set is the cached icon file copied into the row; otherwise the
		// row has no icon_image value.
		boolean is_user_selcted_icon = settings.getBoolean(
				USER_SELECTE_ICON_PREFS_KEY, false);
		if (is_user_selcted_icon) {
			try {
				InputStream fileInputStream = mContext.openFileInput(Utils.CacheIconImage);

				ByteArrayOutputStream buffer = new ByteArrayOutputStream();
				int nRead;

				// Reads the file in 1024-byte chunks, appending each to the buffer, so icons of
				// any size end up as one byte array.
				byte[] image_icon = new byte[1024];

				try {
					while ((nRead = fileInputStream.read(image_icon)) != -1) {
						buffer.write(image_icon, 0, nRead);
					}
					values.put("icon_image",
							buffer.toByteArray());
				} finally {
					if (fileInputStream != null) {
						try {
							fileInputStream.close();
						} catch (IOException e) {
						}
					}
				}
			} catch (FileNotFoundException e) {
				// A missing or unreadable icon file is only logged, and the row is still inserted
				// without the image.
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		// Insert the new row, returning the primary key value of the
		// new row
		long newfakecallsrowId = db.insert("fakecalls", "",
				values);
		// The database is closed before the insert result is checked, so the throw below leaves no
		// open handle.
		db.close();
		// SQLiteDatabase.insert returns -1 on failure; that case becomes an unchecked SQLException
		// instead of a returned id.
		if (newfakecallsrowId < 0) {
			throw new SQLException("Failed to insert row into fakecalss");
		}
		return newfakecallsrowId;
	}

	public static void delete_expired_fakecalls(
			FakeCall.DatabaseHelper mDatabaseHelper) {
		SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();
		long now = System.currentTimeMillis();
		// Selects every row scheduled strictly before the current time, e.g. a call for one minute
		// ago, but not one for now or later.
		Cursor fakecallsCursor = db.query("fakecalls",
				new String[] { "_id",
						"millisecond" }, "millisecond" + " < "
						+ String.valueOf(now), null, null, null, null);
		try {
			if (fakecallsCursor.moveToFirst()) {
				do {
					// Deletes the expired rows one at a time by the _id in column 0 while the
					// cursor walks the result.
					db.delete(
							"fakecalls",
							"_id"
									+ " = "
									+ fakecallsCursor.getInt(0),
							null);
				} while (fakecallsCursor.moveToNext());
			}
		} catch (Exception cve) {

		} finally {
			// Any exception during deletion is swallowed above, and this block still closes the
			// cursor and the database.
			if (fakecallsCursor != null)
				fakecallsCursor.close();
			if (db != null)
				db.close();
		}
	}

	/**
	 * Returns true when there is nothing new to show, either because the feed is empty or because
	 * its first item is already stored; returns false after saving a new first item.
	 */
	public static boolean check_news(RssNew[] lrn, FakeCall mContext) {
		if (lrn == null || lrn.length == 0 || lrn[0] == null) {
			return true;

		} else {
			SharedPreferences settings = mContext.getSharedPreferences(
					PREFS_NAME, 0);

			String news1 = settings.getString(NEWS_1_PREFS_KEY, "");
			String news2 = settings.getString(NEWS_2_PREFS_KEY, "");
			String news3 = settings.getString(NEWS_3_PREFS_KEY, "");

			// Items are compared as title###desc###link, the same form written to the slots below.
			String new_0_string = new StringBuffer(lrn[0].title)
					.append("###").append(lrn[0].desc).append("###")
					.append(lrn[0].link).toString();
			boolean has = false;
			if (news1.equals(new_0_string) || news2.equals(new_0_string)
					|| news3.equals(new_0_string)) {
				has = true;
			}
			if (!has) {
				try {
					// On first use the empty slots are seeded from the feed's second and third
					// items; a shorter feed throws inside the try and leaves the remaining slots
					// empty.
					if (news1.length() == 0) {
						news1 = new StringBuffer(lrn[1].title)
								.append("###").append(lrn[1].desc)
								.append("###").append(lrn[1].link).toString();
					}
					if (news2.length() == 0) {
						news2 = new StringBuffer(lrn[2].title)
								.append("###").append(lrn[2].desc)
								.append("###").append(lrn[2].link).toString();
					}
				} catch (Exception e) {
				}
				// We need an Editor object to make preference changes.
				SharedPreferences.Editor editor = settings.edit();
				// Shifts the slots down before storing the new item, e.g. stored "A","B","C" with
				// new top "D" becomes "D","A","B", and "C" is dropped.
				editor.putString(NEWS_3_PREFS_KEY, news2);
				editor.putString(NEWS_2_PREFS_KEY, news1);
				editor.putString(NEWS_1_PREFS_KEY, lrn[0].title + "###"
						+ lrn[0].desc + "###" + lrn[0].link);

				// Commit the edits!
				editor.commit();
			}
			return has;
		}
	}

	private static final Object sLocaleLock = new Object();
	private static Locale sIs24HourLocale;
	private static boolean sIs24Hour;

	/**
	 * Returns whether time should be formatted as 24-hour
	 * 
	 * <p>
	 * Caches the <code>Configuration.locale</code> and the derived result so
	 * lookups are fast when the system setting is not set.
	 * </p>
	 * 
	 * @param context
	 *            the application context
	 * @return true if time should be formatted as 24-hour
	 */
	public static boolean is24HourFormat(Context context) {
		// An explicit system setting wins; the locale-based guess and its cache are used only when
		// this setting is null.
		String value = Settings.System.getString(
				context.getContentResolver(), Settings.System.TIME_12_24);

		if (value == null) {
			Locale locale = context.getResources().getConfiguration().locale;

			synchronized (sLocaleLock) {
				// The lock keeps the cached locale and its result paired, so a reader never sees
				// one updated without the other.
				if (sIs24HourLocale != null && sIs24HourLocale.equals(locale)) {
					return sIs24Hour;
				}
			}

			DateFormat natural = DateFormat.getTimeInstance(DateFormat.LONG, locale);

			if (natural instanceof SimpleDateFormat) {
				SimpleDateFormat sdf = (SimpleDateFormat) natural;
				String pattern = sdf.toPattern();

				// Decides by the long time pattern: one containing 'H', such as "HH:mm:ss z",
				// counts as 24-hour, while "h:mm:ss a z" counts as 12-hour.
				if (pattern.indexOf('H') >= 0) {
					value = "24";
				} else {
					value = "12";
				}
			} else {
				value = "12";
			}

			synchronized (sLocaleLock) {
				sIs24HourLocale = locale;
				sIs24Hour = value.equals("12") ? false : true;
			}
		}

		// A value read from the setting counts as 24-hour unless it is exactly "12".
		return value != null && !value.equals("12");
	}

	/*
	 * DroidX cliq icon fix
	 */
	public static boolean isDefyUI(String deviceString) {
		// Matches the model strings in any case: FakeCallReceiver passes the model lowercased.
		if ("MB525".equalsIgnoreCase(deviceString) || "ME525".equalsIgnoreCase(deviceString)
				|| "DROIDX".equalsIgnoreCase(deviceString)) {
			return true;
		} else {
			// Every other string, including null, reaches this branch.
			return false;
		}
	}

	/**
	 * The manufacturer must be non-null and lowercase, which getSystemString supplies; the model
	 * substring test is case-sensitive.
	 */
	public static boolean isSamsungUI(String manufacturer, String model) {
		if (manufacturer.equals("samsung")) {
			if ((model.indexOf("nexus") < 0)) {
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}

	/**
	 * Chooses one of three icons: a static one for the listed models, a frame animation in a
	 * separate view for the matched manufacturer, and a generic user icon otherwise.
	 */
	public static void load_system_user_icon(final ImageView callerIcon,
			Activity mContext) {
		String DeviceString = Build.MODEL;
		String manufacturer;
		try {
			// If reflection fails, the empty manufacturer makes the manufacturer check false, so
			// that branch is skipped.
			manufacturer = getSystemString("MANUFACTURER");
		} catch (Exception e) {
			manufacturer = "";
			e.printStackTrace();
		}
		if (isDefyUI(DeviceString)) {
			callerIcon.setImageResource(R.drawable.cliq_icon);
		} else if (isSamsungUI(manufacturer, DeviceString)) {
			// The animated branch hides the plain icon and shows a second view, which must hold an
			// AnimationDrawable for the cast below.
			final ImageView calling_anima = (ImageView) mContext
					.findViewById(R.id.caller_icon_anim);
			callerIcon.setVisibility(View.GONE);
			calling_anima.setVisibility(View.VISIBLE);

			ViewTreeObserver vto = calling_anima.getViewTreeObserver();
			// The animation is started from a pre-draw listener, so it runs once the view is
			// attached and about to be drawn.
			vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
				@Override
				public boolean onPreDraw() {
					AnimationDrawable frameAnimation = (AnimationDrawable) calling_anima
							.getDrawable();
					frameAnimation.start();
					// Returning true lets each draw proceed; the listener stays registered and
					// calls start again before every draw.
					return true;
				}
			});
		} else {
			callerIcon.setImageResource(R.drawable.user_icon);
		}
	}

	static public void load_user_icon(final ImageView callerIcon,
			Intent origIntent, Activity mContext) {
		Cursor c = null;
		SQLiteDatabase db = null;

		// A call without the id extra gets 0 and goes straight to the system icon.
		int fake_id = origIntent.getIntExtra(Utils.FAKE_CALL_ID, 0);
		if (fake_id != 0) {

			FakeCall.DatabaseHelper mDatabaseHelper = new FakeCall.DatabaseHelper(
					mContext);
			db = mDatabaseHelper.getReadableDatabase();

			c = db.query(false,
					"fakecalls",
					new String[] { "icon_image" }, "_id"
							+ " = " + fake_id, null, null, null, null, null);
			try {
				// Make sure there is at least one row to read the icon from
				if (c.moveToFirst()) {
					// A null blob throws on blob.length, and the inner catch then falls back to
					// the system icon, as does a query that finds no row.
					byte blob[] = c.getBlob(0);
					try {
						callerIcon.setImageBitmap(BitmapFactory
								.decodeByteArray(blob, 0, blob.length));
					} catch (Exception e) {
						load_system_user_icon(callerIcon, mContext);
					}
				} else {
					load_system_user_icon(callerIcon, mContext);
				}
			} catch (Exception de) {
				// Other failures are only logged; the finally block still closes the cursor and
				// the database.
				Log.e("fakecall", "device width is "
						+ AsLibUtils.getStackTrace(de));
			} finally {
				if (c != null)
					c.close();
				if (db != null)
					db.close();
			}
		} else {
			load_system_user_icon(callerIcon, mContext);
		}

	}

	/**
	 * Caches the SDK level after the first lookup; null means it has not been computed yet.
	 */
	private static Integer androidSDKVersion = null;

	public static int getAndroidSDKVersion() {
		if (androidSDKVersion != null)
			return androidSDKVersion.intValue();
		try {
			// Reads SDK_INT by reflection, so the lookup fails with an exception instead of a
			// linkage error when the field is absent.
			androidSDKVersion = (Integer) Build.VERSION.class.getField(
					"SDK_INT").get(new Build.VERSION());
		} catch (Exception e) {
			// Falls back to 3 when the field cannot be read, and that value is then cached.
			androidSDKVersion = 3;
		}
		return androidSDKVersion.intValue();
	}

	/* Load Bitmap from URI */
	public static Bitmap readBitmap(ContentResolver cr, Uri selectedImage) {

		BitmapFactory.Options bitmapFatoryOptions = new BitmapFactory.Options();
		// Subsamples while decoding so a large picked image is loaded at a reduced size and uses
		// less memory.
		bitmapFatoryOptions.inSampleSize = 5;

		AssetFileDescriptor fileDescriptor = null;
		Bitmap b = null;
		try {
			fileDescriptor = cr.openAssetFileDescriptor(selectedImage, "r");
			b = BitmapFactory.decodeFileDescriptor(fileDescriptor
					.getFileDescriptor(), null, bitmapFatoryOptions);
		} catch (FileNotFoundException e) {
			Log.e("fakecall", AsLibUtils.getStackTrace(e));
		} catch (Exception e) {
			Log.e("fakecall", AsLibUtils.getStackTrace(e));
		} finally {

			try {
				// When opening the descriptor failed, this close throws on null and is caught and
				// logged; null is then returned.
				fileDescriptor.close();
			} catch (Exception e) {
				Log.e("fakecall", AsLibUtils.getStackTrace(e));
			}
		}
		return b;
	}
	/**
	 * Throws if Build has no public field with the given name; callers must handle that.
	 */
	public static String getSystemString(String string) throws Exception {

		// Reads a static Build field by name; the instance passed to get is ignored for static
		// fields.
		String str = (String) Build.class.getField(string).get(new Build());
		if (str == null) {
			str = "";
		} else {
			// Lowercases the value so callers can compare against lowercase literals, and a null
			// field becomes the empty string.
			str = str.toLowerCase();
		}
		return str;
	}
}
