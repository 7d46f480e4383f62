/*
 * Holds an item's fields as strings, set by one of two constructors. The fourteen-argument
 * constructor is for item details and keeps a Context for resource lookups. The six-argument
 * constructor is used by BidListLoader for per-item savings and for the all-items entry. The
 * getters that read resources (getMand, getBidvis and getBidDecPolLabel) need that Context, which
 * only the first constructor sets.
 */
package com.lorrevik.tsource.loader;

import android.content.Context;

import com.lorrevik.tsource.R;

//abstraction of Item class used for view item and query bid
public class Item {
	//activity context is needed by non-activity class to access resource e.g. strings
	public Context mContext;
	//bid item property
	public String mId;
	public String mTitle;
	public String mQty;
	public String mUnit;
	public String mDesc;
	//view item property
	public String mMand;
	public String mBidVis;
	public String mCurr;
	public String mMinPc;
	public String mMaxPc;
	public String mRefPc;
	public String mBidType;
	public String mBidDecPol;
	//view bid savings
	public String mBestSavings;
	public String mBestTotalSavings;
	//behavior for view item
	public Item(Context context, String id, String title, String qty, String unit, String desc, 
				String mand, String bidVis, String curr, 
				String minPc, String maxPc, String refPc, String bidType, String bidDecPol) {

		mContext = context;
		
		mId = id;
		mTitle = title;
		mQty = qty;
		mUnit = unit;
		mDesc = desc;

		mMand = mand;
		mBidVis = bidVis;
		mCurr = curr;
		
		mMinPc = minPc;
		mMaxPc = maxPc;
		mRefPc = refPc;
		mBidType = bidType;
		mBidDecPol = bidDecPol;
	}

	//view bid savings
	public Item(String id, String title, String qty, String unit, String bestsavings, String totalbestsavings) {
		mId = id;
		mTitle = title;
		mQty = qty;
		mUnit = unit;
		mBestSavings = bestsavings;
		mBestTotalSavings = totalbestsavings;
	}	

	//widely used getters/setters
	public String getId() {
		return mId;
	}
	public void setId(String id) {
		mId = id;
	}
	public String getTitle() {
		return mTitle;
	}
	public void setTitle(String title) {
		mTitle = title;
	}
	
	public String getQty() {
		return mQty;
	}
	public void setQty(String qty) {
		mQty = qty;
	}
	/**
	 * For example, qty "5" and unit "kg" give "5 kg". A null part prints as "null".
	 */
	public String getQtyUOM() {
		return mQty + " " + mUnit;
	}
	public String getDesc() {
		return mDesc;
	}
	public void setDesc(String desc) {
		mDesc = desc;
	}

	public Boolean getMandBool() {
		return Boolean.parseBoolean(mMand);
	}
	public String getMand() {
		// Only "true", ignoring case, picks the mand_yes label. A null or any other text picks
		// mand_no.
		Boolean mand = Boolean.parseBoolean(mMand);
		return mand ? mContext.getResources().getString(R.string.mand_yes) : mContext.getResources().getString(R.string.mand_no);
	}
	public void setMand(String mand) {
		mMand = mand;
	}
	public String getBidvis() {
		String[] visibility = mContext.getResources().getStringArray(
                R.array.bid_visibility_array);
		// mBidVis is an index into bid_visibility_array, so it must be an integer within the
		// array's range. For example, "0" returns the first label.
		return visibility[Integer.valueOf(mBidVis)];
	}
	public void setBidvis(String bidVis) {
		mBidVis = bidVis;
	}
	public String getCurr() {
		return mCurr;
	}
	public void setCurr(String curr) {
		mCurr = curr;
	}
	public String getMinpc() {
		return mMinPc;
	}
	public void setMinpc(String minPc) {
		mMinPc = minPc;
	}
	public String getMaxpc() {
		return mMaxPc;
	}
	public void setMaxpc(String maxPc) {
		mMaxPc = maxPc;
	}
	public String getRefpc() {
		return mRefPc;
	}
	public void setRefpc(String refPc) {
		mRefPc = refPc;
	}
	public String getBidDecPolLabel() {
		// Picks the label from mBidType: "1" gives item_bid_inc and any other integer gives
		// item_bid_dec. mBidType must parse as an int.
		return Integer.parseInt(mBidType)==1?mContext.getResources().getString(R.string.item_bid_inc):mContext.getResources().getString(R.string.item_bid_dec);
	}
	public String getBidDecPol() {
		return mBidDecPol;
	}
	public void setBidDecPol(String bidDecPol) {
		mBidDecPol = bidDecPol;
	}
	public String getBestSavings() {
		return mBestSavings;
	}
	public void setBestSavings(String bestSavings) {
		mBestSavings = bestSavings;
	}
	/**
	 * For the all-items entry, BidListLoader fills both this field and mBestSavings from the same
	 * totalbestsaving value.
	 */
	public String getTotalBestSavings() {
		return mBestTotalSavings;
	}
	public void setTotalBestSavings(String bestTotalSavings) {
		mBestTotalSavings = bestTotalSavings;
	}
}
