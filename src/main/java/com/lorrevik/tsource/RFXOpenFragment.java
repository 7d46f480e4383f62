package com.lorrevik.tsource;

import android.app.ProgressDialog;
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

/**
 * Lists the live RFXs for the user, filtered by the action bar search text, and shows their count
 * on the first tab (index 0).
 */
public class RFXOpenFragment extends ListFragment
        implements SearchView.OnQueryTextListener, LoaderManager.LoaderCallbacks<List<RFX>> {

    // This is the Adapter being used to display the RFX info...
    private RFXArrayAdapter mAdapter;

    /**
     * Never null: it starts as "" and onQueryTextChange maps an empty or null query to "", so the
     * equals call there cannot throw.
     */
    private String mSearchText = "";

    private static final boolean DEBUG = true;
    private static final int LOADER_ID = 1;
    private static final String TAG = "RFXOpenFragment";
    private static final String IS_BUYER = "isbuyer";
    private static final String UID = "uid";

    private Boolean mIsBuyer;
    private String mUId;

    private List<RFX> rfxdata;
    private ProgressDialog mProgressDialog;
    private Dialog mDialog;

    public static final RFXOpenFragment newInstance(String uid, Boolean isbuyer) {
        RFXOpenFragment f = new RFXOpenFragment();
        Bundle bundle = new Bundle(2);
        bundle.putString(UID, uid);
        bundle.putBoolean(IS_BUYER, isbuyer);
        f.setArguments(bundle);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        this.mUId = getArguments().getString(UID);
        this.mIsBuyer = getArguments().getBoolean(IS_BUYER);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState){
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);
        // Create an empty adapter we will use to display the loaded data.
        mAdapter = new RFXArrayAdapter(getActivity(), R.layout.tab_open_rfx, mIsBuyer);
        setEmptyText(getResources().getString(R.string.no_rfx)); // Set empty list text
        setListAdapter(mAdapter); // Get a reference to the ListView, and attach this adapter to it.

        // Start out with a progress indicator.
        setListShown(false);

        // Prepare the loader. Either re-connect with an existing one, or start a new one.
        if (DEBUG) {Log.i(TAG, "+++ Calling initLoader()! +++");}
        // This branch only logs. initLoader below either reuses or creates the loader on its own.
        if (getLoaderManager().getLoader(LOADER_ID) == null) {
            if (DEBUG) {Log.i(TAG, "+++ Initializing the new Loader... +++");}
        } else {
            if (DEBUG) {Log.i(TAG, "+++ Reconnecting with existing Loader (id '" + LOADER_ID + "')... +++");}
        }
        getLoaderManager().initLoader(LOADER_ID, null, this);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id){
        ((RFXActivity)getActivity()).RenderInfo(getActivity(), position, rfxdata);
    }

    @Override
    public Loader<List<RFX>> onCreateLoader(int id, Bundle args) {
        if (DEBUG) {Log.i(TAG, "+++ onCreateLoader() called! +++");}
        // The filter is read only when the loader is created, so a new search text takes effect
        // only through restartLoader.
        return new RFXListLoader(getActivity(), this.mUId, mSearchText, RFXListLoader.TAB_RFX.LIVE);
    }

    @Override
    public void onLoadFinished(Loader<List<RFX>> loader, List<RFX> data) {
        if (DEBUG) {Log.i(TAG, "+++ onLoadFinished() called! +++");}
        // Set the new data in the adapter.
        mAdapter.setRFXData(data);

        // Set tab count number
        ((ActionBarActivity) getActivity()).getSupportActionBar().getTabAt(0).setText(
                getResources().getString(R.string.rfx_live) + " (" + getListView().getCount() + ")");
        // RenderInfo receives this list together with the clicked position, so it must be the same
        // list the adapter was given.
        rfxdata = data;
        // The list should now be shown.
        if (isResumed()) {
            // The list is shown with animation only once the fragment is resumed. Before that it
            // appears without animation.
            setListShown(true);
        } else {
            setListShownNoAnimation(true);
        }

        // A progress dialog exists only after restartLoader. The first load and search restarts
        // use the list's own progress indicator.
        if(mProgressDialog != null) mProgressDialog.dismiss();
        // The error message is requested only when the loader returned null.
        Utils.showErrorMessage(getActivity(), data == null);

    }

    @Override
    public void onLoaderReset(Loader<List<RFX>> loader) {
        if (DEBUG) {Log.i(TAG, "+++ onLoadReset() called! +++");}
        // Clear the data in the adapter.
        mAdapter.setRFXData(null);
        if(mProgressDialog != null) mProgressDialog.dismiss();
    }

    /**
     * The search filter is cleared first so the new loader queries unfiltered. The dialog is
     * dismissed in onLoadFinished or onLoaderReset.
     */
    public void restartLoader(){
        this.mSearchText = "";
        mProgressDialog = new Dialog().CreateProgress(getActivity());
        getLoaderManager().restartLoader(LOADER_ID, null, this);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Find the MenuItem of the SearchView
        MenuItem searchItem = menu.findItem(R.id.action_search);
        SearchView sView = (SearchView) MenuItemCompat.getActionView(searchItem); // support library
        sView.setQueryHint(getResources().getString(R.string.hint_type_something));
        sView.setOnQueryTextListener(this);
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Called when the action bar search text has changed.  Update
        // the search filter, and restart the loader to do a new query
        // with this filter.
        if (!mSearchText.equals(newText)) {
            // Hides the list behind the progress indicator until onLoadFinished shows it again.
            setListShown(false);
            mSearchText = TextUtils.isEmpty(newText) ? "" : newText;
            getLoaderManager().restartLoader(LOADER_ID, null, this);
        }
        // Returning true marks the text change as handled.
        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Don't care about this.
        return true;
    }
}
