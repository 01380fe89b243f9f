/*
 * Logs a line when it receives its broadcast and takes no other action.
 */
package com.ralvetec.fakecall.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class OnAppUpgradeReceiver extends BroadcastReceiver {
	
	@Override
	public void onReceive(Context context, Intent intent) {				
				
		Log.i("fakecall", "app upgraded");
	}			
}
