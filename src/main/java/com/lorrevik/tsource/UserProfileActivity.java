/*
 * Shows and edits the signed-in user's profile. onCreate reads uid, lang and email from the
 * session map, wires the form views and builds a fixed language list, then starts UserProfileTask,
 * which posts action "request" through ExecutePOST and fills the fields from the XML reply. The
 * save button runs attemptSave, which checks the form and only then starts SaveUserProfileTask to
 * post action "save" with every field. Both tasks share the view fields, mSessionUId and the
 * languages list with the activity, and each dismisses mProgressDialog when it finishes or is
 * cancelled. Phones travel as one comma-joined string of code, area and number.
 */
package com.lorrevik.tsource;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.lorrevik.tsource.loader.Language;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.FactoryConfigurationError;

import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class UserProfileActivity extends ActionBarActivity {
	
	// XML node names
    private static final String KEY_FIRSTNAME = "firstname";
    private static final String KEY_LASTNAME = "lastname";
    private static final String KEY_JOBTITLE = "jobtitle";
    private static final String KEY_CELLPHONE = "cellphone";
    private static final String KEY_WORKPHONE = "workphone";
    private static final String KEY_LANG = "lang";
    private static final String KEY_MSG = "message";
    private static final String KEY_SUCCESS = "success";
    
    /**
     * Values of the action form field, and each gets a different reply. A request reply carries
     * the profile elements; a save reply carries success plus either lang or message.
     */
    private static final String POST_REQUEST = "request";
    private static final String POST_SAVE = "save";
	
	private SessionManager mSession;
	private Dialog mDialog;
	/**
	 * Both values are read once in onCreate. The uid goes out on every POST, and mSessionLang is
	 * compared with the saved language to choose between going to RFXActivity and reloading this
	 * screen.
	 */
	private String mSessionUId;
	private String mSessionLang;
	/**
	 * Each task start stores a new dialog here. The running task's onPostExecute or onCancelled
	 * dismisses whichever dialog the field holds at that moment.
	 */
	private ProgressDialog mProgressDialog;
	private EditText firstname;
	private EditText lastname;
	private EditText jobtitle;
	private EditText cellcode;
	private EditText cellarea;
	private EditText cellnumber;
	private EditText workcode;
	private EditText workarea;
	private EditText worknumber;
	private Spinner language;
	private EditText password;
	private EditText newpass;
	private EditText confnewpass;
	/**
	 * Spinner entries in a fixed order. On save the spinner position indexes straight into this
	 * list; on load, indexOf maps the server's language id back to a position.
	 */
	private ArrayList<Language> languages;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.profile_info);
		
		mDialog = new Dialog();
		// Session manager
		mSession = new SessionManager(getApplicationContext());
		mSession.checkLogin();
		
		// get user data from session
        HashMap<String, String> user = mSession.getUserDetails();
         
        // uid
        mSessionUId = user.get("uid");
        mSessionLang = user.get("lang");
        
        // email
        TextView tvEmail = (TextView) findViewById(R.id.txtemail);
        String email = user.get("email");
        tvEmail.setText(email);
        
		setTitle(getResources().getString(R.string.action_profile));
		
		// Show the Up button in the action bar.
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		 
		firstname = (EditText)findViewById(R.id.firstname);
		lastname = (EditText)findViewById(R.id.lastname);
		jobtitle = (EditText)findViewById(R.id.jobtitle);
		cellcode = (EditText)findViewById(R.id.cellcode);
		cellarea = (EditText)findViewById(R.id.cellarea);
		cellnumber = (EditText)findViewById(R.id.cellnumber);
		workcode = (EditText)findViewById(R.id.workcode);
		workarea = (EditText)findViewById(R.id.workarea);
		worknumber = (EditText)findViewById(R.id.worknumber);
		
		// These ids must match the lang values the server returns, because indexOf compares them
		// with equals.
		languages = new ArrayList<Language>();
		languages.add(new Language("enus", getResources().getString(R.string.enus)));
		languages.add(new Language("zhcn",getResources().getString(R.string.zhcn)));
	    languages.add(new Language("zhhk",getResources().getString(R.string.zhhk)));
	    languages.add(new Language("ja", getResources().getString(R.string.ja)));
	    languages.add(new Language("pt",  getResources().getString(R.string.pt)));
	    
	    language = (Spinner) findViewById(R.id.language);
	    ArrayAdapter<Language> adapter = new ArrayAdapter<Language>(this, R.layout.spinner_item, languages);
        language.setAdapter(adapter);
	    
	    // find password views
	 	password = (EditText)findViewById(R.id.password);
	 	newpass = (EditText)findViewById(R.id.newpass);
	 	confnewpass = (EditText)findViewById(R.id.confnewpass);
	 	
	 	// The dialog must exist before the task starts, since onPostExecute and onCancelled
	 	// dismiss it without a null check.
	 	mProgressDialog = mDialog.CreateProgress(this);
        // doInBackground runs off the UI thread, and its map comes back on the UI thread in
        // onPostExecute.
        new UserProfileTask().execute((Void) null);

        View saveButton = findViewById(R.id.save_button);
		saveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				attemptSave();
            }
		});
	}
	
	/**
	 * Checks the form on the UI thread. A failed check sets cancel rather than returning, so every
	 * empty required field gets its error mark in one pass. Job title and cell phone are optional
	 * and are not checked.
	 */
	public void attemptSave() {
		// Read the password fields, empty when not filled in.
		String currpassword = "", newpassword = "", confnewpassword = "";
		if (!TextUtils.isEmpty(password.getText())) {
			currpassword = password.getText().toString();
		}
		if (!TextUtils.isEmpty(newpass.getText())) {
			newpassword = newpass.getText().toString();
		}
		if (!TextUtils.isEmpty(confnewpass.getText())) {
			confnewpassword = confnewpass.getText().toString();
		}
		
		boolean cancel = false;
		
		// Check for first name
		if (TextUtils.isEmpty(firstname.getText().toString())) {
			firstname.setError(getResources().getString(R.string.error_field_required));
			cancel = true;
		}
		
		// Check for last name
		if (TextUtils.isEmpty(lastname.getText().toString())) {
			lastname.setError(getResources().getString(R.string.error_field_required));
			cancel = true;
		}
		
		// Check for work phone
		if (TextUtils.isEmpty(workcode.getText().toString())) {
			workcode.setError(getResources().getString(R.string.error_field_required));
			cancel = true;
		}
		if (TextUtils.isEmpty(workarea.getText().toString())) {
			workarea.setError(getResources().getString(R.string.error_field_required));
			cancel = true;
		}
		if (TextUtils.isEmpty(worknumber.getText().toString())) {
			worknumber.setError(getResources().getString(R.string.error_field_required));
			cancel = true;
		}
		
		// This block runs only when at least one of the three password fields has text. With all
		// three blank, the profile saves without a password change.
		if (!TextUtils.isEmpty(currpassword) || !TextUtils.isEmpty(newpassword) || !TextUtils.isEmpty(confnewpassword) ) {
			
			// Check for a current password
			if (TextUtils.isEmpty(currpassword)) {
				password.setError(getResources().getString(R.string.error_field_required));
				cancel = true;
			}
			
			// Check for a new password
			if (TextUtils.isEmpty(newpassword)) {
				newpass.setError(getResources().getString(R.string.error_field_required));
				cancel = true;
			}
			
			// Check for a confirm password
			if (TextUtils.isEmpty(confnewpassword)) {
				confnewpass.setError(getResources().getString(R.string.error_field_required));
				cancel = true;
			}
			
			//check password length at least 6 characters
			if (currpassword.length() < 6 || newpassword.length() < 6 || confnewpassword.length() < 6) {
				mDialog.CreateAlert(this, "", getResources().getString(R.string.error_newpass_lesschar));
				cancel = true;
			} else if (!newpassword.equals(confnewpassword)) { //password and confirm password not match
				mDialog.CreateAlert(this, "", getResources().getString(R.string.error_newpass_notmatch));
				cancel = true;
			}
		}
		
		if (!cancel) {
			// Save Profile
			mProgressDialog = mDialog.CreateProgress(this);
            new SaveUserProfileTask().execute((Void) null);

		}
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		mSession.profileMenu(menu);
		return true;
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
		// Handle the Up button and logout here, the rest goes to the superclass.
		boolean result = true;
		int id = item.getItemId();
		// Home and logout return true to mark the item handled; any other id gets the superclass's
		// answer.
		switch (id)
	    {
	      case android.R.id.home:
	    	onBackPressed();
	        break;
	      case R.id.action_logout:
	    	mSession.logoutUser(UserProfileActivity.this);
	        break;
	      default:
	        result = super.onOptionsItemSelected(item);
	    }
	    return result;
    }
	
	/**
	 * Linear search on mId that returns the first matching position. For example, "pt" gives 4,
	 * while a null or unlisted lang gives -1.
	 */
	private int indexOf(ArrayList<Language> languages, String lang) {
		int count = languages.size();
		for (int i = 0; i < count; i++) {
			if (languages.get(i).mId.equals(lang)) return i;
		}
		return -1;
	}
	//POST method, returns the parsed XML response
	protected static org.w3c.dom.Document ExecutePOST(List<NameValuePair> values) throws IOException
	{
		org.w3c.dom.Document doc=null;

		// Each call builds its own client, so no connection state is shared between the load and
		// save tasks.
		HttpClient client = new DefaultHttpClient();
		HttpPost post = new HttpPost(Constants.AppURL + "profile.aspx");
		post.setEntity(new UrlEncodedFormEntity(values));

		try
		{   
			ResponseHandler<String> responseHandler = new BasicResponseHandler();
			String response = client.execute(post, responseHandler);
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// Entity references in the reply are kept as nodes rather than replaced by their text.
			dbf.setExpandEntityReferences(false);
			DocumentBuilder db = dbf.newDocumentBuilder();
			InputSource is = new InputSource();
			
			is.setCharacterStream(new StringReader(response));
			doc= db.parse(is);              
			if(doc==null)
			{
				throw new IOException("Response is empty");
			}
		}
		catch(SAXException e)
		{
			e.printStackTrace();
		}
		catch(javax.xml.parsers.ParserConfigurationException ex)
		{
			ex.printStackTrace();
		}
		catch (FactoryConfigurationError e) {
			e.printStackTrace();
		}
		return doc;
	}
	
	
	/**
	 * Loads the profile. Any exception, including a null document or a missing element, is logged
	 * to Crashlytics, and the map still returns with whatever keys were filled before the failure.
	 */
	public class UserProfileTask extends AsyncTask<Void, Void, HashMap<String,String>> {
		HashMap<String,String> map = new HashMap<String,String>();
		@Override
		protected HashMap<String,String> doInBackground(Void... params) {

			try {
				List<NameValuePair> values = new ArrayList<NameValuePair>();
				
				values.add(new BasicNameValuePair("uid", mSessionUId));
				values.add(new BasicNameValuePair("action", POST_REQUEST));
				
				//get form fields value
				org.w3c.dom.Document doc = UserProfileActivity.ExecutePOST(values);

				// First name, last name and lang are read with no check on the text node. An empty
				// element there throws and stops filling at that key.
				map.put(KEY_FIRSTNAME, doc.getElementsByTagName(KEY_FIRSTNAME).item(0).getChildNodes().item(0).getNodeValue());
				map.put(KEY_LASTNAME, doc.getElementsByTagName(KEY_LASTNAME).item(0).getChildNodes().item(0).getNodeValue());
				
				// Job title and the two phones may be empty elements. The first child is then
				// null, and an empty string is stored instead.
				if (doc.getElementsByTagName(KEY_JOBTITLE).item(0).getChildNodes().item(0) != null) {
					map.put(KEY_JOBTITLE, doc.getElementsByTagName(KEY_JOBTITLE).item(0).getChildNodes().item(0).getNodeValue());
				} else {
					map.put(KEY_JOBTITLE, "");
				}
				
				if (doc.getElementsByTagName(KEY_CELLPHONE).item(0).getChildNodes().item(0) != null) {
					map.put(KEY_CELLPHONE, doc.getElementsByTagName(KEY_CELLPHONE).item(0).getChildNodes().item(0).getNodeValue());
				} else {
					map.put(KEY_CELLPHONE, "");
				}
				
				if (doc.getElementsByTagName(KEY_WORKPHONE).item(0).getChildNodes().item(0) != null) {
					map.put(KEY_WORKPHONE, doc.getElementsByTagName(KEY_WORKPHONE).item(0).getChildNodes().item(0).getNodeValue());
				} else {
					map.put(KEY_WORKPHONE, "");
				}
				
				map.put(KEY_LANG, doc.getElementsByTagName(KEY_LANG).item(0).getChildNodes().item(0).getNodeValue());

			} catch (Exception e) {
				Crashlytics.logException(e);
			}
			
			return map;
		}

		@Override
		protected void onPostExecute(final HashMap<String,String> result) {
			
			firstname.setText(result.get(KEY_FIRSTNAME));
			lastname.setText(result.get(KEY_LASTNAME));
			jobtitle.setText(result.get(KEY_JOBTITLE));
			String str = result.get(KEY_CELLPHONE);
			// TextUtils.split on an empty string gives an empty array, so a missing phone leaves
			// all three fields as they are. For example, "1,212,5550100" fills code 1, area 212
			// and number 5550100; empty parts are skipped.
			String[] cell = TextUtils.split(str != null ? str : "", ",");
			if (cell.length > 0 && !TextUtils.isEmpty(cell[0])) cellcode.setText(cell[0]);
			if (cell.length > 1 && !TextUtils.isEmpty(cell[1])) cellarea.setText(cell[1]);
			if (cell.length > 2 && !TextUtils.isEmpty(cell[2])) cellnumber.setText(cell[2]);
			
			str = result.get(KEY_WORKPHONE);
			String[] work = TextUtils.split(str != null ? str : "", ",");
			if (work.length > 0 && !TextUtils.isEmpty(work[0])) workcode.setText(work[0]);
			if (work.length > 1 && !TextUtils.isEmpty(work[1])) workarea.setText(work[1]);
			if (work.length > 2 && !TextUtils.isEmpty(work[2])) worknumber.setText(work[2]);
			
			String lang = result.get(KEY_LANG);
			// Selects the spinner entry whose id equals the lang from the server.
			int pos = indexOf(languages, lang);
			language.setSelection(pos);
			
			// dismiss progress dialog
			mProgressDialog.dismiss();
		}


		@Override
		protected void onCancelled() {

			// dismiss progress dialog
			mProgressDialog.dismiss();
		}
	}

	/**
	 * Reads the form views from the background thread and posts them with action save. The reply
	 * holds success, then either lang on success or a numeric message code on failure.
	 */
	public class SaveUserProfileTask extends AsyncTask<Void, Void, HashMap<String,String>> {
		HashMap<String,String> map = new HashMap<String,String>();
		
		@Override
		protected HashMap<String,String> doInBackground(Void... params) {

			try {
				// Joined in code, area, number order, the same order the load task splits on.
				// Empty parts stay as empty slots, e.g. ",,5550100".
				String cellphone = cellcode.getText()+","+cellarea.getText()+","+cellnumber.getText();
				String workphone = workcode.getText()+","+workarea.getText()+","+worknumber.getText();
				String currpassword = "", newpassword = "", confnewpassword = "";
				if (!TextUtils.isEmpty(password.getText())) {
					currpassword = password.getText().toString();
				}
				if (!TextUtils.isEmpty(newpass.getText())) {
					newpassword = newpass.getText().toString();
				}
				if (!TextUtils.isEmpty(confnewpass.getText())) {
					confnewpassword = confnewpass.getText().toString();
				}
				
				List<NameValuePair> values = new ArrayList<NameValuePair>();
				values.add(new BasicNameValuePair("uid", mSessionUId));
				values.add(new BasicNameValuePair("action", POST_SAVE));
				values.add(new BasicNameValuePair(KEY_FIRSTNAME, firstname.getText().toString()));
				values.add(new BasicNameValuePair(KEY_LASTNAME, lastname.getText().toString()));
				values.add(new BasicNameValuePair(KEY_JOBTITLE, jobtitle.getText().toString()));
				values.add(new BasicNameValuePair(KEY_CELLPHONE, cellphone));
				values.add(new BasicNameValuePair(KEY_WORKPHONE, workphone));
				// The selected position indexes languages directly, which relies on the adapter
				// holding this same list in this order.
				values.add(new BasicNameValuePair("language", languages.get(language.getSelectedItemPosition()).mId));
				// Password fields left blank are sent as empty strings.
				values.add(new BasicNameValuePair("password", currpassword));
				values.add(new BasicNameValuePair("newpass", newpassword));
				values.add(new BasicNameValuePair("confnewpass", confnewpassword));
			
				
				//send the form fields and read the result
				org.w3c.dom.Document doc = UserProfileActivity.ExecutePOST(values);
				
				// Boolean.parseBoolean is true only for "true" in any case; any other text takes
				// the message branch.
				String rsp = doc.getElementsByTagName(KEY_SUCCESS).item(0).getChildNodes().item(0).getNodeValue();
				map.put(KEY_SUCCESS, rsp);
				if (Boolean.parseBoolean(rsp)) {
					map.put(KEY_LANG, doc.getElementsByTagName(KEY_LANG).item(0).getChildNodes().item(0).getNodeValue());
				} else {
					map.put(KEY_MSG, doc.getElementsByTagName(KEY_MSG).item(0).getChildNodes().item(0).getNodeValue());
				}
				
			} catch (Exception e) {
				// After an exception the map may lack success, which onPostExecute reads as a
				// failure.
				Crashlytics.logException(e);
			}
			
			return map;
		}

		@Override
		protected void onPostExecute(final HashMap<String, String> result) {
			// A missing success key parses as false, so a failed request falls through to the
			// error branch.
			if (Boolean.parseBoolean(result.get(KEY_SUCCESS))) {
				
				String fullname = firstname.getText().toString()+" "+lastname.getText().toString();
				String password = newpass.getText().toString();
				// The session gets the new full name and the new-password field's text, which is
				// empty when no password change was made.
				mSession.updateProfile(fullname, password);
				
				// A changed language restarts the flow at RFXActivity. NEW_TASK is added because
				// the activity is started from the application context rather than from this
				// activity.
				if (!mSessionLang.equals(result.get(KEY_LANG))) {
					mSession.updateLanguage(result.get(KEY_LANG));
					
					//go to RFX Activity
		    		Intent i = new Intent(getApplicationContext(), RFXActivity.class);
		    		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);  
		    		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		    		getApplicationContext().startActivity(i); 
				} else {
					//reload layout by restart activity
		        	Intent intent = getIntent();
		        	overridePendingTransition(0, 0);
		        	intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		        	finish();
		        	overridePendingTransition(0, 0);
		        	startActivity(intent);
				}
				
			} else {
				// The server's message is an index into the login_error array, so "2" picks the
				// third entry. A failed request leaves no message and uses entry 0.
				String[] errormsg = getApplicationContext().getResources().getStringArray(R.array.login_error);		
				// a failed request leaves no message: the general error 0
				String msg = errormsg[result.get(KEY_MSG) != null ? Integer.valueOf(result.get(KEY_MSG)) : 0];
			
				// display error message
				mDialog.CreateAlert(UserProfileActivity.this, "", msg);
			}
			
			// dismiss progress dialog
			mProgressDialog.dismiss();
		}


		/**
		 * Called instead of onPostExecute when the task is cancelled, so the dialog still closes.
		 */
		@Override
		protected void onCancelled() {
			
			// dismiss progress dialog
			mProgressDialog.dismiss();
		}
	}

}
