/*
 * Holds the six strings of one attachment exactly as given, with a getter for each; only the
 * Dropbox flag is converted when read.
 */
package com.lorrevik.tsource.loader;

/**
 * One attachment of an RFX as read from the server XML.
 */
public class Attachment {
	public String mName;
	public String mVersion;
	public String mSize;
	public String mDesc;
	public String mUrl;
	public String mDropbox;

	public Attachment(String name, String version, String size, String desc, String url, String dropbox) {
		mName = name;
		mVersion = version;
		mSize = size;
		mDesc = desc;
		mUrl = url;
		mDropbox = dropbox;
	}
	public String getName() {
		return mName;
	}
	public String getVersion() {
		return mVersion;
	}
	public String getSize() {
		return mSize;
	}
	public String getDesc() {
		return mDesc;
	}
	public String getUrl() {
		return mUrl;
	}
	/**
	 * Boolean.parseBoolean gives true only for "true" in any letter case, so null or any other
	 * text reads as false.
	 */
	public boolean getDropbox() {
		return Boolean.parseBoolean(mDropbox);
	}
}
