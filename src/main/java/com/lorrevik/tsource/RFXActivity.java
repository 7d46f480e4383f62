/*
 * Runs the main RFX list screen reached after login. onCreate checks the session and language,
 * reads the uid and buyer flag, and builds a three-page ViewPager whose pages are kept in step
 * with three action-bar tabs. The pager adapter records each fragment it creates or restores in a
 * field. The shared search box and the refresh action reach the fragments only through those
 * fields. RenderInfo is the entry point for a tapped RFX: it either opens RFXInfoActivity with the
 * item's details or shows why the item cannot be opened.
 */
package com.lorrevik.tsource;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import com.crashlytics.android.Crashlytics;
import com.lorrevik.tsource.loader.RFX;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;

public class RFXActivity extends ActionBarActivity implements ActionBar.TabListener{

	private ViewPager mViewPager;
	private TabsPagerAdapter mAdapter;
	private ActionBar mActionBar;

	/**
	 * Each field is set by TabsPagerAdapter and stays null until its page has been created or
	 * restored.
	 */
	private RFXOpenFragment mRFXOpenFragment;
	private RFXPublishedFragment mRFXPublishedFragment;
	private RFXClosedFragment mRFXClosedFragment;

	// Session Manager Class
	private SessionManager mSession;

	// Session user ID
	private String mSessionUid;
	
	// Session Buyer/Supplier
	private Boolean mSessionIsBuyer;

	// RFX Response
	private static final String KEY_RSP = "rsp";
	private static final String KEY_ID = "id";
	private static final String KEY_TEMPLATE = "template";	
	private static final String KEY_NAME = "name";
	private static final String KEY_STATUS = "status";
	private static final String KEY_CLOSE = "closetime";
	private static final String KEY_STATUSID = "statusid";
	private static final String KEY_OUID = "ouid";
	private static final String KEY_ALLOWBID = "allowbid";
	private static final String KEY_ACCESS_DENIED = "accessdenied";
	private static final String KEY_ACTIVE = "active";
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {	
		super.onCreate(savedInstanceState);

		// The crash reporter starts first, so the logException calls further down have a running
		// client.
		Crashlytics.start(this);
		
		setContentView(R.layout.rfx_list_tab);

		try {
			
			// a platform without this private field still gets its pager and tabs below
			try {
			    ViewConfiguration config = ViewConfiguration.get(this);
			    // Forcing this private flag to false makes the overflow menu show in the action
			    // bar even on devices with a hardware menu key. If the field is absent,
			    // getDeclaredField throws, and the inner catch handles it.
			    Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");

			    if(menuKeyField != null) {
			        menuKeyField.setAccessible(true);
			        menuKeyField.setBoolean(config, false);
			    }
			} catch (Exception e) {
				Crashlytics.logException(e);
			}

			// Session class instance
			mSession = new SessionManager(getApplicationContext());		
			// The session checks run before any user detail is read.
			mSession.checkLogin();
			mSession.setLanguage();
			
			setTitle(getResources().getString(R.string.rfx_myrfx));

			// get user data from session
			HashMap<String, String> user = mSession.getUserDetails();
			
			mSessionUid = user.get("uid");
			
			// Buyer/Supplier
			mSessionIsBuyer = Boolean.valueOf(user.get("isbuyer"));

			mViewPager = (ViewPager) findViewById(R.id.pager);
			mActionBar = getSupportActionBar();
			mAdapter = new TabsPagerAdapter(getSupportFragmentManager());

			// With three pages and a limit of 2, no page is destroyed while swiping, so all three
			// fragments stay reachable for search and refresh.
			mViewPager.setOffscreenPageLimit(2); // 2 offscreen pages, total 3
			
			mViewPager.setAdapter(mAdapter);
			// The tabs are added in the same order as the pager indices 0, 1 and 2, which lets tab
			// position and page position be used interchangeably.
			mActionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

			// Adding Tabs
			mActionBar.addTab(mActionBar.newTab()
					.setText(R.string.rfx_live)
					.setTabListener(this));
			mActionBar.addTab(mActionBar.newTab()
					.setText(R.string.rfx_published)
					.setTabListener(this));
			mActionBar.addTab(mActionBar.newTab()
					.setText(R.string.rfx_closed)
					.setTabListener(this));

			mViewPager
					.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
						@Override
						public void onPageScrollStateChanged(int state) {
						}

						@Override
						public void onPageScrolled(int position, float positionOffset,
								int positionOffsetPixels) {
						}

						@Override
						public void onPageSelected(int position) {
							// A swipe selects the matching tab. Selecting a tab that is already
							// current only calls the empty onTabReselected, so this listener and
							// onTabSelected don't bounce back and forth.
							mActionBar.setSelectedNavigationItem(position);
						}
					});
		} catch (Exception e) {
			// Any failure during setup is logged, and the screen keeps whatever was built before
			// it.
			Crashlytics.logException(e);
		} 
	}

	public class TabsPagerAdapter extends FragmentPagerAdapter {

		public TabsPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int index) {
			// The FragmentManager calls getItem only when it has no fragment for that position.
			// The new fragment is stored so the activity can reach it; getCount limits index to 0
			// through 2.
			Fragment f = null;
			switch (index) {
			case 0:
				// Open Fragment
				mRFXOpenFragment = RFXOpenFragment.newInstance(mSessionUid, mSessionIsBuyer); 
				f = mRFXOpenFragment;
				break;
			case 1:
				// Published Fragment
				mRFXPublishedFragment = RFXPublishedFragment.newInstance(mSessionUid, mSessionIsBuyer);
				f = mRFXPublishedFragment;
				break;
			case 2:
				mRFXClosedFragment = RFXClosedFragment.newInstance(mSessionUid, mSessionIsBuyer);
				f = mRFXClosedFragment;
				break;
			}
			return f;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// a recreated activity gets its restored fragments from here, without getItem
			Fragment f = (Fragment) super.instantiateItem(container, position);
			// Each restored fragment is routed to its field by type, whatever position it comes
			// back at.
			if (f instanceof RFXOpenFragment)
				mRFXOpenFragment = (RFXOpenFragment) f;
			else if (f instanceof RFXPublishedFragment)
				mRFXPublishedFragment = (RFXPublishedFragment) f;
			else if (f instanceof RFXClosedFragment)
				mRFXClosedFragment = (RFXClosedFragment) f;
			return f;
		}

		@Override
		public int getCount() {
			// This count must match the three tabs added in onCreate.
			return 3;
		}

	}
	
	@Override
	public void onBackPressed() {

		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_HOME);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		super.onCreateOptionsMenu(menu);
	    
	    getMenuInflater().inflate(R.menu.actions, menu);
	    getMenuInflater().inflate(R.menu.main, menu);
	    
		// The session is null when onCreate failed before creating it, so in that case the profile
		// entries are not set up.
		if (mSession != null) {
			mSession.profileMenu(menu);			
		}

		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The three fragments share one SearchView, which keeps only the listener set last:
		// hand the search text to each of them, as refresh does
		SearchView search = (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.action_search));
		// The listener is installed again on each menu preparation. Fragments that don't exist yet
		// are skipped.
		search.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextChange(String newText) {
				if (mRFXOpenFragment != null)
					mRFXOpenFragment.onQueryTextChange(newText);
				if (mRFXPublishedFragment != null)
					mRFXPublishedFragment.onQueryTextChange(newText);
				if (mRFXClosedFragment != null)
					mRFXClosedFragment.onQueryTextChange(newText);
				return true;
			}

			@Override
			public boolean onQueryTextSubmit(String query) {
				// Submitting does nothing more, because filtering already happens on every text
				// change.
				return true;
			}
		});
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean b = false;
		
	    switch (item.getItemId()) {
	    case R.id.action_refresh:
	    	refresh();
	        b = true;
	        break;    	
	        
		case R.id.action_logout:
			// Logout and profile are handed to the session object, which receives this activity
			// for logout.
			mSession.logoutUser(this);
			b = true;
			break;    	
			
		case R.id.action_profile:
			mSession.displayProfile();
			b = true;
			break;
	        
	    default:
	        b = super.onOptionsItemSelected(item);
	    }

	    return b;
	}
	
	public void refresh() {

		// Only fragments already created are reloaded; the others load fresh when first created.
		if (mRFXOpenFragment != null)
			mRFXOpenFragment.restartLoader();
		if (mRFXPublishedFragment != null)
			mRFXPublishedFragment.restartLoader();
		if (mRFXClosedFragment != null)
			mRFXClosedFragment.restartLoader();
	}

	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
	}

	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
		// on tab selected show respected fragment view
		mViewPager.setCurrentItem(tab.getPosition());
	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
	}

	public void RenderInfo(Context context, int position, List<RFX> rfxdata) {

		// Start rfxInfoActivity only if user access permission is granted
		if (!rfxdata.get(position).getAccessDenied()) {
			
			// If published prerequisite RFX, show prerequisite reason and ended
			// Suppliers only
			if (rfxdata.get(position).getIsPrerequisiteRFX() && mSessionIsBuyer == false && Integer.parseInt(rfxdata.get(position).getStatusid()) != 8) {
	
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setMessage(rfxdata.get(position).getDeniedReason());
				builder.setPositiveButton(R.string.btn_ok,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								dialog.dismiss();
							}
						});
				builder.show();
	
			} else {
	
				// The extras use the same key names as the response tags, and RFXInfoActivity
				// receives the item's details through them.
				Intent in = new Intent(getApplicationContext(),
						RFXInfoActivity.class);
				in.putExtra(KEY_ID, rfxdata.get(position).getRFXId());
				in.putExtra(KEY_NAME, rfxdata.get(position).getName());
				in.putExtra(KEY_STATUS, rfxdata.get(position).getStatus());
				in.putExtra(KEY_STATUSID, rfxdata.get(position).getStatusid());
				in.putExtra(KEY_CLOSE, rfxdata.get(position).getClosetime());
				in.putExtra(KEY_OUID, rfxdata.get(position).getOuid());
				in.putExtra(KEY_ALLOWBID, rfxdata.get(position).getAllowBid());
				startActivity(in);
			}
		}
		else {
			// A denied RFX shows a fixed alert in the caller's context instead of opening.
			new Dialog().CreateAlert(context, "", getResources().getString(R.string.dialog_rfx_access_denied));
		}
	}
}
