/*
 * Shows a user's closed RFXs in a list that can be searched. The search text is part of what the
 * loader is built from, so each change to the query restarts the loader with that text.
 * onLoadFinished refills the adapter, updates the count on tab 2 and keeps the list in rfxdata. A
 * tap passes the position and that list to the host, which is cast to RFXActivity.
 */
package com.lorrevik.tsource;

import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import com.lorrevik.tsource.adapter.RFXArrayAdapter;
import com.lorrevik.tsource.loader.RFX;
import com.lorrevik.tsource.loader.RFXListLoader;

import java.util.List;

public class RFXClosedFragment extends
        ListFragment implements SearchView.OnQueryTextListener,
        LoaderManager.LoaderCallbacks<List<RFX>> {

	private static final String UID = "uid";
	private static final String IS_BUYER = "isbuyer";
	private static final int LOADER_ID = 1;
	/**
	 * Switches the lifecycle logging under TAG on or off.
	 */
	private static final boolean DEBUG = true;
	private static final String TAG = "RFXClosedFragment";
	private String mUId;
	private Boolean mIsBuyer;
	/**
	 * Current filter; it is never null, and empty means no filter.
	 */
	private String mSearchText = "";
	private RFXArrayAdapter mAdapter;

	/**
	 * The same list the adapter shows; it is handed to RFXActivity on a tap.
	 */
	private List<RFX> rfxdata = null;
	private boolean mLoadMore = false;
	
	public static final RFXClosedFragment newInstance(String uid, Boolean isbuyer) {
		RFXClosedFragment f = new RFXClosedFragment();
		Bundle bundle = new Bundle(2);
		bundle.putString(UID, uid);
		bundle.putBoolean(IS_BUYER, isbuyer);
		f.setArguments(bundle);
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mUId = getArguments().getString(UID);
		mIsBuyer = getArguments().getBoolean(IS_BUYER);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setHasOptionsMenu(true);
		mAdapter = new RFXArrayAdapter(getActivity(), R.layout.tab_closed_rfx, mIsBuyer);
		setEmptyText(getResources().getString(R.string.no_rfx));	
		setListAdapter(mAdapter);
		setListShown(false);
		
		if (DEBUG) Log.i(TAG, "+++ Calling initLoader()! +++");			
		// The lookup is only used for logging; initLoader below reuses the loader if it exists.
		Loader<List<RFX>> loader = getLoaderManager().getLoader(LOADER_ID);
		if (loader == null) {
			if (DEBUG) Log.i(TAG, "+++ Initializing the new Loader... +++");
		} else {
			if (DEBUG) Log.i(TAG, "+++ Reconnecting with existing Loader (id '" + LOADER_ID + "')... +++");					  				  	
		} 
		getLoaderManager().initLoader(LOADER_ID, null, this);		
	}

	/**
	 * Works only while the host activity is an RFXActivity, because of the cast.
	 */
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		((RFXActivity)getActivity()).RenderInfo(getActivity(), position, rfxdata);
	}

	@Override
	public Loader<List<RFX>> onCreateLoader(int id, Bundle args) {
		 if (DEBUG) Log.i(TAG, "+++ onCreateLoader() called! +++");
		// The loader takes mSearchText when it is created, so a new query needs restartLoader;
		// initLoader would keep the old loader.
		return new RFXListLoader(getActivity(), mUId, mSearchText, RFXListLoader.TAB_RFX.CLOSED);

	}

	@Override
	public void onLoadFinished(
			Loader<List<RFX>> loader, List<RFX> data) {
		if (DEBUG) Log.i(TAG, "+++ onLoadFinished() called! +++");			
		// Tab 2's label gets the count read from the list view after setData.
		mAdapter.setRFXData(data);
		((ActionBarActivity)getActivity()).getSupportActionBar().getTabAt(2).setText(getResources().getString(R.string.rfx_closed) + " (" + getListView().getCount() + ")");
		rfxdata = data;
		
		if (isResumed()) {
			setListShown(true);	
		} else {
			setListShownNoAnimation(true); 
		}
	}

	@Override
	public void onLoaderReset(Loader<List<RFX>> loader) {
		if (DEBUG) Log.i(TAG, "+++ onLoadReset() called! +++");
		mAdapter.setRFXData(null);
	}

	public void restartLoader() {
		// Clears the filter before reloading, so a refresh shows every closed RFX again.
		mSearchText = "";
		getLoaderManager().restartLoader(LOADER_ID, null, this);
	}

	@Override
	public void onCreateOptionsMenu(Menu  menu, MenuInflater inflater) {
		 // Only hooks the search view; action_search must already be in the menu the activity
		 // inflated.
		 final MenuItem searchItem = menu.findItem(R.id.action_search);
	        final SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
	        searchView.setQueryHint(getResources().getString(R.string.hint_type_something));
	        searchView.setOnQueryTextListener(this);
	}

	@Override
	public boolean onQueryTextChange(String newText) {
		 // Reloads only on a real change; for example, typing "ab" after "a" restarts the loader,
		 // while a repeated "ab" does nothing. Null or empty text is stored as "".
		 if (!mSearchText.equals(newText)) {
		        	setListShown(false);
	            mSearchText = TextUtils.isEmpty(newText) ? "" : newText;
	            getLoaderManager().restartLoader(LOADER_ID, null, this);
	        }
		 return true;
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		// Submit is consumed without further action, since filtering already happens on each
		// change.
		return true;
	}
}
