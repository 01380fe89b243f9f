/*
 * Exercises the home-screen widget by binding widgets 3 and 4, broadcasting an update and clicking
 * one widget's button, then inspecting the broadcast that the click sent. In the free edition the
 * click schedules nothing. In the paid edition it stores a call for the last caller in the
 * fakecalls table at a time derived from timer_type, shows a toast and sets an alarm. Firing that
 * alarm opens the call screen showing the caller's name. A separate test checks that
 * package-replaced broadcasts are logged only for this app.
 */
package com.ralvetec.fakecall.common;

import static com.ralvetec.fakecall.Host.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.ralvetec.fakecall.FakeCall;
import com.ralvetec.fakecall.pro.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FakecallWidgetTest {

	/**
	 * The alarm service is read through its shadow to see what a click scheduled.
	 */
	private final AlarmManager alarms = (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);

	@After
	public void tearDown() throws Exception {
		setPaid(false);
	}

	/** The host places and updates widgets 3 and 4; one is clicked. */
	private static Intent click(int id) throws Exception {
		AppWidgetManager widgets = AppWidgetManager.getInstance(app());
		for (int placed : new int[] { 3, 4 }) {
			shadowOf(widgets).bindAppWidgetId(placed, new ComponentName(app(), FakecallWidget.class));
		}
		app().sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] { 3, 4 }));
		idle(0);
		shadowOf(widgets).getViewFor(id).findViewById(R.id.fakecall_widget_button).performClick();
		idle(0);
		// The click's broadcast is the last one sent, and exactly one receiver must take it.
		List<Intent> sent = shadowOf(app()).getBroadcastIntents();
		Intent clicked = sent.get(sent.size() - 1);
		assertEquals(1, deliver(clicked));
		return clicked;
	}

	@Test
	public void eachWidgetClicksWithItsOwnIntentThatTheFreeEditionIgnores() throws Exception {
		// Each widget's intent carries its own id in the data path, so clicks from widgets 3 and 4
		// stay distinct intents.
		assertEquals("/id/3", click(3).getData().getPath());
		assertEquals("/id/4", click(4).getData().getPath());
		assertNull(shadowOf(alarms).peekNextScheduledAlarm());
		assertNull(ShadowToast.getLatestToast());
	}

	private long scheduledAt(int timerType) throws Exception {
		put(fakePrefs(), "timer_type", timerType);
		click(3);
		// Splitting on a comma or a pipe leaves the stored millisecond first and the joined name
		// and number second.
		String[] row = rows("SELECT millisecond, caller_name || caller_number FROM fakecalls ORDER BY _id DESC")
				.split("[,|]");
		assertEquals("Bob5550199", row[1]);
		return Long.parseLong(row[0]);
	}

	@Test
	public void paidClickCallsTheLastCallerAtTheTimersTime() throws Exception {
		setPaid(true);
		Calendar now = Calendar.getInstance();
		// The app's clock is pinned to now so that the expected call times match exactly.
		android.os.SystemClock.setCurrentTimeMillis(now.getTimeInMillis());
		put(fakePrefs(), "caller_name", "Bob", "caller_number", "5550199", "caller_id", -1);
		// Timer types 0 to 4 map to these delays; for example, type 3 expects now plus 60,000 ms.
		int[] seconds = { 5, 15, 30, 60, 300 };
		for (int type = 0; type < seconds.length; type++) {
			assertEquals(now.getTimeInMillis() + seconds[type] * 1000, scheduledAt(type));
		}
		// With a custom time, seconds are zeroed. At 10:30:45, +2 minutes expects 10:32:00 today,
		// while -2 minutes gives 10:28:00, which has already passed, so the call is expected at
		// 10:28:00 tomorrow.
		for (int minutes : new int[] { 2, -2 }) {
			Calendar at = (Calendar) now.clone();
			at.add(Calendar.MINUTE, minutes);
			at.set(Calendar.SECOND, 0);
			at.set(Calendar.MILLISECOND, 0);
			put(fakePrefs(), "weather_update_hour", at.get(Calendar.HOUR_OF_DAY),
					"weather_update_time", at.get(Calendar.MINUTE));
			if (at.before(now)) {
				at.add(Calendar.DAY_OF_YEAR, 1);
			}
			assertEquals(at.getTimeInMillis(), scheduledAt(FakeCall.TimerType.CUSTOMIZE.ordinal()));
		}
		assertEquals("The fake call is on its way", ShadowToast.getTextOfLatestToast());

		// Sending the alarm's PendingIntent by hand stands in for the alarm going off.
		shadowOf(alarms).getNextScheduledAlarm().operation.send();
		idle(0);
		assertEquals("Bob", text(open(shadowOf(app()).getNextStartedActivity()).get(), R.id.caller_name_text));
	}

	@Test
	public void upgradeOfThisAppIsLogged() throws Exception {
		// A replace broadcast for another package reaches no receiver.
		assertEquals(0, deliver(new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:other.app"))));
		deliver(new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:com.ralvetec.fakecall.pro")));
		assertTrue(ShadowLog.getLogsForTag("fakecall").stream().anyMatch(log -> log.msg.equals("app upgraded")));
	}
}
