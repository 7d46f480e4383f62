package com.lorrevik.tsource.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorrevik.tsource.R;
import com.lorrevik.tsource.Utils;
import com.lorrevik.tsource.loader.RFX;

import java.util.List;

/**
 * <p>The Class RFXArrayAdapter.</p>
 */
public class RFXArrayAdapter extends ArrayAdapter<RFX> {

	/** The m inflater. */
	private LayoutInflater 		mInflater;
	
	/** The m is buyer. */
	private Boolean 			mIsBuyer;
	
	/**
	 * <p>Instantiates a new rFX array adapter.</p>
	 *
	 * @param context the context
	 * @param textViewResourceId the text view resource id
	 * @param isbuyer the isbuyer
	 */
	public RFXArrayAdapter(Context context, int textViewResourceId, boolean isbuyer) {
		super(context, textViewResourceId);
		mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mIsBuyer = isbuyer;
	}	

	/**
	 * <p>Sets the rFX data.</p>
	 *
	 * @param data the new rFX data
	 */
	public void setRFXData(List<RFX> data) {
		clear();
		if(data != null) {
			for(int index=0; index<data.size(); index++) {
				add(data.get(index));
			}
		}
	}
	
	/**
	 * <p>Sets the rFX data.</p>
	 *
	 * @param data the data
	 * @param size the size
	 * @param all the all
	 */
	public void setRFXData(List<RFX> data, int size, Boolean all) {
		// Unless all is true, at most size*10 entries are added. For example, size 2 with 35
		// entries adds 20, and with 15 entries adds all 15.
		clear();
		if(data != null) {
			int count = 0;
			if(all.booleanValue()) {
				count = data.size();
			}
			else {
				count = data.size() < size*10 ? data.size() : size*10;
			}
			for(int index=0; index<count; index++) {
				add(data.get(index));
			}
		}
	}
	
	/* (non-Javadoc)
	 * @see android.widget.ArrayAdapter#getView(int, android.view.View, android.view.ViewGroup)
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A fresh row is inflated each time, so no state carries over from another RFX.
		View rowView = mInflater.inflate(R.layout.rfx_list, parent, false);
		
		RFX item = getItem(position);
		
		TextView rfxid = (TextView)rowView.findViewById(R.id.rfxid);
		rfxid.setText(item.getRFXId());
		
		TextView name = (TextView)rowView.findViewById(R.id.name);
		name.setText(item.getName());
		
		TextView template = (TextView)rowView.findViewById(R.id.template);
		template.setText(item.getTemplate());
		
		// The status id must be numeric, or parseInt throws NumberFormatException.
		int statusid = Integer.parseInt(item.getStatusid());
		// Only statuses 4, 5, 9 and 14 show their status text, in lower case. The others keep the
		// layout's text.
		if(statusid == 4 || statusid == 5 || statusid == 9 || 
		   statusid == 14) {
			TextView status = (TextView)rowView.findViewById(R.id.status);
			status.setText(item.getStatus().toLowerCase());
		}

		ImageView img = (ImageView)rowView.findViewById(R.id.warning);
		// Buyers never see the warning. For others it is hidden when bidding is allowed and
		// animated when it is not.
		if(mIsBuyer)
			img.setVisibility(View.GONE);
		else {
			if(item.getAllowBid())
				img.setVisibility(View.GONE);
			else
				img.startAnimation(Utils.showAnimation());
		}
		
		return rowView;
		
	}

}
