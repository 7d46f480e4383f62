package com.lorrevik.tsource.loader;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import com.lorrevik.tsource.Constants;
import com.lorrevik.tsource.R;
import com.lorrevik.tsource.XMLParser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The result always starts with the all-items summary entry, followed by one entry per item
 * element; it is null when no XML arrives.
 */
public class BidListLoader extends AsyncTaskLoader<List<Bid>> {
	private static final String KEY_ALLITEM = "allitem";
	private static final String KEY_ITEM = "item";
	private static final String KEY_PRICE = "price";
	private static final String KEY_ID = "id";
	private static final String KEY_INAME = "name";
	private static final String KEY_QUANTITY = "quantity";
	private static final String KEY_UNIT = "unit";
	private static final String KEY_RANK = "rank";
	private static final String KEY_BIDDERS = "blist";
	private static final String KEY_OUNAME = "ouname";
	private static final String KEY_TOTALPRICE = "totalprice";
	private static final String KEY_SAVINGS = "savings";
	private static final String KEY_BEST_SAVINGS = "bestbidsavings";
	private static final String KEY_BEST_TOTAL_SAVINGS = "bestbidtotalsavings";
	private static final String KEY_TOTAL_BEST_SAVINGS = "totalbestsaving";
	private static final String KEY_OU_RANK = "ourank";
	private static final String KEY_OU_PRICE = "ouprice";
	
	
	private String mRfxId;
	private String mUId;
	private List<Bid> mBids;

	public BidListLoader(Context context, String rfxId, String uId) {
		super(context);
		mBids = null;
		mRfxId = rfxId;
		mUId = uId;
	}
	
	@Override
	public List<Bid> loadInBackground() {
		List<Bid> bids = null;
		System.out.println("BidListLoader.loadInBackground");
		//construct the URL to get bid list from server
		String url = Constants.AppURL + "viewbid.aspx";
		// replace strips every "R-", so "R-1234" is sent as "1234"; a null id throws here.
		url = url + "?id=" + mRfxId.replace("R-", "");
		url = url + "&uid=" + mUId;
		
		//query for the bid list
		XMLParser parser = new XMLParser(getContext());
		String xml = parser.getXmlFromUrl(url);
		//check for result
		if (xml!=null) {
			Document doc = parser.getDomElement(xml);
			bids = new ArrayList<Bid>();
			
			// Only the first allitem element is read; if there is none, eall is null and the reads
			// below fail.
			Element eall = (Element) doc.getElementsByTagName(KEY_ALLITEM).item(0);
			// The summary takes its title from a string resource, has empty quantity and unit, and
			// total best savings fills both savings fields.
			Item parentall= new Item(parser.getValue(eall, KEY_ID),
					    	getContext().getResources().getString(R.string.total_all_items), "",
					    	"", parser.getValue(eall, KEY_TOTAL_BEST_SAVINGS),
					    	parser.getValue(eall, KEY_TOTAL_BEST_SAVINGS));
			//get the best bidders for the all item
			ArrayList<Bidder> allbidders = new ArrayList<Bidder>();
			NodeList n = eall.getElementsByTagName(KEY_BIDDERS);
			for (int j=0; j<n.getLength(); j++) {			
				Element el = (Element) n.item(j);
				// For summary bidders the organisation price fills both price and total price, and
				// savings is left empty.
				Bidder bidder = new Bidder(parser.getValue(el, KEY_OUNAME),
					   parser.getValue(el, KEY_OU_PRICE), parser.getValue(el, KEY_OU_PRICE),
					   "", parser.getValue(el, KEY_OU_RANK));
				allbidders.add(bidder);
			}
			
			// Use anonymous class for comparator in sorting 
			Collections.sort(allbidders, new Comparator<Bidder>() {
			    public int compare(Bidder o1, Bidder o2) {
			    	//an empty rank is left in place
			    	if (!o1.getRank().isEmpty() && !o2.getRank().isEmpty()) return Integer.valueOf(o1.getRank()).compareTo(Integer.valueOf(o2.getRank()));
			    	else return 0;
			    }
			});		
			
			bids.add(new Bid(parentall, allbidders));
			//actual bid
			NodeList nl = doc.getElementsByTagName(KEY_ITEM);
			for (int i=0; i<nl.getLength(); i++) {			
				Element e = (Element) nl.item(i);
				Item parent= new Item(parser.getValue(e, KEY_ID),
						    			parser.getValue(e, KEY_INAME),
						    			parser.getValue(e, KEY_QUANTITY), parser.getValue(e, KEY_UNIT),
						    			parser.getValue(e, KEY_BEST_SAVINGS), parser.getValue(e, KEY_BEST_TOTAL_SAVINGS));
				//get the bidders
				ArrayList<Bidder> bidders = new ArrayList<Bidder>();
				// blist elements are searched at any depth below this item.
				NodeList node = e.getElementsByTagName(KEY_BIDDERS);
				for (int j=0; j<node.getLength(); j++) {			
					Element el = (Element) node.item(j);
					Bidder bidder = new Bidder(parser.getValue(el, KEY_OUNAME),
										   parser.getValue(el, KEY_PRICE), parser.getValue(el, KEY_TOTALPRICE),
										   parser.getValue(el, KEY_SAVINGS), parser.getValue(el, KEY_RANK));
					bidders.add(bidder);
				}
				// Use anonymous class for comparator in sorting 
				Collections.sort(bidders, new Comparator<Bidder>() {
				    // Same ordering rule as for the summary bidders.
				    public int compare(Bidder o1, Bidder o2) {
				    	//an empty rank is left in place
				    	if (!o1.getRank().isEmpty() && !o2.getRank().isEmpty()) return Integer.valueOf(o1.getRank()).compareTo(Integer.valueOf(o2.getRank()));
				    	else return 0;				    	
				    }
				});				
				bids.add(new Bid(parent, bidders));
			}
		}
		return bids;
	}
    @Override
    public void deliverResult(List<Bid> listOfData) {
        if (isReset()) {
            // A query came in while the loader is stopped.  We don't need the result.
            if (listOfData != null) {
                onReleaseResources(listOfData);
            }
        }
        List<Bid> oldItems = mBids;
        // The list is cached before the started check, so onStartLoading can hand it back without
        // a new load.
        mBids = listOfData;

        if (isStarted()) {
            // If the Loader is in a started state, deliver the results to the
            // client. The superclass method does this for us.
            super.deliverResult(listOfData);
        }

        // Invalidate the old data as we don't need it any more.
        if (oldItems != null && oldItems != listOfData) {
            onReleaseResources(oldItems);
        }
    }
    @Override
    protected void onStartLoading() {
        if (mBids != null) {
            // Deliver any previously loaded data immediately.
            deliverResult(mBids);
        }

        // A fresh load runs only when content changed or nothing is cached.
        if (takeContentChanged() || mBids == null ) {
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
    public void onCanceled(List<Bid> items) {
        super.onCanceled(items);

        // At this point we can release the resources associated with the
        // canceled data if needed.
        onReleaseResources(items);
    }
    /**
     * Handles a request to completely reset the Loader.
     */
    @Override
    protected void onReset() {
        super.onReset();

        // Ensure the loader is stopped
        onStopLoading();

        // At this point we can release the resources associated with 'mBids'
        // if needed.
        if (mBids != null) {
            onReleaseResources(mBids);
            // With the cache cleared, the next onStartLoading always starts a new load.
            mBids = null;
        }
    }
    /**
     * Helper function to take care of releasing resources associated
     * with an actively loaded data set.
     */
    protected void onReleaseResources(List<Bid> items) {
        // For a simple List<> there is nothing to do.  For something
        // like a Cursor, we would close it here.
    }	
	
}
