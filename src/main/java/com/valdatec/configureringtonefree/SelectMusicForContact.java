/*
 * Lists the audio tracks in the external media store, sorted by title, and hands the chosen
 * track's content URI back to the calling activity. fillData queries id, title and album id, then
 * copies each row into three static parallel arrays. It runs from onCreate and again from every
 * onResume, closing the previous cursor each time. MusicAdapter draws rows from those arrays and
 * fetches album art through getAlbumArt. A click maps the visible row back to an array index with
 * index, looks up the file path for that id, and finishes with result code 12 and a "uri" extra.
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.FileDescriptor;

public class SelectMusicForContact extends ListActivity {

	/* Constants for the activity calls */
	protected static final int CONTACT_RINGTONE_MUSIC_SELECT = 12;

	/**
	 * Shared by the list query and the click lookup, so each of them closes whatever cursor the
	 * other left here before replacing it.
	 */
	private static Cursor musicCursor = null;
	private static CursorLoader musicCursorLoader = null;
	private static final String TAG = "SelectToneFromSDCard";
	/**
	 * Parallel arrays filled row by row by fillData: the same index refers to the same media row
	 * in all three.
	 */
	private static String[] musicName, musicArtId, musicId;

	/**
	 * The layout is set before fillData, because setListAdapter and getListView need the layout's
	 * list view to exist.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.music_list);
		Log.v(TAG, "set Layout");
		AddLoader AddLoaderTmp = new AddLoader();
		AddLoaderTmp.LoadAdd(this);
		fillData();
		// Typing filters the rows by title, so list positions can stop matching array indices;
		// index() maps them back.
		getListView().setTextFilterEnabled(true);
		registerForContextMenu(getListView());
		Log.v(TAG, "total mp3 count:  " + getListView().getCount());
	}

	/**
	 * On first start fillData runs twice, once from onCreate and once here.
	 */
	public void onResume() {
		Log.v(TAG, "Inside on Resume");
		super.onResume();
		fillData();
	}

	/*
	 * Load all music files located in external storage onto the listview
	 */
	private void fillData() {

		Log.v(TAG, "Inside Fill Data");
		// A null selection takes every audio row on external storage, ordered by title.
		musicCursorLoader = new CursorLoader(this,
				MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[] {
						MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE,
						MediaStore.Audio.Media.ALBUM_ID }, null, null,
				MediaStore.Audio.Media.TITLE + " ASC");

		// Only one cursor is kept, so the old one is closed before the field is overwritten.
		if (musicCursor != null) musicCursor.close();
		// Calling loadInBackground directly runs the query synchronously on this thread.
		musicCursor = musicCursorLoader.loadInBackground();

		if (musicCursor != null) {
			Log.v(TAG, "Loaded mp3 adapter");
			Log.v(TAG, "music cursor count: " + musicCursor.getCount());

			// For example, 3 rows give arrays of length 3 and the loop copies rows 0 to 2; with 0
			// rows the loop never runs and the adapter is empty.
			int len = musicCursor.getCount();
			musicArtId = new String[len];
			musicName = new String[len];
			musicId = new String[len];
			musicCursor.moveToFirst();
			for (int i = 0; i < len; i++) {
				musicId[i] = musicCursor.getString(musicCursor
						.getColumnIndex(MediaStore.Audio.Media._ID));
				musicArtId[i] = musicCursor.getString(musicCursor
						.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID));
				musicName[i] = musicCursor.getString(musicCursor
						.getColumnIndex(MediaStore.Audio.Media.TITLE));
				musicCursor.moveToNext();
			}
			Logger.myLog(TAG, "call setlist adapter", Logger.INFO);
			// The adapter keeps the musicName array that exists at construction, so a new adapter
			// is made after every refill.
			setListAdapter(new MusicAdapter());
		} else {
			// Reached only when the query returns no cursor at all; an empty cursor takes the
			// branch above.
			Log.v(TAG, "External storage not available or no music files found");
			// show a message to the user that SD card were not found
			Toast.makeText(getApplicationContext(),
					getString(R.string.music_not_found_error), Toast.LENGTH_SHORT)
					.show();
		}
	}

	/**
	 * Built on the title array so the built-in filter matches on titles; getView also adds album
	 * art.
	 */
	class MusicAdapter extends ArrayAdapter<String> {
		MusicAdapter() {
			super(SelectMusicForContact.this, R.layout.music_row, R.id.musicName,
					musicName);
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			// The incoming position counts only the rows left visible by the filter, so it is
			// mapped to the full-array index first.
			position = index(position);
			View row = convertView;
			// Recycled rows are reused and only inflated when none is supplied.
			if (row == null) {
				LayoutInflater inflater = getLayoutInflater();
				row = inflater.inflate(R.layout.music_row, parent, false);
			}
			TextView musicNameTextView = (TextView) row
					.findViewById(R.id.musicName);
			musicNameTextView.setText(musicName[position]);

			((ImageView) row.findViewById(R.id.music_album_art)).setImageResource(R.drawable.default_music_picture);
			// A null album id leaves the default picture that was just set.
			if (musicArtId[position] != null) {
				try {
					// parseLong can throw on a non-numeric id; the catch below then leaves the
					// default picture.
					Bitmap mAlbumArt = getAlbumArt(Long
							.parseLong(musicArtId[position]));
					if (mAlbumArt != null) {
						ImageView musicArtExist = (ImageView) row
								.findViewById(R.id.music_album_art);
						musicArtExist.setImageBitmap(mAlbumArt);

						Logger.myLog(TAG, "Set Image", Logger.INFO);
					} else {
						Logger.myLog(TAG, "Bitmap is null", Logger.INFO);
						ImageView musicArtDefault = (ImageView) row
								.findViewById(R.id.music_album_art);
						musicArtDefault.setImageDrawable(getResources()
								.getDrawable(R.drawable.default_music_picture));
					}
				} catch (Exception e) {
					Logger.myLog(TAG, "Exception: " + e.toString(), Logger.INFO);
				}
			}
			return (row);
		}
	}

	// Get the album art for select list item
	public Bitmap getAlbumArt(Long album_id) {
		// Returns null when the album has no art, no descriptor opens, or anything throws; getView
		// then shows the default picture.
		Bitmap bm = null;
		try {
			final Uri sArtworkUri = Uri
					.parse("content://media/external/audio/albumart");
			Uri uri = ContentUris.withAppendedId(sArtworkUri, album_id);
			ParcelFileDescriptor pfd = this.getContentResolver()
					.openFileDescriptor(uri, "r");
			if (pfd != null) {
				FileDescriptor fd = pfd.getFileDescriptor();
				bm = BitmapFactory.decodeFileDescriptor(fd);
				pfd.close();
			}
		} catch (Exception e) {
		}
		return bm;
	}

	// Fired when user clicks on the list item
	/**
	 * The index in the full arrays of the list row at this position; the text filter may hide
	 * rows above it, never reorders them, so the search starts at the position itself. Rows are
	 * told apart by the very name object the adapter holds.
	 */
	private int index(int position) {
		int i = position;
		// Names [A, B, C] with A filtered out: position 0 shows B, i starts at 0, A is a different
		// object, so i becomes 1 and 1 is returned.
		while (musicName[i] != getListAdapter().getItem(position))
			i++;
		return i;
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		position = index(position);

		Log.v(TAG, "Clicked on List" + id);

		// Asks only for the file path of the row whose id matches the clicked track.
		musicCursorLoader = new CursorLoader(this,
				MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.MediaColumns.DATA },
				MediaStore.Audio.Media._ID + "=\"" + musicId[position] + "\"",
				null, null);

		if (musicCursor != null) musicCursor.close();
		// This replaces the list cursor with a one-row cursor; the list keeps working because rows
		// are drawn from the arrays.
		musicCursor = musicCursorLoader.loadInBackground();
		musicCursor.moveToFirst();

		// getContentUriForPath chooses the internal or external base URI from the file path, and
		// the track id is then appended. For example, id 42 on external storage gives the external
		// base URI followed by "/42".
		Uri mp3Uri = MediaStore.Audio.Media
				.getContentUriForPath(musicCursor.getString(musicCursor
						.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA)));

		Log.v(TAG, "URI : " + mp3Uri);
		Log.v(TAG, "modified URI : " + mp3Uri.toString() + "/" + musicId[position]);
		Log.v(TAG, "setting result for intent");
		// The caller reads the "uri" extra and gets 12 as the result code.
		setResult(CONTACT_RINGTONE_MUSIC_SELECT,
				new Intent().putExtra("uri", mp3Uri.toString() + "/"
						+ musicId[position]));
		finish();
	}

	// close cursor to prevent from memory leak
	public void onDestroy() {
		// The cursor is static, so it is closed here; otherwise it would outlive the activity.
		if (musicCursor != null)
			musicCursor.close();
		super.onDestroy();
	}

}
