/*
 * Shows the contacts stored in the app's local ringtone database as a list and lets the user reset
 * or replace each one's call ringtone and SMS tone. fillData copies the database rows into static
 * parallel arrays indexed by list position, and ContactAdapter draws each row from those arrays. A
 * long-press context menu or a tap-to-open popup records the chosen position in cId, then either
 * deletes the contact or starts a picker activity. onActivityResult later reads cId to apply the
 * picked URI to the local database and, for call ringtones, to the system contacts. Every change
 * ends with fillData, so the list is rebuilt from the database.
 */
package com.valdatec.configureringtonefree;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.support.v4.app.ListFragment;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.io.FileNotFoundException;
import java.io.IOException;

public class ContactItems extends ListFragment {

	private static final String TAG = "ContactItems";

	// utility data
	private static RingToneDB contDbHelper = null;
	/**
	 * Cursor over all stored contacts; fillData closes the previous one before replacing it, and
	 * onDestroy closes the last one.
	 */
	private static Cursor contactCursor = null;
	/**
	 * Cursor for the single contact being changed; each delete or result handler closes the old
	 * one before fetching a new one.
	 */
	private static Cursor iCursor = null;
	private static ContentValues values = null;
	private static String[] title = null;

	// contact details
	private static int cId = 0;
	/**
	 * Parallel arrays filled by fillData: entry i of each holds one column of cursor row i, so
	 * list position i addresses the same contact in all five. They and cId are static, so all
	 * instances of this fragment share them, and cId set before a picker starts is the position
	 * read again when its result arrives.
	 */
	private static String[] contactId;
	private static String[] contactName;
	private static String[] contactRing;
	private static String[] contactSms;
	private static String[] contactPhotoUri;

	// context menu params
	private static final int DELETE_ID = Menu.FIRST;
	private static final int ADD_RING_ID = Menu.FIRST + 1;
	private static final int ADD_RING_MUSIC_ID = Menu.FIRST + 2;
	private static final int ADD_SMS_ID = Menu.FIRST + 3;
	private static final int ADD_SMS_MUSIC_ID = Menu.FIRST + 4;

	/**
	 * Request codes passed to startActivityForResult, one per picker kind, with distinct values so
	 * the pickers can be told apart.
	 */
	private static final int CONTACT_RINGTONE_SELECT = 10;
	private static final int CONTACT_RINGTONE_MUSIC_SELECT = 12;
	private static final int CONTACT_NOTIFICATION_SELECT = 11;
	private static final int CONTACT_NOTIFICATION_MUSIC_SELECT = 13;
	
	/**
	 * Built anew on each list click; popupInitialized lets onDestroy skip the popup while
	 * popupWindow is still null.
	 */
	PopupWindow popupWindow = null;
	boolean popupInitialized = false;
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Loads the list as soon as the fragment is created; onResume loads it again, so returning
		// from another screen shows current data.
		fillData();
	}
	
	

	@Override
	public void onResume() {
		super.onResume();
		fillData();
	}



	@Override
	public void onPause() {		
		super.onPause();
	}	
	
	

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// Needs the list view, which exists only after onCreateView, so this cannot move earlier;
		// without it a long-press shows no menu.
		registerForContextMenu(getListView());	
		
		Logger.myLog(TAG, "Registered context menu", Logger.INFO);
	}



	/**
	 * Rebuilds the list from the database: opens a new helper, replaces contactCursor with all
	 * contacts, copies each row into the parallel arrays and installs a fresh ContactAdapter. Any
	 * exception is logged and the helper closed, and no new adapter is set on that path.
	 */
	private void fillData() {

		try {
			
			Logger.myLog(TAG, "Inside fill data", Logger.INFO);

			contDbHelper = new RingToneDB(getActivity());
			contDbHelper.open();

			// Get all of the contacts from the database and create the item list
			if (contactCursor != null) contactCursor.close();
			contactCursor = contDbHelper.fetchAllContacts();
			

			// set array elements
			if (contactCursor.getCount() == 0) {
				
				Logger.myLog(TAG, "count is zero", Logger.INFO);
				// Removes any previous adapter so a deleted last contact disappears; the arrays
				// from an earlier load are left as they were, but nothing reads them without an
				// adapter.
				setListAdapter(null);
			} else {
				
				int count = contactCursor.getCount();
				
				Logger.myLog(TAG, "count > 0", Logger.INFO);
				
				contactId = new String[count];
				contactName = new String[count];
				contactRing = new String[count];
				contactSms = new String[count];
				contactPhotoUri = new String[count];

				// The loop reads exactly count rows starting at the first, so index i matches
				// cursor position i; with 3 contacts, rows 0, 1 and 2 fill indices 0, 1 and 2.
				contactCursor.moveToFirst();

				int i = 0;
				while (i < count) {

					contactId[i] = contactCursor.getString(contactCursor
							.getColumnIndex("_id"));
					contactName[i] = contactCursor.getString(contactCursor
							.getColumnIndex("contactName"));
					contactRing[i] = contactCursor.getString(contactCursor
							.getColumnIndex("contactPhonetone"));
					contactSms[i] = contactCursor.getString(contactCursor
							.getColumnIndex("contactSMStone"));
					contactPhotoUri[i] = contactCursor.getString(contactCursor
							.getColumnIndex("contactPhotoUri"));
					contactCursor.moveToNext();
					i++;
				}

				Logger.myLog(TAG, "call setlist adapter", Logger.INFO);
				// The adapter is built over the freshly filled contactName, and its getView reads
				// the other arrays at the same position.
				setListAdapter(new ContactAdapter());
			}

			// Only the helper is closed here; contactCursor stays open until it is replaced or onDestroy.
			contDbHelper.close();
		} catch (Exception e) {
			
			Logger.myLog(TAG, "Exception: " + e.toString(), Logger.INFO);
			
			if (contDbHelper != null)
				contDbHelper.close();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.contact_list, container,
				false);
		setHasOptionsMenu(true);
		return rootView;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		menu.add(0, DELETE_ID, 0, R.string.delete);
		menu.add(0, ADD_RING_ID, 0, R.string.add_ringtone);
		menu.add(0, ADD_RING_MUSIC_ID, 0, R.string.add_music_ringtone);
		menu.add(0, ADD_SMS_ID, 0, R.string.add_notification);
		menu.add(0, ADD_SMS_MUSIC_ID, 0, R.string.add_music_notification);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {

		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		// ArrayAdapter reports an item's position as its id, so info.id is the row position used
		// to index contactId; cId keeps it for onActivityResult.
		cId = (int) info.id;
		
		Logger.myLog(TAG, "Selected ID is " + cId, Logger.INFO);
		
		boolean mResult = false;

		switch (item.getItemId()) {
		case DELETE_ID:
			
			// Deletion first restores the system default ringtone on the matching phone contacts,
			// then removes the local row.
			contDbHelper = new RingToneDB(getActivity());
			contDbHelper.open();

			if (iCursor != null) iCursor.close();
			iCursor = contDbHelper
					.fetchContactForId(Integer.parseInt(contactId[cId]));
			// When no local row matches the id, the system update is skipped but deleteContact
			// below still runs.
			if (iCursor.getCount() > 0) {

				iCursor.moveToFirst();

				values = new ContentValues();
				values.put(ContactsContract.Contacts.CUSTOM_RINGTONE,
						RingtoneManager.getDefaultUri(
								RingtoneManager.TYPE_RINGTONE).toString());
				// System contacts are matched by display name, so every contact with the stored
				// name is changed, and none is if no display name equals it.
				getActivity()
						.getContentResolver()
						.update(
								ContactsContract.Contacts.CONTENT_URI,
								values,
								"DISPLAY_NAME = ?",
								new String[] { String.valueOf(iCursor
										.getString(iCursor
												.getColumnIndex("contactName"))) });
			}
			contDbHelper.deleteContact(Integer.parseInt(contactId[cId]));
			contDbHelper.close();
			// Reloads the list; the deleted position is gone, so every later row moves up one
			// position.
			fillData();
			mResult = true;
			break;

		case ADD_RING_ID:
			
			Logger.myLog(TAG, "Add ringtone for contact", Logger.INFO);
			// The picker's answer arrives in onActivityResult, which applies it to the contact at
			// cId.
			Intent i = new Intent(getActivity(), SelectRingtoneForContact.class);
			startActivityForResult(i, CONTACT_RINGTONE_SELECT);
			mResult = true;
			break;
			
		case ADD_RING_MUSIC_ID:
			
			Logger.myLog(TAG, "Add music for contact", Logger.INFO);
			Intent iMusic = new Intent(getActivity(),
					SelectMusicForContact.class);
			startActivityForResult(iMusic, CONTACT_RINGTONE_MUSIC_SELECT);
			mResult = true;
			break;
			
		case ADD_SMS_ID:
			
			Logger.myLog(TAG, "Add SMS tone for contact", Logger.INFO);
			Intent iSMS = new Intent(getActivity(),
					SelectNotificationForContact.class);
			startActivityForResult(iSMS,
					CONTACT_NOTIFICATION_SELECT);
			mResult = true;
			break;

		case ADD_SMS_MUSIC_ID:
			
			Logger.myLog(TAG, "Add music sms tone for contact", Logger.INFO);
			Intent iSMSMusic = new Intent(getActivity(), SelectMusicAsSMSToneForContact.class);
			startActivityForResult(iSMSMusic, CONTACT_NOTIFICATION_MUSIC_SELECT);
			mResult = true;
			break;

		default:
			
			// Unknown item ids go to the superclass, which reports whether it handled them.
			mResult = super.onContextItemSelected(item);
		}

		return mResult;
	}



	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		
		super.onListItemClick(l, v, position, id);
		
		Logger.myLog(TAG, "Clicked on List", Logger.INFO);
		
		// remember which contact the popup actions apply to
		cId = position;
		
			// Initialize a new instance of LayoutInflater service
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(getActivity().LAYOUT_INFLATER_SERVICE);
         
        // Inflate the custom layout/view
        View customView = inflater.inflate(R.layout.contact_popup_layout,null);
	        
        // The popup is 200 dp wide; applyDimension converts that to pixels, e.g. 400 px at a
        // density of 2.0, while its height follows its content.
        float width = 200;
	     
        float screen_pixel_width = TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, width, getResources()
						.getDisplayMetrics());
        
        // A new popup is made on every click, and popupWindow then refers to the newest one, which
        // is the one the buttons and onDestroy dismiss.
        popupWindow = new PopupWindow(
            customView, 
            (int)screen_pixel_width, 
            ViewGroup.LayoutParams.WRAP_CONTENT 
        );
        
        popupWindow.setBackgroundDrawable(new BitmapDrawable(getResources(),""));
        // Set outside touch
        popupWindow.setOutsideTouchable(true);
         
        // Centred on the screen; showAtLocation uses v only to obtain the window token.
        popupWindow.showAtLocation(v, Gravity.CENTER, 0, 0);
	                
        // From here on onDestroy may query popupWindow.
        popupInitialized = true;
         
        final Button deleteContactButton = (Button) customView.findViewById(R.id.popup_contact_delete_button);
	    // Same steps as DELETE_ID in the context menu, driven by the position stored in cId when
	    // the row was tapped.
	    deleteContactButton.setOnClickListener(new View.OnClickListener() {            
	        @Override
	        public void onClick(View v) {
	        	
	        	Logger.myLog(TAG, "Selected Delete Contact", Logger.INFO);
	            popupWindow.dismiss();
	            
	            contDbHelper = new RingToneDB(getActivity());
				contDbHelper.open();

				if (iCursor != null) iCursor.close();
				iCursor = contDbHelper
						.fetchContactForId(Integer.parseInt(contactId[cId]));
				if (iCursor.getCount() > 0) {

					iCursor.moveToFirst();

					values = new ContentValues();
					values.put(ContactsContract.Contacts.CUSTOM_RINGTONE,
							RingtoneManager.getDefaultUri(
									RingtoneManager.TYPE_RINGTONE).toString());
					getActivity()
							.getContentResolver()
							.update(
									ContactsContract.Contacts.CONTENT_URI,
									values,
									"DISPLAY_NAME = ?",
									new String[] { String.valueOf(iCursor
											.getString(iCursor
													.getColumnIndex("contactName"))) });
				}
				contDbHelper.deleteContact(Integer.parseInt(contactId[cId]));
				contDbHelper.close();
				fillData();
	            
	            
	        }
	    }); 
	    
	
	    final Button contactRingButton = (Button) customView.findViewById(R.id.popup_contact_add_ring_button);
	    // Starts the ringtone picker; fillData runs at once here and again when the picker's
	    // result arrives.
	    contactRingButton.setOnClickListener(new View.OnClickListener() {            
	        @Override
	        public void onClick(View v) {
	        	Logger.myLog(TAG, "Selected Add Ringtone for contact", Logger.INFO);
		            popupWindow.dismiss();
		            
					Intent i = new Intent(getActivity(), SelectRingtoneForContact.class);
					startActivityForResult(i, CONTACT_RINGTONE_SELECT);
	            
		            fillData();
	            
	            
	        }
	    });
	    
	    // Same flow as the ringtone button, with the music picker and its request code.
	    final Button contactMusicButton= (Button) customView.findViewById(R.id.popup_contact_add_music_button);
	    contactMusicButton.setOnClickListener(new View.OnClickListener() {            
	        @Override
	        public void onClick(View v) {
	        	Logger.myLog(TAG, "Selected Add Music Ringtone", Logger.INFO);
		            popupWindow.dismiss();
		            
		            Intent iMusic = new Intent(getActivity(),
							SelectMusicForContact.class);
					startActivityForResult(iMusic, CONTACT_RINGTONE_MUSIC_SELECT);
	            
		            fillData();
	            
	            
	        }
	    });
	
	    
	    // Opens the SMS tone picker; its result is stored only in the local database.
	    final Button contactNotificationButton= (Button) customView.findViewById(R.id.popup_contact_add_not_button);
	    contactNotificationButton.setOnClickListener(new View.OnClickListener() {            
	        @Override
	        public void onClick(View v) {
	        	Logger.myLog(TAG, "Selected Add Notification", Logger.INFO);
		            popupWindow.dismiss();
		            
		            Intent iSMS = new Intent(getActivity(),
							SelectNotificationForContact.class);
					startActivityForResult(iSMS,
							CONTACT_NOTIFICATION_SELECT);
	            
		            fillData();
	            
	            
	        }
	    });
	    
	    
	    // Opens the music picker for an SMS tone, with the same flow as the other buttons.
	    final Button contactNotificationMusicButton= (Button) customView.findViewById(R.id.popup_contact_add_not_music_button);
	    contactNotificationMusicButton.setOnClickListener(new View.OnClickListener() {            
	        @Override
	        public void onClick(View v) {
	        	Logger.myLog(TAG, "Selected Add Notification Music", Logger.INFO);
		            popupWindow.dismiss();
		            
		            Intent iSMSMusic = new Intent(getActivity(), SelectMusicAsSMSToneForContact.class);
					startActivityForResult(iSMSMusic, CONTACT_NOTIFICATION_MUSIC_SELECT);
	            
		            fillData();
	            
	            
	        }
	    });
	    
	    final Button cancelButton= (Button) customView.findViewById(R.id.popup_cancel);
	    // Cancel only closes the popup and reloads the list; cId keeps the tapped position.
	    cancelButton.setOnClickListener(new View.OnClickListener() {            
	        @Override
	        public void onClick(View v) {
	        	Logger.myLog(TAG, "Selected Cancel", Logger.INFO);
		            popupWindow.dismiss();
		            fillData();
	        }
	    });	
        
        
	}



	/**
	 * Applies a picked tone to the contact at position cId, which must still match the list shown
	 * when the picker started. The picker returns the tone as the "uri" string extra; its title
	 * and the URI are stored through RingToneDB. A RuntimeException, such as a null intent or an
	 * id that does not parse as an int, is logged and the list reloaded.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {

		Ringtone mRingtone;
		String rTitle;
		
		Logger.myLog(TAG, "Returned Intent", Logger.INFO);
		Logger.myLog(TAG, "ResultCode: " + resultCode, Logger.INFO);
		Logger.myLog(TAG, "Selected ID is " + cId, Logger.INFO);
		
		
		super.onActivityResult(requestCode, resultCode, intent);

		String suri = "";

		Logger.myLog(TAG, "Returned Intent: " + intent, Logger.INFO);
		
		try {
			
			// The branch is chosen by the result code the picker finishes with, so a picker must
			// return one of the CONTACT_* constants as its result code; RESULT_CANCELED only
			// reloads the list, and any unmatched code, including RESULT_OK, changes nothing.
			switch (resultCode) {
				case Activity.RESULT_CANCELED:

					Logger.myLog(TAG, "Default in switch statement", Logger.INFO);
					fillData();

					break;
				case CONTACT_RINGTONE_SELECT:
				
					Logger.myLog(TAG, "Returned after contact ringtone Select", Logger.INFO);
					Logger.myLog(TAG,"************************************", Logger.INFO);
				
				// A missing extra leaves suri null, and Uri.parse then throws a
				// NullPointerException, which the catch below handles.
				suri = intent.getStringExtra("uri");
				
				Logger.myLog(TAG, "Uri: " + suri, Logger.INFO);
				
				mRingtone = RingtoneManager.getRingtone(getActivity(),
						Uri.parse(suri));
				// Single quotes are stripped from the title before it is stored; a title Rock 'n'
				// Roll is saved as Rock n Roll.
				rTitle = mRingtone.getTitle(getActivity()).replace("'", "");
				
				Logger.myLog(TAG, "Title:  " + rTitle, Logger.INFO);

				contDbHelper = new RingToneDB(getActivity());
				contDbHelper.open();

				if (iCursor != null) iCursor.close();
				iCursor = contDbHelper
						.fetchContactForId(Integer.parseInt(contactId[cId]));
				// Call ringtones are also written to the system contacts with the stored name; the
				// SMS tone branches below write only to the local database.
				if (iCursor.getCount() > 0) {

					iCursor.moveToFirst();

					values = new ContentValues();
					values.put(ContactsContract.Contacts.CUSTOM_RINGTONE, suri);

					getActivity()
							.getContentResolver()
							.update(
									ContactsContract.Contacts.CONTENT_URI,
									values,
									"DISPLAY_NAME = ?",
									new String[] { String.valueOf(iCursor
											.getString(iCursor
													.getColumnIndex("contactName"))) });
				}

				// The local row is updated even when the fetch above found no row.
				contDbHelper.updateContactRingtone(rTitle, suri, contactId[cId]);
				contDbHelper.close();

				Logger.myLog(TAG, "Updated new ringtone ", Logger.INFO);
				
				fillData();

				break;
				
			case CONTACT_NOTIFICATION_SELECT:
				
				Logger.myLog(TAG, "Returned after notification Select", Logger.INFO);
				Logger.myLog(TAG,"************************************", Logger.INFO);
			
				suri = intent.getStringExtra("uri");
				
				Logger.myLog(TAG, "Uri: " + suri, Logger.INFO);
				
				mRingtone = RingtoneManager.getRingtone(getActivity(),
						Uri.parse(suri));
				
				rTitle = mRingtone.getTitle(getActivity()).replace("'", "");
				
				Logger.myLog(TAG, "SMS Title:  " + title, Logger.INFO);
				
				Logger.myLog(TAG, "Uri or SMSTonePath: " + suri, Logger.INFO);

				contDbHelper = new RingToneDB(getActivity());
				contDbHelper.open();

				// Takes the id as an int, whereas updateContactRingtone takes the string from
				// contactId.
				contDbHelper.updateContactSMSTone(Integer.parseInt(contactId[cId]),
						rTitle, suri);

				Logger.myLog(TAG, "Updated contact SMS tone: ", Logger.INFO);
				
				contDbHelper.close();

				fillData();

				break;				
				
			case CONTACT_RINGTONE_MUSIC_SELECT:
				
				Logger.myLog(TAG, "Returned after contact music Select", Logger.INFO);
				Logger.myLog(TAG,"************************************", Logger.INFO);
			
			suri = intent.getStringExtra("uri");
			
			Logger.myLog(TAG, "Uri: " + suri, Logger.INFO);
			
			// Handled like CONTACT_RINGTONE_SELECT, with the URI coming from the music picker.
			mRingtone = RingtoneManager.getRingtone(getActivity(),Uri.parse(suri));
			rTitle = mRingtone.getTitle(getActivity()).replace("'", "");
			Logger.myLog(TAG, "Title:  " + rTitle, Logger.INFO);

			contDbHelper = new RingToneDB(getActivity());
			contDbHelper.open();

			if (iCursor != null) iCursor.close();
			iCursor = contDbHelper.fetchContactForId(Integer.parseInt(contactId[cId]));
			
			if (iCursor.getCount() > 0) {

				iCursor.moveToFirst();

				values = new ContentValues();
				values.put(ContactsContract.Contacts.CUSTOM_RINGTONE, suri);

				getActivity().getContentResolver().update(ContactsContract.Contacts.CONTENT_URI,
						values,"DISPLAY_NAME = ?", new String[] { String.valueOf(iCursor.getString(iCursor.getColumnIndex("contactName"))) });
			}

			contDbHelper.updateContactRingtone(rTitle, suri, contactId[cId]);
			contDbHelper.close();
			fillData();
			break;	
			
		case CONTACT_NOTIFICATION_MUSIC_SELECT:
			
			Logger.myLog(TAG, "Returned after music notification Select", Logger.INFO);
			Logger.myLog(TAG,"************************************", Logger.INFO);
		
			suri = intent.getStringExtra("uri");
			
			Logger.myLog(TAG, "Uri: " + suri, Logger.INFO);
			
			// Handled like CONTACT_NOTIFICATION_SELECT: only the local database receives the title
			// and URI.
			mRingtone = RingtoneManager.getRingtone(getActivity(),Uri.parse(suri));
			rTitle = mRingtone.getTitle(getActivity()).replace("'", "");
			
			Logger.myLog(TAG, "SMS Title:  " + title, Logger.INFO);
			Logger.myLog(TAG, "Uri or SMSTonePath: " + suri, Logger.INFO);

			contDbHelper = new RingToneDB(getActivity());
			contDbHelper.open();

			contDbHelper.updateContactSMSTone(Integer.parseInt(contactId[cId]),rTitle, suri);
			Logger.myLog(TAG, "Updated contact SMS tone: ", Logger.INFO);
			
			contDbHelper.close();
			fillData();
		
		default:
			
			break;
		}

		} catch (RuntimeException e) {
			
			// Reloading here redraws the list from whatever the database holds after a partly
			// applied update.
			Logger.myLog(TAG, "Error in Activity Result: " + e.toString(), Logger.INFO);
			fillData();
		}		
		
	}	
	
	@Override
    public void onDestroy()
    {

        // Closes whatever the last handler left open; the null checks cover a fragment destroyed
        // before anything was loaded.
        if (contDbHelper != null)
            contDbHelper.close();
        
        if (contactCursor != null)
        	contactCursor.close();
        
        if (iCursor != null)
        	iCursor.close();
        
        // popupInitialized guards the call, since popupWindow stays null until the first list
        // click.
        if (popupInitialized && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
        
        
        super.onDestroy();
    }

	/**
	 * Adapter over contactName whose rows also show the call ringtone, the SMS tone and a photo,
	 * all read from the parallel arrays at the same position, so it must be rebuilt whenever
	 * fillData reassigns those arrays.
	 */
	class ContactAdapter extends ArrayAdapter<String> {
		ContactAdapter() {
			super(getActivity(), R.layout.contact_row, R.id.name, contactName);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View row = convertView;
			// Reuses a recycled row when the list offers one and inflates contact_row only
			// otherwise.
			if (row == null) {
				row = getActivity().getLayoutInflater().inflate(
						R.layout.contact_row, parent, false);
			}

			TextView name = (TextView) row.findViewById(R.id.name);
			name.setText(contactName[position]);
			TextView phoneRing = (TextView) row.findViewById(R.id.phoneRing);
			// A null stored tone is shown as the text null after the label, because string
			// concatenation turns null into that word.
			phoneRing.setText(getString(R.string.d_ringtone)
					+ ": " + contactRing[position]);
			TextView smsRing = (TextView) row.findViewById(R.id.smsRing);
			smsRing.setText(getString(R.string.d_notification)
					+ ": " + contactSms[position]);

			// Each row starts from the default picture, which rows without a photo URI keep.
			((ImageView) row.findViewById(R.id.row_contact_image)).setImageResource(R.drawable.default_contact_picture);
			// The reset above matters because convertView may be a recycled row still showing
			// another contact's photo; if loading fails below, the exception is only logged and
			// the default picture stays.
			if (contactPhotoUri[position] != null) {
				try {

					Bitmap bitmap = MediaStore.Images.Media.getBitmap(
							getActivity().getContentResolver(),
							Uri.parse(contactPhotoUri[position]));
					ImageView contact_image = (ImageView) row
							.findViewById(R.id.row_contact_image);
					contact_image.setImageBitmap(bitmap);

					Logger.myLog(TAG, "Set Image", Logger.INFO);
				} catch (FileNotFoundException e) {
					
					Logger.myLog(TAG, "FileNotFoundException: " + e.toString(), Logger.INFO);
					
				} catch (IOException e) {
					Logger.myLog(TAG, "IOException: " + e.toString(), Logger.INFO);
				}

			}

			return row;
		}
	}
}
