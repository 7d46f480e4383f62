/*
 * Checks that the test runtime's application is TSourceApp and that starting the launcher lands on
 * LoginActivity with its email, password and sign-in controls visible.
 */
package com.lorrevik.tsource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

	@Test
	public void launcherOpensTheSignInScreen() throws Exception {
		assertTrue(RuntimeEnvironment.getApplication() instanceof TSourceApp);
		Activity activity = StartApp.openLauncher();
		assertEquals(LoginActivity.class, activity.getClass());
		// Each control must be present and visible; a missing id fails with a null pointer rather
		// than an assertion.
		for (int id : new int[] { R.id.email, R.id.password, R.id.sign_in_button })
			assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
	}
}
