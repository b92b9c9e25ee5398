/*
 * Shows the ringtones stored in RingToneDB as a list of titles with album art, and opens a popup
 * per row to delete, preview, show details or cancel. fillData queries all rows and copies them
 * into three parallel static arrays indexed by list position, which RingAdapter and the popup
 * handlers read. It runs on create, on resume and again after delete, cancel and closing the
 * preview dialog. When exactly one ringtone is stored, its uri also becomes the system default
 * ringtone. Preview and details re-run the query and move to the clicked position, so they rely on
 * the query returning rows in the same order as when the list was built.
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

public class RingtoneItems extends ListFragment {

	private static RingToneDB ringDbHelper;
	private static Cursor ringToneCursor;
	/**
	 * Index i of ringId, ringName and ringAlbumId all come from the i-th cursor row, which is also
	 * the list position of that row.
	 */
	private static String [] ringId;
	private static String [] ringName;
	private static String [] ringAlbumId;
	private static Intent pIntent;
	private static final String TAG = "RingtoneItems";


	PopupWindow popupWindow = null;
	/**
	 * Set on the first row click; onDestroy checks it so it never calls isShowing on a popupWindow
	 * that is still null.
	 */
	boolean popupInitialized = false;

	/**
	 * Request code passed to startActivityForResult when opening the details screen.
	 */
	protected static final int RINGTONE_DETAILS = 3;

	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		fillData();
		Logger.myLog(TAG, "Inside OnCreate", Logger.INFO);

	}

	@Override
	public void onResume(){
		super.onResume();
		// Reloads so that rows changed while the fragment was paused appear in the list.
		fillData();
	}

	@Override
	public void onPause(){
		super.onPause();
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) 
	{
		super.onActivityCreated(savedInstanceState);
		registerForContextMenu(getListView());  
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.ringtone_list, container, false);
		setHasOptionsMenu(true);
		return rootView;
	}

	/**
	 * Rebuilds the arrays and the adapter from a fresh query, closing the previous static cursor
	 * first so it is not left open when the reference is replaced.
	 */
	private void fillData(){
		int count;
		int i;
		try{
			ringDbHelper = new RingToneDB(getActivity());
			ringDbHelper.open();
			if (ringToneCursor != null) ringToneCursor.close();
			ringToneCursor = ringDbHelper.fetchAllRingtones();
			ringToneCursor.moveToFirst();
			count = ringToneCursor.getCount();
			// An empty table removes the adapter; the arrays keep their old contents but nothing
			// reads them through a list row.
			if (count == 0){
				Logger.myLog(TAG, "count is zero", Logger.INFO);
				setListAdapter(null);
			} else if (count == 1){
				Logger.myLog(TAG, "count is one", Logger.INFO);
				ringToneCursor.moveToFirst();
				RingtoneManager.setActualDefaultRingtoneUri(getActivity(), RingtoneManager.TYPE_RINGTONE, Uri.parse(ringToneCursor.getString(ringToneCursor.getColumnIndex("uri"))));
				Logger.myLog(TAG,"set initial ringtone", Logger.INFO);
			}
			if(count > 0){
				// New arrays are allocated on each fill, so the adapter created below is bound to
				// this fill's ringName.
				ringId = new String[count]; 
				ringName = new String[count];
				ringAlbumId = new String[count];
				ringToneCursor.moveToFirst();
				for (i = 0; i < count; i++){
					ringAlbumId[i] = ringToneCursor.getString(ringToneCursor.getColumnIndex("albumId"));
					Logger.myLog(TAG, "Album ID: " + ringAlbumId[i] , Logger.DEBUG);
					ringId[i] = ringToneCursor.getString(ringToneCursor.getColumnIndex("_id"));
					ringName[i] = ringToneCursor.getString(ringToneCursor.getColumnIndex("title"));
					ringToneCursor.moveToNext();
				}
				setListAdapter(new RingAdapter());
			}
			ringDbHelper.close();
		} catch (Exception e){
			Logger.myLog(TAG,"Exception: " + e, Logger.INFO);
			if (ringDbHelper != null){
				ringDbHelper.close();
			} 
		}		
		if (ringDbHelper != null){
			ringDbHelper.close();
		}
	}

	public Bitmap getAlbumArt(Long album_id){
		Bitmap bm = null;
		try{
			final Uri sArtworkUri = Uri.parse("content://media/external/audio/albumart");
			Uri uri = ContentUris.withAppendedId(sArtworkUri, album_id);
			ParcelFileDescriptor pfd = getActivity().getContentResolver().openFileDescriptor(uri, "r");
			if (pfd != null){
				FileDescriptor fd = pfd.getFileDescriptor();
				bm = BitmapFactory.decodeFileDescriptor(fd);
				pfd.close();
			}
		}catch (Exception e){}
		return bm;

	}

	@Override
	public void onListItemClick(ListView listView, View v, final int position, long id) {     
		super.onListItemClick(listView, v, position, id);
		Logger.myLog(TAG,"Clicked on List", Logger.INFO);
		LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View popupView = inflater.inflate(R.layout.popup_layout,null);
		// Converts 200dp to pixels for the popup width; at a display density of 2.0 this gives 400
		// pixels.
		float pixels = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 200, getResources().getDisplayMetrics());
		popupWindow = new PopupWindow(
				popupView,(int) pixels, 
				ViewGroup.LayoutParams.WRAP_CONTENT);
		popupWindow.setBackgroundDrawable(new BitmapDrawable(getResources(),""));
		// Lets a touch outside the popup dismiss it.
		popupWindow.setOutsideTouchable(true);
		popupWindow.showAtLocation(v, Gravity.CENTER, 0, 0);
		popupInitialized = true;

		Button DelB = (Button) popupView.findViewById(R.id.popup_delete_button);
		// Deletes by the id stored at the clicked position, then refills so the arrays and adapter
		// match the shrunken table.
		DelB.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				Logger.myLog(TAG, "Selected Delete Ringtone", Logger.INFO);
				popupWindow.dismiss();
				ringDbHelper = new RingToneDB(getActivity());
				ringDbHelper.open();
				ringDbHelper.deleteRingtone(Long.parseLong(ringId[position]));
				ringDbHelper.close();
				fillData();
			}
		});
		
		Button PrevB = (Button) popupView.findViewById(R.id.popup_preview_button);
		PrevB.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				Logger.myLog(TAG, "Selected Preview Ringtone", Logger.INFO);
				// One player per preview dialog, shared by the Play and Stop buttons and released
				// when the dialog is dismissed.
				final MediaPlayer md = new MediaPlayer();
				
				// Dismiss popup
				popupWindow.dismiss();
				
				// Show preview dialog
				final Dialog dialog = new Dialog(getActivity());
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				dialog.setContentView(R.layout.preview_dialog_layout);
				dialog.show();
				// Runs for every way the dialog closes, including Stop calling dismiss(), so the
				// player is always released after the dialog goes away.
				dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					public void onDismiss(DialogInterface dialog){
						if (md.isPlaying()){
							md.stop();
						}
						md.release();
						fillData();
					}
				});
				Button play = (Button) dialog.getWindow().findViewById(R.id.dialog_play_button);
				Button stop = (Button) dialog.getWindow().findViewById(R.id.dialog_stop_button);
				play.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// Finds the clicked row by moving a fresh cursor to the list position;
						// only a NullPointerException here is caught and logged.
						try{
							ringDbHelper = new RingToneDB(getActivity());
							ringDbHelper.open();
							Logger.myLog(TAG, "Opened Database. Trying to retrieve row from database ", Logger.DEBUG);
							if (ringToneCursor != null) ringToneCursor.close();
							ringToneCursor = ringDbHelper.fetchAllRingtones();
							ringToneCursor.moveToFirst();
							ringToneCursor.moveToPosition(position);
							ringDbHelper.close();

						} catch (NullPointerException E){
							if (ringDbHelper != null){
								ringDbHelper.close();
							}
							Logger.myLog(TAG, "Failed to retrieve row from database " + E, Logger.ERROR);
						}
						// Reads the uri from the row the cursor was moved to above.
						String uri = ringToneCursor.getString(ringToneCursor.getColumnIndex("uri"));
						Logger.myLog(TAG,"Preview ringtone uri: " + uri, Logger.DEBUG);
						// Play ringtone
						try {
							Logger.myLog(TAG,"Playing notification", Logger.DEBUG);
							// The same MediaPlayer serves every Play press in this dialog, reset
							// first; any failure in setting the source, preparing or starting is
							// logged and playback is simply skipped.
							md.reset();
							md.setDataSource(getActivity().getBaseContext(), Uri.parse(uri));
							md.prepare();
							md.start();

						} catch (Exception e ){
							Logger.myLog(TAG,"Exception: " + e,Logger.ERROR);
						}
					}
				});

				stop.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						if (md.isPlaying()){
							md.stop();
						}
						// dismiss() also triggers the dismiss listener, which releases the player
						// and refills the list.
						dialog.dismiss();
						ringToneCursor.close();
						fillData();

					}
				});
			}
		});

		Button DetailsB = (Button) popupView.findViewById(R.id.popup_details_button);
		// Looks up the clicked row's uri, passes it as the "uri" extra to ToneDetails and starts
		// it with the RINGTONE_DETAILS request code; cursor and database are closed before
		// launching.
		DetailsB.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				Logger.myLog(TAG, "Selected Delete Ringtone", Logger.INFO);
				popupWindow.dismiss();
				ringDbHelper = new RingToneDB(getActivity());
				ringDbHelper.open();
				if (ringToneCursor != null) ringToneCursor.close();
				ringToneCursor = ringDbHelper.fetchAllRingtones();
				ringToneCursor.moveToFirst();
				ringToneCursor.moveToPosition(position);
				pIntent = new Intent(getActivity(), ToneDetails.class);
				pIntent.putExtra("uri", ringToneCursor.getString(ringToneCursor.getColumnIndex("uri")));
				ringToneCursor.close();
				ringDbHelper.close();
				startActivityForResult(pIntent, RINGTONE_DETAILS);
			}
		});
		
		Button CancelB = (Button) popupView.findViewById(R.id.popup_cancel);
		// Closes the popup without changes and reloads the list.
		CancelB.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				Logger.myLog(TAG, "Selected Add Notification Music", Logger.INFO);
				popupWindow.dismiss();
				fillData();
			}
		});
	}

	@Override
	public void onDestroy(){
		super.onDestroy();
		Logger.myLog(TAG,"inside onDestroy", Logger.INFO);
		if (ringToneCursor != null){
			ringToneCursor.close();
		}
		if (ringDbHelper != null){
			ringDbHelper.close();
		}
		if (popupInitialized && popupWindow.isShowing()){
			popupWindow.dismiss();
		}
	}

	/**
	 * Backed by the ringName array as it was when the adapter was built; getView reads ringName
	 * and ringAlbumId at the same position.
	 */
	class RingAdapter extends ArrayAdapter<String>{
		RingAdapter(){
			super(getActivity(), R.layout.music_row, R.id.musicName, ringName);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent){

			View row = convertView;
			// Reuses a recycled row when the list supplies one, inflating music_row only when none
			// is given.
			if (row == null){
				LayoutInflater inflater = getActivity().getLayoutInflater();
				row = inflater.inflate(R.layout.music_row, parent, false);
			}

			TextView ringToneName = (TextView) row.findViewById(R.id.musicName);
			ringToneName.setText(ringName[position]);

			// Get album art for music tone
			((ImageView) row.findViewById(R.id.music_album_art)).setImageResource(R.drawable.default_music_picture);
			// Rows with no album id keep the default picture.
			if (ringAlbumId[position] != null){
				try{
					// A non-numeric album id throws here and is logged, leaving the default
					// picture.
					Bitmap album_art_bm = getAlbumArt(Long.parseLong(ringAlbumId[position]));
					if (album_art_bm != null){
						ImageView album_art_iv = (ImageView) row.findViewById(R.id.music_album_art);
						album_art_iv.setImageBitmap(album_art_bm);
						Logger.myLog(TAG, "Set Image", Logger.INFO);
					} else{
						Logger.myLog(TAG, "Bitmap is null", Logger.INFO);
						ImageView album_art_iv = (ImageView) row.findViewById(R.id.music_album_art);
						album_art_iv.setImageDrawable(getResources().getDrawable(R.drawable.default_music_picture));
					} 
				} catch(Exception e){
					Logger.myLog(TAG,"Exception: " + e.toString(), Logger.INFO);
				}
			}
			return row;
		}
	}
}
