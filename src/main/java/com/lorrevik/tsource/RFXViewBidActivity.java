/*
 * Shows the bids for one RFX in two swipeable tabs, unit prices and total prices, for the RFX
 * named by the "id" intent extra. The action-bar tabs and the ViewPager keep each other in step
 * through onTabSelected and the page-change listener. TabsPagerAdapter builds the two fragments
 * from the RFX id and the logged-in user's uid, both read in onCreate. The adapter also records
 * each fragment it creates or restores, so the refresh action can restart the loaders of both
 * fragments.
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
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.HashMap;

public class RFXViewBidActivity extends ActionBarActivity implements ActionBar.TabListener {
	
	private ViewPager mViewPager;
    private TabsPagerAdapter mAdapter;
    private ActionBar mActionBar;
    private SessionManager mSession;
    /**
     * Set by TabsPagerAdapter when its page is created or restored, and null until then, which
     * refresh checks for; the same holds for the total-price field below.
     */
    private RFXViewUnitPriceFragment mRFXViewUnitPriceFragment;
    private RFXViewTotalPriceFragment mRFXViewTotalPriceFragment;
    private String mRfxId;
    /**
     * Read from the stored session and passed to both fragments as it is; it is null when no uid
     * has been saved.
     */
    private String mSessionUId;

    private final static String KEY_ID = "id";
    
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.view_bid_tab);
        
        Intent intent = getIntent();
        mRfxId = intent.getStringExtra(KEY_ID);
		// The title is the RFX id followed by the view_bids string in parentheses; with no id
		// extra, string concatenation puts "null" in front.
		setTitle(mRfxId + " (" + getResources().getString(R.string.view_bids) + ")");
		
		mSession = new SessionManager(getApplicationContext());		
		HashMap<String, String> user = mSession.getUserDetails();
		mSessionUId = user.get(SessionManager.KEY_UID);
 
        // Initialization
        mViewPager = (ViewPager) findViewById(R.id.pager);
        mActionBar = getSupportActionBar();
        mAdapter = new TabsPagerAdapter(getSupportFragmentManager());
 
        mViewPager.setAdapter(mAdapter);
        // Tabs are added in the same order as the adapter's indices, position 0 unit price and
        // position 1 total price, so tab and page positions pass across unchanged.
        mActionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
 
        // Adding Tabs
        mActionBar.addTab(mActionBar.newTab().setText(R.string.tab_unit_price)
                .setTabListener(this));
        mActionBar.addTab(mActionBar.newTab().setText(R.string.tab_total_price)
                .setTabListener(this));
        
        mActionBar.setDisplayHomeAsUpEnabled(true);
        ImageView homeIcon = (ImageView) this.findViewById(android.R.id.home);
        // appcompat draws the action bar as a Toolbar, where no view holds android.R.id.home
        if (homeIcon != null) homeIcon.setPadding(10, 0, 0, 0);
        
        // For viewpager swipe left/right
        mViewPager
                .setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                    // Selecting the tab fires onTabSelected, which sets the pager to the page it
                    // already shows, so the two listeners do not keep calling each other.
                    @Override
                    public void onPageSelected(int position) {
                        // on changing the page, make respected tab selected
                    	mActionBar.setSelectedNavigationItem(position);
                    }
 
                    @Override
                    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                    }
 
                    @Override
                    public void onPageScrollStateChanged(int state) {
                    }
                });
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		
		getMenuInflater().inflate(R.menu.refresh_actions, menu);
		getMenuInflater().inflate(R.menu.main, menu);
		// profileMenu looks up action_profile in this menu and titles it with the stored user
		// name, so one of the two inflated menus must hold that item.
		mSession.profileMenu(menu);
		
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Items handled here return true; any other item goes to the superclass and its result is
		// returned.
		boolean retVal = true;

        switch (item.getItemId()) {
        	case android.R.id.home:
        		onBackPressed();
		        break;    
            case R.id.action_refresh:
            	refresh();
                break;    
	        case R.id.action_logout:
	            mSession.logoutUser(this);
	            break;
	        case R.id.action_profile:
	        	mSession.displayProfile();
	        	break;
	        default:
	            retVal = super.onOptionsItemSelected(item);
	    }

	    return retVal;
	}
	
	/**
	 * Restarts the loader of each fragment the adapter has handed out so far; a page not yet
	 * created is skipped and loads its own data when it is made.
	 */
	public void refresh() {
		if (mRFXViewUnitPriceFragment != null)
			mRFXViewUnitPriceFragment.restartLoader();
		if (mRFXViewTotalPriceFragment != null)
			mRFXViewTotalPriceFragment.restartLoader();
	}

	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
		
	}

	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
		// on tab selected, show the respective page in the viewpager
		mViewPager.setCurrentItem(tab.getPosition());
	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
        
	}
	
	public class TabsPagerAdapter extends FragmentPagerAdapter {
		public TabsPagerAdapter(FragmentManager fm) {
            super(fm);
        }
		
		@Override
		public Fragment getItem(int index) {
			// Any index other than 0 or 1 returns null, and getCount keeps the pager to those two.
			Fragment f = null;
		    switch (index) {
		    case 0:		    	
		        // Create new fragment from our own RFXViewUnitPriceFragment class
		        f = mRFXViewUnitPriceFragment = RFXViewUnitPriceFragment.newInstance(mRfxId, mSessionUId);
		        break;
		    case 1:
		    	// Create new fragment from our own RFXViewTotalPriceFragment class
		    	f = mRFXViewTotalPriceFragment = RFXViewTotalPriceFragment.newInstance(mRfxId, mSessionUId);
		        break;
		    }
		    return f;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// a recreated activity gets its restored fragments from here, without getItem
			Fragment f = (Fragment) super.instantiateItem(container, position);
			// Recording the fragment here covers both new and restored pages, whichever class the
			// position holds.
			if (f instanceof RFXViewUnitPriceFragment)
				mRFXViewUnitPriceFragment = (RFXViewUnitPriceFragment) f;
			else if (f instanceof RFXViewTotalPriceFragment)
				mRFXViewTotalPriceFragment = (RFXViewTotalPriceFragment) f;
			return f;
		}
	 
		@Override
		public int getCount() {
		    return 2;		
		}
	 }
}
