package com.lorrevik.tsource.loader;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import com.lorrevik.tsource.Constants;
import com.lorrevik.tsource.XMLParser;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * A custom Loader that loads the details of a single RFX.
 */
public class RFXInfoLoader extends AsyncTaskLoader<RFX> {
	
	private String mRfxId;
	private String mUId;
	private RFX mRfx;

    //KEYS 
	
	private static final String KEY_RFX = "rfx"; // parent node
    private static final String KEY_NAME = "name";
    private static final String KEY_OUID = "ouid";
    private static final String KEY_OUNAME = "ouname";
    private static final String KEY_STATUSID = "statusid";
    private static final String KEY_TEMPLATE = "template";
    private static final String KEY_TOPEN = "timeopen";
    private static final String KEY_TCLOSE = "timeclose";
    private static final String KEY_CURRENCY = "currency";
    private static final String KEY_DESC = "desc";
    private static final String KEY_BUYER = "buyer";
    private static final String KEY_BEMAIL = "bemail";
    private static final String KEY_BPHONE= "bphone";
    private static final String KEY_BJOBTITLE = "bjobtitle";
    private static final String KEY_INITOPEN= "initialopen";
    private static final String KEY_INITCLOSE = "initialclose";
    private static final String KEY_BLINDSEAL = "blindrfx";
    private static final String KEY_ALLOWBID = "allowbid";
    private static final String KEY_DENIED = "allowbiddenied";
	
	public RFXInfoLoader(Context context, String rfxId, String uid ){
		super(context);
		mRfxId=rfxId;
		mUId=uid;
	}
	
    @Override
    public RFX loadInBackground() {
	System.out.println("RFXInfoLoader.loadInBackground");

		// The bare id is sent, e.g. "R-42" becomes "42". The same stripped id is passed to RFX
		// below.
		String sURL=Constants.AppURL + "rfxinfo.aspx?id=" + mRfxId.replace("R-","") + "&uid=" + mUId;
		
		// Creating Instance of XMLParser
			XMLParser parser = new XMLParser(getContext());
			String xml = parser.getXmlFromUrl(sURL); // getting XML

			// Stays null when the download returns no XML. onStartLoading then requests again on
			// every start.
			RFX rfx = null;
			if (xml != null){
				Document doc = parser.getDomElement(xml);
				NodeList nl = doc.getElementsByTagName(KEY_RFX);
				
				// only the first <rfx> node is read
				Element e = (Element) nl.item(0);
				// The id comes from this loader, not from the response, so getRFXId returns the
				// requested id. Arguments follow the full RFX constructor: initialopen and
				// initialclose come before timeopen and timeclose.
				rfx = new RFX(getContext(), mRfxId.replace("R-",""), parser.getValue(e, KEY_NAME), parser.getValue(e, KEY_OUNAME), 
							parser.getValue(e,KEY_DESC),parser.getValue(e, KEY_BUYER),parser.getValue(e, KEY_BEMAIL),parser.getValue(e, KEY_BPHONE),
							parser.getValue(e, KEY_BJOBTITLE), parser.getValue(e, KEY_STATUSID),
							parser.getValue(e, KEY_TEMPLATE), parser.getValue(e, KEY_INITOPEN), parser.getValue(e, KEY_INITCLOSE),
							parser.getValue(e, KEY_TOPEN), parser.getValue(e, KEY_TCLOSE),parser.getValue(e, KEY_CURRENCY), 
							parser.getValue(e, KEY_OUID), parser.getValue(e, KEY_BLINDSEAL), parser.getValue(e, KEY_ALLOWBID), parser.getValue(e, KEY_DENIED));
				}
				
		return rfx;
    }

     /**
     * Called when there is new data to deliver to the client. The
     * super class will take care of delivering it; the implementation
     * here just adds a little more logic.
     */
 	@Override public void deliverResult(RFX rfx) {
        if (isReset()) {
            // An async query came in while the loader is stopped.  We
            // don't need the result.
            if (rfx != null) {
                onReleaseResources(rfx);
            }
        }
        RFX oldRFX = mRfx;
        // Cached so onStartLoading can deliver it again without a new request.
        mRfx = rfx;

        if (isStarted()) { //Loader == started
            // If the Loader is currently started, we can immediately
            // deliver its results.
            super.deliverResult(rfx);
        }

        // At this point we can release the resources associated with
        // 'oldRFX' if needed; now that the new result is delivered we
        // know that it is no longer in use.
        if (oldRFX != null && oldRFX != rfx) {
            onReleaseResources(oldRFX);
        }
    }

    /**
     * Handles a request to start the Loader.
     */
    @Override protected void onStartLoading() {
        // A cached RFX is handed over at once when the loader restarts.
        if (mRfx != null) {
            // If we currently have a result available, deliver it
            // immediately.
            deliverResult(mRfx);
        }

        // A null cache, including one left by a load that returned null, always starts a new
        // request.
        if (takeContentChanged() || mRfx == null) {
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
    @Override public void onCanceled(RFX rfx) {
        super.onCanceled(rfx);

        // At this point we can release the resources associated with 'rfx'
        // if needed.
        onReleaseResources(rfx);
    }

    /**
     * Handles a request to completely reset the Loader.
     */
    @Override protected void onReset() {
        super.onReset();

        // Ensure the loader is stopped
        onStopLoading();

        // At this point we can release the resources associated with 'rfx'
        // if needed.
        if (mRfx != null) {
            onReleaseResources(mRfx);
            // Clearing the cache makes the next start load from the server again.
            mRfx = null;
        }
    }

    /**
     * Helper function to take care of releasing resources associated
     * with an actively loaded data set.
     */
    protected void onReleaseResources(RFX rfx) {
        // For a plain RFX object there is nothing to do.  For something
        // like a Cursor, we would close it here.
    }
}
