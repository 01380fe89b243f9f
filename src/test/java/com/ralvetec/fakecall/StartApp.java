/*
 * Starts the app's launcher activity under Robolectric and prints every text shown on its screen,
 * for a start command rather than an assertion.
 */
package com.ralvetec.fakecall;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The launcher's part, for the README's start command: starts the manifest's MAIN/LAUNCHER
 * activity under Robolectric and prints the texts its screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// The package manager resolves the MAIN/LAUNCHER activity from the manifest, so the class
		// is never named here.
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		Class<? extends Activity> launcher =
				Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
		System.out.println("Started " + launcher.getName() + ":");
		print(activity.getWindow().getDecorView());
	}

	private static void print(View view) {
		// Buttons and edit fields are TextViews too, so their labels print; an empty one prints
		// its hint in brackets, such as [Caller name].
		if (view instanceof TextView) {
			TextView text = (TextView) view;
			String shown = text.getText().length() > 0 ? text.getText().toString()
					: "[" + text.getHint() + "]";
			System.out.println("  " + view.getClass().getSimpleName() + ": " + shown);
		} else if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			// Walks children depth-first; views that are neither text nor groups print nothing.
			for (int i = 0; i < group.getChildCount(); i++) {
				print(group.getChildAt(i));
			}
		}
	}
}
