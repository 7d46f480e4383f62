package com.lorrevik.tsource.loader;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import com.lorrevik.tsource.Constants;
import com.lorrevik.tsource.XMLParser;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Loads the items of one RFX on a background thread. The result is null when no XML came back.
 * Otherwise it is a list, which is empty when the response has no <item> elements.
 */
public class ItemListLoader extends AsyncTaskLoader<List<Item>> {
	
	private List<Item> mItems;
	private String mRfxId;
	private String mUId;
	
	private static final String KEY_ITEM = "item";
    private static final String KEY_ID = "id";
    private static final String KEY_INAME = "name";
    private static final String KEY_QUANTITY = "quantity";
    private static final String KEY_UNIT = "unit";
    private static final String KEY_DESC = "description";
    private static final String KEY_MANDATORY = "mandatory";
    private static final String KEY_BIDVIS = "bidvisibility";
    private static final String KEY_CURRENCY = "currency";
    private static final String KEY_PMIN = "pricemin";
    private static final String KEY_PMAX = "pricemax";
    private static final String KEY_PREF = "priceref";
    private static final String KEY_PRSV = "pricersv";
    private static final String KEY_BIDTYPE = "bidtype";
    private static final String KEY_BIDDECPOL = "biddecpolicy";
	
	public ItemListLoader(Context context, String rfxId, String uid){
		super(context);
		mRfxId=rfxId;
		mUId=uid;		
	}
	
    @Override
    public List<Item> loadInBackground() {
	System.out.println("ItemListLoader.loadInBackground");
		// The "R-" display prefix added by RFX.getRFXId is stripped so the request carries the
		// bare id, e.g. "R-42" becomes "42". String.replace removes every "R-", not only a leading
		// one.
		String sURL=Constants.AppURL + "itemlist.aspx?id=" + mRfxId.replace("R-","") + "&uid=" + mUId;
		
		// Creating Instance of XMLParser
			XMLParser parser = new XMLParser(getContext());
			String xml = parser.getXmlFromUrl(sURL); // getting XML

			// Stays null when the download returns no XML. Callers then see null rather than an
			// empty list.
			List<Item> items = null;
			
			if (xml != null){
				Document doc = parser.getDomElement(xml);
				// getElementsByTagName searches the whole tree, so <item> elements at any depth
				// are collected.
				NodeList nl = doc.getElementsByTagName(KEY_ITEM);
				
				items = new ArrayList<Item>();
				// loop through each <item>
				for (int i = 0; i < nl.getLength(); i++) {
					Element e = (Element) nl.item(i);
					// Every argument is a String, so a swapped position still compiles. The order
					// must follow the Item constructor's parameter list.
					Item child = new Item(getContext(), parser.getValue(e, KEY_ID), parser.getValue(e, KEY_INAME), parser.getValue(e, KEY_QUANTITY),
							parser.getValue(e, KEY_UNIT),parser.getValue(e, KEY_DESC),parser.getValue(e, KEY_MANDATORY),
							parser.getValue(e, KEY_BIDVIS),parser.getValue(e, KEY_CURRENCY),
							parser.getValue(e, KEY_PMIN),parser.getValue(e, KEY_PMAX),
							parser.getValue(e, KEY_PREF),parser.getValue(e, KEY_BIDTYPE),parser.getValue(e, KEY_BIDDECPOL));
					items.add(child);
					
				}
			}
				
		return items;
    }

     /**
     * Called when there is new data to deliver to the client. The
     * super class will take care of delivering it; the implementation
     * here just adds a little more logic.
     */
 	@Override public void deliverResult(List<Item> listOfData) {
        if (isReset()) {
            // An async query came in while the loader is stopped.  We
            // don't need the result.
            if (listOfData != null) {
                onReleaseResources(listOfData);
            }
        }
        List<Item> oldData = mItems;
        // Cached so onStartLoading can deliver it again without a new request.
        mItems = listOfData;

        if (isStarted()) { //Loader == started
            // If the Loader is currently started, we can immediately
            // deliver its results.
            super.deliverResult(listOfData);
        }

        // At this point we can release the resources associated with
        // 'oldData' if needed; now that the new result is delivered we
        // know that it is no longer in use.
        if (oldData != null && oldData != listOfData) {
            onReleaseResources(oldData);
        }
    }

    /**
     * Handles a request to start the Loader.
     */
    @Override protected void onStartLoading() {
        // A cached result is handed over at once when the loader restarts, for example after a
        // configuration change.
        if (mItems != null) {
            // If we currently have a result available, deliver it
            // immediately.
            deliverResult(mItems);
        }

        // A null cache, including one left by a load that returned null, always starts a new
        // request.
        if (takeContentChanged() || mItems == null) {
            // If the data has changed since the last time it was loaded
            // or is not currently available, start a load.
            forceLoad();
        }
    }

    /**
     * Handles a request to stop the Loader.
     */
    @Override protected void onStopLoading() {
        // Attempt to cancel the current load task if possible.
        cancelLoad();
    }

    /**
     * Handles a request to cancel a load.
     */
    @Override public void onCanceled(List<Item> listOfData) {
        super.onCanceled(listOfData);

        // At this point we can release the resources associated with 'data'
        // if needed.
        onReleaseResources(listOfData);
    }

    /**
     * Handles a request to completely reset the Loader.
     */
    @Override protected void onReset() {
        super.onReset();

        // Ensure the loader is stopped
        onStopLoading();

        // At this point we can release the resources associated with 'data'
        // if needed.
        if (mItems != null) {
            onReleaseResources(mItems);
            // Clearing the cache makes the next start load from the server again.
            mItems = null;
        }
    }

    /**
     * Helper function to take care of releasing resources associated
     * with an actively loaded data set.
     */
    protected void onReleaseResources(List<Item> listOfData) {
        // For a simple List<> there is nothing to do.  For something
        // like a Cursor, we would close it here.
    }
}
