/*
 * At app start, asks the server's getconfig.aspx on a background thread whether the app is still
 * active, and opens AppDeactivated if it is not.
 */
package com.lorrevik.tsource;

import android.app.Application;
import android.content.Intent;
import android.os.AsyncTask;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class TSourceApp extends Application {
	private static final String KEY_RSP = "rsp";
	private static final String KEY_ACTIVE = "active";
	
	@Override
	public void onCreate() {
		super.onCreate();
		new CheckAppActive().execute();
	}
	
	public class CheckAppActive extends AsyncTask<Void, Void, Boolean> {

		@Override
		protected Boolean doInBackground(Void... params) {
			String link = Constants.AppURL + "getconfig.aspx";
			XMLParser parser = new XMLParser(getApplicationContext());

			String xml = parser.getXmlFromUrl(link);
			// A null response means no answer and gives null, not false.
			if (xml != null) {
				Document doc = parser.getDomElement(xml);
				Element docEle = (Element) doc.getElementsByTagName(KEY_RSP).item(0);
				String activeStr = parser.getValue(docEle, KEY_ACTIVE);
				
				// parseBoolean gives true only for "true" in any letter case; any other text, or
				// null, counts as inactive.
				return Boolean.parseBoolean(activeStr);
			}
			else return null;
		}

		@Override
		protected void onPostExecute(final Boolean result) {
			// Only a "not active" answer stops the app; no answer leaves it running
			if (Boolean.FALSE.equals(result)) {
				Intent i = new Intent(getApplicationContext(), AppDeactivated.class);
				// The Application context has no task of its own, so starting an activity from it
				// needs FLAG_ACTIVITY_NEW_TASK.
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(i);
			}
		}

		@Override
		protected void onCancelled() {			
		}
	}
}
