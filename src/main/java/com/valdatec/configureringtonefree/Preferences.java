/*
 * Settings screen built from the preferences XML that recomputes four modes on each preference
 * change and saves them to a private file. onSharedPreferenceChanged maps the Main_Option checkbox
 * and three list values to "enabled" or "disabled". A disabled global switch then forces the other
 * modes to "disabled", and the result overwrites Preference.txt as a single line. The change
 * listener is registered in onCreate and removed in onDestroy.
 */
package com.valdatec.configureringtonefree;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class Preferences extends PreferenceActivity implements
        SharedPreferences.OnSharedPreferenceChangeListener {

	private static SharedPreferences prefs;
    /**
     * Holds the contact setting per thread; each change callback sets it before reading it, so no
     * earlier value is used.
     */
    private static final ThreadLocal<String> contactPreference = new ThreadLocal<String>();

    private static final String TAG = "Preferences";
    
    /**
     * These mode strings are rebuilt on each change and stay null until the first change on this
     * instance.
     */
    public String gPreferenceMode = null;
	public String rPreferenceMode = null;
	public String nPreferenceMode = null;
	public String cPreferenceMode = null;
	public String aPreferenceMode = null;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	 super.onCreate(savedInstanceState);
    	 addPreferencesFromResource(R.xml.preferences);
    	 
    	 // Set the color for the background
    	 getListView().setBackgroundColor(getResources().getColor(R.color.primary));

    	 // Registered once in onCreate and unregistered in onDestroy.
    	 getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }
    
    @Override 
    public void onStart(){
    	super.onStart();
    }
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sPref,
            String key) {
    	Log.v(TAG,"Inside onSharedPreferenceChanged");
    	
    	// Reads the app's default shared preferences rather than sPref, and re-reads every key on
    	// each change, not only the changed one.
    	prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
    	
    	// Missing keys count as enabled: true here, and "1" for the three service modes.
    	boolean checkboxPreference = prefs.getBoolean("Main_Option", true);
    	Log.v(TAG,"Preference: " + checkboxPreference);
    	
    	if(checkboxPreference){
    		gPreferenceMode = "enabled";
    	}else{
    		gPreferenceMode = "disabled";
    	}
    	
    	Log.v(TAG,"Global Preference: " + gPreferenceMode);
    	
    	
    	String ringtonePreference = prefs.getString("ringtoneServiceMode", "1");
    	Log.v(TAG,"Ringtone Preference: " + ringtonePreference);
    	// Only the exact string "1" counts as enabled; any other value, for example "0", gives
    	// disabled.
    	if(ringtonePreference.equals("1")){
    		rPreferenceMode = "enabled";
    	}else{
    		rPreferenceMode = "disabled";
    	}
    	
    	Log.v(TAG,"Ringtone Preference: " + rPreferenceMode);
    	
    	String notificationPreference = prefs.getString("notificationServiceMode", "1");
    	Log.v(TAG,"Notification Preference: " + notificationPreference);
    	if(notificationPreference.equals("1")){
    		nPreferenceMode = "enabled";
    	}else{
    		nPreferenceMode = "disabled";
    	}
    	
    	Log.v(TAG,"Notification Preference: " + nPreferenceMode);
    	

    	contactPreference.set(prefs.getString("contactToneServiceMode", "1"));
    	Log.v(TAG,"Contact Preference: " + contactPreference.get());
    	if(contactPreference.get().equals("1")){
    		cPreferenceMode = "enabled";
    	}else{
    		cPreferenceMode = "disabled";
    	}
    	
    	Log.v(TAG,"Contact Preference: " + cPreferenceMode);

    	// This check runs after the three others so that a cleared Main_Option overrides them; a
    	// ringtone value of "1" still ends as disabled.
    	if(gPreferenceMode.equals("disabled")){
    		rPreferenceMode = "disabled";
    		nPreferenceMode = "disabled";
    		cPreferenceMode = "disabled";
    		aPreferenceMode = "disabled";
    		
    		Log.v(TAG,"All are disabled since global is unchecked");
    	}
    	
    	// Write the options to the file.
    	try {
    		
    		//  Format of the options is gpref;rpref;npref;cpref
    		String fileString =  gPreferenceMode+ ";" +
    								 rPreferenceMode+ ";" +
    								 nPreferenceMode + ";" + 
    								 cPreferenceMode;
    		Log.v(TAG,"FileString: " + fileString);
    		
    		String fileName = "Preference.txt";
    		// MODE_PRIVATE replaces the file, so after a successful write it holds only the newest
    		// line. For example, global on, ringtone "1", notification "0" and contact "1" give
    		// "enabled;enabled;disabled;enabled".
    		FileOutputStream fos = openFileOutput(fileName, MODE_PRIVATE);					
    		fos.write(fileString.getBytes());
    		fos.close();
    		
    		Log.v(TAG,"Created file ");
    		
    		} catch (FileNotFoundException e) {
    	    	Log.v(TAG,"Exception: " + e.toString());
    			
    			// If the file could not be opened, log it
    			Log.v(TAG,"File Not created");
    			
    		
    		} catch (IOException e) {
    	    	Log.v(TAG,"Exception: " + e.toString());
    	} 
    }
    @Override
    public void onDestroy() {
    	super.onDestroy();
    	Log.v(TAG,"called destroy");
    	// Removing the listener stops change callbacks from reaching a destroyed activity.
    	getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    	// The static reference is cleared here, and the next change callback fetches the
    	// preferences again.
    	if(prefs != null){
    		// Setting the prefs object to null.
    		prefs = null;
    	}
    }
}
