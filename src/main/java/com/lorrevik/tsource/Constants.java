package com.lorrevik.tsource;

public class Constants {	
	public static final String AppURL = "https://app.vendor.example/mobileapp/";
}
