package com.lorrevik.tsource;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ListFragment;

import java.io.File;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import backend.BackendStub;

/**
 * Runs the backend stand-in (stubs/backend) once per JVM at the address the build gives
 * Constants.AppURL, and waits on the app's background work.
 */
final class TestSupport {

	static BackendStub backend() {
		return BackendStub.start(Integer.getInteger("backend.port"), new File(System.getProperty("backend.dir")));
	}

	/** Idles the main looper until done holds; AsyncTasks and loaders run on real threads. */
	static void waitFor(String what, BooleanSupplier done) {
		for (int i = 0; i < 750; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean())
				return;
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		fail("timed out waiting for " + what);
	}

	/** The session that LoginActivity stores for a user of the stand-in's data. */
	static void signIn(String name, String uid, int ouid, String email, String pass, boolean buyer) {
		new SessionManager(RuntimeEnvironment.getApplication()).createLoginSession(name, uid, ouid, email, pass, buyer, "enus");
	}

	static void signInBuyer() {
		signIn("Nora Lindqvist", "10", 1, "buyer@northwind.test", "buyer123", true);
	}

	static void signInSupplier() {
		signIn("Sam Carter", "20", 2, "supplier@acme.test", "supply123", false);
	}

	/** The activity that the app asked to start next, built and set up as Android would. */
	static <T extends Activity> T startNext(Class<T> type) {
		Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		if (next == null || !next.getComponent().getClassName().equals(type.getName()))
			fail("expected " + type.getSimpleName() + " to start, got " + next);
		return Robolectric.buildActivity(type, next).setup().get();
	}

	/** The newest alert once it is neither a progress spinner nor the given dialog. */
	static AlertDialog awaitAlert(AlertDialog other) {
		waitFor("an alert", () -> {
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			return d != null && d != other && !(d instanceof ProgressDialog) && d.isShowing();
		});
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static String message(AlertDialog alert) {
		return shadowOf(alert).getMessage().toString();
	}

	/** Taps the alert's OK button; the alert hands the tap to its listener through the main looper. */
	static void ok(AlertDialog alert) {
		alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The screen's list fragment of that type, as its pager added it. */
	static ListFragment list(FragmentActivity screen, Class<? extends ListFragment> type) {
		for (Fragment f : screen.getSupportFragmentManager().getFragments())
			if (type.isInstance(f))
				return (ListFragment) f;
		throw new AssertionError(type.getSimpleName() + " not added");
	}
}
