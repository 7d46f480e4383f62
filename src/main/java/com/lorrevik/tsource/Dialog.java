/*
 * Builds the app's two dialogs: an indeterminate spinner that can't be cancelled and is shown
 * before it is returned, so the caller must dismiss it, and a titled alert whose OK button just
 * closes it.
 */
package com.lorrevik.tsource;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;

/**
 * The app's progress spinner and message alerts.
 */
public class Dialog {

	public ProgressDialog CreateProgress(Context context) {
		ProgressDialog progress = new ProgressDialog(context);
		progress.setIndeterminate(true);
		progress.setCancelable(false);
		progress.show();
		return progress;
	}

	public void CreateAlert(Context context, String title, String message) {
		new AlertDialog.Builder(context)
				.setTitle(title)
				.setMessage(message)
				.setPositiveButton(R.string.btn_ok, null)
				.show();
	}
}
