/*
 * An app widget whose button schedules a fake call. onUpdate gives each widget instance a click
 * PendingIntent that broadcasts ACTION_WIDGET_CONTROL back to this provider, and onReceive
 * intercepts that action. In paid builds, schedule_call then reads the last caller and timer
 * choice from "FakePrefsFile" and records the call through Utils.insert_new_fakecall. It finishes
 * by setting an RTC_WAKEUP alarm whose broadcast carries the call id and caller extras.
 */
package com.ralvetec.fakecall.common;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.ralvetec.fakecall.FakeCall;
import com.ralvetec.fakecall.pro.R;
import com.ralvetec.fakecall.utils.Utils;

import java.util.Calendar;

public class FakecallWidget extends AppWidgetProvider {
	
	public static final String ACTION_WIDGET_CONTROL = "com.ralvetec.fakecall.APPWIDGET_CONTROL";
	private static final String URI_SCHEME = "fakecall_widget";
	
  @Override
  public void onReceive(Context ctxt, Intent intent) {
     
	  Log.i("fakecall", "widget on receive");
	  
	  if (ACTION_WIDGET_CONTROL.equals(intent.getAction())) {
		  Log.i("fakecall", "schedule a call thought widget");
		  schedule_call(ctxt);		  
	  }
	  else {
		  // Every other action goes to the base provider, which dispatches updates to onUpdate.
		  super.onReceive(ctxt, intent);  
	  }
	  	 
  }
 
  @Override
  public void onUpdate(Context ctxt, AppWidgetManager mgr, int[] appWidgetIds) {
	  
	  Log.i("fakecall", "on widget update");
	  
	  for (int id : appWidgetIds) {
		  
		RemoteViews updateViews = new RemoteViews(ctxt.getPackageName(), R.layout.fakecall_widget_layout);
		
		Intent fakecallServiceIntent = new Intent();
		fakecallServiceIntent.setAction(ACTION_WIDGET_CONTROL);
		fakecallServiceIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
		
		String build_uri_str = URI_SCHEME + "://widget/id/#schedule_call" ;
		// PendingIntent matching ignores extras, so appending the widget id to the data URI keeps
		// each widget's intent distinct even though all of them use request code 0.
		fakecallServiceIntent.setData(Uri.withAppendedPath(Uri.parse(build_uri_str), String.valueOf(id)));

		PendingIntent pendingIntent = PendingIntent.getBroadcast(ctxt, 0,
						               fakecallServiceIntent,PendingIntent.FLAG_UPDATE_CURRENT); 
		updateViews.setOnClickPendingIntent(R.id.fakecall_widget_button, pendingIntent);
		AppWidgetManager.getInstance(ctxt).updateAppWidget(id, updateViews);
	  }
  }	  
	  
  
  private void schedule_call(Context context) {
		
		// disable the widget if it's not the paid version
		if( ! FakeCall.is_paid_version() ) {
			return ;
		}
		
		// database helper used to store the scheduled call
		FakeCall.DatabaseHelper dbHelper = new FakeCall.DatabaseHelper(context);

		SharedPreferences pref_setting = context.getSharedPreferences("FakePrefsFile", 0);		
		String last_caller_name = pref_setting.getString("caller_name", "");
		String last_caller_number = pref_setting.getString("caller_number", "");
		int last_caller_id = pref_setting.getInt("caller_id", -1);
		int timerType = pref_setting.getInt("timer_type", FakeCall.TimerType.FIVE_SECONDS.ordinal());
		// The custom hour and minute are -1 if they were never stored.
		int hour = pref_setting.getInt("weather_update_hour", -1);
		int minute = pref_setting.getInt("weather_update_time", -1);
		
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(System.currentTimeMillis());
		
		// The preset timers add a fixed offset to now, so FIFTEEN_SECONDS fires 15 seconds later
		// and THIRDTEEN_SECONDS 30; an unmatched timer type leaves the time at now.
		if( timerType == FakeCall.TimerType.FIVE_SECONDS.ordinal() ) {
			c.add(Calendar.SECOND, 5);		
		}
		else if( timerType == FakeCall.TimerType.FIFTEEN_SECONDS.ordinal() ){
			c.add(Calendar.SECOND, 15);
		} 
		else if( timerType == FakeCall.TimerType.THIRDTEEN_SECONDS.ordinal() ){
			c.add(Calendar.SECOND, 30);
		} 
		else if( timerType == FakeCall.TimerType.ONE_MIN.ordinal() ){
			c.add(Calendar.SECOND, 60);
		} 
		else if( timerType == FakeCall.TimerType.FIVE_MINS.ordinal() ){
			c.add(Calendar.SECOND, 300);
		}
		else if( timerType == FakeCall.TimerType.CUSTOMIZE.ordinal() ){
			int now_hour = c.get(Calendar.HOUR_OF_DAY);
			int now_minute = c.get(Calendar.MINUTE);
			
			// if the time is earlier than now, then set as next day
			if( ( hour < now_hour ) || (hour == now_hour && minute < now_minute)) {
				c.add(Calendar.DAY_OF_YEAR, 1);
			}
			
			c.set(Calendar.HOUR_OF_DAY, hour);
			c.set(Calendar.MINUTE, minute);					
			c.set(Calendar.SECOND, 0);
			c.set(Calendar.MILLISECOND, 0);				
		}

		// The returned row id, narrowed to int, doubles as the alarm's request code, so each
		// scheduled call gets its own PendingIntent, and FLAG_CANCEL_CURRENT replaces any earlier
		// one with the same id.
		int fake_call_id = (int) Utils.insert_new_fakecall(c, dbHelper, last_caller_name, last_caller_number, last_caller_id, context);
		
		// form the intent
		Intent intent = new Intent("com.ralvetec.fakecall.FAKECALL_ALERT.free");				
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		
		intent.putExtra("fake_call_id", fake_call_id);
		Bundle bundle = new Bundle();
		bundle.putString("caller_name", last_caller_name);
		bundle.putString("caller_number", last_caller_number);
		bundle.putInt("caller_id", last_caller_id);		
		intent.putExtras(bundle);
		
		PendingIntent pi = PendingIntent.getBroadcast(context, fake_call_id, intent, PendingIntent.FLAG_CANCEL_CURRENT);
		am.set(AlarmManager.RTC_WAKEUP, c.getTimeInMillis(), pi); 
				
		Toast toast = Toast.makeText(context, R.string.ready_to_go, Toast.LENGTH_LONG);
		// The duration set here overrides the LENGTH_LONG given at creation, so the toast is
		// short.
		toast.setDuration(Toast.LENGTH_SHORT);
		toast.show();		
	}
  
}
