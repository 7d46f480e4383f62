/*
 * Shows the items of one RFX in an expandable list, which an ItemListLoader fetches in the
 * background for the RFX id and user id passed to newInstance. onCreate reads the ids back from
 * the arguments. onActivityCreated wires the list to its adapter and starts the loader. Each
 * finished load feeds the adapter and writes the item count onto the third action-bar tab. The
 * host can call restartLoader to reload with the same ids.
 */
package com.lorrevik.tsource;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import com.lorrevik.tsource.adapter.ItemExpListAdapter;
import com.lorrevik.tsource.loader.Item;
import com.lorrevik.tsource.loader.ItemListLoader;

import java.util.List;

public class RFXItemFragment extends Fragment implements LoaderManager.LoaderCallbacks<List<Item>>{

    private static final int ITEM_LOADER_ID = 2;
    private static final String RFX_ID = "rfxid";
    private static final String UID = "uid";
    private ExpandableListView mExpandableList;
    private String mRfxId;
    private String mUId;

    private ItemExpListAdapter mAdapter;
    /**
     * Both ids go into the argument bundle, which the platform keeps when it recreates the
     * fragment, so onCreate can read them back; a fragment built any other way has null arguments
     * and fails in onCreate.
     */
    public static final RFXItemFragment newInstance(String rfx_id, String uid) {
        RFXItemFragment f = new RFXItemFragment();
        Bundle bundle = new Bundle(2);
        bundle.putString(RFX_ID, rfx_id);
        bundle.putString(UID, uid);
        f.setArguments(bundle);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        this.mRfxId = getArguments().getString(RFX_ID);
        this.mUId = getArguments().getString(UID);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState){
        super.onActivityCreated(savedInstanceState);
        System.out.println("ItemListFragment.onActivityCreated");
        // The list is looked up through the activity rather than through the inflated root, which
        // works because onCreateView has already run and its view is attached by now.
        mExpandableList = (ExpandableListView) getActivity().findViewById(R.id.lvExp);
        mAdapter = new ItemExpListAdapter(getActivity());
        mExpandableList.setAdapter(mAdapter);
        // After recreation this reconnects to a running loader with this id instead of starting a
        // new query.
        getLoaderManager().initLoader(ITEM_LOADER_ID, null, this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.rfx_info_items, container, false);

        return rootView;
    }

    @Override
    public Loader<List<Item>> onCreateLoader(int id, Bundle args) {
        System.out.println("ItemListFragment.onCreateLoader");
        return new ItemListLoader(getActivity(), mRfxId, mUId);
    }

    @Override
    public void onLoadFinished(Loader<List<Item>> loader, List<Item> data) {
        mAdapter.setData(data);
        // A null result leaves the tab label as it was; three items make tab index 2 read as the
        // items label followed by " (3)".
        if(data != null){
            ((ActionBarActivity) getActivity()).getSupportActionBar().getTabAt(2).setText(
                    getResources().getString(R.string.tab_items) + " (" + data.size() + ")");
        }
        System.out.println("ItemListFragment.onLoadFinished");
    }

    @Override
    public void onLoaderReset(Loader<List<Item>> loader) {
        mAdapter.setData(null);
    }

    /**
     * The loader manager drops the current loader and calls onCreateLoader again, which builds a
     * new loader from the same stored ids.
     */
    public void restartLoader(){
        getLoaderManager().restartLoader(ITEM_LOADER_ID, null, this);
    }
}
