package com.lorrevik.tsource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

	@Test
	public void launcherOpensTheSignInScreen() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		assertTrue(context instanceof TSourceApp);
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
		assertEquals(LoginActivity.class, activity.getClass());
		for (int id : new int[] { R.id.email, R.id.password, R.id.sign_in_button })
			assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
	}
}
