/*
 * Screen that loads the deactivation error layout and fills its message view with a fixed helpdesk
 * notice; it has no other logic.
 */
package com.lorrevik.tsource;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.widget.TextView;

public class AppDeactivated extends ActionBarActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.app_deactivate_error);

		TextView msg = (TextView)findViewById(R.id.message);
		msg.setText("Sorry, application not available at the moment. Please contact helpdesk.");
	}
}
