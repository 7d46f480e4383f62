package com.lorrevik.tsource;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.math.BigDecimal;

public class Utils {
	
	public static Animation showAnimation(){
		Animation anim = new AlphaAnimation(0.0f, 1.0f);
		anim.setDuration(1200); //You can manage the blinking time with this parameter
		anim.setStartOffset(20);
		anim.setRepeatMode(Animation.REVERSE);
		anim.setRepeatCount(Animation.INFINITE);
		return anim;
	}
	
	public static BigDecimal formatCurrReso(String totalamount, int decimalplace) {
        return new BigDecimal(totalamount).setScale(decimalplace, BigDecimal.ROUND_HALF_UP);
	}
    
    //no internet connection or failed to load data
    public static void showErrorMessage(Activity activity, Boolean show) {
    	//show error message
		RelativeLayout layout = (RelativeLayout) activity.findViewById(R.id.layout_error);
		if (show) {
	    	layout.setVisibility(View.VISIBLE);
	    	
	    	//display error message
	    	TextView tv = (TextView)activity.findViewById(R.id.error_msg);
	    	String msg = "No Internet Connection or Failed to Load Data. Please check internet connection and refresh.";
	    	tv.setText(msg);
    	} else {
    		layout.setVisibility(View.GONE);
    	}
    }

    public static void showNotification(Context context) {
    	NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context)
    	        .setSmallIcon(R.drawable.ic_launcher)
    	        .setContentTitle("My notification")
    	        .setContentText("Hello World!");
    	 //Create the PendingIntent for the notification
    	Intent resultIntent = new Intent(context, LoginActivity.class);
    	// The stack builder object will contain an artificial back stack for the
    	// started Activity.
    	TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
    	// Adds the back stack for the Intent (but not the Intent itself)
    	stackBuilder.addParentStack(RFXActivity.class);
    	// Adds the Intent that starts the Activity to the top of the stack
    	stackBuilder.addNextIntent(resultIntent);
    	PendingIntent resultPendingIntent =
    	        stackBuilder.getPendingIntent(
    	            0,
    	            PendingIntent.FLAG_UPDATE_CURRENT
    	        );
    	mBuilder.setContentIntent(resultPendingIntent);
    	NotificationManager mNotificationManager =
    	    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    	// the id 0 allows the notification to be updated later on
    	mNotificationManager.notify(0, mBuilder.build());
    }
    
}
