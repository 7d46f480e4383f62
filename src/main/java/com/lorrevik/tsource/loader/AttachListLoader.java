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
 * Loads the attachment list of one request for one organisation unit from the server's XML, and
 * keeps the last delivered list in mAttachs so it can be handed back on restart.
 */
public class AttachListLoader extends AsyncTaskLoader<List<Attachment>> {
	private static final String KEY_ATTACHS = "attach";
	private static final String KEY_NAME = "aname";
	private static final String KEY_VERSION = "aversion";
	private static final String KEY_SIZE = "asize";
	private static final String KEY_DESC = "adesc";
	private static final String KEY_URL = "url";
	private static final String KEY_DROPBOX = "dropbox";
	
	private String mRfxId;
	private String mOuId;
	private List<Attachment> mAttachs;

	public AttachListLoader(Context context, String rfxId, String ouId) {
		super(context);
		mRfxId = rfxId;
		mOuId = ouId;
	}
	
	@Override
	public List<Attachment> loadInBackground() {
		List<Attachment> attachs = null;
		System.out.println("AttachListLoader.loadInBackground");
		//construct the URL to get attach list from server
		String url = Constants.AppURL + "attachlist.aspx";
		// replace removes every "R-" in the id, so "R-1234" is sent as "1234"; a null id throws
		// here.
		url = url + "?id=" + mRfxId.replace("R-", "");
		url = url + "&ouid=" + mOuId;
		//query for the attach list
		XMLParser parser = new XMLParser(getContext());
		String xml = parser.getXmlFromUrl(url);
		// When no XML comes back the result is null rather than an empty list, and because
		// mAttachs then stays null, the next start loads again.
		if (xml!=null) {
			Document doc = parser.getDomElement(xml);
			// Every attach element at any depth in the document becomes one Attachment, in
			// document order.
			NodeList nl = doc.getElementsByTagName(KEY_ATTACHS);
			attachs = new ArrayList<Attachment>();
			for (int i=0; i<nl.getLength(); i++) {			
				Element e = (Element) nl.item(i);
				Attachment attach = new Attachment(parser.getValue(e, KEY_NAME),
						parser.getValue(e, KEY_VERSION), parser.getValue(e, KEY_SIZE),
						parser.getValue(e, KEY_DESC) , parser.getValue(e, KEY_URL),
						parser.getValue(e, KEY_DROPBOX));
				attachs.add(attach);
			}
		}
		return attachs;
	}
	
    @Override
    public void deliverResult(List<Attachment> listOfData) {
        if (isReset()) {
            // A query came in while the loader is stopped.  We don't need the result.
            if (listOfData != null) {
                onReleaseResources(listOfData);
            }
        }
        List<Attachment> oldAttachs = mAttachs;
        // The list is cached before the started check, so a later onStartLoading can hand it back
        // without a new load.
        mAttachs = listOfData;

        if (isStarted()) {
            // If the Loader is in a started state, deliver the results to the
            // client. The superclass method does this for us.
            super.deliverResult(listOfData);
        }

        // Invalidate the old data as we don't need it any more.
        if (oldAttachs != null && oldAttachs != listOfData) {
            onReleaseResources(oldAttachs);
        }
    }
    @Override
    protected void onStartLoading() {
        if (mAttachs != null) {
            // Deliver any previously loaded data immediately.
            deliverResult(mAttachs);
        }

        // Cached data has already been delivered above; a fresh load runs only when content
        // changed or nothing is cached.
        if (takeContentChanged() || mAttachs == null ) {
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
    public void onCanceled(List<Attachment> listOfData) {
        super.onCanceled(listOfData);
        // onReleaseResources does nothing in this class, so a null list passed here has no effect.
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

        // At this point we can release the resources associated with 'mAttachs'
        // if needed.
        if (mAttachs != null) {
            onReleaseResources(mAttachs);
            // With the cache cleared, the next onStartLoading always starts a new load.
            mAttachs = null;
        }
    }
    /**
     * Helper function to take care of releasing resources associated
     * with an actively loaded data set.
     */
    protected void onReleaseResources(List<Attachment> listOfData) {
        // For a simple List<> there is nothing to do.  For something
        // like a Cursor, we would close it here.
    }	
}
