/*
 * Lists the total-price bids for one RFX in an expandable list, the second tab of the bid view.
 * The RFX id and user id arrive in the arguments bundle from newInstance and are read back in
 * onCreate. onActivityCreated then binds the list to a ViewBidListAdapter in TOTAL mode and starts
 * a BidListLoader through the LoaderManager. Results reach the adapter in onLoadFinished, and a
 * refresh from the menu or from the activity restarts that loader.
 */
package com.lorrevik.tsource;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import com.lorrevik.tsource.adapter.ViewBidListAdapter;
import com.lorrevik.tsource.loader.Bid;
import com.lorrevik.tsource.loader.BidListLoader;

import java.util.List;

public class RFXViewTotalPriceFragment extends Fragment implements LoaderManager.LoaderCallbacks<List<Bid>> {

	private final static String RFX_ID = "rfxid";
    private final static String UID = "uid";
    private String mRfxId;
    private String mUId;
    
    private ViewBidListAdapter mAdapter;
    private ExpandableListView mExpandableList;
    
    /**
     * The ids go in the arguments Bundle so the framework can recreate the fragment with the same
     * values; onCreate reads them back.
     */
    public static final RFXViewTotalPriceFragment newInstance(String rfxId, String uId) {
    	RFXViewTotalPriceFragment f = new RFXViewTotalPriceFragment();
		Bundle bdl = new Bundle(2);
		bdl.putString(RFX_ID, rfxId);
		bdl.putString(UID, uId);
		f.setArguments(bdl);
		return f;
    }
    
    /**
     * Loader ids are scoped to this fragment's LoaderManager, so this id only needs to be unique
     * within the fragment.
     */
    private static final int VIEWBID_LOADER_ID = 0;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	mRfxId = getArguments().getString(RFX_ID);
    	mUId = getArguments().getString(UID);
	}
    
    @Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setHasOptionsMenu(true);
		
		// Found through the activity's view tree; by the time onActivityCreated runs, the
		// fragment's own view is already in place.
		mExpandableList = (ExpandableListView) getActivity().findViewById(R.id.lvExpTotal);
		
		// This is the Adapter being used to display the list's data
		mAdapter = new ViewBidListAdapter(getActivity(), ViewBidListAdapter.TAB_VIEW.TOTAL);
		mExpandableList.setAdapter(mAdapter);
		
		// Prepare the loader.  Either re-connect with an existing one,
        // or start a new one.
        getLoaderManager().initLoader(VIEWBID_LOADER_ID, null, this);	
	}
    
    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

	    View rootView = inflater.inflate(R.layout.view_total_bid, container, false);
	    
	    return rootView;
	}
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        
        switch (item.getItemId()) {
            case R.id.action_refresh:
                // Restarting drops the current load and starts a new one under the same id, so
                // onLoadFinished then receives fresh data.
                getLoaderManager().restartLoader(VIEWBID_LOADER_ID, null, this);
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }
    
    @Override
	public Loader<List<Bid>> onCreateLoader(int id, Bundle args) {
		// args is not used; the ids come from the fields set in onCreate.
		return new BidListLoader(getActivity(), mRfxId, mUId);
	}

	@Override
	public void onLoadFinished(Loader<List<Bid>> loader, List<Bid> dataList) {
		mAdapter.setData(dataList);
		
		// Expands groups from index 1 upward, and group 0 is not expanded here; with three groups,
		// for example, groups 1 and 2 open.
		for (int i = 1; i < mAdapter.getGroupCount(); i++)
        	mExpandableList.expandGroup(i);
	}


	@Override
	public void onLoaderReset(Loader<List<Bid>> loader) {
		// This is called when the data provided to onLoadFinished()
      	// above is no longer valid.  We need to make sure we are no
      	// longer using it.
      	mAdapter.setData(null);
	}
	
	/**
	 * Called by the activity's refresh, and does the same restart as the menu action.
	 */
	public void restartLoader() {
		getLoaderManager().restartLoader(VIEWBID_LOADER_ID, null, this);
	}
}
