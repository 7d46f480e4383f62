package com.lorrevik.tsource;

import android.app.Application;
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
			String link = "https://app.vendor.example/mobileapp/getconfig.aspx";
			XMLParser parser = new XMLParser(getApplicationContext());

			String xml = parser.getXmlFromUrl(link);
			if (xml != null) {
				Document doc = parser.getDomElement(xml);
				Element docEle = (Element) doc.getElementsByTagName(KEY_RSP).item(0);
				String activeStr = parser.getValue(docEle, KEY_ACTIVE);
				
				return Boolean.parseBoolean(activeStr);
			}
			else return null;
		}

		@Override
		protected void onPostExecute(final Boolean result) {
		}

		@Override
		protected void onCancelled() {			
		}
	}
}
