/*
 * Exercises the profile screen reached from the lists screen's menu: filling the form from the
 * backend, saving edits, switching language, and the checks made on save. Each test reloads the
 * backend and signs a supplier in first. The helpers all read the screen kept in the profile
 * field, so loaded must run before any of them. Saving is asynchronous, so tests wait for the
 * screen to finish, a new alert or a started activity.
 */
package com.lorrevik.tsource;

import static com.lorrevik.tsource.TestSupport.awaitAlert;
import static com.lorrevik.tsource.TestSupport.backend;
import static com.lorrevik.tsource.TestSupport.message;
import static com.lorrevik.tsource.TestSupport.signInSupplier;
import static com.lorrevik.tsource.TestSupport.startNext;
import static com.lorrevik.tsource.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.lorrevik.tsource.loader.Language;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The profile, opened from the name in a screen's menu. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

	private Application app;
	/**
	 * Set by loaded; field, text and save read it, so they work only after a screen has been
	 * loaded.
	 */
	private UserProfileActivity profile;

	@Before
	public void setUp() {
		backend().reload();
		app = RuntimeEnvironment.getApplication();
		signInSupplier();
	}

	/** Opens the profile as the menu does and waits until the backend's answer fills the form. */
	private void openFromMenu() {
		RFXActivity lists = Robolectric.buildActivity(RFXActivity.class).setup().get();
		// Clearing the queue makes startNext find the profile the menu opens, not activities
		// started while the lists were set up.
		shadowOf(app).clearNextStartedActivities();
		shadowOf(lists).clickMenuItem(R.id.action_profile);
		loaded(startNext(UserProfileActivity.class));
	}

	private void loaded(UserProfileActivity screen) {
		profile = screen;
		// The form is filled only when the backend answers; the seeded supplier has a first name,
		// so a non-empty one shows the answer has been applied.
		waitFor("the profile", () -> !field(R.id.firstname).getText().toString().isEmpty());
	}

	private EditText field(int id) {
		return (EditText) profile.findViewById(id);
	}

	private String text(int id) {
		return ((TextView) profile.findViewById(id)).getText().toString();
	}

	private void save() {
		profile.findViewById(R.id.save_button).performClick();
	}

	@Test
	public void loadFillsTheFormFromTheBackendAndTheSession() {
		openFromMenu();
		assertEquals("supplier@acme.test", text(R.id.txtemail));
		assertEquals("Sam", text(R.id.firstname));
		assertEquals("Carter", text(R.id.lastname));
		assertEquals("Sales Manager", text(R.id.jobtitle));
		assertEquals("1 415 5550121", text(R.id.cellcode) + " " + text(R.id.cellarea) + " " + text(R.id.cellnumber));
		assertEquals("1 415 5550120", text(R.id.workcode) + " " + text(R.id.workarea) + " " + text(R.id.worknumber));
		// The spinner holds Language objects, and mId of the selected one identifies the stored
		// language.
		assertEquals("enus", ((Language) ((Spinner) profile.findViewById(R.id.language)).getSelectedItem()).mId);
	}

	@Test
	public void saveStoresTheFieldsRenamesTheSessionAndReloads() {
		openFromMenu();
		field(R.id.firstname).setText("Samuel");
		field(R.id.jobtitle).setText("Sales Director");
		save();
		// A successful save finishes the screen and starts a new profile screen, which is then
		// reloaded from the backend.
		waitFor("the reload", () -> profile.isFinishing());
		// The session's display name is rebuilt from the saved first and last names joined by a
		// space.
		assertEquals("Samuel Carter", app.getSharedPreferences("SharedPref", 0).getString("name", null));

		loaded(startNext(UserProfileActivity.class));
		assertEquals("Samuel", text(R.id.firstname));
		assertEquals("Sales Director", text(R.id.jobtitle));
	}

	@Test
	public void aNewLanguageIsStoredAndTheListsRestartInIt() {
		openFromMenu();
		((Spinner) profile.findViewById(R.id.language)).setSelection(3);
		save();
		// Spinner position 3 holds the language with id ja; a language change starts the lists
		// screen in a new task instead of reloading the profile.
		waitFor("the lists", () -> shadowOf(app).peekNextStartedActivity() != null);
		Intent next = shadowOf(app).peekNextStartedActivity();
		assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
		assertEquals("ja", new SessionManager(app).getUserDetails().get(SessionManager.KEY_LANG));
		startNext(RFXActivity.class);
		// Starting the lists applies the stored language to the app's configuration locale.
		assertEquals("ja", app.getResources().getConfiguration().locale.getLanguage());
	}

	@Test
	public void theChecksRefuseBadFieldsAndTheBackendRefusesAWrongPassword() {
		openFromMenu();
		// Empty required fields must be caught before any request, so the latest dialog must be
		// the same one after the loop.
		Dialog before = ShadowDialog.getLatestDialog();
		String required = app.getString(R.string.error_field_required);
		for (int id : new int[] { R.id.firstname, R.id.lastname, R.id.workarea }) {
			String kept = text(id);
			// Each required field is emptied alone, checked for the required error, then restored
			// with its error cleared so the next round starts clean.
			field(id).setText("");
			save();
			assertEquals(required, field(id).getError().toString());
			field(id).setText(kept);
			field(id).setError(null);
		}
		assertSame(before, ShadowDialog.getLatestDialog());

		// The password checks come in order: a too-short new password, then a new password that
		// differs from its confirmation, then the backend's check of the current password.
		field(R.id.password).setText("supply123");
		field(R.id.newpass).setText("short");
		field(R.id.confnewpass).setText("short");
		save();
		assertEquals(app.getString(R.string.error_newpass_lesschar), message(awaitAlert(null)));
		field(R.id.newpass).setText("longer-one");
		field(R.id.confnewpass).setText("longer-two");
		save();
		AlertDialog notMatching = awaitAlert(null);
		assertEquals(app.getString(R.string.error_newpass_notmatch), message(notMatching));
		assertFalse(profile.isFinishing());

		field(R.id.password).setText("not-my-password");
		field(R.id.confnewpass).setText("longer-one");
		save();
		// The mismatch alert is still the latest one, so it is passed in to be skipped until the
		// backend's answer appears.
		AlertDialog wrong = awaitAlert(notMatching);
		// Entry 3 of login_error is shown for the wrong current password, and no activity is
		// started.
		assertEquals(app.getResources().getStringArray(R.array.login_error)[3], message(wrong));
		assertNull(shadowOf(app).getNextStartedActivity());

		backend().failPages(500, "Internal Server Error");
		save();
		// With every page failing the save reports entry 0 of login_error.
		assertEquals(app.getResources().getStringArray(R.array.login_error)[0], message(awaitAlert(wrong)));
	}
}
