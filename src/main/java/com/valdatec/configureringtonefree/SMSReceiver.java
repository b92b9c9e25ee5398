/*
 * Switches the system notification tone when an SMS arrives, before the message is announced. A
 * sender that matches a stored contact with its own SMS tone gets that tone. Any other sender gets
 * the next tone that changeNotification picks from the stored notification list. The default tone
 * that a contact tone replaces is saved to smsTone.txt and put back at the start of the next
 * broadcast this receiver gets, and enable flags come from the semicolon-separated Preference.txt.
 * The ordered broadcast is aborted first, and the abort is cleared again on every path through the
 * try and its catch. Cursors and the database helper sit in static fields that onReceive and
 * changeNotification share.
 */
package com.valdatec.configureringtonefree;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.SmsMessage;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;

public class SMSReceiver extends BroadcastReceiver {

	private static String TAG="SMSReceiver";
	/**
	 * Only this action leads to tone changes; any other action still runs the restore step and the
	 * preference read below.
	 */
	private static final String	ACTION = "android.provider.Telephony.SMS_RECEIVED";
	/**
	 * Context of the most recent broadcast, kept here because changeNotification takes no
	 * parameters.
	 */
	private static Context gCtx=null;
	private static RingToneDB smsRDbHelper=null;
	/**
	 * Contact cursor; closed before each refetch and again at the end of onReceive.
	 */
	private static Cursor c=null;
	/**
	 * Per-contact tone cursor, also reused by changeNotification for the notification list, so
	 * each reassignment closes the previous one first.
	 */
	private static Cursor temp=null;
	private static Uri pUri=null;
	/**
	 * Scratch string shared by the restore step and changeNotification: first the stored URI text,
	 * later a ringtone title.
	 */
	private static String rTitle=null;

	@Override
	public void onReceive(final Context context, Intent intent) {
		Logger.myLog(TAG,"*****ACTION***** " + intent.getAction(),Logger.INFO);
		// Holds the ordered broadcast back from lower-priority receivers while the tone is
		// swapped.
		abortBroadcast();
		gCtx=context;
		try{
			
			/*Read from sms tone file and set the stored uri*/
			Logger.myLog(TAG,"Reading from SMS tone file:",Logger.DEBUG);
			String toneName="smsTone.txt";
			// If smsTone.txt has never been written, this throws FileNotFoundException, and the
			// catch at the end skips all further handling for this broadcast.
			FileInputStream fis = context.openFileInput(toneName);
			DataInputStream in = new DataInputStream(fis);
			BufferedReader input = new BufferedReader(new InputStreamReader(in));
			StringBuilder contents = new StringBuilder();
			String line=null;
			while ((line = input.readLine()) != null) {
				Logger.myLog(TAG,"Inside while ",Logger.DEBUG);
				contents.append(line);
				contents.append(System.getProperty("line.separator"));
			}
			input.close();
			Logger.myLog(TAG,"length "+contents.length(), Logger.DEBUG);
			// Each line read gets a separator appended, so a stored URI gives a length of at least
			// two and an emptied file gives zero; a file holding only a blank line, length one, is
			// also skipped.
			if(contents.length()>1){
				Logger.myLog(TAG,"Stored SMS uri is "+contents.toString(),Logger.DEBUG);
				rTitle = contents.toString();
				rTitle=rTitle.trim();
				Uri cUri=Uri.parse(rTitle);
				Logger.myLog(TAG,"Converted uri is "+cUri.toString(),Logger.DEBUG);
				// Puts back the default tone that was saved when a contact tone was applied on an
				// earlier SMS.
				RingtoneManager.setActualDefaultRingtoneUri(gCtx, RingtoneManager.TYPE_NOTIFICATION, cUri);
				Logger.myLog(TAG,"Set the stored uri as current SMS tone ",Logger.DEBUG);
				//then write null to file
				rTitle="";
				// Emptying the file after the restore makes later broadcasts skip this step until
				// a new contact match saves another default.
				FileOutputStream fos = gCtx.openFileOutput(toneName, Context.MODE_PRIVATE);
				fos.write(rTitle.getBytes());
				fos.close();
				Logger.myLog(TAG,"Wrote null content into file",Logger.DEBUG);
			}

			/*read from the preference file*/
			Logger.myLog(TAG,"Reading from preference file:",Logger.DEBUG);
			StringBuilder contents1 = new StringBuilder();
			String fileName = "Preference.txt";
			FileInputStream fis1 = context.openFileInput(fileName);
			DataInputStream in1 = new DataInputStream(fis1);
			BufferedReader input1 = new BufferedReader(new InputStreamReader(in1));
			String line1 = null;
			while ((line1 = input1.readLine()) != null) {
				contents1.append(line1);
				contents1.append(System.getProperty("line.separator"));
			}
			input1.close();
			Logger.myLog(TAG, "Content:"+contents1, Logger.DEBUG);
			// Expected layout is global;ringtone;notification;contact, e.g.
			// "enabled;enabled;enabled;disabled" plus the line separator, which stays on the last
			// field and is why each flag is trimmed. Fewer than four fields throws here and falls
			// to the outer catch.
			String[] pref=contents1.toString().split(";");
			Logger.myLog(TAG,"Global Pref:"+pref[0],Logger.DEBUG);
			Logger.myLog(TAG,"Ringtone Pref:"+pref[1],Logger.DEBUG);
			Logger.myLog(TAG,"Notification Pref:"+pref[2],Logger.DEBUG);
			Logger.myLog(TAG,"Contact Pref:"+pref[3],Logger.DEBUG);

			// Work goes on only for an incoming-SMS action with both the global and notification
			// flags enabled; otherwise the restore step above is all that has run.
			String gPreferenceMode=pref[0];
			String nPreferenceMode=pref[2];
			String cPreferenceMode=pref[3];

			//implement all the interfaces only when the action is SMS_RECEIVED
			if (intent.getAction().equals(ACTION) && gPreferenceMode.trim().equalsIgnoreCase("enabled")
					&& nPreferenceMode.trim().equalsIgnoreCase("enabled")) {
				Logger.myLog(TAG,"Incoming SMS: ",Logger.DEBUG);
				// Set once any part of the message matched a contact that has a tone; it decides
				// whether the default is saved and whether changeNotification runs afterwards.
				boolean contactFlag=false;
				Bundle bundle = intent.getExtras();
				if(bundle  != null && cPreferenceMode.trim().equalsIgnoreCase("enabled")) { 
					Logger.myLog(TAG,"Contact options enabled", Logger.DEBUG);
					// Each PDU is one part of a possibly multi-part message, and every part is
					// matched against the contacts on its own.
					Object[] pdus = (Object[]) bundle.get("pdus");
					final SmsMessage[] msgs = new SmsMessage[pdus.length];
					Logger.myLog(TAG,"created message from pdus", Logger.DEBUG);
					Logger.myLog(TAG,"Message length: "+msgs.length, Logger.DEBUG);
					for (int i=0; i<msgs.length; i++){ 
						Logger.myLog(TAG,"inside for loop", Logger.DEBUG);
						msgs[i] = SmsMessage.createFromPdu((byte[])pdus[i]);
						String from = msgs[i].getOriginatingAddress();
						Logger.myLog(TAG,"Message from: "+from,Logger.DEBUG);
						// Both the sender and the stored numbers lose their '+', so international
						// and local forms can be compared.
						if(from.contains("+")){
							Logger.myLog(TAG,"replacing + from SMS number .i.e:: "+from,Logger.DEBUG);
							from=from.replace("+", "");
						}

						// A fresh helper is opened for each PDU and closed after that PDU's
						// contact scan.
						smsRDbHelper = new RingToneDB(gCtx);
						smsRDbHelper.open();
						if (c != null) c.close();
						c=smsRDbHelper.fetchAllContacts();
						Logger.myLog(TAG,"contact count: "+c.getCount(),Logger.DEBUG);
						if(c.getCount()>0){
							Logger.myLog(TAG,"Contacts count >0",Logger.DEBUG);
							c.moveToFirst();
							for(int j = 0; j < c.getCount(); j++ ){
								Logger.myLog(TAG,"for count: "+j,Logger.DEBUG);
								String number = c.getString(c.getColumnIndex("contactPhone"));
								Logger.myLog(TAG,"Number loaded from DB:: "+ number,Logger.DEBUG);
								// Formatting is stripped so a stored "+1 (555) 123-4567" becomes
								// "15551234567".
								if(number.contains(" ")){
									number=number.replace(" ", "");
								}
								if(number.contains(")")){
									number=number.replace(")", "");
								}
								if(number.contains("(")){
									number=number.replace("(", "");
								}	
								if(number.contains("-")){
									number=number.replace("-", "");
								}
								if(number.contains("+")){
									Logger.myLog(TAG,"replacing + from stored contact .i.e:: "+number,Logger.DEBUG);
									number=number.replace("+", "");
								}
								Logger.myLog(TAG,"Modified DB Number :: "+ number,Logger.DEBUG);
								
								// Matches on equality or on either number containing the other;
								// e.g. sender "15551234567" and stored "5551234567" match, so a
								// number stored without its country code still matches.
								if(number.equals(from) || from.contains(number) || number.contains(from)){
									Logger.myLog(TAG,"Number from which SMS recieved is configured in contacts",Logger.DEBUG);
									//extract the contact info from database and set the sms ringtone
									Logger.myLog(TAG,"Set logic to change SMS tone for:"+from,Logger.DEBUG);
									String cId=c.getString(c.getColumnIndex("_id"));


									if (temp != null) temp.close();
									// The contact row's _id keys the lookup of that contact's SMS
									// tone name and URI.
									temp=smsRDbHelper.fetchContactSMSToneForId(Long.parseLong(cId.trim()));
									Logger.myLog(TAG,"Read contact details from DB:",Logger.DEBUG);
									temp.moveToFirst();
									Logger.myLog(TAG,"Ringtone name set for contact is: "+
											temp.getString(temp.getColumnIndex("contactSMStone")),Logger.DEBUG);
									
									// A null tone name means the contact is stored without an SMS
									// tone; such a match leaves contactFlag false, so the sender
									// still gets the rotating tone.
									if(temp.getString(temp.getColumnIndex("contactSMStone"))!=null){
										// Only the first match saves the default: a later part of the
										// message or another matching number would save the contact
										// tone that is already set.
										boolean saveDefault=!contactFlag;
										contactFlag=true;
										Logger.myLog(TAG,"*****SMS tone configured for contact******",Logger.DEBUG);
										temp.moveToFirst();
										Logger.myLog(TAG,"Ringtone name set for contact is: "+
												temp.getString(temp.getColumnIndex("contactSMStone")),Logger.DEBUG);
										temp.moveToFirst();
										Logger.myLog(TAG,"Ringtone URI is"+
												temp.getString(temp.getColumnIndex("contactSMStoneUri")),Logger.DEBUG);

										//write the default SMS tone to a file from where it can be further used for restore
										Logger.myLog(TAG,"Getting and storing current default SMS tone", Logger.DEBUG);
										// The current default is saved before it is overwritten,
										// so the restore step at the top of the next onReceive can
										// put it back. If the save fails, the contact tone is
										// still set. A default of none saves an empty file.
										pUri=RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION);
										Logger.myLog(TAG,"current SMS tone is "+pUri, Logger.DEBUG);
										if(saveDefault) try {
											FileOutputStream fos = gCtx.openFileOutput(toneName, Context.MODE_PRIVATE);
											fos.write((pUri==null ? "" : pUri.toString()).getBytes());
											fos.close();
											Logger.myLog(TAG,"Stored SMS tone in file ", Logger.INFO);
										} catch (FileNotFoundException e) {
											Logger.myLog(TAG,"Exception: "+e.toString(), Logger.ERROR);
											Logger.myLog(TAG,"File Not created", Logger.ERROR);
										} catch (IOException e) {
											Logger.myLog(TAG,"Exception: "+e.toString(), Logger.DEBUG);
										}
										temp.moveToFirst();
										// The stored URI text becomes the default notification
										// tone for this incoming message.
										Uri cUri=Uri.parse(temp.getString(temp.getColumnIndex("contactSMStoneUri")));
										//set the ringtone
										RingtoneManager.setActualDefaultRingtoneUri(gCtx, RingtoneManager.TYPE_NOTIFICATION, cUri);
										Logger.myLog(TAG,"Set contact specific SMS tone. clearing AbortBroadcast",Logger.DEBUG);
										clearAbortBroadcast();
									}else{
										Logger.myLog(TAG,"No SMS tone configured for contact",Logger.INFO);
									}
								}
								c.moveToNext();
							}
							Logger.myLog(TAG,"Outside contact check",Logger.DEBUG);
						}
						smsRDbHelper.close();
						//end of for loop
					}
					// With no contact tone applied, the rotating notification tone is advanced
					// instead.
					if(!contactFlag){
						Logger.myLog(TAG,"SMS is not from any contact having specific SMS tone",Logger.DEBUG);
						changeNotification();
						clearAbortBroadcast();
					}else{
						clearAbortBroadcast();
					}
					if(smsRDbHelper != null){
						smsRDbHelper.close();
					}
				} else {
					Logger.myLog(TAG,"Contact options disabled", Logger.DEBUG);
					changeNotification();
					clearAbortBroadcast();
				} 
			} else {
				// Nothing to handle: the SMS goes on to the other receivers.
				clearAbortBroadcast();
			}
		}catch(Exception e){
			Logger.myLog(TAG,e.toString(), Logger.ERROR);
			clearAbortBroadcast();
		}
		// The static cursors are closed on every exit from the try, including after an exception.
		if(c != null){
			c.close();
		}
		if(temp != null){
			temp.close();
		}
	}

	/**
	 * Advances the default notification tone to the next entry of the stored notification list. It
	 * reads the title of the current default, reduces it to the name inside parentheses, and asks
	 * RingToneDB for the URI that follows that name. When no notifications are stored, it leaves
	 * the tone as it is.
	 */
	private void changeNotification(){
		smsRDbHelper = new RingToneDB(gCtx);
		Logger.myLog(TAG,"Got Database Handle:", Logger.INFO);
		rTitle=null; //set it to null to avoid error data
		smsRDbHelper.open();
		try{
			if (temp != null) temp.close();
			temp=smsRDbHelper.fetchAllNotifications();
			if(temp.getCount()>0){

				// The code expects this default URI's title to hold the actual tone name inside
				// parentheses.
				pUri=RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
				Ringtone rTone=RingtoneManager.getRingtone(gCtx, pUri);
				rTitle=rTone.getTitle(gCtx);
				rTitle=rTitle.replace("'", "");
				Logger.myLog(TAG,
						"Default Notification tone returned: "+rTitle, Logger.DEBUG);
				// Keeps the text between the first '(' and the last ')', e.g. "Default (Chime)"
				// gives "Chime"; a title with no ')' makes substring throw, which the catch logs,
				// and the tone stays unchanged.
				rTitle=rTitle.substring(rTitle.indexOf('(')+1,rTitle.lastIndexOf(')'));

				Logger.myLog(TAG,
						"Modified Ringtone title: "+rTitle, Logger.DEBUG);

				// The reduced title is the key for finding the next tone in the stored
				// notification list.
				pUri=smsRDbHelper.selectNextNotificationUri(rTitle);
				RingtoneManager.setActualDefaultRingtoneUri(gCtx, RingtoneManager.TYPE_NOTIFICATION, pUri);
				Logger.myLog(TAG,"**********set new notification************", Logger.INFO);
				smsRDbHelper.close();

			}else{
				Logger.myLog(TAG,"Did not set new notification. No configuration found", Logger.DEBUG);
				smsRDbHelper.close();

			}
		}catch(Exception e){
			Logger.myLog(TAG,e.toString(), Logger.ERROR);
		}
		if(smsRDbHelper != null){
			smsRDbHelper.close();
		}
	}

}
