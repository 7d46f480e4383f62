/*
 * Robolectric tests that the app sends the user to LoginActivity in three cases: after logout from
 * the RFXActivity menu, when RFXInfoActivity is created with no session, and from the notification
 * that Utils.showNotification posts. Each test checks the next activity start that the shadow
 * application recorded.
 */
package com.lorrevik.tsource;

import static com.lorrevik.tsource.TestSupport.backend;
import static com.lorrevik.tsource.TestSupport.signInSupplier;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Logout and the session check, and the notification. */
@RunWith(RobolectricTestRunner.class)
public class SessionTest {

	private Application app;

	@Before
	public void setUp() {
		// The backend server is a single instance kept for the whole JVM, so reload() resets its
		// data, its active override and its failure mode. Without it, changes made by an earlier
		// test class would carry into these tests.
		backend().reload();
		app = RuntimeEnvironment.getApplication();
	}

	private void assertNextOpensSignIn() {
		// getNextStartedActivity removes the intent from the shadow's queue. If nothing was
		// started, next is null and the test fails with a NullPointerException on the following
		// line.
		Intent next = shadowOf(app).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
	}

	@Test
	public void logoutFromTheMenuSignsOutAndOpensSignIn() {
		// Stores the supplier session directly through SessionManager.createLoginSession, so
		// RFXActivity opens as signed in without a login request.
		signInSupplier();
		RFXActivity lists = Robolectric.buildActivity(RFXActivity.class).setup().get();
		// Drops any starts recorded while RFXActivity was being set up, so the assertion sees only
		// what the logout click starts.
		shadowOf(app).clearNextStartedActivities();
		shadowOf(lists).clickMenuItem(R.id.action_logout);
		assertFalse(new SessionManager(app).isLoggedIn());
		assertNextOpensSignIn();
	}

	@Test
	public void aScreenOpenedWhileSignedOutOpensSignIn() {
		// No session was stored and only create() runs, so the test expects sign-in to be
		// requested already during onCreate.
		Robolectric.buildActivity(RFXInfoActivity.class, new Intent().putExtra("id", "R-1001")).create();
		assertNextOpensSignIn();
	}

	@Test
	public void notificationOpensSignIn() {
		Utils.showNotification(app);
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Reads the notification posted with id 0 and no tag.
		Notification notification = shadowOf(manager).getNotification(0);
		Intent[] intents = shadowOf(notification.contentIntent).getSavedIntents();
		// For an activity PendingIntent the last saved intent is the one brought to the front, so
		// that is the one that must name LoginActivity.
		assertEquals(LoginActivity.class.getName(), intents[intents.length - 1].getComponent().getClassName());
		assertTrue(shadowOf(notification.contentIntent).isActivity());
	}
}
