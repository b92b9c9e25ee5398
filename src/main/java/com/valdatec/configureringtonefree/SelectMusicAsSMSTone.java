/*
 * Lists the external audio tracks by title with album art and returns the one chosen as a
 * notification sound. fillData copies a title-sorted media-store query into three parallel static
 * arrays. getView and onListItemClick read those arrays through index, which turns a position in
 * the text-filtered list back into an array index. On a click the track's content URI and
 * framework title are built. A title already in the ringtone database only shows a message;
 * otherwise uri, title and albumId are returned under NOTIFICATION_MUSIC_SELECT.
 */
package com.valdatec.configureringtonefree;

import android.app.ListActivity;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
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

public class SelectMusicAsSMSTone extends ListActivity {

	/**
	 * Shared by all instances; each query closes the previous cursor before assigning, and
	 * onDestroy closes the last.
	 */
	private static Cursor musicCursor = null;
	private static CursorLoader musicCursorLoader = null;
	/**
	 * Index i in all three arrays refers to the same media row, sorted by title.
	 */
	private static String musicId[];
	private static String musicArtId[];
	private static String musicName[];
	private static final String TAG = "SelectMusicAsSMSTone";
	/**
	 * Result code the caller receives with an accepted pick.
	 */
	private static final int NOTIFICATION_MUSIC_SELECT = 4;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.music_list);
		Log.v(TAG, "set Layout");
     	AddLoader addLoader = new AddLoader();
     	addLoader.LoadAdd(this);
		// Runs again in onResume, so a fresh start performs the query twice.
		fillData();
		// Filtering makes list positions differ from array indexes, hence index.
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
	 * Runs the query synchronously through loadInBackground and refills the arrays and adapter. On
	 * a null cursor the toast appears and the previous data stays; an empty result gives an empty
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
			// Backed by musicName directly, so list items share identity with the array entries.
			setListAdapter(new MusicAdapter());

		} else {
			Log.v(TAG, "External storage not available or no music files found");
			Toast.makeText(getApplicationContext(), getString(R.string.music_not_found_error), Toast.LENGTH_SHORT).show();
		}
	}

	class MusicAdapter extends ArrayAdapter<String> {
		MusicAdapter() {
			super(SelectMusicAsSMSTone.this, R.layout.music_row, R.id.musicName,
					musicName);
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			// After this, position indexes the full arrays, not the filtered list.
			position = index(position);
			View row = convertView;
			if (row == null) {

				row = getLayoutInflater().inflate(R.layout.music_row,
						parent, false);
			}
			TextView nameTextView = (TextView) row.findViewById(R.id.musicName);

			nameTextView.setText(musicName[position]);

			// Each row starts from the default picture, which rows with no album id keep.
			((ImageView) row.findViewById(R.id.music_album_art)).setImageResource(R.drawable.default_music_picture);
			// Parse failures on the album id land in the catch, leaving the default picture.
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
	
	/**
	 * Builds the albumart content URI for the id, opens it read-only and decodes a bitmap. Any
	 * failure or missing descriptor yields null, as the catch ignores all exceptions.
	 */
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
		// Walks forward from position until the adapter's item is the identical String; e.g. [A,
		// B, C] filtered to [B, C] maps position 1 (C) to 2.
		int i = position;
		while (musicName[i] != getListAdapter().getItem(position))
			i++;
		return i;
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		position = index(position);
		Log.v(TAG, "Clicked on List: "+musicId[position]);
		// Single-row lookup of file path and album id by the picked _ID.
		musicCursorLoader = new CursorLoader(this, 
                android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 
                new String [] {MediaStore.MediaColumns.DATA, MediaStore.Audio.AudioColumns.ALBUM_ID},
                MediaStore.Audio.AudioColumns._ID + "=\""+musicId[position]+"\"",
                null, 
                null);
		// Replaces the shared cursor, closing the one from fillData.
		if (musicCursor != null) musicCursor.close();
		musicCursor = musicCursorLoader.loadInBackground();
		musicCursor.moveToFirst();
		Uri mp3Uri = Uri
				.parse(MediaStore.Audio.Media.getContentUriForPath(
						musicCursor.getString(musicCursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA))).toString());
	// Read from the same first row as the path, without moving the cursor again.
	String aId =musicCursor.getString(musicCursor.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.ALBUM_ID));

		Log.v(TAG, "URI : " + mp3Uri);

		String uri = mp3Uri.toString()+"/" + musicId[position];
		String title = RingtoneManager.getRingtone(SelectMusicAsSMSTone.this,
						Uri.parse(uri)).getTitle(SelectMusicAsSMSTone.this);
		// Strips apostrophes before both the lookup and the returned title.
		title = title.replace("'", "");
		
		RingToneDB DBHelper = new RingToneDB(this);
		DBHelper.open();
		// Only the title is passed here, not the URI; a match keeps the activity open.
		if(DBHelper.checkIfNotificationExists(title)){
			Toast.makeText(this, getString(R.string.already_exists), Toast.LENGTH_SHORT).show();
			DBHelper.close();
		}else{
		Intent intent = new Intent();
		intent.putExtra("uri", uri);
		intent.putExtra("title", title);
		intent.putExtra("albumId", aId);

		setResult(NOTIFICATION_MUSIC_SELECT, intent);
		DBHelper.close();
		finish();
		}
	}
	
	@Override
	public void onDestroy() {
		// Closes the current cursor, which after a click is the lookup cursor.
		if(musicCursor != null){
			musicCursor.close();
		}
		super.onDestroy();
	}

}
