/*
 * Lists the device's external-storage audio marked as music, sorted by title, with album art, and
 * lets a tap on a row open a popup whose buttons set or clear the ringtone, notification and alarm
 * flags of that track in MediaStore. fillData runs the query at once and copies ids, titles and
 * album ids into three static arrays indexed by list position, which MusicAdapter then reads. A
 * tap stores the row's track id in the static info, and each button handler re-queries that
 * track's file path, turns it into a content URI and updates one flag. One static cursor is shared
 * by all queries: each new query closes the previous one, and onDestroy closes the last.
 */
package com.valdatec.configureringtonefree;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.support.v4.app.ListFragment;
import android.support.v4.content.CursorLoader;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.io.FileDescriptor;

import static android.provider.MediaStore.Audio.Media.getContentUriForPath;

public class MusicItems extends ListFragment {
	private static final String TAG = "MusicItems";
	/**
	 * Shared by fillData and every popup action; whichever query ran last owns it, so each query
	 * closes the old cursor before replacing it.
	 */
	private static Cursor musicCursor = null;
	/**
	 * musicName, musicArtId and musicId are parallel: index i in each describes the same track,
	 * and that index equals the list position because fillData fills them in cursor order.
	 */
	private static String[] musicName;
	/**
	 * Album ids are kept as strings and parsed to long in getView; a null entry means the adapter
	 * keeps the default picture.
	 */
	private static String[] musicArtId;
	private static String[] musicId;
	/**
	 * Set on each row tap and read later by the button handlers, so the handlers act on the most
	 * recently tapped row.
	 */
	private static AdapterView.AdapterContextMenuInfo info = null;
	/**
	 * mp3Uri and values are overwritten by each popup action and hold no state between actions.
	 */
	private static Uri mp3Uri = null;
	private static ContentValues values = null; 
	private static CursorLoader musicCursorLoader = null;
	PopupWindow popupWindow = null;
	/**
	 * Stays false until the first tap; onDestroy checks it because popupWindow is null until then.
	 */
	boolean popupInitialized = false;
	

	   @Override
	   public void onCreate(Bundle savedInstanceState) {
		   super.onCreate(savedInstanceState); 
		   // fillData also runs from onResume, so on first start the query runs twice; the second
		   // run closes the first cursor and installs a fresh adapter.
		   fillData();
	    }

	   @Override
	   public void onActivityCreated(Bundle savedInstanceState) {
	      super.onActivityCreated(savedInstanceState);
	   }

	   private void fillData() {
		Logger.myLog(TAG, "Inside Fill Data", Logger.INFO);
        // The bare IS_MUSIC selection with no arguments keeps rows whose flag is nonzero; sorting
        // by TITLE ASC fixes the order in which the arrays are filled.
        musicCursorLoader =  new CursorLoader(getActivity(),MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
    			new String[] {MediaStore.Audio.Media._ID,MediaStore.Audio.Media.TITLE,MediaStore.Audio.Media.ALBUM_ID}, 
    			MediaStore.Audio.Media.IS_MUSIC, null, MediaStore.Audio.Media.TITLE + " ASC");
        
        // Closes the cursor from the previous query, which may be the one-row cursor left by a
        // popup action.
        if (musicCursor != null) musicCursor.close();
        // Calling loadInBackground directly runs the query on the calling thread and returns its
        // cursor, so the arrays below can be filled right away.
        musicCursor = musicCursorLoader.loadInBackground();
        
        if (musicCursor != null) {
        	Logger.myLog(TAG, "Loaded mp3 adapter", Logger.INFO);
        	Logger.myLog(TAG, "music cursor count: " + musicCursor.getCount(), Logger.INFO);
        	int i=0;
        	// With zero matching rows, len is 0, the arrays are empty, the loop never runs and the
        	// adapter shows an empty list.
        	int len=musicCursor.getCount();

        	musicArtId = new String[len];
        	musicName = new String[len];
        	musicId = new String[len];
        	
        	// Positions on the first row; the loop then reads exactly len rows, advancing once per
        	// index.
        	musicCursor.moveToFirst();
        	
        	while(i<len) {
        		musicArtId[i]=musicCursor.getString(musicCursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID));
        		musicName[i]=musicCursor.getString(musicCursor.getColumnIndex(MediaStore.Audio.Media.TITLE));
        		musicId[i]=musicCursor.getString(musicCursor.getColumnIndex(MediaStore.Audio.Media._ID));
        		musicCursor.moveToNext();
        		i++;
        	    }
        	Logger.myLog(TAG, "call setlist adapter", Logger.INFO);
        	// A new adapter is built each time so it picks up the freshly allocated arrays.
        	setListAdapter(new MusicAdapter());
        }
        else
           	Logger.myLog(TAG, "External storage not available or no music files found", Logger.INFO);
	   }


		@Override
		public void onResume() {
			Logger.myLog(TAG, "Inside on Resume", Logger.INFO);
			super.onResume();
			fillData();
		}


		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			
			View rootView = inflater.inflate(
                    R.layout.music_list_main, container, false);

            setHasOptionsMenu(true); 
            return rootView;
		}
		
		@Override
		public void onListItemClick(ListView listView, View v, int position, long id) {
			    super.onListItemClick(listView, v, position, id);
			    Logger.myLog(TAG, "Clicked on List", Logger.INFO);
			    // The buttons below act on the tapped track's MediaStore _ID.
			    info = new AdapterView.AdapterContextMenuInfo(v, position, Long.parseLong(musicId[position]));
			    
			    // Initialize a new instance of LayoutInflater service
			    LayoutInflater inflater = (LayoutInflater)
			           getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			    // Inflate the custom layout/view
			    View PopupView = inflater.inflate(R.layout.music_popup_layout,null);
			    // Initialize a new instance of popup window
			        int width = (int) TypedValue.applyDimension(
			        		TypedValue.COMPLEX_UNIT_DIP, 200, getResources().getDisplayMetrics());
			        // 200 dp is turned into pixels for the current display, e.g. 400 pixels at a
			        // density of 2.0; height wraps the popup's content.
			        popupWindow = new PopupWindow(
			        		PopupView,width, LayoutParams.WRAP_CONTENT);

			        // Finally, show the popup window on app
			        popupWindow.setBackgroundDrawable(new BitmapDrawable(getResources(),""));
			        popupWindow.setOutsideTouchable(true);
			        // The tapped row supplies the window the popup is attached to; Gravity.CENTER
			        // with zero offsets centres it in that window.
			        popupWindow.showAtLocation(v, Gravity.CENTER, 0, 0);
			        // Marks that popupWindow now exists, so onDestroy may safely dereference it.
			        popupInitialized = true;
			        Button addMusicButton = (Button) PopupView.findViewById(R.id.popup_add_music_button);
			        // Each action handler follows the same steps: dismiss, look up the stored
			        // track's file path, map it to a content URI, then write one flag for that
			        // _ID.
			        addMusicButton.setOnClickListener(new OnClickListener(){
			        	public void onClick(View v) {
			        		popupWindow.dismiss();
			        		Logger.myLog(TAG, "Selected Add Ringtone", Logger.INFO);
			        		Logger.myLog(TAG, "Selected ID "+info.id, Logger.INFO);
			        		// The selection puts the id in double quotes, e.g. a track id of 42
			        		// yields _ID="42".
			        		musicCursorLoader =  new CursorLoader(getActivity(),MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
			    	                new String[] {MediaStore.Audio.Media.IS_RINGTONE,
			    	                MediaStore.Audio.Media.DATA},
			    	                MediaStore.Audio.Media._ID+"=\""+info.id+"\"", null, null);
			                if (musicCursor != null) musicCursor.close();
			                // This one-row cursor replaces the list cursor; the arrays are not
			                // rebuilt, so the list stays as it was until fillData runs again.
			                musicCursor = musicCursorLoader.loadInBackground();
			                // moveToFirst places the cursor on the matched row so getString reads
			                // that track's DATA path.
			                musicCursor.moveToFirst();
			
			                // getContentUriForPath returns the external audio URI when the path
			                // lies under the external storage directory and the internal one
			                // otherwise.
			                mp3Uri = getContentUriForPath(musicCursor.getString(musicCursor.getColumnIndexOrThrow(
			    	                MediaStore.Audio.Media.DATA)));
			                Logger.myLog(TAG, "URI : "+mp3Uri, Logger.INFO);
			                values = new ContentValues();
			    	     	values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
			                // The update applies to rows of that collection matching the same
			                // quoted _ID selection and sets IS_RINGTONE to true.
			                getActivity().getContentResolver().update(mp3Uri, values, MediaStore.Audio.Media._ID+
			    	                "=\""+info.id+"\"",null);
			        	}
			        	});
			        // Same steps as the ringtone handler, but sets IS_NOTIFICATION to true.
			        Button addNotButton = (Button) PopupView.findViewById(R.id.popup_add_not_button);
			        addNotButton.setOnClickListener(new OnClickListener(){
			        	public void onClick(View v) {
			        		popupWindow.dismiss();
			        		Logger.myLog(TAG, "Selected Add as Notification", Logger.INFO);
			        		Logger.myLog(TAG, "Selected ID "+info.id, Logger.INFO);
			        		musicCursorLoader =  new CursorLoader(getActivity(),MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
			    	                new String[] {MediaStore.Audio.Media.IS_NOTIFICATION,
			    	                MediaStore.Audio.Media.DATA},
			    	                MediaStore.Audio.Media._ID+"=\""+info.id+"\"", null, null);
			                if (musicCursor != null) musicCursor.close();
			                musicCursor = musicCursorLoader.loadInBackground();
			                musicCursor.moveToFirst();
			
			                mp3Uri = getContentUriForPath(musicCursor.getString(musicCursor.getColumnIndexOrThrow(
			    	                MediaStore.Audio.Media.DATA)));
			                Logger.myLog(TAG, "URI : "+mp3Uri, Logger.INFO);
			                values = new ContentValues();
			    	     	values.put(MediaStore.Audio.Media.IS_NOTIFICATION, true);
			                getActivity().getContentResolver().update(mp3Uri, values, MediaStore.Audio.Media._ID+
			    	                "=\""+info.id+"\"",null);
			        	}
			        	});
			        // Same steps again, setting IS_ALARM to true for the stored track.
			        Button addAlarmButton = (Button) PopupView.findViewById(R.id.popup_add_alarm_button);
			        addAlarmButton.setOnClickListener(new OnClickListener(){
			        	public void onClick(View v) {
			        		popupWindow.dismiss();
			        		Logger.myLog(TAG, "Selected Add as Alarm", Logger.INFO);
			        		Logger.myLog(TAG, "Selected ID "+info.id, Logger.INFO);
			        		musicCursorLoader =  new CursorLoader(getActivity(),MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
			    	                new String[] {MediaStore.Audio.Media.IS_ALARM,
			    	                MediaStore.Audio.Media.DATA},
			    	                MediaStore.Audio.Media._ID+"=\""+info.id+"\"", null, null);
			                if (musicCursor != null) musicCursor.close();
			                musicCursor = musicCursorLoader.loadInBackground();
			                musicCursor.moveToFirst();
			
			                mp3Uri = getContentUriForPath(musicCursor.getString(musicCursor.getColumnIndexOrThrow(
			    	                MediaStore.Audio.Media.DATA)));
			                Logger.myLog(TAG, "URI : "+mp3Uri, Logger.INFO);
			                values = new ContentValues();
			    	  
			    	     	values.put(MediaStore.Audio.Media.IS_ALARM, true);
			                getActivity().getContentResolver().update(mp3Uri, values, MediaStore.Audio.Media._ID+
			    	                "=\""+info.id+"\"",null);
			        	}
			        	});
			        // Clears IS_RINGTONE by writing false through the same lookup and update
			        // steps.
			        Button remMusicButton = (Button) PopupView.findViewById(R.id.popup_rem_music_button);
			        remMusicButton.setOnClickListener(new OnClickListener(){
			        	public void onClick(View v) {
			        		popupWindow.dismiss();
			        		Logger.myLog(TAG, "Selected Remove from Ringtone", Logger.INFO);
			        		Logger.myLog(TAG, "Selected ID "+info.id, Logger.INFO);
			        		musicCursorLoader =  new CursorLoader(getActivity(),MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
			    	                new String[] {MediaStore.Audio.Media.IS_RINGTONE,
			    	                MediaStore.Audio.Media.DATA},
			    	                MediaStore.Audio.Media._ID+"=\""+info.id+"\"", null, null);
			                if (musicCursor != null) musicCursor.close();
			                musicCursor = musicCursorLoader.loadInBackground();
			                musicCursor.moveToFirst();
			
			                mp3Uri = getContentUriForPath(musicCursor.getString(musicCursor.getColumnIndexOrThrow(
			    	                MediaStore.Audio.Media.DATA)));
			                Logger.myLog(TAG, "URI : "+mp3Uri, Logger.INFO);
			                values = new ContentValues();
			    	     	values.put(MediaStore.Audio.Media.IS_RINGTONE, false);
			                getActivity().getContentResolver().update(mp3Uri, values, MediaStore.Audio.Media._ID+
			    	                "=\""+info.id+"\"",null);
			        	}
			        	});
			        // Clears IS_NOTIFICATION for the stored track in the same way.
			        Button remNotButton = (Button) PopupView.findViewById(R.id.popup_rem_not_button);
			        remNotButton.setOnClickListener(new OnClickListener(){
			        	public void onClick(View v) {
			        		popupWindow.dismiss();
			        		Logger.myLog(TAG, "Selected Remove From Notification", Logger.INFO);
			        		Logger.myLog(TAG, "Selected ID "+info.id, Logger.INFO);
			        		musicCursorLoader =  new CursorLoader(getActivity(),MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
			    	                new String[] {MediaStore.Audio.Media.IS_NOTIFICATION,
			    	                MediaStore.Audio.Media.DATA},
			    	                MediaStore.Audio.Media._ID+"=\""+info.id+"\"", null, null);
			                if (musicCursor != null) musicCursor.close();
			                musicCursor = musicCursorLoader.loadInBackground();
			                musicCursor.moveToFirst();
			
			                mp3Uri = getContentUriForPath(musicCursor.getString(musicCursor.getColumnIndexOrThrow(
			    	                MediaStore.Audio.Media.DATA)));
			                Logger.myLog(TAG, "URI : "+mp3Uri, Logger.INFO);
			                values = new ContentValues();
			    	     	values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
			                getActivity().getContentResolver().update(mp3Uri, values, MediaStore.Audio.Media._ID+
			    	                "=\""+info.id+"\"",null);
			        	}
			        	});
			        // Clears IS_ALARM for the stored track in the same way.
			        Button remAlarmButton = (Button) PopupView.findViewById(R.id.popup_rem_alarm_button);
			        remAlarmButton.setOnClickListener(new OnClickListener(){
			        	public void onClick(View v) {
			        		popupWindow.dismiss();
			        		Logger.myLog(TAG, "Selected Remove From Alarm", Logger.INFO);
			        		Logger.myLog(TAG, "Selected ID "+info.id, Logger.INFO);
			        		musicCursorLoader =  new CursorLoader(getActivity(),MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
			    	                new String[] {MediaStore.Audio.Media.IS_ALARM,
			    	                MediaStore.Audio.Media.DATA},
			    	                MediaStore.Audio.Media._ID+"=\""+info.id+"\"", null, null);
			                if (musicCursor != null) musicCursor.close();
			                musicCursor = musicCursorLoader.loadInBackground();
			                musicCursor.moveToFirst();
			
			                mp3Uri = getContentUriForPath(musicCursor.getString(musicCursor.getColumnIndexOrThrow(
			    	                MediaStore.Audio.Media.DATA)));
			                Logger.myLog(TAG, "URI : "+mp3Uri, Logger.INFO);
			                values = new ContentValues();
			    	     	values.put(MediaStore.Audio.Media.IS_ALARM, false);
			                getActivity().getContentResolver().update(mp3Uri, values, MediaStore.Audio.Media._ID+
			    	                "=\""+info.id+"\"",null);
			        	}
			        	});
			        Button cancelButton = (Button) PopupView.findViewById(R.id.popup_cancel);
			        cancelButton.setOnClickListener(new OnClickListener(){
			        	public void onClick(View v) {
			        		Logger.myLog(TAG, "Selected Cancel", Logger.INFO);
			        		popupWindow.dismiss();
			        		// Cancel is the only popup button that reloads the list, closing any
			        		// one-row cursor left behind by an earlier action.
			        		fillData();
			        		}
			        	});
			    }



		/**
		 * Backed by musicName, so the row count equals that array's length; getView reads the
		 * parallel arrays at the same position.
		 */
		class MusicAdapter extends ArrayAdapter<String> {
			MusicAdapter() {
				super(getActivity(), R.layout.music_row,R.id.musicName,
						musicName);
			}
			
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View row = convertView;
				// A recycled row is reused as is; only a missing one is inflated.
				if (row==null) {
				row = getActivity().getLayoutInflater().inflate(R.layout.music_row, parent, false);
				}
				TextView nameTextView=(TextView)row.findViewById(R.id.musicName);
				nameTextView.setText(musicName[position]);
				
				((ImageView) row.findViewById(R.id.music_album_art)).setImageResource(R.drawable.default_music_picture);
				// The default picture set just above ensures a recycled row never keeps the
				// previous track's art when the album id is null or loading fails.
				if(musicArtId[position]!=null) {
					try {
						// Album art is opened and decoded on the calling thread each time a row is
						// bound.
						Bitmap bitmap = getAlbumArt(Long.parseLong(musicArtId[position]));
						
						// A null bitmap means the album has no readable art, so the default
						// picture is set again.
						if(bitmap!=null) {
							ImageView musicArt = (ImageView) row.findViewById(R.id.music_album_art);
							musicArt.setImageBitmap(bitmap);
							Logger.myLog(TAG, "Set Image", Logger.INFO);
							}
						else {
							Logger.myLog(TAG, "Bitmap is null", Logger.INFO);
							ImageView musicArt = (ImageView) row.findViewById(R.id.music_album_art);
							musicArt.setImageDrawable(getResources().getDrawable(R.drawable.default_music_picture));
							}
					} catch (Exception e) {
						// Parse errors and other failures are only logged; the row keeps the
						// default picture.
						Logger.myLog(TAG, "Exception: "+e.toString(), Logger.INFO);
						}
					}
				return(row);
				}
			}


		public Bitmap getAlbumArt(Long album_id)
		{
			Bitmap bm = null;
		    try
		    {
		    Uri sArtworkUri = Uri.parse("content://media/external/audio/albumart");

		    Uri uri = ContentUris.withAppendedId(sArtworkUri, album_id);

		    ParcelFileDescriptor pfd = getActivity().getContentResolver().openFileDescriptor(uri, "r");

		    if (pfd != null)
		    {
		        FileDescriptor fd = pfd.getFileDescriptor();
		        bm = BitmapFactory.decodeFileDescriptor(fd);
		        // The descriptor is closed only after decoding has read from it.
		        pfd.close();
		       }
		    } catch (Exception e) {
		    Logger.myLog(TAG, "Exception in getAlbumArt: "+e.toString(), Logger.INFO);
		    }
		    
		    return bm;
		}

		@Override
		public void onDestroy() {
			super.onDestroy();
			Logger.myLog(TAG, "inside onDestroy", Logger.INFO);
			// Closes whichever cursor the last query left, whether from fillData or from a popup
			// action.
			if(musicCursor!=null)
				musicCursor.close();
		    
		    // Without this guard, popupWindow would be null here when no row was ever tapped.
		    if(popupInitialized)
		    {
		        if(popupWindow.isShowing())
		            popupWindow.dismiss();
		    }
		}
	}
