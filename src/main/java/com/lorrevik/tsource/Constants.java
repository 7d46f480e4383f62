package com.lorrevik.tsource;

public class Constants {	
	// The backend's address; the system property tsource.url points it elsewhere (the tests, the start)
	public static final String AppURL = System.getProperty("tsource.url", "https://app.vendor.example/mobileapp/");
}
