/*
 * Shows the device contacts that have a phone number in a filterable list and returns the tapped
 * one to the calling activity. GetContacts queries the contacts provider in the background, sorted
 * by display name, into three parallel arrays of names, photo URIs and ids. When it completes,
 * fillData installs a ContactAdapter over the name array. The text filter shows only a subset, so
 * index maps a visible position back to the full arrays, both for the adapter and for clicks. A
 * click re-reads that contact and, unless RingToneDB already holds its name, hands id, name, photo
 * URI and phone flag back as the activity result and finishes.
 */
package com.valdatec.configureringtonefree;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Vector;

public class SelectContact extends  ListActivity {

	/**
	 * Passed to setResult as the result code.
	 */
	protected static final int PICK_CONTACT = 5;

	private static final String  TAG ="SelectContact";

	/**
	 * This cursor is static and reused by the loader and by item clicks. Each query closes the
	 * one before it, and onDestroy closes the last.
	 */
	private static Cursor contactCursor=null;
	/**
	 * Replaced together by GetContacts; entry i of each array describes the same contact.
	 */
	private String[] contactNamesArray=null;
	private String[] contactPhotoUriArray=null;
	private String[] contactIdArray=null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.sys_contact_list);
		Logger.myLog(TAG, "set Layout", Logger.INFO);

		AddLoader addLoader = new AddLoader();
		addLoader.LoadAdd(this);
			
		AsyncTask<Void, Void, Void> getContacts =new GetContacts();
		// Loading runs off the UI thread; onPostExecute refreshes the list once the arrays are
		// ready.
		getContacts.execute();
		
		
		// Runs before the loader has finished, when the arrays may still be null; fillData catches
		// and logs any failure to build the adapter.
		fillData();

		ListView lv = getListView();
		lv.setTextFilterEnabled(true);

		registerForContextMenu(getListView());
	
	}

	@Override
	public void onResume(){
		Logger.myLog(TAG, "Inside on Resume",Logger.INFO);
		super.onResume();
		// Rebuilds the adapter from the current arrays each time the activity comes back to the
		// front.
		fillData();		
	}

	private void fillData() {
		Logger.myLog(TAG, "Inside Fill Data",Logger.INFO);

		try {
			// A new adapter is built on each call because the loader replaces the arrays rather
			// than filling the ones an existing adapter was given.
			setListAdapter(new ContactAdapter());
			getListView().setTextFilterEnabled(true);
		}
		catch(Exception e) {
			Logger.myLog(TAG, "Exception: " + e.toString(), Logger.ERROR);
		}
	}

	/**
	 * The index in the full arrays of the list row at this position; the text filter may hide
	 * rows above it, never reorders them, so the search starts at the position itself. Rows are
	 * told apart by the very name object the adapter holds.
	 */
	private int index(int position) {
		// Example: names [Ann, Bob, Cal] filtered by "C" show only Cal at position 0; the search
		// checks 0, then 1, then 2, and returns 2.
		int i = position;
		while (contactNamesArray[i] != getListAdapter().getItem(position))
			i++;
		return i;
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {

		super.onListItemClick(l, v, position, id);
		// From here on, position indexes the full arrays, not the filtered list.
		position = index(position);
		Logger.myLog(TAG, "Clicked on List: " + id,Logger.INFO);

		if (contactCursor != null) contactCursor.close();
		// Re-queries this one contact by id for its current name, photo URI and phone flag.
		contactCursor=  this.getContentResolver().query(
				ContactsContract.Contacts.CONTENT_URI,
				new String[]{
						ContactsContract.Contacts.DISPLAY_NAME, 
						ContactsContract.Contacts.HAS_PHONE_NUMBER,
						ContactsContract.Contacts.PHOTO_URI,
				},
				ContactsContract.Contacts._ID +  "=" + "\"" + contactIdArray[position] + "\"",null,
				null);
		contactCursor.moveToFirst();

		String contact_name = contactCursor.getString(
				contactCursor.getColumnIndex(ContactsContract.Data.DISPLAY_NAME));
		Logger.myLog(TAG,"Contact Name: " + contact_name, Logger.INFO);
		
		String photoUri=contactCursor.getString(contactCursor.getColumnIndex(ContactsContract.Contacts.PHOTO_URI));
		Logger.myLog(TAG, "Photo Uri: " +photoUri, Logger.INFO);
		
		String hasPhone=contactCursor.getString(contactCursor.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));
		Logger.myLog(TAG, "Has phone: " +hasPhone, Logger.INFO);
		
		RingToneDB DBHelper =new RingToneDB(this);
		DBHelper.open();
		// Duplicates are detected by display name; an existing name keeps the activity open and
		// shows a toast.
		if(!DBHelper.checkIfContactExists(contact_name)){
			Intent intent = new Intent();
			
			intent.putExtra("id",contactIdArray[position]);
			intent.putExtra("contactName", contact_name);
			intent.putExtra("photoUri", photoUri);
			intent.putExtra("hasPhoneNumber", hasPhone);

			Logger.myLog(TAG, "setting result for intent",Logger.INFO);
			/*send information to the calling activity*/
			setResult(PICK_CONTACT, intent);
			DBHelper.close();
			finish();
		}else{
			Toast.makeText(this, getString(R.string.already_exists), Toast.LENGTH_SHORT).show();
			DBHelper.close();
		}


	}

	@Override
	public void onDestroy(){
		if(contactCursor != null){
			contactCursor.close();
		}
		super.onDestroy();
	}

	
	
	/**
	 * Collects contact rows into vectors on the background thread, turns them into the activity's
	 * arrays, and on completion rebuilds the list on the UI thread.
	 */
	class GetContacts extends AsyncTask<Void, Void, Void>{

		private ProgressDialog progressDialog=null;
		private Vector<String> contactNamesVector = new Vector<String>();
		private Vector<String> contactPhotoVector=new Vector<String>();
		private Vector<String> contactIdVector = new Vector<String>();

		@Override
		protected void onPreExecute(){
		}

		@Override
		protected Void doInBackground(Void... emptyParams){
			try{
				if (contactCursor != null) contactCursor.close();
				// The bare HAS_PHONE_NUMBER column used as the selection keeps rows whose flag is
				// nonzero; ordering by DISPLAY_NAME sets the list order.
				contactCursor=  SelectContact.this.getContentResolver().query(
						ContactsContract.Contacts.CONTENT_URI,
						new String[]{
								ContactsContract.Contacts._ID,
								ContactsContract.Contacts.DISPLAY_NAME, 
								ContactsContract.Contacts.PHOTO_URI,
						},
						ContactsContract.Contacts.HAS_PHONE_NUMBER,null,
						ContactsContract.Contacts.DISPLAY_NAME);


				int contactCount=contactCursor.getCount();
				if(contactCount>0){
					contactCursor.moveToFirst();
					for(int i = 0; i < contactCount; i++ ){

						contactNamesVector.add(contactCursor.getString(
								contactCursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME)));

						contactPhotoVector.add(contactCursor.getString(
								contactCursor.getColumnIndex(ContactsContract.Contacts.PHOTO_URI)));
						
						contactIdVector.add(contactCursor.getString(
								contactCursor.getColumnIndex(ContactsContract.Contacts._ID)));
						
						contactCursor.moveToNext();
					}

					Logger.myLog(TAG, "Vectors assigned", Logger.INFO);

				}
				// The arrays are assigned even when no contacts are found, and are then empty; an
				// exception before this point leaves the previous arrays in place.
				contactNamesArray = contactNamesVector.toArray(new String[contactNamesVector.size()]);
				contactPhotoUriArray = contactPhotoVector.toArray(new String[contactPhotoVector.size()]);
				contactIdArray = contactIdVector.toArray(new String[contactIdVector.size()]);

			}
			catch (Exception e)
			{
				Logger.myLog(TAG,"EXCEPTION::" +e.toString(), Logger.INFO);
			}

			return null;
		}

		@Override
		protected void onProgressUpdate(Void... values){
		}

		@Override
		protected void onPostExecute(Void params) {
			
			if(progressDialog!= null){
				if(progressDialog.isShowing())
					progressDialog.dismiss();
			}
			// Runs on the UI thread after doInBackground, so the new adapter sees the loaded
			// arrays.
			fillData();
		}
	}

	/**
	 * Wraps the name array, which the text filter works on, and draws each row from all three
	 * arrays at the index that index returns.
	 */
	class ContactAdapter extends ArrayAdapter<String> {
		ContactAdapter(){
			super(SelectContact.this, R.layout.sys_contact_list, R.id.contact_name, contactNamesArray);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			// Mapping the filtered position to the full-array index keeps the name and photo from
			// the same contact.
			position = index(position);
			View row=convertView;
			// A recycled row is used as it is; a new row is inflated only when none is given.
			if(row == null)
			{
				LayoutInflater inflater=getLayoutInflater();
				row=inflater.inflate(R.layout.select_contact_row, parent, false);

			}

			TextView nameTextView= (TextView)row.findViewById(R.id.contact_name);
			nameTextView.setText(contactNamesArray[position]);

			((ImageView) row.findViewById(R.id.contact_image)).setImageResource(R.drawable.default_contact_picture);
			// The default picture set just above clears any photo left in a recycled row, and it
			// stays when the contact has no photo or the load fails.
			if(contactPhotoUriArray[position] != null){
				try {
					// The photo is decoded again on every getView call, with no caching.
					Bitmap bitmap = MediaStore.Images.Media.getBitmap(
							SelectContact.this.getContentResolver(), Uri.parse(contactPhotoUriArray[position]) );
					ImageView contact_image = (ImageView) row.findViewById(R.id.contact_image);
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
