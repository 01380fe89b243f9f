/*
 * Schedules a fake incoming call five seconds ahead, using the caller name and number typed on the
 * launcher. A click on the schedule button saves each filled field as the last caller and has
 * Utils insert a fakecalls row holding the trigger time. It then sets a wake-up alarm whose
 * broadcast carries that row's id and the caller. DatabaseHelper owns the table, and each launch
 * first has Utils prune it.
 */
package com.ralvetec.fakecall;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.Toast;

import com.ralvetec.fakecall.common.FakecallPreferenceActivity;
import com.ralvetec.fakecall.pro.R;
import com.ralvetec.fakecall.utils.Utils;

import java.util.Calendar;

/**
 * The app's start: takes a caller and schedules a fake call from them five seconds ahead.
 */
public class FakeCall extends Activity {

	// The edition: this build is the free one, and nothing in the app changes that.
	private static boolean paid_version = false;

	/**
	 * Host.setPaid sets this private field by reflection, so tests can run the paid edition.
	 */
	public static boolean is_paid_version() {
		return paid_version;
	}

	/**
	 * The scheduled calls, one row each, read and written by Utils.
	 */
	public static class DatabaseHelper extends SQLiteOpenHelper {

		public DatabaseHelper(Context context) {
			super(context, "fakecall.db", null, 1);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// millisecond holds the trigger time in epoch milliseconds, the same value the alarm
			// is set for.
			db.execSQL("CREATE TABLE fakecalls (_id INTEGER PRIMARY KEY, millisecond INTEGER, "
					+ "caller_name TEXT, caller_number TEXT, caller_id INTEGER, icon_image BLOB)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}

	/** The delays the widget offers; the ordinal is stored in the preference timer_type. */
	public enum TimerType {
		/**
		 * Because ordinals are stored, reordering or inserting constants changes what a saved
		 * timer_type means.
		 */
		FIVE_SECONDS, FIFTEEN_SECONDS, THIRDTEEN_SECONDS, ONE_MIN, FIVE_MINS, CUSTOMIZE
	}

	private EditText caller_name_edit, caller_number_edit;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		caller_name_edit = (EditText) findViewById(R.id.caller_name_edit);
		caller_number_edit = (EditText) findViewById(R.id.caller_number_edit);

		findViewById(R.id.schedule_button).setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				schedule_call();
			}
		});
		findViewById(R.id.settings_button).setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				startActivity(new Intent(FakeCall.this, FakecallPreferenceActivity.class));
			}
		});

		Utils.delete_expired_fakecalls(new DatabaseHelper(this));
	}

	private void schedule_call() {
		String caller_name = caller_name_edit.getText().toString();
		String caller_number = caller_number_edit.getText().toString();

		// A filled field becomes the last caller, which the widget and FakeCallReceiver read back.
		SharedPreferences.Editor editor = getSharedPreferences(Utils.PREFS_NAME, 0).edit();
		// An empty field keeps the earlier saved caller, which the receiver falls back to when the
		// extra is empty.
		if (caller_name.length() != 0) {
			editor.putString(Utils.CALLER_NAME_PREFS_KEY, caller_name);
		}
		if (caller_number.length() != 0) {
			editor.putString(Utils.CALLER_NUMBER_PREFS_KEY, caller_number);
		}
		editor.commit();

		Calendar c = Calendar.getInstance();
		// Wall-clock now plus 5 s: a click at 12:00:00.250 triggers at 12:00:05.250.
		c.add(Calendar.SECOND, 5);
		int fake_call_id = (int) Utils.insert_new_fakecall(c, new DatabaseHelper(this),
				caller_name, caller_number, -1, this);

		Intent intent = new Intent(Utils.fake_call_free_action);
		intent.putExtra(Utils.FAKE_CALL_ID, fake_call_id);
		intent.putExtra("caller_name", caller_name);
		intent.putExtra("caller_number", caller_number);
		intent.putExtra("caller_id", -1);

		// Using the row id as request code keeps each call's PendingIntent distinct, and
		// FLAG_CANCEL_CURRENT replaces an earlier one with the same id.
		PendingIntent pi = PendingIntent.getBroadcast(this, fake_call_id, intent,
				PendingIntent.FLAG_CANCEL_CURRENT);
		AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		// RTC_WAKEUP fires at that wall-clock time even while the device sleeps.
		am.set(AlarmManager.RTC_WAKEUP, c.getTimeInMillis(), pi);

		Toast.makeText(this, R.string.ready_to_go, Toast.LENGTH_SHORT).show();
	}
}
