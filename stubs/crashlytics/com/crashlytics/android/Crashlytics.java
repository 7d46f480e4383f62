package com.crashlytics.android;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the Crashlytics crash-reporting service, which can't be had here: it sends nothing
 * and writes what the app hands it to the Android log.
 */
public class Crashlytics {
	private static final String TAG = "Crashlytics";

	public static void start(Context context) {
		Log.i(TAG, "start");
	}

	public static void log(String msg) {
		Log.i(TAG, msg);
	}

	public static void logException(Throwable throwable) {
		Log.e(TAG, "exception", throwable);
	}
}
