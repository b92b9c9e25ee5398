/*
 * Lists the audio items in the device's external media store as a filterable list of titles with
 * album art, and returns the picked track as a content URI with its title and album id. fillData
 * runs the media-store query on the calling thread and copies each row into three parallel static
 * arrays. The adapter, index and onListItemClick all read those arrays by the same index. Because
 * typing filters the list, every list position goes through index before it touches the arrays. If
 * the ringtone database already holds the pick, only a message is shown; otherwise the result is
 * set with MP3_SELECT and the activity finishes.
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
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.FileDescriptor;

public class SelectMusic extends ListActivity{

	/**
	 * The single open cursor: fillData and onListItemClick close it before replacing it, and
	 * onDestroy closes the last one. As a static field it is shared by every instance of this
	 * activity.
	 */
	private static Cursor musicCursor = null;
	private static CursorLoader musicCursorLoader = null;
	/**
	 * Parallel arrays filled by fillData; entry i of each describes the same media row, in title
	 * order.
	 */
	private static String musicId[];
	private static String musicArtId[];
	private static String musicName[];
	
	private static String TAG = "SelectMusic";

	/**
	 * Result code passed to setResult when a track is accepted.
	 */
	protected static final int MP3_SELECT = 2;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.music_list);
     	AddLoader addLoader = new AddLoader();
     	addLoader.LoadAdd(this);
		// fillData runs here and again in onResume, so the first start queries the media store
		// twice.
		fillData();
		// Typing filters the rows, which is why getView and onListItemClick map positions through
		// index.
		getListView().setTextFilterEnabled(true);
		registerForContextMenu(getListView());
		
	}

	@Override
	public void onResume() {
		super.onResume();
		fillData();
	}

	/**
	 * Rebuilds the arrays and adapter from a title-sorted query of external audio;
	 * loadInBackground is called directly, so it blocks the caller. A null cursor shows the
	 * not-found message and keeps the old arrays; an empty one gives zero-length arrays and an
	 * empty list.
	 */
	private void fillData() {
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
			// The adapter wraps musicName itself, so list items are the same String objects as the
			// array entries, which index relies on.
			setListAdapter(new MusicAdapter());
			
		} else {
			Toast.makeText(getApplicationContext(), getString(R.string.music_not_found_error), Toast.LENGTH_SHORT).show();
		}
	}

	class MusicAdapter extends ArrayAdapter<String> {
		MusicAdapter() {
			super(SelectMusic.this, R.layout.music_row, R.id.musicName,
					musicName);
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			// Maps the filtered position to the full-array index so name and album id come from
			// one row.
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
			// A non-numeric album id makes parseLong throw; the catch logs it and the default
			// picture stays.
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
		// Example: rows [A, B, C] filtered to [C]; position 0 yields item C, i steps 0, 1, 2 and
		// returns 2.
		int i = position;
		while (musicName[i] != getListAdapter().getItem(position))
			i++;
		return i;
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		position = index(position);
		Logger.myLog(TAG, "onListItemClick:", Logger.DEBUG);
		// Fetches the file path and album id of the single row whose _ID is the picked id.
		musicCursorLoader = new CursorLoader(this, 
                android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 
                new String [] {MediaStore.MediaColumns.DATA, MediaStore.Audio.AudioColumns.ALBUM_ID},
                MediaStore.Audio.AudioColumns._ID + "=\""+musicId[position]+"\"",
                null, 
                null); // information about the media
		Logger.myLog(TAG, "loadInBackground:", Logger.DEBUG);
		// This replaces the shared cursor, closing the one opened by fillData.
		if (musicCursor != null) musicCursor.close();
		musicCursor = musicCursorLoader.loadInBackground();
		Logger.myLog(TAG, "Cursor count:"+musicCursor.getCount(), Logger.DEBUG);
		Logger.myLog(TAG, "Column count:"+musicCursor.getColumnCount(), Logger.DEBUG);
		musicCursor.moveToFirst();
		Uri mp3Uri = Uri
				.parse(MediaStore.Audio.Media.getContentUriForPath(musicCursor.getString(musicCursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA))).toString());
		Logger.myLog(TAG, "MP3 Uri: "+mp3Uri, Logger.DEBUG);
		musicCursor.moveToFirst();
		String aId = musicCursor.getString(musicCursor
				.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.ALBUM_ID));
		String uri = mp3Uri.toString()+"/" + musicId[position];
		String title = RingtoneManager.getRingtone(SelectMusic.this,
						Uri.parse(uri)).getTitle(SelectMusic.this);
		Logger.myLog(TAG, "title: "+mp3Uri, Logger.DEBUG);
		// Apostrophes are dropped before the lookup and the result, so "It's" becomes "Its".
		title = title.replace("'", "");
		
		RingToneDB DBHelper = new RingToneDB(this);
		DBHelper.open();
		// Matches on both title and URI; on a match the activity stays open for another pick.
		if(DBHelper.checkIfRingtoneExists(title,uri)){
			Toast.makeText(this, getString(R.string.already_exists), Toast.LENGTH_SHORT).show();
			DBHelper.close();
		}else{
		Intent intent = new Intent();
		intent.putExtra("albumId", aId);
		Logger.myLog(TAG, "albumId: "+aId, Logger.DEBUG);
		intent.putExtra("title", title);
		Logger.myLog(TAG, "title: "+title, Logger.DEBUG);
		intent.putExtra("uri", uri);
		Logger.myLog(TAG, "uri: "+uri, Logger.DEBUG);
		setResult(MP3_SELECT, intent);
		DBHelper.close();
		finish();
		}
	}
	
	@Override
	public void onDestroy() {
		// Closes whichever cursor is current: the list query or the last click lookup.
		if(musicCursor != null){
		musicCursor.close();
		}
		super.onDestroy();
	}

}
