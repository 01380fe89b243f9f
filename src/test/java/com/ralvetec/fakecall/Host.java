package com.ralvetec.fakecall;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Looper;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayOutputStream;
import java.time.Duration;

/** What the tests share in driving the Robolectric host. */
public class Host {

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	public static void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	public static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Opens the activity an intent names, as the host would. */
	public static ActivityController<? extends Activity> open(Intent intent) throws Exception {
		return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
				.asSubclass(Activity.class), intent).setup();
	}

	/** Stores key, value pairs: booleans, ints and strings. */
	public static void put(SharedPreferences prefs, Object... pairs) {
		SharedPreferences.Editor e = prefs.edit();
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

	/** The paid edition, for a test's own call; set back to false after it. */
	public static void setPaid(boolean paid) throws Exception {
		java.lang.reflect.Field field = FakeCall.class.getDeclaredField("paid_version");
		field.setAccessible(true);
		field.setBoolean(null, paid);
	}

	public static byte[] png() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}
}
