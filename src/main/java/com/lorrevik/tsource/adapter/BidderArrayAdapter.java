/*
 * Lists bidder organisations, one row each, with their users listed beneath and a read marker
 * beside users flagged as read; a struck-through name marks a disabled organisation. Tapping a row
 * opens a dialog with each user's contact details and status. For users whose status id is 1, the
 * dialog also shows a link that starts ResendRegTask for that user's id. The task calls the
 * server's resendreg endpoint with the session's uid, which the constructor reads once, and
 * reports the outcome in a toast. The link's click handler creates mProgress just before it starts
 * the task, and the task's callbacks dismiss it.
 */
package com.lorrevik.tsource.adapter;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lorrevik.tsource.Constants;
import com.lorrevik.tsource.Dialog;
import com.lorrevik.tsource.R;
import com.lorrevik.tsource.SessionManager;
import com.lorrevik.tsource.XMLParser;
import com.lorrevik.tsource.loader.Bidder;

import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class BidderArrayAdapter extends ArrayAdapter<Bidder> {

	private LayoutInflater mInflater;
	private ProgressDialog mProgress;
	private SessionManager mSession;
	/**
	 * Uid of the logged-in user, taken from the session's details once at construction and sent as
	 * the uid parameter of every resend request.
	 */
	private String mSessionUId;
	
	/**
	 * Tag names read from the server's XML reply: the first rsp element carries a success value.
	 */
	private static final String KEY_SUCCESS = "success";
	private static final String KEY_RSP = "rsp";
	
	public BidderArrayAdapter(Context context) {
		super(context, R.layout.rfx_info_bidders);
		mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mSession = new SessionManager(getContext());
		mSessionUId = mSession.getUserDetails().get("uid");
	}
	
	/**
	 * Replaces the whole contents; a null list leaves the adapter empty instead of keeping the
	 * previous bidders.
	 */
	public void setData(List<Bidder> data) {
		clear();
		if(data != null) {
			for(Bidder bidder : data) {
				add(bidder);
			}
		}
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// convertView is not reused: each call inflates a fresh row, so the user rows added below
		// are never appended to rows left from an earlier item.
		View view = mInflater.inflate(R.layout.rfx_info_bidders_list, parent, false);
		
		final Bidder item = getItem(position);

		LinearLayout layout = (LinearLayout)view.findViewById(R.id.linearLayoutBidders);
		TextView tvOuName = (TextView) view.findViewById(R.id.ouname);
		tvOuName.setText(item.getOUName());
		// A disabled organisation keeps its name but is drawn struck through; the flag is OR'd in
		// so other paint flags stay set.
		if(!item.getOuEnabled()) {
			tvOuName.setPaintFlags(tvOuName.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
		}
		
		// One RelativeLayout per user: the name sits at the left and, only when the user has read
		// it, the read icon is pinned to the right edge and centred vertically.
		for(int i=0; i<item.mBidderUsers.size(); i++) {
			RelativeLayout rlayout = new RelativeLayout(getContext());
			
			TextView tvUser = new TextView(getContext());
		    tvUser.setPadding(0, 0, 0, 10);
		    tvUser.setText(item.mBidderUsers.get(i).getUserName());
		    rlayout.addView(tvUser);
		    
		    if(item.mBidderUsers.get(i).getRead()) {
		    	RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
	                    RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		    	params.addRule(RelativeLayout.CENTER_VERTICAL);    
		    	params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		    
		    	ImageView img = new ImageView(getContext());
		    	img.setBackgroundResource(R.drawable.read);
		    	rlayout.addView(img, params);
		    }
		    
		    layout.addView(rlayout);
		}
		
		// The handler captures item, so the dialog shows the users of the tapped row even though
		// its views are built only at click time.
		layout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Inflated with no parent because the view goes into an AlertDialog, not into the
				// list.
				View viewDetails = mInflater.inflate(R.layout.rfx_info_bidders_details, null);
				LinearLayout lvDetails = (LinearLayout)viewDetails.findViewById(R.id.bidder_details);
				
				for(int i=0; i<item.mBidderUsers.size(); i++) {
					LinearLayout vUser = (LinearLayout)mInflater.inflate(R.layout.rfx_info_bidder_users, null);
					
					final TextView tvName = (TextView)vUser.findViewById(R.id.username);
				    tvName.setText(item.mBidderUsers.get(i).getUserName());
				    
				    final TextView tvPhone = (TextView)vUser.findViewById(R.id.phone);
				    // An empty or null phone number hides its field with GONE, so the dialog
				    // leaves no blank line for it.
				    if(!TextUtils.isEmpty(item.mBidderUsers.get(i).getPhone())) {
				    	tvPhone.setText(item.mBidderUsers.get(i).getPhone());
				    } else {
				    	tvPhone.setVisibility(View.GONE);
				    }
				    
				    final TextView tvCellPhone = (TextView)vUser.findViewById(R.id.cellphone);
				    if(!TextUtils.isEmpty(item.mBidderUsers.get(i).getCellPhone())) {
				    	tvCellPhone.setText(item.mBidderUsers.get(i).getCellPhone());
				    } else {
				    	tvCellPhone.setVisibility(View.GONE);
				    }
				    
				    final TextView tvEmail = (TextView)vUser.findViewById(R.id.useremail);
				    tvEmail.setText(item.mBidderUsers.get(i).getEmail());
				    
				    final TextView tvStatus = (TextView)vUser.findViewById(R.id.userstatus);
				    tvStatus.setText(item.mBidderUsers.get(i).getStatus());
				    
				    // Only users with status id 1 get the resend link; pos copies the loop index
				    // so the listener, which runs later, still refers to this user.
				    if(item.mBidderUsers.get(i).getStatusId() == 1) {
				    	final int pos = i;
				    	final TextView tvResend = (TextView)vUser.findViewById(R.id.resendlink);
				    	tvResend.setText(R.string.link_resend);
				    	tvResend.setOnClickListener(new OnClickListener() {

							@Override
							public void onClick(View v) {
								// The progress dialog is created before execute so that it exists
								// when onPostExecute or onCancelled dismisses it.
								mProgress = new Dialog().CreateProgress(getContext());
								new ResendRegTask().execute(item.mBidderUsers.get(pos).getUserId());
							}
				    		
				    	});
				    }
				    
				    lvDetails.addView(vUser);
				}
				
				AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
				builder.setView(viewDetails);
				builder.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {

		    		@Override
		    		public void onClick(DialogInterface dialog, int id) {
		    			
		    			dialog.dismiss();
		    		}
				});
				builder.show();
			}
			
		});
		
	    return view;
	}
	
	/**
	 * Takes the recipient user id as its only parameter and yields true only when the server
	 * answers success.
	 */
	public class ResendRegTask extends AsyncTask<String, Void, Boolean> {

		@Override
		protected Boolean doInBackground(String... params) {
			boolean ret = false;
	    	// For example, a session uid of 12 and a recipient of 34 give
	    	// resendreg.aspx?uid=12&recuid=34 appended to the app URL.
	    	String url = Constants.AppURL + "resendreg.aspx" + 
	    				 "?uid=" + mSessionUId + "&recuid=" + params[0];
	    	XMLParser parser = new XMLParser(getContext());
	    	String xml = parser.getXmlFromUrl(url); // getting XML from URL
	    	Document doc = parser.getDomElement(xml); // getting DOM element
	    	// no answer, or none that parses: not resent
	    	if (doc == null)
	    		return ret;
			
			NodeList nl = doc.getElementsByTagName(KEY_RSP);
			
			Element e = (Element) nl.item(0);
			String success = parser.getValue(e, KEY_SUCCESS);
			// parseBoolean is true only for the text true in any case, so a missing value, 1 or
			// yes all count as failure.
			if(Boolean.parseBoolean(success))
	    		ret = true;
			return ret;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			mProgress.dismiss();

			// Runs on the UI thread, so the dialog can be dismissed and the toast shown here;
			// result picks between the two messages.
			Toast.makeText(getContext(), result ? "Success" : "Failed", Toast.LENGTH_SHORT).show();
		}
		
		@Override
		protected void onCancelled() {
			// Cancellation dismisses the progress dialog without showing any toast.
			mProgress.dismiss();
		}
	}
}
