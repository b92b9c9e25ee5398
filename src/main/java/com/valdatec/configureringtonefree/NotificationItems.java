/*
 * Shows the saved notification tones as a list and rebuilds that list from the database when the
 * fragment is created or resumed, and after most popup actions. fillData loads every notification
 * row into three parallel static arrays holding ids, titles and album ids. NotAdapter and the
 * click handlers index those arrays by list position, so the arrays must match the row order of
 * the latest query. Tapping a row opens a popup that can delete the tone, preview it in a dialog
 * with its own MediaPlayer, open its details screen, or cancel. The helper and cursor sit in
 * static fields that all these paths share, and onDestroy closes them.
 */
package com.valdatec.configureringtonefree;

import android.app.Dialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.support.v4.app.ListFragment;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.io.FileDescriptor;

public class NotificationItems extends ListFragment {
	
	private static final String TAG = "NotificationItems";

	/**
	 * These arrays are parallel: index i holds the _id, title and album id of cursor row i, so a
	 * row's list position is also its index here.
	 */
	private static String[] notId;
	private static String[] notName;
	
	private static String[] notAlbumId;
	
	/**
	 * These fields are static, so one helper and one cursor are shared by every instance and every
	 * listener; each query path closes the old cursor before replacing it.
	 */
	private static RingToneDB notDbHelper = null;
	private static Cursor notificationCursor = null;
	
	private static Intent intent = null;
	
	/**
	 * A new popup is created for every row click, and popupInitialized tells onDestroy whether
	 * this field has ever been set.
	 */
	PopupWindow popupWindow = null;
	// Boolean to check whether the popupwindow is initialized or not
	boolean popupInitialized = false;
	// Boolean to check whether Mediaplayer has prepared an datasource or not
	// and if it is playing
	boolean mpInitialized = false;
	
		
	@Override
    public void onCreate(Bundle savedInstanceState){
		Logger.myLog(TAG, "Inside OnCreate ", Logger.INFO);
        super.onCreate(savedInstanceState);
        // Rows load here before the view exists, and onResume loads them again, so the first start
        // runs the query twice.
        fillData();
    }
	
	@Override
    public void onResume(){
		super.onResume();
		// Reloading on resume picks up rows that were added or deleted while another screen was on
		// top.
		fillData();
    }
	
	@Override
    public void onPause(){
		super.onPause();
    }
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState){
	    super.onActivityCreated(savedInstanceState);
	    Logger.myLog(TAG, "Registered context menu", Logger.INFO);
	}
	
	
	private void fillData(){
		try{
			notDbHelper = new RingToneDB(getActivity());
		    notDbHelper.open();
		    // The static field is the only reference to the previous cursor, so it is closed
		    // before being overwritten.
		    if (notificationCursor != null) notificationCursor.close();
		    notificationCursor = notDbHelper.fetchAllNotifications();
		    
		    Logger.myLog(TAG, "Fetched all notifications", Logger.INFO);
		    
		    int cursorSize = notificationCursor.getCount();
		    
		    if(cursorSize == 0){
		    	Logger.myLog(TAG, "notification count is zero", Logger.INFO);
		    	
		    	// With no rows the adapter is removed and the list shows empty; the arrays keep
		    	// their old contents.
		    	setListAdapter(null);
		    	
		    }else if(cursorSize == 1){
		    	Logger.myLog(TAG, "notification count is one", Logger.INFO);
		    	// Set this as the new notification tone
		    	notificationCursor.moveToFirst();
		    	// When exactly one tone is saved, its uri column becomes the system default
		    	// notification sound on every load; with two or more rows the default is left
		    	// alone.
		    	RingtoneManager.setActualDefaultRingtoneUri(getActivity(),
		    			RingtoneManager.TYPE_NOTIFICATION, 
		                Uri.parse(notificationCursor.getString(notificationCursor.getColumnIndex("uri"))));
		    	
		    	Logger.myLog(TAG, "set new notification tone", Logger.INFO);
		    }
		    
		    if(cursorSize>0){
		    	// Initialize the arrays to store the value of the album id, id and title
		    	notId = new String[cursorSize];
		        notName = new String[cursorSize];
		        
		    	
		    	// Initialize the album id array
			    notAlbumId = new String[cursorSize];
			    
			    
			    // The cursor is rewound to row 0, and each pass copies one row and moves forward,
			    // so 3 rows fill indexes 0, 1 and 2.
			    notificationCursor.moveToFirst();
		    	
			    // Loop through the cursor and add all the values to the arrays
		    	for(int i=0;i<cursorSize;i++){
		    		notAlbumId[i]=notificationCursor.getString(notificationCursor.getColumnIndex("albumId"));
		        	notId[i]=notificationCursor.getString(notificationCursor.getColumnIndex("_id"));
		        	notName[i]=notificationCursor.getString(notificationCursor.getColumnIndex("title"));
		        	
		        	notificationCursor.moveToNext();
		        }
		    	
		    	// A new adapter is built on each load so that it wraps the newly created notName
		    	// array.
		    	setListAdapter(new NotAdapter());
		    }
	    	
	    	// Only the helper is closed here; the cursor stays open in notificationCursor until
	    	// the next query or onDestroy.
	    	notDbHelper.close();
	    	
		}catch(Exception e){
			// Any failure, such as a missing column making getString throw, is logged, both helper
			// and cursor are closed, and the list keeps its previous adapter.
			Logger.myLog(TAG, "Exception: " + e, Logger.ERROR);
			
			// Close the database and the cursor
			if(notDbHelper!= null){
				notDbHelper.close();
			}
			
			if(notificationCursor!=null){
				notificationCursor.close();
			}
			
		}
	}
	public Bitmap getAlbumArt(Long album_id){
	    Bitmap bm = null;
	    try{
	        final Uri sArtworkUri = Uri.parse("content://media/external/audio/albumart");
	        
	        Uri uri = ContentUris.withAppendedId(sArtworkUri, album_id);
	        
	        
	            ParcelFileDescriptor pfd = getActivity().getContentResolver()
	                .openFileDescriptor(uri, "r");

	        if (pfd != null){
	            FileDescriptor fd = pfd.getFileDescriptor();
	            bm = BitmapFactory.decodeFileDescriptor(fd);
	            // The descriptor is closed only after decoding, because the decoder reads from it.
	            pfd.close();
	        }
	    } catch (Exception e) {
	    	Logger.myLog(TAG, "Exception in getAlbumArt: " + e.toString(), Logger.INFO);
	    }
	    return bm;
	}
	
	/**
	 * Binds the parallel arrays to music_row views by position. The super constructor receives
	 * notName for the item count, and getView sets the name and picture itself.
	 */
	class NotAdapter extends ArrayAdapter<String>{
		
		NotAdapter(){
			super(getActivity(), R.layout.music_row, R.id.musicName, notName);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent){
			View row = convertView;
			
			// A row is inflated only when no recycled view is offered; recycled rows get their
			// text and picture reset below.
			if(row == null){
				LayoutInflater inflater = getActivity().getLayoutInflater();
				row = inflater.inflate(R.layout.music_row, parent, false);
			}
			
			TextView nameTextView = (TextView) row.findViewById(R.id.musicName);
			nameTextView.setText(notName[position]);
			
			// Setting the album art
			((ImageView) row.findViewById(R.id.music_album_art)).setImageResource(R.drawable.default_music_picture);
			// The default picture is set first, so a recycled row never keeps an old cover when
			// the album id is null, is not a number, or has no art.
			if(notAlbumId[position] != null){
				try{
					// A non-numeric album id throws NumberFormatException, which is caught below
					// and leaves the default picture.
					Bitmap bitmap = getAlbumArt(Long.parseLong(notAlbumId[position]));
					if(bitmap != null){
						ImageView musicArt= (ImageView) row.findViewById(R.id.music_album_art);
						musicArt.setImageBitmap(bitmap);
						Logger.myLog(TAG, "Set Image", Logger.INFO);
					}else{
						Logger.myLog(TAG, "Bitmap is null", Logger.INFO);
						ImageView musicArt= (ImageView) row.findViewById(R.id.music_album_art);
						musicArt.setImageDrawable(getResources().getDrawable(R.drawable.default_music_picture));
					}
				}catch(Exception e){
					Logger.myLog(TAG, "Exception: " + e.toString(), Logger.INFO);
				}
				
			}
			return row;
		}
	}
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.notification_list,
        container, false);
        // Lets this fragment add items to the activity's options menu.
        setHasOptionsMenu(true);
        
        return rootView;
    }
	
	
	
	@Override
	public void onListItemClick(ListView list,View view,int position,long id){
		super.onListItemClick(list, view, position, id);
		Logger.myLog(TAG, "Clicked on List", Logger.INFO);
		// Inflate the popup layout
		LayoutInflater layoutInflater 
			= (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
	    View popupView = layoutInflater.inflate(R.layout.popup_layout, null);

	    // Converts 200 dp to pixels for the popup width; on a screen with density 2.0 this gives
	    // 400 px, and the int cast drops any fraction.
	    float width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 200,this.getResources().getDisplayMetrics());
	    	
	    
	    // Initialize the popup window
	    popupWindow  = new PopupWindow(
	    		popupView, 
	    		(int)width, 
	    		ViewGroup.LayoutParams.WRAP_CONTENT);
	    
	    // Set a transparent background to the popup window, without this the pop up dialog will stretch 
	    // to the edge of the screen
	    popupWindow.setBackgroundDrawable(new BitmapDrawable(getResources(), ""));
	    
	    // Enable touch outside
	    popupWindow.setOutsideTouchable(true);
	    
	    // Show the pop up window in the center
	    popupWindow.showAtLocation(view, Gravity.CENTER, 0, 0);
	    
	    // Marks popupWindow as non-null so that onDestroy can safely query it.
	    popupInitialized = true;
	    
	    Button deleteButton = (Button) popupView.findViewById(R.id.popup_delete_button);
	    
	    deleteButton.setOnClickListener(new View.OnClickListener(){
	    	@Override
	    	public void onClick(View v){
	    		
	    		Logger.myLog(TAG, "Selected Delete Notification", Logger.INFO);
	    		// The popup is dismissed before the row is deleted and the list rebuilt beneath
	    		// it.
	    		popupWindow.dismiss();
	    		
	    		// Delete the uri
				notDbHelper = new RingToneDB(getActivity());
				notDbHelper.open();
				// The position indexes notId, which holds the row's _id as text; this matches the
				// displayed list because every reload rebuilds the arrays and the adapter
				// together.
				notDbHelper.deleteNotification(Long.valueOf(notId[position]));
				notDbHelper.close();
				fillData();
	    	}
	    	
	    });
	    
	    
		Button previewButton = (Button) popupView.findViewById(R.id.popup_preview_button);
	    
		previewButton.setOnClickListener(new View.OnClickListener(){
	    	@Override
	    	public void onClick(View v){
	    		Logger.myLog(TAG, "Selected Preview Notification", Logger.INFO);
	    		
	    		// Each preview dialog gets its own player, and the dialog's dismiss listener stops
	    		// it if playing and releases it.
	    		final MediaPlayer md = new MediaPlayer();
	    		
	    		popupWindow.dismiss();
	    		
	    		final Dialog dialog = new Dialog(getActivity());
	        	dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
	        	dialog.setContentView(R.layout.preview_dialog_layout);
	        	
	        	dialog.show();
	        	
	        	// Set the on dismiss listener to stop the media
	        	dialog.setOnDismissListener(new DialogInterface.OnDismissListener(){

					@Override
					public void onDismiss(DialogInterface dialog) {
						if(md.isPlaying()){
		    				md.stop();
		    				
		    			}
						md.release();
						// The next preview uses a new media player
						mpInitialized = false;
						// Fill the list again
						fillData();
					}
	        		
	        	});
	        	
	        	// The buttons belong to the preview dialog layout, so they are looked up in the
	        	// dialog's window after setContentView.
	        	final Button positiveButton = (Button) dialog.getWindow().findViewById(R.id.dialog_play_button);
    			final Button negativeButton = (Button) dialog.getWindow().findViewById(R.id.dialog_stop_button);
    			
    			// Set on click listener for the play button
    			positiveButton.setOnClickListener(new View.OnClickListener(){

					@Override
					public void onClick(View v) {
						
						// Get the clicked row from the db
						try{
							// This branch re-queries all notifications through the static helper
							// left by the last load, then reads the uri at the clicked position.
							notDbHelper.open();
			    			
			    			Logger.myLog(TAG, "Opened Database. Trying to retrieve row from database ", Logger.INFO);
			    			if (notificationCursor != null) notificationCursor.close();
			    			notificationCursor = notDbHelper.fetchAllNotifications();
			    			notificationCursor.moveToFirst();
			    			// The position refers to the fresh query, so it picks the same row the
			    			// user tapped only while the row order has not changed.
			    			notificationCursor.moveToPosition(position);
			    			
			    			notDbHelper.close();
						}catch(NullPointerException E){
							if(notDbHelper != null ){
				    			notDbHelper.close();
				    		}
				    		Logger.myLog(TAG, "NullPointerException: Failed to retrieve row from database " + E.toString(), Logger.ERROR);
						}
						
						String uri=notificationCursor.getString(notificationCursor.getColumnIndex("uri"));
			    		
			    		Logger.myLog(TAG, "Preview ringtone uri: " + uri, Logger.DEBUG);

			    		// Try playing the uri using mediaplayer
			    		try{
			    			Logger.myLog(TAG, "Playing ringtone", Logger.DEBUG);
			    			// setDataSource and prepare run once per player; later play presses
			    			// reuse that source and only call start. Any failure is logged.
			    			if(!mpInitialized){
			    				md.setDataSource(getActivity().getBaseContext(), Uri.parse(uri));
				    			
					    		md.prepare();
					    		
					    		mpInitialized = true;
			    			}
			    			md.start();
			    		}catch(Exception e){
			    			Logger.myLog(TAG, "Exception: " + e.toString(), Logger.ERROR);
			    		}
					}
    				
    			});
    			
    			// Set on click listener for the stop button
    			negativeButton.setOnClickListener(new View.OnClickListener(){

					@Override
					public void onClick(View v) {
						// Stop playing the mediaplayer if it is playing
						if(md.isPlaying()){
		    				md.stop();
		    				
		    			}
		    			
						// Dismiss the dialog
						dialog.dismiss();
						
						// Closes whatever cursor the static field now holds, and clears the flag
						// so that a new player would be prepared from scratch.
						notificationCursor.close();
						
						mpInitialized = false;
						fillData();

					}
    				
    			});
	    		
	    	}
	    });
		
		Button detailsButton = (Button) popupView.findViewById(R.id.popup_details_button);
	    
	    detailsButton.setOnClickListener(new View.OnClickListener(){
	    	@Override
	    	public void onClick(View v){
	    		
	    		// Get the row at the clicked position from the database
	    		notDbHelper = new RingToneDB(getActivity());
				notDbHelper.open();
			    
	    		if (notificationCursor != null) notificationCursor.close();
	    		notificationCursor = notDbHelper.fetchAllNotifications();
	    		notificationCursor.moveToFirst();
	    		// Details reopens the helper, re-queries, and reads the uri at the clicked
	    		// position; the cursor and helper are closed before the details screen starts.
	    		notificationCursor.moveToPosition(position);
	    		
	    		intent = new Intent(getActivity(), ToneDetails.class);
				intent.putExtra("uri", notificationCursor.getString(notificationCursor.getColumnIndex("uri")));
				
				intent.putExtra("caller", "NotificationCall");
				
				notificationCursor.close();
	    		notDbHelper.close();
	    		
	    		startActivity(intent);
	    	}
	    	
	    });
	    
	    Button cancelButton = (Button) popupView.findViewById(R.id.popup_cancel);
	    
	    cancelButton.setOnClickListener(new View.OnClickListener(){
	    	@Override
	    	public void onClick(View v){
	    		Logger.myLog(TAG, "Selected Cancel", Logger.INFO);
	    		popupWindow.dismiss();
	    		// Cancel reloads the list even though no row changed.
	    		fillData();
	    	}
	    	
	    });
	    
	}
	
	@Override
	public void onDestroy(){
		super.onDestroy();
		// Close the cursor and database
		if(notificationCursor!= null){
			notificationCursor.close();
		}
		
		if(notDbHelper!= null){
			notDbHelper.close();
		}
		
		// Dismiss the pop up window if it is initialized
		if(popupInitialized){
			// A popup that is still on screen is closed so it does not outlive the fragment.
			if(popupWindow.isShowing()){
				popupWindow.dismiss();
			}
		}
	}
}
