package com.lorrevik.tsource.loader;

import android.content.Context;

import com.lorrevik.tsource.R;

/**
 * Holds one RFX as the raw strings read from the server XML. Numeric and boolean fields are parsed
 * only inside the getters, so bad values fail there and not at construction.
 */
public class RFX {
	
    public String mRfxId;
    public String mName;
    public String mStatus;
    public String mStatusId;
    public String mCloseTime;
    public String mOuId;
    public String mOuName;
	public String mDesc;
	public String mBuyer;
	public String mEmail;
	public String mPhone;
	public String mJobTitle;  
    public String mTemplate;
    public String mOpenTime; //Open time
    public String mInitOpen;
    public String mInitClose;
    public String mCurrency;
    public String mBlindSeal;
    public String mAllowBid;
    public String mDeniedReason;
    public String mAccessDenied;

	public Context mContext;
    
    /**
     * Short form used by RFXListLoader. Description, buyer details, open and initial times,
     * currency and blind seal stay null.
     */
    public RFX(Context context, String rfxid, String name, String status, String statusId, String template,
    		String closetime, String ouid, String allowBid, String deniedReason, String accessDenied){
    	mContext=context;
        mRfxId=rfxid;
    	mName = name;
    	mStatus = status;
        mStatusId = statusId;
    	mTemplate = template;
        mCloseTime = closetime;
        mOuId = ouid;
    	mAllowBid = allowBid;
    	mDeniedReason = deniedReason;
    	mAccessDenied = accessDenied;
    }

    /**
     * Full form used by RFXInfoLoader. mStatus and mAccessDenied stay null.
     */
    public RFX(Context context, String rfxid, String name, String ouName,String desc, String buyer, String email, String phone, String jobtitle,
    					String statusId, String template, String initOpen, String initClose, String opentime, String closetime, String currency, String ouid, 
    					String blindSeal, String allowBid, String deniedReason){
        mContext=context;
    	mRfxId=rfxid;
    	mName = name;
        mOuName=ouName;
        mDesc=desc;
        mBuyer=buyer;
        mEmail=email;
        mPhone=phone;
        mJobTitle=jobtitle;
    	mStatusId = statusId;
        mTemplate = template;
        mOpenTime = opentime;
        mCloseTime = closetime;
        mInitOpen = initOpen;
        mInitClose = initClose;
        mCurrency = currency;
        mOuId = ouid;
        mBlindSeal = blindSeal;
    	mAllowBid = allowBid;
    	mDeniedReason = deniedReason;
    }
    
    // getting RFX ID
    public String getRFXId(){
        // mRfxId holds the bare id and the display form adds "R-", e.g. "42" gives "R-42". The
        // loaders strip the prefix again before building requests.
        return "R-" + mRfxId;
    }
    
    // setting RFX ID
    public void setRFXId(String rfxid){
        mRfxId = rfxid;
    }
    
    // getting RFX name
    public String getName(){
        return mName;
    }
    
    // setting RFX name
    public void setName(String name){
        mName = name;
    }
    
    // getting RFX status
    public String getStatus(){
    	// mStatusId is an index into R.array.status_array. A non-numeric value throws
    	// NumberFormatException and an out-of-range one throws ArrayIndexOutOfBoundsException. The
    	// mStatus field is not read here.
    	String[] status = mContext.getResources().getStringArray(R.array.status_array);		
		return status[Integer.valueOf(mStatusId)];
    }
    
    // setting RFX status
    public void setStatus(String status){
        mStatus = status;
    }

    // getting RFX status id
    public String getStatusid(){
        return mStatusId;
    }
    
    // setting RFX status id
    public void setStatusid(String statusid){
        mStatusId = statusid;
    }

    // getting RFX close time
    public String getClosetime(){
        return mCloseTime;
    }
    
    // setting RFX close time
    public void setClosetime(String closetime){
        mCloseTime = closetime;
    }

    // getting RFX orga id
    public String getOuid(){
        return mOuId;
    }
    
    // setting RFX orga id
    public void setOuid(String ouid){
        mOuId = ouid;
    }

    // getting RFX orga name
    public String getOuName(){
        return mOuName;
    }
    
    // setting RFX orga name
    public void setOuName(String ouname){
        mOuName = ouname;
    }

    // getting RFX description
    public String getDesc(){
        return mDesc;
    }
    
    // setting RFX description
    public void setDesc(String desc){
        mDesc = desc;
    }

    // getting RFX buyer
    public String getBuyer(){
        return mBuyer;
    }
    
    // setting RFX buyer
    public void setBuyer(String buyer){
        mBuyer = buyer;
    }

    // getting RFX buyer email
    public String getBEmail(){
        return mEmail;
    }
    
    // setting RFX  buyer email
    public void setBEmail(String email){
        mEmail = email;
    }

    // getting RFX buyer phone
    public String getBPhone(){
        return mPhone;
    }
    
    // setting RFX buyer phone
    public void setBPhone(String phone){
        mPhone = phone;
    }

    // getting RFX buyer jobtitle
    public String getBJobTitle(){
        return mJobTitle;
    }
    
    // setting RFX buyer jobtitle
    public void setBJobTitle(String jobtitle){
        mJobTitle = jobtitle;
    }
        
    // getting RFX template
    public String getTemplateId(){
        return mTemplate;
    }

    public String getTemplate(){
        
    	String[] templates = mContext.getResources().getStringArray(R.array.templates_array);	
		// mTemplate is an index into R.array.templates_array, with the same exceptions as
		// getStatus.
		return templates[Integer.valueOf(mTemplate)];
		
    }
    

    // setting RFX template
    public void setTemplate(String template){
        mTemplate = template;
    }
    // getting RFX initial open time
    public String getInitOpentime(){
        return mInitOpen;
    }
    
    // setting RFX initial open time
    public void setInitOpentime(String initOpen){
        mInitOpen = initOpen;
    }
    // getting RFX initial close time
    public String getInitClosetime(){
        return mInitClose;
    }
    
    // setting RFX initial close time
    public void setInitClosetime(String initClose){
        mInitClose = initClose;
    }

    // getting RFX currency
    public String getCurrency(){
        return mCurrency;
    }
    
    // setting RFX currency
    public void setCurrency(String currency){
        mCurrency = currency;
    }

    // getting RFX open time
    public String getOpentime(){
        return mOpenTime;
    }
    
    // setting RFX open time
    public void setOpentime(String opentime){
        mOpenTime = opentime;
    }
   
    public Boolean getBlindSeal(){
    	// parseBoolean is true only for "true" in any case. Null and any other text give false.
    	return Boolean.parseBoolean(mBlindSeal);
    }

    public void setBlindSeal(String blindseal){
    	mBlindSeal = blindseal;
    }

    public Boolean getAllowBid(){
    	return Boolean.parseBoolean(mAllowBid);
    }

    public void setAllowBid(String allowbid){
    	mAllowBid = allowbid;
    }
    

    public Boolean getIsPrerequisiteRFX(){
    	Boolean isPrerequisiteRFX=false;
    	// parseInt throws on a null or non-numeric mDeniedReason. Only reason code 4 counts as a
    	// prerequisite RFX.
    	if(Integer.parseInt(mDeniedReason)==4)
    		isPrerequisiteRFX=true;
    	return isPrerequisiteRFX;
    }
    
    public String getDeniedReason() {
    	String[] reason = mContext.getResources().getStringArray(R.array.bid_denied_array);
    	// mDeniedReason indexes R.array.bid_denied_array. Code 1 appends the template name in
    	// parentheses, so it also needs a numeric mTemplate.
    	String strReason= reason[Integer.valueOf(mDeniedReason)];
    	if(Integer.valueOf(mDeniedReason)==1 )
    		strReason+=" (" + getTemplate() + ")";
	    return strReason;
    }
    
    public Boolean getAccessDenied(){
	    // Boolean.valueOf(String) treats null and anything but "true" in any case as false.
	    return Boolean.valueOf(mAccessDenied);
	}

    public void setAccessDenied(String accessDenied){
    	mAccessDenied = accessDenied;
	}

    
}
