/*
 * Lists the bidders on one RFX through a BidderListLoader keyed by the RFX id and the user id. The
 * ids pass through the arguments bundle from newInstance to onCreate. The loader starts in
 * onActivityCreated, and onLoadFinished fills the adapter, puts the count on tab 1 and reveals the
 * list.
 */
package com.lorrevik.tsource;

import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.app.ActionBarActivity;

import com.lorrevik.tsource.adapter.BidderArrayAdapter;
import com.lorrevik.tsource.loader.Bidder;
import com.lorrevik.tsource.loader.BidderListLoader;

import java.util.List;

public class RFXBidderFragment extends
        ListFragment implements LoaderManager.LoaderCallbacks<List<Bidder>> {

	private static final String RFX_ID = "rfxid";
	private static final String UID = "uid";
	private static final int BIDDER_LOADER_ID = 1;

	private String mRfxId;
	private String mUId;

	private BidderArrayAdapter mAdapter;
	/**
	 * The arguments bundle keeps both ids when the fragment is recreated.
	 */
	public static final RFXBidderFragment newInstance(String rfxId, String uid) {
		RFXBidderFragment f = new RFXBidderFragment();
		Bundle bundle = new Bundle(2);
		bundle.putString(RFX_ID, rfxId);
		bundle.putString(UID, uid);
		f.setArguments(bundle);
		return f;
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mRfxId = getArguments().getString(RFX_ID);
		mUId = getArguments().getString(UID);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		System.out.println("BidderListFragment.onActivityCreated");
		setEmptyText(getResources().getString(R.string.no_bidder));
	
		mAdapter = new BidderArrayAdapter(getActivity());
		setListAdapter(mAdapter);
		setListShown(false);
		// Reconnects to a surviving loader after recreation instead of querying again.
		getLoaderManager()
				.initLoader(BIDDER_LOADER_ID, null, this);
	}

	
	@Override
	public Loader<List<Bidder>> onCreateLoader(int id, Bundle args) {
		System.out.println("BidderListFragment.onCreateLoader");
		return new BidderListLoader(getActivity(), mRfxId, mUId);

	}

	@Override
	public void onLoadFinished(
			Loader<List<Bidder>> loader, List<Bidder> data) {
		// The tab 1 label count comes from the list view after setData, so it reflects the new
		// data.
		mAdapter.setData(data);
		((ActionBarActivity)getActivity()).getSupportActionBar().getTabAt(1).setText(getResources().getString(R.string.tab_bidders) + " (" + getListView().getCount() + ")");
			
		System.out.println("BidderListFragment.onLoadFinished");
		if (isResumed()) {
			setListShown(true);
		} else {
			setListShownNoAnimation(true);
		}

	}

	@Override
	public void onLoaderReset(Loader<List<Bidder>> loader) {
		// Removes the loader's list from the adapter.
		mAdapter.setData(null);
	}

	/**
	 * Lets RFXInfoActivity.refresh force a reload.
	 */
	public void restartLoader() {
		getLoaderManager().restartLoader(BIDDER_LOADER_ID, null, this);
	}

}
