/*
 * On a fake-call broadcast, chooses which incoming-call screen to show and starts it in a new
 * task. The choice is made from the device model, SDK level, manufacturer, brand, device name,
 * screen size and a stored Sense UI flag. The caller name and number come from the broadcast's
 * extras. When those are empty, they fall back to the values saved in "FakePrefsFile" and then to
 * string resources. The call id and the device name are forwarded to the chosen activity.
 */
package com.ralvetec.fakecall.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import com.ralvetec.fakecall.pro.R;
import com.ralvetec.fakecall.utils.Utils;

public class FakeCallReceiver extends BroadcastReceiver {

	/**
	 * When true, the detected values are overwritten with a fixed samsung profile at SDK 13, so
	 * the Samsung branch can be exercised on any device.
	 */
	private boolean debug = false;

	public void onReceive(Context context, Intent intent) {		
		
		// -1 marks a broadcast that carried no id, and it is forwarded unchanged.
		int fake_call_id = intent.getIntExtra("fake_call_id", -1);		
		Log.i("fakecall", String.valueOf(fake_call_id));

		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE); 
		Display d = wm.getDefaultDisplay();
		// Width and height are used only to recognise a 480x854 screen in the version 5 branch.
		int screenHeight = d.getHeight();	
		int screenWidth = d.getWidth();		
		
		// The version ranges below cover every integer, so this default is always replaced by one
		// of the branches.
		Class<?> activityClass = CallingUIActivity.class;
		
		SharedPreferences pref_setting = context.getSharedPreferences("FakePrefsFile", 0);
		
		// try to determine the phone
    	int version = -1;
    	// Empty strings rather than null keep the indexOf and equals checks below working even if
    	// a lookup throws partway through.
    	String manufacturer = "";
    	String device = "";
    	String brand = "";
    	String model = "";
    	
		try {
        	// Lower-casing lets the model substring checks use lower-case literals.
        	model = null == Build.MODEL ? "" : Build.MODEL.toLowerCase();        	
			version = Utils.getAndroidSDKVersion();
        	manufacturer = Utils.getSystemString("MANUFACTURER");
        	brand = Utils.getSystemString("BRAND");
			device = Utils.getSystemString("DEVICE");
						
		} catch (NoSuchFieldException e) {
			// Any failure while reading build properties makes the device count as SDK 3, which
			// lands in the pre-Eclair branch unless a device check matches first; values read
			// before the failure are kept.
			version = 3;
		} catch (Exception e) {
			version = 3;
		}		         
		
		Log.i("fakecall","version " + version);		
		Log.i("fakecall","manufacturer " + manufacturer);
		Log.i("fakecall","device " + device);
		Log.i("fakecall","brand " + brand);
		Log.i("fakecall","model " + model);		
        
		
		if( debug == true )
		{
			brand = "samsung";
			manufacturer = "samsung";
			model = "sam";
			version = 13;
		}
		
		// The first matching branch wins, so device-specific screens beat the generic ones; for
		// example, a Samsung on SDK 16 gets a Galaxy screen, not the V16 one, and the stored Sense
		// UI flag forces the Hero screen on any device.
		if( pref_setting.getBoolean("is_sense_ui", false) == true || device.indexOf("heroc") >= 0 || model.indexOf("eris") >= 0 || model.indexOf("hero") >= 0 ) {
			activityClass = CallingUIActivityHero.class; // Sense UI
		}
		else if( model.indexOf("mb200") >= 0 || device.equals("morrison") || brand.equals("blur")  ) {  // motorola cliq UI
			activityClass = CallingUIActivityCliq.class; // cliq
		} 
		else if( Utils.isSamsungUI(manufacturer, model)  ){			
			// samsung galaxy	
			if( version >= Build.VERSION_CODES.ICE_CREAM_SANDWICH )
			{
				activityClass = CallingUIGalaxyActivity2.class;
			}
			else {
				activityClass = CallingUIGalaxyActivity.class;				
			}
		}
		else if( Utils.isDefyUI(model)  ){
			activityClass = CallingUIActivityDefy.class;
		}	
		else if( version == 5 ) {			
			// if motorola droid
			if ( (manufacturer.equals("motorola") && device.equals("sholes")) || 
				 (screenWidth == 480 && screenHeight == 854) )	{
				activityClass = CallingUIActivityDroid.class;
			}
			else {
				activityClass = CallingUIActivity.class;  // Normal Android
			}
			
		} else if ( version >= Build.VERSION_CODES.ECLAIR && version < Build.VERSION_CODES.ICE_CREAM_SANDWICH ) {
			activityClass = CallingUIV6Activity.class;  // Normal Android
		}
		else if ( version >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && version < Build.VERSION_CODES.JELLY_BEAN ) {
			activityClass = CallingUIV14Activity.class;  // Normal Android
		}
		else if ( version >= Build.VERSION_CODES.JELLY_BEAN ) {
			activityClass = CallingUIV16Activity.class;
		}
		else if( version < Build.VERSION_CODES.ECLAIR ){
			activityClass = CallingUIActivityUnderEclair.class;
		} 		
		
		Log.i("fakecall","calling activity class " + activityClass.toString());

		Intent calling_activity_intent = new Intent(context, activityClass);		
				
		// check if user had specified caller name and caller number		
		Bundle bundle = intent.getExtras();
		String caller_name = bundle.getString("caller_name");
		String caller_number = bundle.getString("caller_number");

		// A missing or empty name falls back to the saved preference, then to the resource
		// default, and is written back into the bundle so the activity receives it.
		if( caller_name == null || caller_name.length() == 0 ) {
			caller_name = pref_setting.getString("caller_name", context.getString(R.string.fake_caller_name));   
			bundle.putString("caller_name", caller_name);
		}

		if( caller_number == null || caller_number.length() == 0 ) {
			caller_number = pref_setting.getString("caller_number", context.getString(R.string.fake_caller_number));      	
			bundle.putString("caller_number", caller_number);
		}				
	
		calling_activity_intent.putExtra("fake_call_id", fake_call_id);
		bundle.putString("device_string", device);		
		calling_activity_intent.putExtras(bundle);		
		
		calling_activity_intent.setAction("com.ralvetec.fakecall.filter.free");
		// A receiver's context is not an activity, so starting one from here needs
		// FLAG_ACTIVITY_NEW_TASK.
		calling_activity_intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(calling_activity_intent);
	}
}
