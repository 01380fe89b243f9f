/*
 * Stand-in for Flurry's analytics SDK, which the package registries here do not serve. It only
 * logs what it is given, under the tag "FlurryAgent", and sends nothing anywhere.
 */
package com.flurry.android;

import android.content.Context;
import android.util.Log;

public final class FlurryAgent {

	private static final String TAG = "FlurryAgent";

	public static class Builder {
		private boolean log_enabled;

		public Builder withLogEnabled(boolean enabled) {
			log_enabled = enabled;
			return this;
		}

		public void build(Context context, String apiKey) {
			Log.i(TAG, "build " + apiKey + ", log enabled " + log_enabled);
		}
	}

	public static void onStartSession(Context context) {
		Log.i(TAG, "start session " + context.getClass().getSimpleName());
	}

	public static void onEndSession(Context context) {
		Log.i(TAG, "end session " + context.getClass().getSimpleName());
	}

	public static void onEvent(String eventId) {
		Log.i(TAG, "event " + eventId);
	}
}
