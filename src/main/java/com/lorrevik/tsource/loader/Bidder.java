package com.lorrevik.tsource.loader;

import java.util.ArrayList;

//this class is used for view bid -- list of bidders
//as well as for bidder list -- list of organizations
public class Bidder {
	
	/**
	 * Each constructor fills only its own set of fields, and every other field stays null until a
	 * setter runs. Getters for another use therefore return null.
	 */
	public String mOuName;
	public String mPrice;
	public String mTotalPrice;
	public String mSavings;
	public String mRank;
	public ArrayList<BidderUser> mBidderUsers;
	public String mOuEnabled;
	//used for expand listview bidderdetail
	public String mBidderName;
	public String mId;
	
	//behavior for view bidder list; must support ouname and enabled
	public Bidder(String ouName, String ouEnabled, ArrayList<BidderUser> bidderUsers) {
		mOuName = ouName;
		mOuEnabled = ouEnabled;
		mBidderUsers = bidderUsers;
	}
	//behavior for view bid
	public Bidder(String ouName, String price, String totalPrice, String savings, String rank) {
		mOuName = ouName;
		mPrice = price;
		mTotalPrice = totalPrice;
		mSavings = savings;
		mRank = rank;
	}
	//used for expand listview to hold arraylist of child
	public Bidder(String ouName, String bidderName, String id) {
		mOuName = ouName;
		mBidderName = bidderName;
		mId = id;
	}
	//widely used getters/setters
	public String getOUName() {
		return mOuName;
	}
	public void setOUName(String ouName) {
		mOuName = ouName;
	}
	public Boolean getOuEnabled() {
		// Boolean.valueOf gives true only for "true" in any letter case; null or any other text
		// gives false.
		return Boolean.valueOf(mOuEnabled);
	}
	public void setOuEnabled(String ouEnabled) {
		mOuEnabled = ouEnabled;
	}
	public String getBName() {
		return mBidderName;
	}
	public void setBName(String bidderName) {
		mBidderName = bidderName;
	}
	public String getId() {
		return mId;
	}
	public void setId(String id) {
		mId = id;
	}
	public String getPrice() {
		return mPrice;
	}
	public void setPrice(String price) {
		mPrice = price;
	}
	public String getTotalPrice() {
		return mTotalPrice;
	}
	public void setTotalPrice(String totalprice) {
		mTotalPrice = totalprice;
	}
	public String getRank() {
		// Null unless the view-bid constructor or setRank set it; the sorting in BidListLoader
		// calls isEmpty on this value.
		return mRank;
	}

	public void setRank(String rank) {
		mRank = rank;
	}
	public String getSavings() {
		return mSavings;
	}
	public void setSavings(String savings) {
		mSavings= savings;
	}	
}
