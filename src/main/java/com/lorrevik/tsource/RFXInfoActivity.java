/*
 * Shows one RFX as three tabs in a ViewPager: overview, a middle tab, and items. The middle tab
 * lists bidders for a buyer session and attachments for anyone else. Tab selection moves the pager
 * and page swipes select the tab, so the two stay in step. The pager adapter stores each fragment
 * it creates or restores in a field, so refresh can restart the loaders of the fragments that
 * exist. The bottom button opens the bids view for buyers and the bid submission screen for
 * others.
 */
package com.lorrevik.tsource;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import java.util.HashMap;

public class RFXInfoActivity extends ActionBarActivity 
		implements ActionBar.TabListener {
	
	/**
	 * Extra keys for the incoming intent; KEY_ID, KEY_STATUSID and KEY_ALLOWBID are reused for the
	 * extras sent to the bid screens.
	 */
	private static final String KEY_ID = "id";
	private static final String KEY_STATUS = "status";
	private static final String KEY_ALLOWBID = "allowbid";
	private static final String KEY_OUID = "ouid";
	private static final String KEY_STATUSID = "statusid";
	private String mRfxId;
	private String mStatusId;
	private String mStatus;
	private String mSessionOuId;
	private String mSessionUId;
	private TabsPagerAdapter mAdapter;
	private ActionBar mActionBar;
	private ViewPager mViewPager;
	private SessionManager mSession;
	private Boolean mAllowBid;
	private Boolean mSessionIsBuyer;
	
	private RFXOverviewFragment mRFXOverviewFragment;
	private RFXAttachFragment mRFXAttachFragment;
	private RFXBidderFragment mRFXBidderFragment;
	private RFXItemFragment mRFXItemFragment;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.rfx_info_tab);

		Intent in = getIntent();
		mRfxId = in.getStringExtra(KEY_ID);
		mStatusId = in.getStringExtra(KEY_STATUSID);
		mStatus = in.getStringExtra(KEY_STATUS);
		// For example, id "R-12" with status "Open" gives the title "R-12 (Open)".
		setTitle(mRfxId +" ("+ mStatus+")");
		// Defaults to false when the extra is absent.
		mAllowBid = in.getBooleanExtra(KEY_ALLOWBID, false);

		mSession = new SessionManager(getApplicationContext());
		mSession.checkLogin();
		
		HashMap<String, String> user = mSession.getUserDetails();

		mSessionUId = user.get("uid");
		mSessionOuId = user.get(KEY_OUID);
		// Boolean.valueOf gives false for a missing value or any text other than a
		// case-insensitive "true", so missing data leads to the non-buyer tabs and button.
		mSessionIsBuyer = Boolean.valueOf(user.get("isbuyer"));
		mViewPager = (ViewPager) findViewById(R.id.pager);
		mActionBar = getSupportActionBar();
		mAdapter = new TabsPagerAdapter(getSupportFragmentManager());
		// A limit of 2 keeps all three pages alive from any position, so their fragments and
		// loaders persist while swiping.
		mViewPager.setOffscreenPageLimit(2);
		mViewPager.setAdapter(mAdapter);
		mActionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		mActionBar.addTab(mActionBar.newTab().setText(R.string.tab_overview).setTabListener(this));
		// The tab order must match getItem's indexes: position 1 holds bidders for buyers and
		// attachments otherwise.
		if (mSessionIsBuyer) {
			mActionBar.addTab(mActionBar.newTab().setText(R.string.tab_bidders).setTabListener(this));
		} else {
			mActionBar.addTab(mActionBar.newTab().setText(R.string.tab_attach).setTabListener(this));
		}
		mActionBar.addTab(mActionBar.newTab().setText(R.string.tab_items).setTabListener(this));	
		mActionBar.setDisplayHomeAsUpEnabled(true);
		ImageView appIcon = (ImageView)findViewById(android.R.id.home);
		
		// appcompat draws the action bar as a Toolbar, where no view holds android.R.id.home
		if (appIcon != null) appIcon.setPadding(10, 0, 0, 0);
		
		
		mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
				
				@Override
				public void onPageSelected(int position) {
					// Follows swipes; onTabSelected handles the reverse direction.
					mActionBar.setSelectedNavigationItem(position);
					
				}
				
				@Override
				public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
					
				}
				
				@Override
				public void onPageScrollStateChanged(int state) {
					
				}
			});
		// buyer will see "View Bids" Button
		Button button = (Button)findViewById(R.id.submit_bid_button);
		if (mSessionIsBuyer)
		{
			// Buyers do not see the not-supported text.
			findViewById(R.id.txtnotsupported).setVisibility(View.GONE);
			button.setText(R.string.view_bids);
			button.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View view) {
					Intent in = new Intent(getApplicationContext(), RFXViewBidActivity.class);
					in.putExtra(KEY_ID, mRfxId);
				
					startActivity(in);
				}
				
			});
		} 
		else 
		{
			button.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View view) {
					Intent in = new Intent(getApplicationContext(), RFXItemSubmitBidActivity.class);
				
					in.putExtra(KEY_ID, mRfxId);
					in.putExtra(KEY_STATUSID, mStatusId);
					// Passes the flag read from the intent to the submit screen, false when it was
					// absent.
					in.putExtra(KEY_ALLOWBID, mAllowBid);
					
					startActivity(in);
				}
				
			});
		}
		
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.refresh_actions, menu);
		getMenuInflater().inflate(R.menu.main, menu);
		if (mSession != null)
			mSession.profileMenu(menu);
		return true;
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = false;

        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                ret = true;
                break;
            case R.id.action_refresh:
            	refresh();
                ret = true;
                break;
            case R.id.action_logout:
            	mSession.logoutUser(this);
            	ret = true;
                break;
            case R.id.action_profile:
            	mSession.displayProfile();
            	ret = true;
            	break;
            default: // else, unknown option: defer to parent
                // Unhandled items, including any added by profileMenu, go to the parent.
                ret = super.onOptionsItemSelected(item);
                break;
        }
        return ret;
    }

	/**
	 * Restarts only fragments the adapter has handed out; a null field means that page has not
	 * been built. The middle fragment is chosen by the same buyer flag getItem used.
	 */
	public void refresh() {
		if (mRFXOverviewFragment != null) 
			mRFXOverviewFragment.restartLoader();
		if (mSessionIsBuyer) {
			if (mRFXBidderFragment != null) 
				mRFXBidderFragment.restartLoader();
		} else {
			if (mRFXAttachFragment != null) 
				mRFXAttachFragment.restartLoader();
		}
		
		if (mRFXItemFragment != null) 
			mRFXItemFragment.restartLoader();
	}
	
	/**
	 * getItem builds a fragment for each of the three pages and records it in the matching
	 * activity field.
	 */
	public class TabsPagerAdapter extends FragmentPagerAdapter {

		public TabsPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int index) {
			Fragment fragment = null;
			switch (index) {
			case 0:
				// FragmentPagerAdapter calls getItem only when the page's fragment is not already
				// in the FragmentManager; instantiateItem sets these fields for restored ones.
				fragment = mRFXOverviewFragment = RFXOverviewFragment.newInstance(mRfxId, mSessionUId);
				break;
			case 1:
				if (mSessionIsBuyer)
					fragment = mRFXBidderFragment = RFXBidderFragment.newInstance(mRfxId, mSessionUId);
				else
					fragment = mRFXAttachFragment = RFXAttachFragment.newInstance(mRfxId, mSessionIsBuyer ? "0" : mSessionOuId);
				break;
			case 2:
				fragment = mRFXItemFragment = RFXItemFragment.newInstance(mRfxId, mSessionUId);
				break;
			}

			return fragment;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// a recreated activity gets its restored fragments from here, without getItem
			Fragment f = (Fragment) super.instantiateItem(container, position);
			if (f instanceof RFXOverviewFragment)
				mRFXOverviewFragment = (RFXOverviewFragment) f;
			else if (f instanceof RFXBidderFragment)
				mRFXBidderFragment = (RFXBidderFragment) f;
			else if (f instanceof RFXAttachFragment)
				mRFXAttachFragment = (RFXAttachFragment) f;
			else if (f instanceof RFXItemFragment)
				mRFXItemFragment = (RFXItemFragment) f;
			return f;
		}

		@Override
		public int getCount() {
			// Fixed at three to match the three tabs added in onCreate.
			return 3;
		}

	}

	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
		
		
	}

	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
		// The tab position equals the page index.
		mViewPager.setCurrentItem(tab.getPosition());
	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
		
	
	}
}
