/*
 * Shows bids as an expandable list: each group is a bid's item with its title, quantity and best
 * savings, and its children are the bidders on it with their price and rank. The TAB_VIEW chosen
 * at construction decides, for the whole adapter, whether prices and savings are per unit or
 * total. setData swaps in the list and notifies observers. Views reuse convertView, so each bind
 * resets every field it draws.
 */
package com.lorrevik.tsource.adapter;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorrevik.tsource.R;
import com.lorrevik.tsource.loader.Bid;

import java.util.List;

public class ViewBidListAdapter extends BaseExpandableListAdapter {

	private LayoutInflater mInflater;
    private List<Bid> mParent;
    
    /**
     * UNIT selects the per-unit price and best savings; TOTAL selects the totals.
     */
    public enum TAB_VIEW {
    	UNIT, TOTAL
    }
    
    private TAB_VIEW mTab;
    
	public ViewBidListAdapter(Context context, TAB_VIEW tab) {
		mTab = tab;
		mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	/**
	 * Keeps the caller's list without copying; getGroupCount treats null as zero groups.
	 */
	public void setData(List<Bid> parent) {
        mParent = parent;
        notifyDataSetChanged();
    }
	
	@Override
    public int getGroupCount() {
		return mParent != null ? mParent.size() : 0;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Child count is the number of bidders on that bid, so a bid with no bidders shows only
        // its header.
        return mParent.get(groupPosition).mBidders.size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return mParent.get(groupPosition).getItem().getTitle();
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return mParent.get(groupPosition).mBidders.get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
    	View rowView = convertView;
        if (rowView == null) {
        	rowView = mInflater.inflate(R.layout.view_bid_header, parent, false);
        }

        TextView tvHeader = (TextView)  						rowView.findViewById(R.id.lblitemheader);
        tvHeader.setText(getGroup(groupPosition).toString());
       
        TextView tvQty    = (TextView)  						rowView.findViewById(R.id.lblitemqty);
        tvQty.setText(mParent.get(groupPosition).getItem().getQtyUOM());
        
        TextView tvSavings = (TextView)  						rowView.findViewById(R.id.savings);
        // With UNIT the header shows getBestSavings, with TOTAL getTotalBestSavings.
        if(mTab == TAB_VIEW.UNIT)
        	tvSavings.setText(mParent.get(groupPosition).getItem().getBestSavings());
        else if(mTab == TAB_VIEW.TOTAL)
        	tvSavings.setText(mParent.get(groupPosition).getItem().getTotalBestSavings());
        
        return rowView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
    	View rowView = convertView;
        if (rowView == null) {
        	rowView = mInflater.inflate(R.layout.view_bid_list, parent, false);
        }
        
		TextView lblbidder = (TextView)				rowView.findViewById(R.id.lblbidder);
		TextView lblprice  = (TextView)				rowView.findViewById(R.id.lblprice);
		
		lblbidder.setText(mParent.get(groupPosition).mBidders.get(childPosition).getOUName());
		
		if(mTab == TAB_VIEW.UNIT)
			lblprice.setText(mParent.get(groupPosition).mBidders.get(childPosition).getPrice());
		else if(mTab == TAB_VIEW.TOTAL)
			lblprice.setText(mParent.get(groupPosition).mBidders.get(childPosition).getTotalPrice());
		// The white background is set on every bind, so a recycled row never keeps another colour.
		rowView.setBackgroundColor(Color.parseColor("#FFFFFF"));
		
		ImageView img = (ImageView) 				rowView.findViewById(R.id.rank);
		// The blank rank image is set first so that a recycled row which showed a medal is reset;
		// only ranks 1 to 3 replace it, so rank 4 stays blank.
		img.setImageResource(R.drawable.rank_blank);

		// Rank arrives as a string and is parsed for each comparison; for example, "2" fails the
		// first test and matches the second.
		if(Integer.parseInt(mParent.get(groupPosition).mBidders.get(childPosition).getRank()) == 1) {
			img.setImageResource(R.drawable.rank_1);
		} else if(Integer.parseInt(mParent.get(groupPosition).mBidders.get(childPosition).getRank()) == 2){
			img.setImageResource(R.drawable.rank_2);
		} else if(Integer.parseInt(mParent.get(groupPosition).mBidders.get(childPosition).getRank()) == 3) {
			img.setImageResource(R.drawable.rank_3);
		}
		
        return rowView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        // Delegates unchanged to the base class, which keeps the observers that setData's
        // notifyDataSetChanged reaches.
        super.registerDataSetObserver(observer);
    }

}
