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
 * Loads the organisations bidding on one request, each with its users; the result is null when no
 * XML arrives.
 */
public class BidderListLoader extends AsyncTaskLoader<List<Bidder>> {
	private static final String KEY_BIDDERS = "blist";
	private static final String KEY_OUNAME = "ouname";
	private static final String KEY_USERID = "uid";
	private static final String KEY_USERNAME = "uname";
	private static final String KEY_EMAIL = "uemail";
	private static final String KEY_PHONE = "uphone";
	private static final String KEY_CELLPHONE = "ucellphone";
	private static final String KEY_STATUS = "ustatus";
	private static final String KEY_READ = "uread";
	private static final String KEY_USERS = "ulist";
	private static final String KEY_ENABLED = "enabled";
	
	private String mRfxId;
	private String mUId;
	private List<Bidder> mBidders;

	public BidderListLoader(Context context, String rfxId, String uId) {
		super(context);
		mRfxId = rfxId;
		mUId = uId;
	}
	
	@Override
	public List<Bidder> loadInBackground() {
		List<Bidder> bidders = null;
		System.out.println("BidderListLoader.loadInBackground");
		//construct the URL to get bidder list from server
		String url = Constants.AppURL + "bidderlist.aspx";
		// replace strips every "R-", so "R-1234" is sent as "1234"; a null id throws here.
		url = url + "?id=" + mRfxId.replace("R-", "");
		url = url + "&uid=" + mUId;
		
		//query for the bidder list
		XMLParser parser = new XMLParser(getContext());
		String xml = parser.getXmlFromUrl(url);
		//check for result
		if (xml!=null) {
			Document doc = parser.getDomElement(xml);
			// Every blist element at any depth becomes one Bidder, in document order.
			NodeList nl = doc.getElementsByTagName(KEY_BIDDERS);
			bidders = new ArrayList<Bidder>();
			
			for (int i=0; i<nl.getLength(); i++) {			
				Element e = (Element) nl.item(i);
				String ouname = parser.getValue(e, KEY_OUNAME);
				// Enabled is kept as text; Bidder.getOuEnabled turns it into a Boolean when read.
				String ouenabled = parser.getValue(e, KEY_ENABLED);
				//get the sub-items
				ArrayList<BidderUser> bidderusers = new ArrayList<BidderUser>();
				// ulist is searched at any depth below this blist element, so users of a nested
				// blist are counted here as well.
				NodeList node = e.getElementsByTagName(KEY_USERS);
				for (int j=0; j<node.getLength(); j++) {			
					Element el = (Element) node.item(j);
					// Each user gets the loader's context, which BidderUser needs to look up its
					// status label.
					BidderUser bidderuser = new BidderUser(getContext(),
										parser.getValue(el, KEY_USERNAME), parser.getValue(el, KEY_USERID),
										parser.getValue(el, KEY_EMAIL), parser.getValue(el, KEY_PHONE),
										parser.getValue(el, KEY_CELLPHONE), parser.getValue(el, KEY_STATUS),
										parser.getValue(el, KEY_READ));
					bidderusers.add(bidderuser);
				}
				bidders.add(new Bidder(ouname, ouenabled, bidderusers));
			}
		}
		return bidders;
	}
	
    @Override
    public void deliverResult(List<Bidder> listOfData) {
        if (isReset()) {
            // A query came in while the loader is stopped.  We don't need the result.
            if (listOfData != null) {
                onReleaseResources(listOfData);
            }
        }
        List<Bidder> oldBidders = mBidders;
        // The list is cached before the started check, so onStartLoading can hand it back without
        // a new load.
        mBidders = listOfData;

        if (isStarted()) {
            // If the Loader is in a started state, deliver the results to the
            // client. The superclass method does this for us.
            super.deliverResult(listOfData);
        }

        // Invalidate the old data as we don't need it any more.
        if (oldBidders != null && oldBidders != listOfData) {
            onReleaseResources(oldBidders);
        }
    }
    @Override
    protected void onStartLoading() {
        if (mBidders != null) {
            // Deliver any previously loaded data immediately.
            deliverResult(mBidders);
        }

        // A fresh load runs only when content changed or nothing is cached.
        if (takeContentChanged() || mBidders == null ) {
            // If the data has changed since the last time it was loaded
            // or is not currently available, start a load.
            forceLoad();
        }
    }

    /**
     * Handles a request to stop the Loader.
     */
    @Override
    protected void onStopLoading() {
        // Attempt to cancel the current load task if possible.
        cancelLoad();
    }
    /**
     * Handles a request to cancel a load.
     */
    @Override
    public void onCanceled(List<Bidder> listOfData) {
        super.onCanceled(listOfData);
        onReleaseResources(listOfData);
    }

    /**
     * Handles a request to completely reset the Loader.
     */
    @Override
    protected void onReset() {
        super.onReset();

        // Ensure the loader is stopped
        onStopLoading();

        // At this point we can release the resources associated with 'mBidders'
        // if needed.
        if (mBidders != null) {
            onReleaseResources(mBidders);
            // With the cache cleared, the next onStartLoading always starts a new load.
            mBidders = null;
        }
    }
    /**
     * Helper function to take care of releasing resources associated
     * with an actively loaded data set.
     */
    protected void onReleaseResources(List<Bidder> listOfData) {
        // For a simple List<> there is nothing to do.  For something
        // like a Cursor, we would close it here.
    }	
	
	
	
	
	
}
