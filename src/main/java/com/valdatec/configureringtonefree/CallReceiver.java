/*
 * Rotates the device's default ringtone after calls, driven by settings kept in a private text
 * file. Each broadcast reads that file into static preference fields and, when the global switch
 * and either the ringtone or the contact option are enabled, registers a call-state listener. The
 * listener compares each call's number with the contacts stored in RingToneDB, keeps the result in
 * rchange, and counts idle events in cStateIdle. On the first idle event since that counter was
 * zeroed, if the ringtone option is enabled and no contact matched, changeRingtone installs the
 * URI the database helper returns for the current ringtone's title.
 */
package com.valdatec.configureringtonefree;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.InputStreamReader;

public class CallReceiver extends BroadcastReceiver 
{
	/**
	 * Contact cursor and ringtone cursor; static so onDestroy can close whichever one is still
	 * open.
	 */
	private static Cursor c=null, pCursor=null; 
	 /**
	  * True when the most recent numbered call matched a configured contact; read when the call
	  * later goes idle.
	  */
	 private static boolean rchange=false;
	private static final String TAG = "CallReceiver";
	private static RingToneDB cRecDbHelper;
	/**
	 * Idle events since the last ringing or off-hook event; only the value 1 can trigger a
	 * ringtone change.
	 */
	private static int cStateIdle=0;
	/**
	 * Ringtone and contact options, overwritten on every broadcast and read by the listener on
	 * every call-state event.
	 */
	private static String rPreferenceMode=null, cPreferenceMode=null;
	/** The one listener registered; each broadcast puts a new one in its place. */
	private static PhoneStateListener listener=null;

	/**
	 * The receiver's context; the inner listener uses it to open the database and to reach the
	 * ringtone APIs.
	 */
	private Context gCtx=null;
	
	/**
	 * Reads the stored preferences and, if enabled, registers a listener for call state changes
	 */
	@Override
	public void onReceive(Context ctx, Intent intent) 
	{			
        Logger.myLog(TAG, "Received Intent: " + intent.toString(), Logger.INFO);
        
       this.gCtx = ctx;
       
       try{
    	   
   		Logger.myLog(TAG, "Reading from file:", Logger.INFO);

    	 String ls="Preference.txt";
    	 FileInputStream fis = ctx.openFileInput(ls);
    	 DataInputStream in = new DataInputStream(fis);
    	 BufferedReader input= new BufferedReader(new InputStreamReader(in));
    	 StringBuilder builder =new StringBuilder();
    	 String aDataRow="";
    	 // Each line is joined with the platform line separator, so a value can end with it; the
    	 // trim() calls in the comparisons below remove it.
    	 while((aDataRow=input.readLine())!=null)
    	 {
    	      builder.append(aDataRow);
    	      builder.append(System.getProperty("line.separator"));
    	 }
    	 input.close();

    	 Logger.myLog(TAG, "Content:" + builder, Logger.INFO);

		String gPreferenceMode=null;

		// Fields are separated by ';'. With fewer than four fields, pref[3] throws, the catch logs
		// it and no listener is registered.
		String[] pref = builder.toString().split(";");
		Logger.myLog(TAG, "Global Pref:" + pref[0], Logger.INFO);
		Logger.myLog(TAG, "Ringtone Pref:" + pref[1], Logger.INFO);
		gPreferenceMode=pref[0];
		rPreferenceMode=pref[1];
		cPreferenceMode=pref[3];
		
		// Global enabled is required, plus either option. For example "enabled;disabled;x;enabled"
		// registers the listener because contact matching is on.
		if( (gPreferenceMode.trim().equalsIgnoreCase("enabled") && 
				 rPreferenceMode.trim().equalsIgnoreCase("enabled")) || 
				 (gPreferenceMode.trim().equalsIgnoreCase("enabled") && 
				 cPreferenceMode.trim().equalsIgnoreCase("enabled"))  	)
		{
				 
		TelephonyManager mTelephonyManager = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
	    // Each received intent registers a new listener in place of the one before it.
	    if (listener != null)
	    	mTelephonyManager.listen(listener, PhoneStateListener.LISTEN_NONE);
	    listener = new MyPhoneStateListener();
	    mTelephonyManager.listen( listener, PhoneStateListener.LISTEN_CALL_STATE);
	    Logger.myLog(TAG, "Registered call Listener", Logger.DEBUG);
       }
		
       }//try

	     	 catch (Exception e) { Logger.myLog(TAG, e.toString(), Logger.ERROR);}

	 	
	}// OnReceive
	
	private class MyPhoneStateListener extends PhoneStateListener
	{
	    @Override
	    public void onCallStateChanged( int state, String incomingNumber )
	    {
	    	// Logging reads rPreferenceMode and cPreferenceMode, which are set only in onReceive
	    	// before any listener exists.
	    	super.onCallStateChanged(state, incomingNumber);
	    	// A call state may come without a number (the end of a call does); it reads as empty.
	    	if (incomingNumber == null)
	    		incomingNumber = "";
	    	Logger.myLog(TAG, "State: " + state, Logger.DEBUG);
	    	Logger.myLog(TAG, "incomingNumber: " + incomingNumber, Logger.DEBUG);
	    	Logger.myLog(TAG, "length of incomingNumber: " + incomingNumber.length(), Logger.DEBUG);
	    	Logger.myLog(TAG, "Ringtone preference: " + rPreferenceMode, Logger.DEBUG);
	    	Logger.myLog(TAG, "Contact preference: " + cPreferenceMode, Logger.DEBUG);
	    	
	    	try{
		    	
	        // An empty number skips the contact match, so at the end of a call rchange still holds
	        // the match made while it rang; other events without a number are skipped whole.
	        if( incomingNumber.length()>0 || state == TelephonyManager.CALL_STATE_IDLE)
	        {
		    	
	        	// Only '+' is removed from the incoming number; the stored number gets fuller
	        	// cleanup below.
	        	if (incomingNumber.contains("+"))
		    		incomingNumber=incomingNumber.replace("+", "");

		    	Logger.myLog(TAG, "modified incomingNumber: " + incomingNumber, Logger.DEBUG);

	            // A new helper is opened for each event and closed before the switch, so no
	            // connection stays open between calls.
	            cRecDbHelper = new RingToneDB(gCtx);
		        cRecDbHelper.open();
		        
		        c=cRecDbHelper.fetchAllContacts(); //configured contacts, checked below for a match
		        
		        Logger.myLog(TAG, "contact count: " + c.getCount(), Logger.DEBUG);
		        
		        // A call with no configured contacts matches none.
		        if (incomingNumber.length()>0)
		        	rchange=false;
		        // The cursor must be positioned with moveToFirst before reading, and it is
		        // advanced at the end of each pass.
		        if (c.getCount()>0 && incomingNumber.length()>0) //if some recs are there only then initiate rest part of mechanism
		        {
		        	Logger.myLog(TAG, "Contacts configured", Logger.DEBUG);

		           //check phone number of current call user
		        	c.moveToFirst();
				    for (int i = 0; i < c.getCount(); i++)
					{
				    	String temp=null;
				    	temp=c.getString(c.getColumnIndex("contactPhone"));

				    	if (temp.contains("+"))
				    		temp=temp.replace("+", "");
				    	// Stored "+1 (555) 123-4567" becomes "15551234567", the same digits as an
				    	// incoming "+15551234567" after its '+' is removed.
				    	temp=temp.replace(" ", "").replace("(", "").replace(")", "").replace("-", "");
				    	
				    	// The containment tests allow a prefix to differ: incoming "5551234567"
				    	// matches the stored "15551234567" because the stored number contains it.
				    	if( temp.equals(incomingNumber) || incomingNumber.contains(temp) || temp.contains(incomingNumber) )
					          	{
					          		// A match breaks the loop with rchange true; otherwise the
					          		// last row leaves it false.
					          		rchange=true;
					          		
					          		int id = c.getInt(c.getColumnIndex("_id"));
							       	Logger.myLog(TAG, "Contact id: " + id, Logger.DEBUG);
							       	
							       	String name = c.getString(c.getColumnIndex("contactName"));
							       	Logger.myLog(TAG, "Contact name: " + name, Logger.DEBUG);
					    			
					          		break;
					          		
							          	}
					          	else // rchange==false
					          			{
							            Logger.myLog(TAG, "Contact tone not enabled for this contact", Logger.DEBUG);
							           
							            rchange=false;
					          			}
					          	
						          	c.moveToNext();
						          	
					      	}// for loop
				    
			    }// if count is > 0
			        
					      cRecDbHelper.close();
					      
						      // Ringing and off-hook zero the counter, so the next idle event
						      // counts as 1 and is the only one after that call that can change
						      // the ringtone.
						      switch (state) 
						      {
						        case TelephonyManager.CALL_STATE_OFFHOOK:
					      		cStateIdle=0;
					      		Logger.myLog(TAG, "##########CALL_STATE_OFFHOOK######## ", Logger.DEBUG);
					      		
			         			break;
					         
					       case  TelephonyManager.CALL_STATE_RINGING:
					        	cStateIdle=0;
					      		Logger.myLog(TAG, "@@@@@@@@@@@@CALL_STATE_RINGING@@@@@@@@@@ ", Logger.DEBUG);
					      		
					        		break;
			         
					       case   TelephonyManager.CALL_STATE_IDLE:
					      	
						      		++cStateIdle;
						      		Logger.myLog(TAG, "*********CALL_STATE_IDLE******* ", Logger.DEBUG);
						      		Logger.myLog(TAG, "Call state Idle count "+ cStateIdle, Logger.DEBUG);
						           		  Logger.myLog(TAG, "contact preference "+cPreferenceMode, Logger.DEBUG);
						      		Logger.myLog(TAG, "rchange: "+rchange, Logger.DEBUG);

										Logger.myLog(TAG, "if: "+(rchange && cPreferenceMode.trim().equalsIgnoreCase("enabled")? "true" : "false"), Logger.DEBUG);

										// A call from a configured contact leaves rchange true and
										// keeps the current ringtone. Later idle events without a
										// call in between reach 2 or more and are ignored.
										if (rPreferenceMode.trim().equalsIgnoreCase("enabled") && cStateIdle==1 
						        	     	      && rchange==false)
											{
									        	  Logger.myLog(TAG, "CALL_STATE_IDLE: Implement logic to set new ringtone ", Logger.DEBUG);
						      					
									      			changeRingtone();
									      		
									      	}
									      	else
									      	{
									      		Logger.myLog(TAG, "CALL_STATE_IDLE: did not change ringtone ", Logger.DEBUG);
									      	
									      	}
						   
			        		break;
			        		
				         default: 
				        	 Logger.myLog(TAG, "---------------DEFAULT-----------"+Integer.toString(state), Logger.DEBUG);
			        		break;
						        
					      	}
					      c.close();
					      
					      if (cRecDbHelper != null) 
					      	cRecDbHelper.close();
					   
	        }// length check of incoming number
		        
    			    		// Also runs when the event was skipped, closing a helper left from an
    			    		// earlier event.
    			    		if (cRecDbHelper != null) 
			        			cRecDbHelper.close();
					        	
					  }//try
	    	
	    catch (Exception e) 
			  {
	    	// Any failure in matching or switching only gets logged; the listener stays registered
	    	// for the next event.
	    	Logger.myLog(TAG, "Exception in onCallStateChanged" + e.toString(), Logger.ERROR);
					  
					    }// try/catch
	  }//onCallStateChanged
	}//MyPhoneStateListener

	
	 /**
	  * Runs on the listener's idle path; it opens its own helper because the listener has already
	  * closed its helper.
	  */
	 private void changeRingtone() 
	 {
		 cRecDbHelper = new RingToneDB(gCtx);
	     cRecDbHelper.open();

	     Logger.myLog(TAG, "Database Open : ", Logger.DEBUG);
	     
	     int ringCount;
	     Uri pUri=null;
	 	 try
		 { 
	 		 pCursor=cRecDbHelper.fetchAllRingtones();
	 		 // Only the count is used, so the cursor is closed at once; zero stored ringtones
	 		 // leaves the default unchanged.
	 		 ringCount=pCursor.getCount();
	 		 pCursor.close();
		     if(ringCount>0)
	    	 {
		    	 Logger.myLog(TAG, "Count > 0: ", Logger.DEBUG);
	    		 
	    		    pUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE); //return: content://settings/system/ringtone
	    		   		    	Logger.myLog(TAG, "pUri: " +pUri, Logger.DEBUG);
	  		    	//returns: "'URLoremipsum' (title)"
	    		    Ringtone rTone =RingtoneManager.getRingtone(gCtx, pUri);
	    		    
	    		    String rTitle=rTone.getTitle(gCtx);
	    		    // The title is cut to the text between the first '(' and the last ')': "'Phone
	    		    // (Chime)'" loses its quotes and becomes "Chime". Without a ')', substring
	    		    // throws, the catch logs it and the ringtone stays as it was.
	    		    rTitle=rTitle.replace("\'","");
			    	Logger.myLog(TAG, "Ringtone returned by Default ringtone: "+rTitle, Logger.DEBUG);

		    		int start_index = rTitle.indexOf('(') + 1;
		    	 	int end_index = rTitle.lastIndexOf(')');
		    		 
		    		rTitle = rTitle.substring(start_index, end_index);    		      

			    	Logger.myLog(TAG, "Modified Ringtone title: "+rTitle, Logger.DEBUG);
	    		 
	    		 // The database helper maps the current title to a URI, which becomes the new
	    		 // default ringtone below.
	    		 pUri=cRecDbHelper.selectNextRingtoneUri(rTitle);
	    		 
	    		 cRecDbHelper.close();
		     
		     Logger.myLog(TAG, "Returned from DB Call", Logger.DEBUG);
		     
	    		 RingtoneManager.setActualDefaultRingtoneUri(gCtx,RingtoneManager.TYPE_RINGTONE, pUri);
	    		 Logger.myLog(TAG, "**********set new ringtone************", Logger.DEBUG);

	    		 }//count is >0	 
	    	 else
    		 {
	    	Logger.myLog(TAG, "Did not set new ringtone. No configuration found", Logger.DEBUG);

    	  }
	    	 
		 }
    	 
	 catch(Exception e)
	 {
		 // Failures are logged at debug level; the helper is still closed after the catch.
		 Logger.myLog(TAG, e.toString(), Logger.DEBUG);
	 
	 }
	 if (cRecDbHelper != null) 
		 cRecDbHelper.close();
	           
	 }//changeRingtone
	
	/**
	 * Closes the helper and both cursors and clears the counter and match flag, so the next call
	 * starts with no pending idle event and no match.
	 */
	public void onDestroy()
	{
		  if (cRecDbHelper != null) 
			  cRecDbHelper.close();
          cStateIdle=0;
          rchange=false;
          if (c!=null)
        	  c.close();
          if (pCursor!=null)
        	  pCursor.close();
		
	}//onDestroy	

}// class
