/*
 * Lists external audio tracks by title with album art and returns the chosen track's content URI
 * for a contact's notification sound. fillData copies a title-sorted media-store query into three
 * parallel static arrays. The adapter and onListItemClick read those arrays through index, which
 * undoes the shift that text filtering causes. Unlike a plain tone pick, a click checks no
 * database and returns only the uri extra, under CONTACT_NOTIFICATION_MUSIC_SELECT.
 */
package com.valdatec.configureringtonefree;

import android.app.ListActivity;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.support.v4.content.CursorLoader;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.FileDescriptor;

public class SelectMusicAsSMSToneForContact extends ListActivity {

	/**
	 * Static, so one cursor is shared by all instances; it is closed before each reassignment and
	 * in onDestroy.
	 */
	private static Cursor musicCursor = null;
	private static CursorLoader musicCursorLoader = null;
	/**
	 * Parallel arrays: the same index in each refers to one media row, in title order.
	 */
	private static String musicId[];
	private static String musicArtId[];
	private static String musicName[];
	private static final String TAG = "SelectMusicAsSMSToneC";
	/**
	 * Result code for setResult; the intent carries only the uri extra.
	 */
	private static final int CONTACT_NOTIFICATION_MUSIC_SELECT = 13;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.music_list);
		Log.v(TAG, "set Layout");
     	AddLoader addLoader = new AddLoader();
     	addLoader.LoadAdd(this);
		// Also called from onResume, so the query runs twice on first start.
		fillData();
		// Filtering is why list positions pass through index before reaching the arrays.
		getListView().setTextFilterEnabled(true);
		registerForContextMenu(getListView());
		Log.v(TAG, "total mp3 count:  "+getListView().getCount());
	}

	@Override
	public void onResume() {
		Log.v(TAG, "Inside on Resume");
		super.onResume();
		fillData();
	}

	/**
	 * Queries external audio on the calling thread via loadInBackground and rebuilds the arrays
	 * and adapter. A null cursor shows the toast and keeps the old data; zero rows give an empty
	 * list.
	 */
	private void fillData() {

		Log.v(TAG, "Inside Fill Data");
		// Add Columns to grab for the cursor adapter
		musicCursorLoader = new CursorLoader(this, 
                android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 
                new String [] {MediaStore.Audio.AudioColumns._ID, MediaStore.MediaColumns.TITLE, MediaStore.Audio.AudioColumns.ALBUM_ID}, 
                null, 
                null, 
                MediaStore.MediaColumns.TITLE + " ASC");
		if (musicCursor != null) musicCursor.close();
		musicCursor = musicCursorLoader.loadInBackground();
		
		if (musicCursor != null) {
			Log.v(TAG, "Loaded mp3 adapter");
			Log.v(TAG, "music cursor count: " + musicCursor.getCount());
			
			int count = musicCursor.getCount();
			musicArtId = new String[count];
			musicName = new String[count];
			musicId = new String[count];
			musicCursor.moveToFirst();
			for (int i = 0; i < count; i++) {
				musicId[i] = musicCursor.getString(musicCursor
						.getColumnIndex(MediaStore.Audio.AudioColumns._ID));
				musicArtId[i] = musicCursor.getString(musicCursor
						.getColumnIndex(MediaStore.Audio.AudioColumns.ALBUM_ID));
				
				musicName[i] = musicCursor.getString(musicCursor
						.getColumnIndex(MediaStore.MediaColumns.TITLE));
				musicCursor.moveToNext();
			}
			Logger.myLog(TAG,"call setlist adapter", Logger.INFO);
			// Wraps musicName directly, so list items are the very String objects index compares
			// against.
			setListAdapter(new MusicAdapter());

		} else {
			Log.v(TAG, "External storage not available or no music files found");
			Toast.makeText(getApplicationContext(), getString(R.string.music_not_found_error), Toast.LENGTH_SHORT).show();
		}
		
	}

	class MusicAdapter extends ArrayAdapter<String> {
		MusicAdapter() {
			super(SelectMusicAsSMSToneForContact.this, R.layout.music_row,
					R.id.musicName, musicName);
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			// Translates the filtered position into the full-array index before any array read.
			position = index(position);
			View row = convertView;
			if (row == null) {

				row = getLayoutInflater().inflate(R.layout.music_row, parent,
						false);
			}
			TextView nameTextView = (TextView) row.findViewById(R.id.musicName);

			nameTextView.setText(musicName[position]);
			// Each row starts from the default picture, which rows with no album id keep.
			((ImageView) row.findViewById(R.id.music_album_art)).setImageResource(R.drawable.default_music_picture);
			// If the album id does not parse as a long, the catch logs it and the default image
			// stays.
			if(musicArtId[position]!=null){
				try{
				Bitmap bitmap = getAlbumArt(Long.parseLong(musicArtId[position]));
				if(bitmap!=null){
					ImageView musicArt = (ImageView) row.findViewById(R.id.music_album_art);
					musicArt.setImageBitmap(bitmap);
					Logger.myLog(TAG, "Set Image", Logger.INFO);
				}else {
					Logger.myLog(TAG, "Bitmap is null", Logger.INFO);
					ImageView musicArt = (ImageView) row.findViewById(R.id.music_album_art);
					musicArt.setImageDrawable(getResources().getDrawable(R.drawable.default_music_picture));
				}
				}catch (Exception e) {
					Logger.myLog(TAG, "Exception: "+e.toString(), Logger.INFO);
				}
			}    
			return (row);
		}
	}
	
	public Bitmap getAlbumArt(Long album_id)
	{
		Bitmap bm = null;
		try 
		{
			Uri sArtworkUri = Uri
			.parse("content://media/external/audio/albumart");

			Uri uri = ContentUris.withAppendedId(sArtworkUri, album_id);

			       

			ParcelFileDescriptor pfd = getContentResolver()
			.openFileDescriptor(uri, "r");

			if (pfd != null) 
			{
				FileDescriptor fd = pfd.getFileDescriptor();
				bm = BitmapFactory.decodeFileDescriptor(fd);
				pfd.close();
			} 
		} 
		catch (Exception e) {
		}
			return bm;
		} 	
	
	/**
	 * The index in the full arrays of the list row at this position; the text filter may hide
	 * rows above it, never reorders them, so the search starts at the position itself. Rows are
	 * told apart by the very name object the adapter holds.
	 */
	private int index(int position) {
		int i = position;
		// Example: [A, B, C] filtered to [C] maps position 0 to 2 after checking A and B.
		while (musicName[i] != getListAdapter().getItem(position))
			i++;
		return i;
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		position = index(position);
		Log.v(TAG, "Clicked on List" + id);

		// Only the file path is needed, fetched for the single row with the picked _ID.
		musicCursorLoader = new CursorLoader(this, 
                android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 
                new String [] {MediaStore.MediaColumns.DATA},
                MediaStore.Audio.AudioColumns._ID + "=\""+musicId[position]+"\"",
                null, 
                null);
		// Replaces the shared cursor, closing the earlier one.
		if (musicCursor != null) musicCursor.close();
		musicCursor = musicCursorLoader.loadInBackground();
		musicCursor.moveToFirst();
		// getContentUriForPath chooses the external or internal audio URI from the path's
		// location.
		Uri mp3Uri = Uri
				.parse(MediaStore.Audio.Media.getContentUriForPath(
						musicCursor.getString(musicCursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA))).toString());

		Log.v(TAG, "URI : " + mp3Uri);
		Log.v(TAG, "modified URI : " + mp3Uri.toString() +"/"+ musicId[position]);

		Intent intent = new Intent();
		Log.v(TAG, "setting result for intent");
		setResult(CONTACT_NOTIFICATION_MUSIC_SELECT, intent.putExtra("uri",
				mp3Uri.toString() +"/"+ musicId[position]));
		finish();
	}
	
	@Override
	public void onDestroy() {
		// Closes the current cursor, which after a click is the single-row lookup.
		if(musicCursor != null){
			musicCursor.close();
		}
		super.onDestroy();
	}

}
