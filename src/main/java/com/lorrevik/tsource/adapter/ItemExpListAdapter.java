/*
 * Shows items as an expandable list in which each group header carries an item's title and its
 * quantity with unit, and the group's single child shows that same item's details. setData swaps
 * in the list and notifies observers; until then, or with a null list, no groups show. Group and
 * child views reuse convertView, so every field on a recycled row is set again on each bind. The
 * click handler toggles the expansion of the group whose position is stored in the clicked view's
 * tag.
 */
package com.lorrevik.tsource.adapter;

import android.content.Context;
import android.database.DataSetObserver;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorrevik.tsource.R;
import com.lorrevik.tsource.loader.Item;

import java.util.List;

public class ItemExpListAdapter extends BaseExpandableListAdapter implements OnClickListener {
	
	private LayoutInflater mInflater;
    /**
     * Backing list; each entry supplies both its group header and its one child row.
     */
    private List<Item> mParent;
    private ExpandableListView mExpandableList;
    
	public ItemExpListAdapter(Context context) {
		mInflater = (LayoutInflater) context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
	}
	
	/**
	 * Keeps the caller's list rather than copying it, then notifies so the list asks for counts
	 * and views again.
	 */
	public void setData(List<Item> parent) {
        mParent = parent;
        notifyDataSetChanged();
    }
	
	@Override
    public int getGroupCount() {
		return mParent != null ? mParent.size() : 0;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Each group always has exactly one child: the detail panel of the same item.
        return 1;
    }

    @Override
    public Object getGroup(int groupPosition) {
        // The group object is the item's title, which getGroupView shows through toString.
        return mParent.get(groupPosition).getTitle();
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // The child is the whole Item, since the single child row shows several of its fields.
        return mParent.get(groupPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Child ids are the position within the group, here always 0 because each group has one
        // child.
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
        	rowView = mInflater.inflate(R.layout.rfx_info_items_header, parent, false);
        }

        TextView tvHeader = (TextView)  						rowView.findViewById(R.id.lblitemheader);
        tvHeader.setText(getGroup(groupPosition).toString());
       	
        TextView tvQty    = (TextView)  						rowView.findViewById(R.id.lblitemqty);
        tvQty.setText(mParent.get(groupPosition).getQtyUOM());
        
        return rowView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
    	View rowView = convertView;
        if (rowView == null) {
        	rowView = mInflater.inflate(R.layout.rfx_info_items_list, parent, false);
        }
                
        TextView txtdesc    = (TextView) rowView.findViewById(R.id.txtdesc);
	    TextView txtmand    = (TextView) rowView.findViewById(R.id.txtmand);
	    TextView txtbidvis  = (TextView) rowView.findViewById(R.id.txtbidvis);
	    TextView txtminpc   = (TextView) rowView.findViewById(R.id.txtminpc);
	    TextView txtmaxpc   = (TextView) rowView.findViewById(R.id.txtmaxpc);

	    // Every field is written on each bind, because a recycled row would otherwise keep the
	    // previous item's text.
	    txtdesc.setText(mParent.get(groupPosition).getDesc());
	    txtmand.setText(mParent.get(groupPosition).getMand());
	    txtbidvis.setText(mParent.get(groupPosition).getBidvis());
	    txtminpc.setText(mParent.get(groupPosition).getMinpc());
	    txtmaxpc.setText(mParent.get(groupPosition).getMaxpc());

	    // The bid decision row is hidden when that value is null or empty, and shown again when a
	    // recycled row that hid it is bound to an item with a policy.
	    LinearLayout layoutbiddec = (LinearLayout) rowView.findViewById(R.id.layoutbiddec);
	    if (TextUtils.isEmpty(mParent.get(groupPosition).getBidDecPol())) {
	    	layoutbiddec.setVisibility(View.GONE);
	    } else {
	    	layoutbiddec.setVisibility(View.VISIBLE);
	    	TextView lblbiddec = (TextView) rowView.findViewById(R.id.lblbiddec);
		    lblbiddec.setText(mParent.get(groupPosition).getBidDecPolLabel());
		    TextView txtbiddec = (TextView) rowView.findViewById(R.id.txtbiddec);
		    txtbiddec.setText(mParent.get(groupPosition).getBidDecPol());
	    }
        
        return rowView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        super.registerDataSetObserver(observer);
    }

	@Override
	public void onClick(View v) {
		// The list is looked up inside the clicked view on every click, and the tag must hold the
		// group position as an Integer for the int casts below to unbox.
		mExpandableList = (ExpandableListView) 					v.findViewById(R.id.lvExp);
        
		// Toggles the group: with tag 2, an expanded group 2 collapses and a collapsed one
		// expands.
		if (mExpandableList.isGroupExpanded((int) v.getTag())) {
        	mExpandableList.collapseGroup((int) v.getTag());
        } else {
        	mExpandableList.expandGroup((int) v.getTag());
        }
	}
}
