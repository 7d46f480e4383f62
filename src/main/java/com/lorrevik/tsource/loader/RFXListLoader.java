package com.lorrevik.tsource.loader;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import com.crashlytics.android.Crashlytics;
import com.lorrevik.tsource.Constants;
import com.lorrevik.tsource.XMLParser;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Loads the RFX list for a user, a search text and a tab. The list is ordered by close time,
 * latest first on the CLOSED tab and earliest first otherwise. The result is null when no XML came
 * back.
 */
public class RFXListLoader extends AsyncTaskLoader<List<RFX>> {
	
	// All static variables
		private static final String KEY_RFX = "rfx"; // parent node
	    private static final String KEY_ID = "id";
	    private static final String KEY_NAME = "name";
	    private static final String KEY_OUID = "ouid";
	    private static final String KEY_TEMPLATE = "template";
	    private static final String KEY_STATUS = "status";
	    private static final String KEY_STATUSID = "statusid";
	    private static final String KEY_CLOSE = "closetime";
	    private static final String KEY_ALLOWBID = "allowbid";
	    private static final String KEY_DENIED = "allowbiddenied";
	    private static final String KEY_ACCESS_DENIED = "accessdenied";
	    
	 // All tabs for list of RFX
		public static enum TAB_RFX {
		        PUBLISHED,
		        LIVE,
		        CLOSED
		}
		
		private List<RFX> mRFXs;
		private String mUId;
		private String mSearchText;
		private TAB_RFX mTab;
		
		public RFXListLoader(Context context, String uid, String searchText, TAB_RFX tab){
			super(context); 
			mUId=uid;
			mSearchText=searchText;
			mTab=tab;
		}
		
	    @Override
	    public List<RFX> loadInBackground() {
		System.out.println("RFXListLoader.loadInBackground");
			String sURL=Constants.AppURL + "rfxlist.aspx";
			List<NameValuePair> params = new ArrayList<NameValuePair>();  
	  		params.add(new BasicNameValuePair("uid",mUId));  
	  		params.add(new BasicNameValuePair("search",mSearchText));  
	  		// mTab must not be null, since toString is called on it here.
	  		params.add(new BasicNameValuePair("tab", mTab.toString()));  
			
			// Creating Instance of XMLParser
				XMLParser parser = new XMLParser(getContext());
				String xml = parser.getXmlFromUrl(sURL,params); // getting XML
	
				List<RFX> rfxs = null;
				
				if (xml != null){
					Document doc = parser.getDomElement(xml);
					NodeList nl = doc.getElementsByTagName(KEY_RFX);
					
					rfxs = new ArrayList<RFX>();
					// looping through all rfx nodes <rfx>
					for (int i = 0; i < nl.getLength(); i++) {
						Element e = (Element) nl.item(i);
						
						RFX rfx = new RFX(getContext(), parser.getValue(e, KEY_ID), parser.getValue(e, KEY_NAME), parser.getValue(e, KEY_STATUS),
										parser.getValue(e, KEY_STATUSID), parser.getValue(e, KEY_TEMPLATE), parser.getValue(e, KEY_CLOSE), parser.getValue(e, KEY_OUID),
										parser.getValue(e, KEY_ALLOWBID), parser.getValue(e, KEY_DENIED), parser.getValue(e, KEY_ACCESS_DENIED));
															
						// adding RFX to the list; 
						rfxs.add(rfx);
					}
					
			        // Sort the list
			        Collections.sort(rfxs, new Comparator <RFX>() {  
			            public int compare(RFX a, RFX b) {  
			            	// An RFX without a close time that parses goes after all the others (before
			            	// them once the CLOSED tab reverses the order).
			            	Date da = a.getClosetime().isEmpty() ? null : convertStringtoDate(a.getClosetime());
			            	Date db = b.getClosetime().isEmpty() ? null : convertStringtoDate(b.getClosetime());
			            	if(da != null && db != null)
			            		return da.compareTo(db);  
			            	else
			            		return (da == null ? 1 : 0) - (db == null ? 1 : 0);
			            }  
			        });
			        
			    	// Reversing the ascending order puts the most recently closed RFX first on the
			    	// CLOSED tab only.
			    	if (mTab == TAB_RFX.CLOSED) {
			        	Collections.reverse(rfxs);
			        }
				}
			return rfxs;
	    }

	    //Parses a close time in "h:mm a MMM d, yy" form and normalizes it through "dd/MM/yyyy HH:mm"; null if parsing fails
	    public Date convertStringtoDate(String closeTime) 
	       {
	    	// Every input is logged as a Crashlytics breadcrumb, so a later crash report shows the
	    	// value that was being parsed.
	    	Crashlytics.log("convertStringtoDate : " + closeTime);
	           // Input looks like "3:45 PM Jan 5, 14". With a two-digit "yy", SimpleDateFormat
	           // places the year within 80 years before and 20 years after the time the formatter
	           // was created.
	           SimpleDateFormat pre= new SimpleDateFormat("h:mm a MMM d, yy", Locale.US); 
	           SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.US); 
	           Date dateformatted= null;
	           try
	           {
	               Date date = pre.parse(closeTime);
	               String dateString = sdf.format(date);
	               dateformatted = sdf.parse(dateString);
	           }
	           catch (Exception e)
	           {
	               // A parse failure is reported to Crashlytics and the method returns null
	               // instead of throwing.
	               Crashlytics.logException(e);
	           }
	           return dateformatted;
	       }

	     /**
	     * Called when there is new data to deliver to the client. The
	     * super class will take care of delivering it; the implementation
	     * here just adds a little more logic.
	     */
	 	@Override public void deliverResult(List<RFX> listOfData) {
	        if (isReset()) {
	            // An async query came in while the loader is stopped.  We
	            // don't need the result.
	            if (listOfData != null) {
	                onReleaseResources(listOfData);
	            }
	        }
	        List<RFX> oldData = mRFXs;
	        // Cached so onStartLoading can deliver it again without a new request.
	        mRFXs = listOfData;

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
	        if (mRFXs != null) {
	            // If we currently have a result available, deliver it
	            // immediately.
	            deliverResult(mRFXs);
	        }

	        // A null cache, including one left by a load that returned null, always starts a new
	        // request.
	        if (takeContentChanged() || mRFXs == null) {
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
	    @Override public void onCanceled(List<RFX> listOfData) {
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
	        if (mRFXs != null) {
	            onReleaseResources(mRFXs);
	            // Clearing the cache makes the next start load from the server again.
	            mRFXs = null;
	        }
	    }

	    /**
	     * Helper function to take care of releasing resources associated
	     * with an actively loaded data set.
	     */
	    protected void onReleaseResources(List<RFX> listOfData) {
	        // For a simple List<> there is nothing to do.  For something
	        // like a Cursor, we would close it here.
	    }
}
