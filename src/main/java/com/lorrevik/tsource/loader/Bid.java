/*
 * Pairs an Item with bid data in one of two shapes: a price, a rank and a price EditText for one
 * item, or the item's list of Bidders as BidListLoader builds it, where the first Bid holds the
 * all-items total.
 */
package com.lorrevik.tsource.loader;

import android.content.Context;
import android.widget.EditText;

import com.lorrevik.tsource.R;

import java.util.ArrayList;

public class Bid {
	Context mContext;
	Item mItem;
	String mPrice;
	String mRank;
	EditText mEditPrice;
	public ArrayList<Bidder> mBidders;
	
	//behavior for single item used for query bid
	public Bid(Context context, String price, String rank, Item item, EditText editPrice) {
		mContext = context;
		mPrice = price;
		mRank = rank;
		mItem = item;
		mEditPrice = editPrice;
	}

	//behavior for item and list of bidders used for view bid
	public Bid(Item item, ArrayList<Bidder> bidders) {
		mItem = item;
		mBidders = bidders;
	}
	
	public String getPrice() {
		return mPrice;
	}
	public void setPrice(String price) {
		mPrice = price;
	}
	public String getRank() {
		// For example, rank "3" gives the rank label, a space and 3, while "0" gives "". mRank
		// must parse as an int, and mContext is set only by the first constructor.
		if (Integer.parseInt(mRank)>0) {
			return mContext.getResources().getString(R.string.rank) + " " + mRank;
		} 
		return "";
	}
	public void setRank(String rank) {
		mRank = rank;
	}
	public Item getItem() {
		return mItem;
	}
	public void setItem(Item item) {
		this.mItem = item;
	}
	public EditText getEditPrice() {
		return mEditPrice;
	}
	public void setEditPrice(EditText editPrice) {
		mEditPrice = editPrice;
	}
}
