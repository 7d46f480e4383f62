/*
 * Runs the app the way a launcher would, inside Robolectric, and prints what its first screen
 * shows. It starts the backend, finds the manifest's launcher activity, builds it through resume,
 * and then prints the application class, the backend address, the screen's class and title, and
 * the text of every visible TextView. It makes no assertions, so it fails only if startup or the
 * launch throws.
 */
package com.lorrevik.tsource;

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
 * The start (see README): runs the backend stand-in, lets Robolectric create the real TSourceApp,
 * opens the manifest's launcher activity and prints what that screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	static Activity openLauncher() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// Robolectric answers this from the manifest's MAIN/LAUNCHER activity. With no such
		// activity, launch is null and the next line throws.
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		// asSubclass throws ClassCastException if the launcher class is not an Activity.
		Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		return Robolectric.buildActivity(launcher, launch).setup().get();
	}

	@Test
	public void start() throws Exception {
		// Started before the launcher is built, so requests the first screen makes have a server
		// to reach. Unlike the tests, nothing is reloaded here.
		TestSupport.backend();
		Activity screen = openLauncher();
		System.out.println("app: " + RuntimeEnvironment.getApplication().getClass().getName() + " against " + Constants.AppURL);
		System.out.println("screen: " + screen.getClass().getSimpleName() + ", title: " + screen.getTitle());
		print(screen.getWindow().getDecorView());
	}

	private static void print(View view) {
		// isShown is false when the view or any ancestor is not visible, so whole hidden subtrees
		// are skipped.
		if (!view.isShown())
			return;
		// Buttons and EditTexts are TextViews too, so their labels and contents are printed as
		// well.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			System.out.println("  " + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i));
	}
}
