/*
 * Helpers the Robolectric tests share. They reach the application, advance the main looper's
 * clock, open the activity an intent names and hand broadcasts straight to manifest receivers.
 * They also read rows of the fakecalls table, seed preferences, switch the edition and make a
 * small PNG.
 */
package com.ralvetec.fakecall;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Looper;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** What the tests share in driving the Robolectric host. */
public class Host {

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	public static void idle(long millis) {
		// Runs every main-looper task due within millis of simulated time, which is how tests pass
		// the call screen's timers.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	public static String text(Activity a, int id) {
		return a.<TextView>findViewById(id).getText().toString();
	}

	/** Opens the activity an intent names, as the host would. */
	public static ActivityController<? extends Activity> open(Intent intent) throws Exception {
		// The intent needs an explicit component; setup takes the activity through create, start
		// and resume, so its views exist on return.
		return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
				.asSubclass(Activity.class), intent).setup();
	}

	/**
	 * Hands a broadcast to the receivers whose manifest filters match it, data included, which
	 * Robolectric's own delivery leaves out.
	 */
	public static int deliver(Intent intent) throws Exception {
		List<ResolveInfo> receivers = app().getPackageManager().queryBroadcastReceivers(intent, 0);
		for (ResolveInfo receiver : receivers) {
			((BroadcastReceiver) Class.forName(receiver.activityInfo.name).newInstance()).onReceive(app(), intent);
		}
		return receivers.size();
	}

	/** The rows a query of the app's database answers, as "a,b|c,d". */
	public static String rows(String sql) {
		FakeCall.DatabaseHelper db = new FakeCall.DatabaseHelper(app());
		Cursor c = db.getReadableDatabase().rawQuery(sql, null);
		List<String> rows = new ArrayList<>();
		while (c.moveToNext()) {
			String[] row = new String[c.getColumnCount()];
			for (int i = 0; i < row.length; i++) {
				// Every column is read as text, so rows (1, A) and (2, B) give "1,A|2,B", and no
				// rows give the empty string.
				row[i] = c.getString(i);
			}
			rows.add(String.join(",", row));
		}
		c.close();
		db.close();
		return String.join("|", rows);
	}

	public static void put(SharedPreferences prefs, Object... pairs) {
		SharedPreferences.Editor e = prefs.edit();
		// Arguments alternate key and value. Boolean and Integer values take their typed setters,
		// and anything else is cast to String, so a Long throws ClassCastException. An odd count
		// fails at pairs[i + 1].
		for (int i = 0; i < pairs.length; i += 2) {
			String key = (String) pairs[i];
			Object value = pairs[i + 1];
			if (value instanceof Boolean) {
				e.putBoolean(key, (Boolean) value);
			} else if (value instanceof Integer) {
				e.putInt(key, (Integer) value);
			} else {
				e.putString(key, (String) value);
			}
		}
		e.commit();
	}

	public static SharedPreferences fakePrefs() {
		return app().getSharedPreferences("FakePrefsFile", 0);
	}

	/** The paid edition, for a test's own call. */
	public static void setPaid(boolean paid) throws Exception {
		java.lang.reflect.Field field = FakeCall.class.getDeclaredField("paid_version");
		// The field is private and static, so it is set on the class with a null target.
		field.setAccessible(true);
		field.setBoolean(null, paid);
	}

	public static byte[] png() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// A 4x4 bitmap whose bytes decode as a contact photo or cached icon.
		Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}
}
