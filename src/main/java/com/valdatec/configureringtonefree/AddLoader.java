package com.valdatec.configureringtonefree;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

public class AddLoader {
	
	/**
	 * Static, so the setting is shared by every instance; nothing shown ever sets it false.
	 */
	private static boolean showAdd = true;
	  
    public void LoadAdd(Context ctx){
    	// The cast assumes ctx is an Activity whose layout holds R.id.adView.
    	AdView adView=(AdView) ( (Activity) ctx).findViewById(R.id.adView);

        if (showAdd)
        {
            // Request for Ads
        	
            AdRequest adRequest = new AdRequest.Builder()
            
            // Add a test device to show Test Ads
           .addTestDevice("6C24D91924E6FD3AF949DED3292EB376")
           .build();
         
            // Load ads into Banner Ads
           adView.loadAd(adRequest);
        }

    }

}
