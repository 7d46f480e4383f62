/*
 * Holds one user's details as parsed strings. BidderListLoader builds one per user element and
 * groups them under a Bidder. The status and read flag become typed or localized values only when
 * their getters are called.
 */
package com.lorrevik.tsource.loader;

import android.content.Context;

import com.lorrevik.tsource.R;

//this class is for bidder user detail
//group them by business unit
public class BidderUser {
	public Context mContext;
	public String mUserName;
	public String mUserId;
	public String mEmail;
	public String mPhone;
	public String mCellPhone;
	public String mStatus;
	public String mRead;
	
	public BidderUser(Context context, String userName, String userId, String email, String phone, String cellPhone, String status, String read) {
		//the access to resources is needed in this class
		mContext = context;
		
		mUserName = userName;
		mUserId = userId;
		mEmail = email;
		mPhone = phone;
		mCellPhone = cellPhone;
		mStatus = status;
		mRead = read;
	}
	public String getUserName() {
		return mUserName;
	}
	public void setUserName(String userName) {
		mUserName = userName;
	}
	public String getUserId() {
		return mUserId;
	}
	public void setUserId(String userId) {
		mUserId = userId;
	}
	public String getEmail() {
		return mEmail;
	}
	public void setEmail(String email) {
		mEmail = email;
	}
	public String getPhone() {
		return mPhone;
	}
	public void setPhone(String phone) {
		mPhone = phone;
	}
	public String getCellPhone() {
		return mCellPhone;
	}
	public void setCellPhone(String cellPhone) {
		mCellPhone = cellPhone;
	}
	/**
	 * Throws NumberFormatException when mStatus is null or not an integer string.
	 */
	public Integer getStatusId() {
		return Integer.valueOf(mStatus);
	}
	public String getStatus() {
		// mStatus is an index into the user_status_array resource, so it must lie between 0 and
		// the array length minus one. For example, "2" returns the third entry.
		String[] statuses = mContext.getResources().getStringArray(
                R.array.user_status_array);
		return statuses[Integer.valueOf(mStatus)];
	}
	public void setStatus(String status) {
		mStatus = status;
	}
	public Boolean getRead() {
		// parseBoolean gives true only for "true", ignoring case. A null or any other text gives
		// false.
		return Boolean.parseBoolean(mRead);
	}
	public void setRead(String read) {
		mRead = read;
	}	
}
