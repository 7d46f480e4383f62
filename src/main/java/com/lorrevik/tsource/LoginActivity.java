/*
 * Runs the sign-in screen and its password-reset and help links. It prefills the fields from the
 * stored session, checks them, then starts UserLoginTask, which sends email, pass and regid to the
 * backend login page and reads the first rsp element of the XML reply. On success the session is
 * saved and RFXActivity starts with the uid; otherwise the reply's message code picks a text from
 * a string array. LostPasswordTask follows the same shape for the reset dialog. Both tasks share
 * mProgressDialog, which must be created before a task starts, because each task dismisses it when
 * it ends or is cancelled.
 */
package com.lorrevik.tsource;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class LoginActivity extends ActionBarActivity {

	// Login Response
	private static final String KEY_RSP = "rsp";
	/**
	 * These keys name the child elements of the rsp reply and also key the result maps; KEY_EMAIL
	 * and KEY_REGID double as names of posted fields.
	 */
	private static final String KEY_SUCCESS = "success";
	private static final String KEY_REGID = "regid";
	private static final String KEY_MSG = "message";
	private static final String KEY_NAME = "name";	
	private static final String KEY_UID = "uid";
	private static final String KEY_OUID = "ouid";	
	private static final String KEY_EMAIL = "email";
	private static final String KEY_ISBUYER = "isbuyer";
	private static final String KEY_ACTIVE = "active";	
	private static final String KEY_LANG = "lang";	

	// UI references
	private EditText mEmailView;
	private EditText mPasswordView;
	
	// Progress Dialog
	private ProgressDialog mProgressDialog;
	/**
	 * Helper that builds both the progress spinners and the alert boxes on this screen.
	 */
	private Dialog mDialog;

	// Authorization task
	private UserLoginTask mAuthTask = null;

	// Login info
	private String mEmail;
	private String mPassword;
	/**
	 * Posted as the regid field; nothing in this class changes it from "0".
	 */
	private String mRegId = "0";
	
	// Session Manager Class
	private SessionManager mSession;
	
	// Debug
	private static final String TAG = "LoginActivity";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	    getSupportActionBar().setHomeButtonEnabled(true);
	    // The later false call wins, so no up arrow is drawn, but the home button stays enabled
	    // and still arrives in onOptionsItemSelected as android.R.id.home.
	    getSupportActionBar().setDisplayHomeAsUpEnabled(true);		
		getSupportActionBar().setDisplayHomeAsUpEnabled(false);
		
		setContentView(R.layout.activity_login);
		
		mDialog = new Dialog();
		// The session is built before the fields, since its stored details prefill them.
		mSession = new SessionManager(getApplicationContext());
	
		// Session user details
        HashMap<String, String> user = mSession.getUserDetails();
		
		mEmailView = (EditText) findViewById(R.id.email);
		// The stored "email" and "pass" values prefill the form; a missing value gives null, which
		// a TextView shows as empty text.
		mEmailView.setText(user.get("email"));
		
		mPasswordView = (EditText) findViewById(R.id.password);
		mPasswordView.setText(user.get("pass"));
		mPasswordView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
				// The custom login action and IME_NULL (the Enter key) both submit; any other
				// action returns false so the default handling still runs.
				if (id == R.id.login || id == EditorInfo.IME_NULL) {
					attemptLogin();
					return true;
				}
				return false;
			}
		});

		// Set up the signin button.
		findViewById(R.id.sign_in_button).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						attemptLogin();
					}
				});
		
		findViewById(R.id.link_to_lorrevik).setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
			  Intent myWebLink = new Intent(Intent.ACTION_VIEW);
			  myWebLink.setData(Uri.parse("http://www.vendor.example/"));
			  startActivity(myWebLink);
			}
		});
		
		findViewById(R.id.link_to_forgot_password).setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				LayoutInflater li = getLayoutInflater();
				View v = li.inflate(R.layout.lost_password, null);
				final EditText email = (EditText)v.findViewById(R.id.lostemail);
				email.setError(null);
				// The positive button gets a null listener here; its real handler is attached
				// after show().
				final AlertDialog d = new AlertDialog.Builder(LoginActivity.this)
			       .setView(v)
			       .setTitle(R.string.reset_password)
			       .setPositiveButton(R.string.btn_ok, null)
			       .setNegativeButton(R.string.btn_cancel, null)
			       .create();
				d.show();
				// getButton only returns the button once the dialog is shown. Replacing its click
				// listener stops the automatic dismiss, so an empty email keeps the dialog open
				// with an error, and only the explicit d.dismiss() closes it.
				d.getButton(AlertDialog.BUTTON_POSITIVE)
						.setOnClickListener(
								new View.OnClickListener() {
									@Override
									public void onClick(View v) {

										if (!TextUtils.isEmpty(email.getText())) {
											// The spinner must exist before the task runs, because
											// LostPasswordTask dismisses it when it finishes or is
											// cancelled.
											mProgressDialog = mDialog.CreateProgress(LoginActivity.this);
											new LostPasswordTask().execute(email.getText().toString());
											d.dismiss();
										} else {
											email.setError(getString(R.string.error_field_required));
											email.requestFocus();
										}
									}
				                });
			}
		});
		
		findViewById(R.id.link_to_help).setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {

				// Help and about both show an alert built only from string resources.
				mDialog.CreateAlert(LoginActivity.this, getResources().getString(R.string.str_helpdesk), getResources().getString(R.string.str_need_help));

			}
		});
		
		findViewById(R.id.link_to_about).setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {

				mDialog.CreateAlert(LoginActivity.this, getResources().getString(R.string.action_about_ts), getResources().getString(R.string.str_about_ts));

			}
		});
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		super.onCreateOptionsMenu(menu);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean b = false;

	    switch (item.getItemId()) {
	    
	    case android.R.id.home:
	    	// The home button opens a fixed web page in the browser instead of navigating up.
	    	Intent myWebLink = new Intent(Intent.ACTION_VIEW);
	        myWebLink.setData(Uri.parse("http://www.vendor.example/"));
	        startActivity(myWebLink);
	    	b = true;
	    	break;
	    default:
	        b = super.onOptionsItemSelected(item);
	    }

	    return b;
	}
	
	@Override
	public void onBackPressed() {

		// Back sends the user to the home screen rather than finishing, so this activity stays in
		// its task.
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_HOME);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}
	
	public void attemptLogin() {
		// A login already in flight makes this a no-op.
		if (mAuthTask != null) {
			return;
		}

		// Reset errors.
		mEmailView.setError(null);
		mPasswordView.setError(null);

		// Store values at the time of the login attempt.
		mEmail = mEmailView.getText().toString();
		mPassword = mPasswordView.getText().toString();

		boolean cancel = false;
		View focusView = null;

		// Check for a valid password.
		if (TextUtils.isEmpty(mPassword)) {
			mPasswordView.setError(getString(R.string.error_field_required));
			focusView = mPasswordView;
			cancel = true;
		} else if (mPassword.length() < 4) {
			mPasswordView.setError(getString(R.string.error_invalid_password));
			focusView = mPasswordView;
			cancel = true;
		}

		// Check for a valid email address.
		if (TextUtils.isEmpty(mEmail)) {
			mEmailView.setError(getString(R.string.error_field_required));
			focusView = mEmailView;
			cancel = true;
		} else if (!mEmail.contains("@")) {
			mEmailView.setError(getString(R.string.error_invalid_email));
			focusView = mEmailView;
			cancel = true;
		}

		if (cancel) {
			// There was an error; don't attempt login and focus the first form
			// field with an error.
			focusView.requestFocus();
		} else {
			// Show a progress spinner, and kick off a background task to
			// perform the user login attempt.
			mProgressDialog = mDialog.CreateProgress(this);
			mAuthTask = new UserLoginTask();
			mAuthTask.execute((Void) null);
		}
	}
	
	public class UserLoginTask extends
	AsyncTask<Void, Void, HashMap<String, String>> {

		/**
		 * Each attempt builds a new task, so this map starts empty every time.
		 */
		HashMap<String, String> map = new HashMap<String, String>();

		@Override
		protected HashMap<String, String> doInBackground(Void... params) {

			try {
				// The login page is requested together with the three name-value pairs for email,
				// pass and regid.
				String url = Constants.AppURL + "login.aspx";
			
				List<NameValuePair> value = new ArrayList<NameValuePair>();	
				value.add(new BasicNameValuePair(KEY_EMAIL, mEmail));
				value.add(new BasicNameValuePair("pass", mPassword));
				value.add(new BasicNameValuePair(KEY_REGID, mRegId));

				XMLParser parser = new XMLParser(getApplicationContext());
				
				String xml = parser.getXmlFromUrl(url, value);
				// A null reply turns into a null result, which onPostExecute reports through
				// Utils.showErrorMessage and then skips.
				if (xml == null) {
					return null;
				}
				
				Document doc = parser.getDomElement(xml);
				NodeList nl = doc.getElementsByTagName(KEY_RSP);
				// Only the first rsp element is read.
				Element e = (Element) nl.item(0);
				
				String success = parser.getValue(e,KEY_SUCCESS);
				
				map.put(KEY_SUCCESS,success);
				
				// parseBoolean is true only for "true" in any letter case. Any other value, null
				// included, takes the failure branch, which keeps just the message.
				if (Boolean.parseBoolean(success)) {
					map.put(KEY_REGID,parser.getValue(e,KEY_REGID));
					map.put(KEY_NAME,parser.getValue(e,KEY_NAME));
					map.put(KEY_UID,parser.getValue(e,KEY_UID));
					map.put(KEY_OUID,parser.getValue(e,KEY_OUID));
					map.put(KEY_ISBUYER,parser.getValue(e,KEY_ISBUYER));
					map.put(KEY_LANG,parser.getValue(e,KEY_LANG));
				} else {
					map.put(KEY_MSG,parser.getValue(e,KEY_MSG));
				}
				
			} catch (Exception e) {
				// The exception's text is stored as the message. If the exception came before the
				// success value was stored, that value is missing, and onPostExecute treats it as
				// a failure.
				Crashlytics.logException(e);	
				String msg = String.valueOf(e);
				map.put(KEY_MSG,msg);
			}
			return map;
		}

		@Override
		protected void onPostExecute(final HashMap<String, String> result) {

			// The task field is cleared first, so a new attempt is possible whatever the outcome.
			mAuthTask = null;
			// Utils.showErrorMessage is told whether the request produced no reply at all.
			Utils.showErrorMessage(LoginActivity.this, result == null);

			if (result != null) {
				
				if (Boolean.parseBoolean(result.get(KEY_SUCCESS))) {
					
					// Creating user login session
					// Statically storing name, email (the password is not kept)
					mSession.createLoginSession(result.get(KEY_NAME), result.get(KEY_UID), 
							Integer.valueOf(result.get(KEY_OUID)),mEmail,mPassword, Boolean.valueOf(result.get(KEY_ISBUYER)), result.get(KEY_LANG));

					// Staring RFX Activity
					// Pass uid to RFXActivity
					Intent in = new Intent(getApplicationContext(), RFXActivity.class);
					// RFXActivity receives the uid as the "uid" extra.
					in.putExtra("uid", result.get(KEY_UID));
					startActivity(in);

					// Close Login Screen
					finish();
				} else {
					// The message picks an entry of login_error. A reply message "2" shows
					// errormsg[2]. Text such as "java.net.UnknownHostException: ..." or "-1" does
					// not match \d+, so it falls to index 0.
					String[] errormsg = getApplicationContext().getResources().getStringArray(R.array.login_error);
					// a failed request leaves the exception's text, not a code: the general error 0
					int msg = result.get(KEY_MSG).matches("\\d+") ? Integer.parseInt(result.get(KEY_MSG)) : 0;
					mDialog.CreateAlert(LoginActivity.this, "", errormsg[msg]);					
				}
			}  

			// Remove progress dialog
			mProgressDialog.dismiss();
		}

		@Override
		protected void onCancelled() {

			// A cancelled login frees the guard and removes the spinner, just as a finished one
			// does.
			mAuthTask = null;

			// Remove progress dialog
			mProgressDialog.dismiss();
		}
	}
	
	public class LostPasswordTask extends
	AsyncTask<String, Void, HashMap<String, String>> {

		HashMap<String, String> map = new HashMap<String, String>();

		@Override
		protected HashMap<String, String> doInBackground(String... params) {
			
			String url = Constants.AppURL + "lostpassword.aspx?email=" + Uri.encode(params[0]);

			XMLParser parser = new XMLParser(getApplicationContext());
			// This request uses the overload without name-value pairs.
			String xml = parser.getXmlFromUrl(url);
			if (xml == null) {
				return null;
			}
			
			Document doc = parser.getDomElement(xml);
			NodeList nl = doc.getElementsByTagName(KEY_RSP);
			Element e = (Element) nl.item(0);

			// adding each child node to HashMap key => value
			map.put(KEY_MSG, parser.getValue(e,KEY_MSG));
			// The address is kept so that onPostExecute can append it to the index-0 text.
			map.put(KEY_EMAIL, params[0]);

			return map;

		}

		@Override
		protected void onPostExecute(HashMap<String, String> result) {

			// The spinner is dismissed first, so it disappears even when there is no reply.
			mProgressDialog.dismiss();
			Utils.showErrorMessage(LoginActivity.this, result == null);
			if (result == null) {
				return;
			}

			int iMsg = Integer.parseInt(result.get(KEY_MSG));
			
			String[] errormsg = getApplicationContext().getResources().getStringArray(R.array.lost_password_error);
			String msg = errormsg[iMsg];
			
			if (iMsg == 0) {
				msg = msg + " " + result.get(KEY_EMAIL);				
			}
			
			mDialog.CreateAlert(LoginActivity.this, "", msg);

		}
		
		/**
		 * A cancelled reset request only removes the spinner, since this task has no guard field.
		 */
		@Override
		protected void onCancelled() {

			// Remove progress dialog
			mProgressDialog.dismiss();
		}		
	}	
}
