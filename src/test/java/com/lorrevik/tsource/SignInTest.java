/*
 * Robolectric tests of LoginActivity and TSourceApp's active check, run against the backend from
 * TestSupport.backend(). Each test gets a reset backend and a freshly set-up LoginActivity, fills
 * the fields through submit() and reads the result from alerts, field errors or recorded activity
 * starts. Requests to the backend run on background threads, so results are awaited with waitFor
 * or awaitAlert, which idle the main looper and poll, or by idling the looper once after a
 * blocking get().
 */
package com.lorrevik.tsource;

import static com.lorrevik.tsource.TestSupport.awaitAlert;
import static com.lorrevik.tsource.TestSupport.backend;
import static com.lorrevik.tsource.TestSupport.startNext;
import static com.lorrevik.tsource.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.util.HashMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** The app-active check, sign in, the forgotten password, help, about and the link. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {

	private Application app;
	private LoginActivity login;

	@Before
	public void setUp() {
		// Resets the shared backend so that an earlier test's setActive(false), failPages or
		// stored changes do not carry over.
		backend().reload();
		app = RuntimeEnvironment.getApplication();
		// setup() takes the activity through create, start and resume, so its views exist before
		// any findViewById.
		login = Robolectric.buildActivity(LoginActivity.class).setup().get();
	}

	private String string(int id) {
		return app.getString(id);
	}

	private String[] array(int id) {
		return app.getResources().getStringArray(id);
	}

	/**
	 * Each call overwrites both fields before clicking, so one activity can be submitted several
	 * times in a row.
	 */
	private void submit(String email, String password) {
		((EditText) login.findViewById(R.id.email)).setText(email);
		((EditText) login.findViewById(R.id.password)).setText(password);
		login.findViewById(R.id.sign_in_button).performClick();
	}

	private void checkActive() throws Exception {
		((TSourceApp) app).new CheckAppActive().execute().get();
		// get() waits only for the background part. Android delivers the task's result on the main
		// thread, so this idle runs it and records any activity it starts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void inactiveBackendOpensAppDeactivatedAndActiveOneOpensNothing() throws Exception {
		// Removes the starts recorded while setUp built LoginActivity, so a null afterwards means
		// the check itself started nothing.
		shadowOf(app).clearNextStartedActivities();
		checkActive();
		assertNull(shadowOf(app).getNextStartedActivity());

		// From here getconfig.aspx answers active false, whatever data.xml holds, until the next
		// reload().
		backend().setActive(false);
		checkActive();
		// Uses peek rather than get, so startNext below can still take this intent.
		Intent next = shadowOf(app).peekNextStartedActivity();
		// Android requires FLAG_ACTIVITY_NEW_TASK when an activity is started from a context that
		// is not an activity.
		assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
		AppDeactivated screen = startNext(AppDeactivated.class);
		assertTrue(((TextView) screen.findViewById(R.id.message)).getText().toString().contains("not available"));
	}

	@Test
	public void signInStoresTheSessionAndOpensTheLists() {
		// The same supplier account that TestSupport.signInSupplier uses.
		submit("supplier@acme.test", "supply123");
		// Polls for up to 750 rounds of 20 ms each, about 15 seconds, idling the main looper each
		// round.
		waitFor("the RFX lists", () -> shadowOf(app).peekNextStartedActivity() != null);
		assertEquals(RFXActivity.class.getName(), shadowOf(app).peekNextStartedActivity().getComponent().getClassName());
		SessionManager session = new SessionManager(app);
		assertTrue(session.isLoggedIn());
		HashMap<String, String> user = session.getUserDetails();
		// The expected values match the session that signInSupplier writes, apart from the
		// password, which the test expects not to be stored.
		assertEquals("20", user.get(SessionManager.KEY_UID));
		assertEquals("2", user.get(SessionManager.KEY_OUID));
		assertEquals("false", user.get(SessionManager.KEY_ISBUYER));
		assertEquals("enus", user.get(SessionManager.KEY_LANG));
		assertEquals("supplier@acme.test", user.get(SessionManager.KEY_EMAIL));
		assertNull(user.get(SessionManager.KEY_PASSWORD));
		assertTrue(login.isFinishing());
		// A second LoginActivity is expected to prefill the stored email and to leave the password
		// empty.
		LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
		assertEquals("supplier@acme.test", ((EditText) again.findViewById(R.id.email)).getText().toString());
		assertEquals("", ((EditText) again.findViewById(R.id.password)).getText().toString());

		RFXActivity lists = startNext(RFXActivity.class);
		// The first tab's label is expected to read the live label followed by a count in
		// parentheses once the list has loaded. It is polled because the list arrives from a
		// background request.
		waitFor("the live list", () -> lists.getSupportActionBar().getTabAt(0).getText().toString().equals(string(R.string.rfx_live) + " (4)"));
	}

	@Test
	public void refusedSignInShowsTheBackendsLoginErrorText() {
		submit("supplier@acme.test", "wrong-password");
		// Passing null lets any showing alert that is not a ProgressDialog count. For a wrong
		// password, login.aspx answers success false with message 1.
		assertEquals(array(R.array.login_error)[1], shadowOf(awaitAlert(null)).getMessage().toString());
		assertTrue(!new SessionManager(app).isLoggedIn());
	}

	@Test
	public void aFailingBackendGivesTheGeneralSignInErrorAndTheErrorStrip() {
		// Status 200 with a body that is not the expected XML; the test expects the general
		// sign-in error, entry 0.
		backend().failPages(200, "<html>Service unavailable</html>");
		submit("supplier@acme.test", "supply123");
		assertEquals(array(R.array.login_error)[0], shadowOf(awaitAlert(null)).getMessage().toString());

		// Replaces the earlier failure mode, so the forgotten-password request now gets a 500.
		backend().failPages(500, "Internal Server Error");
		login.findViewById(R.id.link_to_forgot_password).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.lostemail)).setText("buyer@northwind.test");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// For this failure the test expects the error strip to become visible rather than an
		// alert.
		waitFor("the error strip", () -> login.findViewById(R.id.layout_error).getVisibility() == View.VISIBLE);
	}

	@Test
	public void invalidFieldsAreRefusedWithoutARequest() {
		EditText email = (EditText) login.findViewById(R.id.email);
		EditText password = (EditText) login.findViewById(R.id.password);
		submit("", "supply123");
		assertEquals(string(R.string.error_field_required), email.getError().toString());
		submit("supplier.acme.test", "supply123");
		assertEquals(string(R.string.error_invalid_email), email.getError().toString());
		submit("supplier@acme.test", "");
		assertEquals(string(R.string.error_field_required), password.getError().toString());
		submit("supplier@acme.test", "abc");
		assertEquals(string(R.string.error_invalid_password), password.getError().toString());
		// The email error is expected to clear on a later submit once the email is valid.
		assertNull(email.getError());
		// A null latest dialog means neither a progress dialog nor an alert appeared, so none of
		// the four submits reached the backend.
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void forgottenPasswordChecksTheEmailAndShowsTheBackendsAnswer() {
		login.findViewById(R.id.link_to_forgot_password).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		EditText email = dialog.findViewById(R.id.lostemail);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertEquals(string(R.string.error_field_required), email.getError().toString());
		// The test expects the dialog to stay open after an empty submit, so the error can be
		// shown on its field.
		assertTrue(dialog.isShowing());

		email.setText("buyer@northwind.test");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Excludes the forgotten-password dialog, which is still the latest alert until the answer
		// arrives.
		AlertDialog answer = awaitAlert(dialog);
		// For a known email, lostpassword.aspx answers message 0; the test expects entry 0
		// followed by the address.
		assertEquals(array(R.array.lost_password_error)[0] + " buyer@northwind.test", shadowOf(answer).getMessage().toString());

		login.findViewById(R.id.link_to_forgot_password).performClick();
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.lostemail)).setText("nobody@nowhere.test");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// An address no user has gets message 1 from the backend and entry 1 of the array.
		assertEquals(array(R.array.lost_password_error)[1], shadowOf(awaitAlert(dialog)).getMessage().toString());
	}

	@Test
	public void helpAboutAndTheVendorLinks() {
		login.findViewById(R.id.link_to_help).performClick();
		AlertDialog help = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(string(R.string.str_helpdesk), shadowOf(help).getTitle().toString());
		assertEquals(string(R.string.str_need_help), shadowOf(help).getMessage().toString());
		login.findViewById(R.id.link_to_about).performClick();
		AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(string(R.string.str_about_ts), shadowOf(about).getMessage().toString());

		login.findViewById(R.id.link_to_lorrevik).performClick();
		assertEquals(Intent.ACTION_VIEW, shadowOf(app).getNextStartedActivity().getAction());
		// The up/home menu item is expected to open a view intent for the same kind of link, at
		// the address checked below.
		shadowOf(login).clickMenuItem(android.R.id.home);
		Intent home = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, home.getAction());
		assertEquals("http://www.vendor.example/", home.getDataString());
	}
}
