package com.lorrevik.tsource;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Menu;

import java.util.HashMap;
import java.util.Locale;

public class SessionManager {
	// Shared Preferences
	private SharedPreferences mPref;
	
	// Editor for Shared preferences
	private SharedPreferences.Editor mEditor;
		
	// Context
	private Context mContext;
			
	// Shared pref mode
	private static final int PRIVATE_MODE = Context.MODE_PRIVATE;
 
	// Sharedpref file name
	private static final String PREF_NAME = "SharedPref";
		
	// All Shared Preferences Keys
	private static final String IS_LOGIN = "IsLoggedIn";
	
	// User name
	private static final String KEY_NAME = "name";
	
	// user Id (make variable public to access from outside)
	public static final String KEY_UID = "uid";
	
	// user Ouid (make variable public to access from outside)
	public static final String KEY_OUID = "ouid";
	
	// user email (make variable public to access from outside)
	public static final String KEY_EMAIL = "email";
	
	// user password (make variable public to access from outside)
	public static final String KEY_PASSWORD = "pass";
	
	// user buyer status (make variable public to access from outside)
	public static final String KEY_ISBUYER = "isbuyer";
	
	// user language (make variable public to access from outside)
	public static final String KEY_LANG = "lang";

	// Constructor
	public SessionManager(Context context){
		mContext = context;
		mPref = mContext.getSharedPreferences(PREF_NAME, PRIVATE_MODE);
		mEditor = mPref.edit();
	}

	public void createLoginSession(String name, String uid, int ouid, String email, String password, Boolean isBuyer, String lang){
		mEditor.putBoolean(IS_LOGIN, true);
		mEditor.putString(KEY_NAME, name);		
		mEditor.putString(KEY_UID, uid);
		mEditor.putInt(KEY_OUID, ouid);
		mEditor.putString(KEY_EMAIL, email);
		// the plain password is not kept (and one kept before is dropped)
		mEditor.remove(KEY_PASSWORD);
		mEditor.putBoolean(KEY_ISBUYER, isBuyer);
		mEditor.putString(KEY_LANG, lang);
			
		// commit changes
		mEditor.commit();
	}
	
	public Locale getLocale(String lang) {
		Locale locale = Locale.ENGLISH;
		
		if (lang != null) {
			if (lang.equals("zhcn"))
				locale = Locale.SIMPLIFIED_CHINESE;
			else if (lang.equals("zhhk"))
				locale = Locale.TRADITIONAL_CHINESE;
			else if (lang.equals("ja"))
				locale = Locale.JAPANESE;
			else if (lang.equals("fr"))
				locale = Locale.FRENCH;
			else if (lang.equals("pt"))
				locale = new Locale("pt");
			else
				locale = Locale.ENGLISH;						
		}
		
		return locale;
	}
	
	public void updateProfile(String name, String password) {
		mEditor.putString(KEY_NAME, name);	
		
		// a new password is not kept either
		if (!TextUtils.isEmpty(password))
			mEditor.remove(KEY_PASSWORD);
		
		mEditor.commit();
	}
	
	public void updateLanguage(String lang) {
		mEditor.putString(KEY_LANG, lang);	
		// commit changes
		mEditor.commit();
	}
	
	public void setLanguage() {
		// Change locale settings in the app.
		Resources res = mContext.getResources();
		DisplayMetrics dm = res.getDisplayMetrics();
		Configuration conf = res.getConfiguration();
		conf.locale = getLocale(mPref.getString(KEY_LANG, null));

		Locale.setDefault(conf.locale);
		res.updateConfiguration(conf, dm);
	}
	
	public void checkLogin(){
		// Check login status
		if(!this.isLoggedIn()){
			// user is not logged in redirect him to Login Activity
			Intent i = new Intent(mContext, LoginActivity.class);
			// Closing all the Activities
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				
			// Add new Flag to start new Activity
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				
			// Staring Login Activity
			mContext.startActivity(i);
		}
	}
	
	public void displayProfile() {		
		// Redirect to user profile
		Intent i = new Intent(mContext, UserProfileActivity.class);
		// Add new Flag to start new Activity
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// Staring user profile Activity
		mContext.startActivity(i);
	}
	
	// Display user name on the profile menu
	public void profileMenu(Menu menu) {
		menu.findItem(R.id.action_profile)
			.setTitle(mPref.getString(KEY_NAME, 
					mContext.getResources().getString(R.string.action_profile)));
	}
	
	// Get stored session data
	public HashMap<String, String> getUserDetails(){
		HashMap<String, String> user = new HashMap<String, String>();
		// user
		user.put(KEY_UID, mPref.getString(KEY_UID, null));
		user.put(KEY_OUID, String.valueOf(mPref.getInt(KEY_OUID, 0)));
		user.put(KEY_ISBUYER, String.valueOf(mPref.getBoolean(KEY_ISBUYER, true)));
		user.put(KEY_EMAIL, mPref.getString(KEY_EMAIL, null));
		user.put(KEY_PASSWORD, mPref.getString(KEY_PASSWORD, null));
		user.put(KEY_LANG, mPref.getString(KEY_LANG, null));
		
		// return user
		return user;
	}
		
	public void logoutUser(Context context){
		// Show a progress dialog while logging out
		Dialog dialog = new Dialog();
		dialog.CreateProgress(context);
		
		// Mark the user as logged out
		mEditor.putBoolean(IS_LOGIN, false);
		mEditor.commit();
		
		// After logout redirect user to Login Activity
		checkLogin();				
	}
	
	public void logoutUser(){
		// Mark the user as logged out
		mEditor.putBoolean(IS_LOGIN, false);
		mEditor.commit();
		
		// After logout redirect user to Login Activity
		checkLogin();				
	}
	
	// Get login state
	public boolean isLoggedIn(){
		return mPref.getBoolean(IS_LOGIN, false);
	}
}
