/*
 * Shows the same title-sorted, filterable list of internal-storage ringtones with album art, and
 * returns the tapped tone's content URI to the caller. fillData copies each row's id, album id and
 * title into three parallel static arrays. MusicAdapter and onListItemClick read those arrays by a
 * shared index, and index translates filtered list positions into that index. A tap looks up the
 * tone's file path by id, builds a URI from the path and the id, and finishes at once with that
 * URI under result code CONTACT_RINGTONE_SELECT.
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.FileDescriptor;

public class SelectRingtoneForContact extends ListActivity {
	private static final String TAG = "SelectRingtone";
	protected static final int CONTACT_RINGTONE_SELECT = 10;

	/**
	 * Slot i of each of ringName, ringId and ringArtId describes the same tone, in title order.
	 * The static arrays are shared across instances of this activity.
	 */
	private static String[] ringName = null;
	private static String[] ringId = null;
	private static String[] ringArtId = null;
	/**
	 * Holds whichever cursor the last query opened; each query closes the earlier one.
	 */
	private static Cursor ringCursor = null;
	private static CursorLoader ringCursorLoader = null;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sys_ringtone_list);

		Logger.myLog(TAG, "Set Layout", Logger.INFO);

		AddLoader addLoader = new AddLoader();
		addLoader.LoadAdd(this);
		fillData();
		// Filtering changes row positions, so both the adapter and the click handler go through
		// index().
		getListView().setTextFilterEnabled(true);
		registerForContextMenu(getListView());
		Logger.myLog(TAG, "total ringtone count:  " + getListView().getCount(),
				Logger.DEBUG);
	}

	@Override
	public void onResume() {
		Logger.myLog(TAG, "Inside on Resume", Logger.DEBUG);
		super.onResume();
		// onCreate has already called fillData, so the first start runs the query twice.
		fillData();
	}

	 @SuppressWarnings("deprecation")
	private void fillData() {
		Logger.myLog(TAG, "Inside Fill Data", Logger.DEBUG);
		// Selects internal audio rows flagged as ringtones, ordered by title ascending.
		// loadInBackground is called directly below, so the query blocks the calling thread.
		ringCursorLoader = new CursorLoader(this,
				MediaStore.Audio.Media.INTERNAL_CONTENT_URI, new String[] {
						MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE,
						MediaStore.Audio.Media.ALBUM_ID }, "is_ringtone=\"1\"", null,
				MediaStore.Audio.Media.TITLE + " ASC");

		// The old cursor can be closed because the arrays keep copies of its strings.
		if (ringCursor != null) ringCursor.close();
		ringCursor = ringCursorLoader.loadInBackground();

		if (ringCursor != null) {
			Logger.myLog(TAG, "Loaded ringtone adapter", Logger.DEBUG);
			Logger.myLog(TAG, "ringtone count: " + ringCursor.getCount(),
					Logger.DEBUG);

			// With no ringtones, the arrays are empty and so is the list.
			int rCount = ringCursor.getCount();
			ringArtId = new String[rCount];
			ringName = new String[rCount];
			ringId = new String[rCount];

			// Row i is read into slot i, and exactly rCount moves keep the cursor within the
			// result.
			ringCursor.moveToFirst();
			for (int i = 0; i < rCount; i++) {
				ringId[i] = ringCursor.getString(ringCursor
						.getColumnIndex(MediaStore.Audio.Media._ID));
				ringArtId[i] = ringCursor.getString(ringCursor
						.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID));
				ringName[i] = ringCursor.getString(ringCursor
						.getColumnIndex(MediaStore.Audio.Media.TITLE));
				ringCursor.moveToNext();
			}
			Logger.myLog(TAG, "call setlist adapter", Logger.INFO);
			setListAdapter(new MusicAdapter());
		}
	}

	/**
	 * Returns null on any failure and logs the exception. Artwork is looked up under the internal
	 * album-art URI.
	 */
	public Bitmap getAlbumArt(Long album_id) {
		Bitmap bm = null;

		try {
			final Uri sArtworkUri = Uri
					.parse("content://media/internal/audio/albumart");

			Uri uri = ContentUris.withAppendedId(sArtworkUri, album_id);

			ParcelFileDescriptor pfd = this.getContentResolver()
					.openFileDescriptor(uri, "r");

			if (pfd != null) {
				FileDescriptor fd = pfd.getFileDescriptor();
				bm = BitmapFactory.decodeFileDescriptor(fd);
				// The descriptor is closed only after decoding has read from it.
				pfd.close();
			}
		} catch (Exception e) {
			Logger.myLog(TAG, "Exception in getAlbumArt: " + e.toString(),
					Logger.INFO);
		}

		return bm;
	}

	/**
	 * The index in the full arrays of the list row at this position; the text filter may hide
	 * rows above it, never reorders them, so the search starts at the position itself. Rows are
	 * told apart by the very name object the adapter holds.
	 */
	private int index(int position) {
		// Example: with row 1 filtered out, position 1 holds ringName[2]. Testing i=1 fails, i=2
		// matches, and 2 is returned.
		int i = position;
		while (ringName[i] != getListAdapter().getItem(position))
			i++;
		return i;
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		// Position now indexes the full arrays rather than the filtered list.
		position = index(position);

		Logger.myLog(TAG, "Clicked on List" + id, Logger.DEBUG);

		// Only the file path is needed here, since the caller receives just the URI.
		ringCursorLoader = new CursorLoader(this,
				MediaStore.Audio.Media.INTERNAL_CONTENT_URI,
				new String[] { MediaStore.Audio.Media.DATA },
				MediaStore.Audio.Media._ID + "=\"" + ringId[position] + "\"",
				null, null);

		if (ringCursor != null) ringCursor.close();
		ringCursor = ringCursorLoader.loadInBackground();

		ringCursor.moveToFirst();
		// getContentUriForPath chooses the internal or external media URI based on where the path
		// lies.
		Uri mp3Uri = MediaStore.Audio.Media.getContentUriForPath(ringCursor
				.getString(ringCursor
						.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA)));

		Logger.myLog(TAG, "URI : " + mp3Uri, Logger.DEBUG);

		Logger.myLog(TAG, "modified URI : " + mp3Uri.toString() + "/"
				+ ringId[position], Logger.DEBUG);

		Logger.myLog(TAG, "setting result for intent", Logger.DEBUG);
		Intent intent = new Intent();
		// Example: a media URI ending in audio/media with id 15 yields .../audio/media/15. Unlike
		// SelectRingtone, no title lookup or duplicate check happens before returning.
		intent.putExtra("uri", mp3Uri.toString() + "/" + ringId[position]);
		// The caller sees result code CONTACT_RINGTONE_SELECT (10) with only the uri extra.
		setResult(CONTACT_RINGTONE_SELECT, intent);
		finish();
	}

	class MusicAdapter extends ArrayAdapter<String> {
		MusicAdapter() {
			super(SelectRingtoneForContact.this, R.layout.music_row,
					R.id.musicName, ringName);
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			// Reads the name and art from the full-array index of this filtered row.
			position = index(position);
			View row = convertView;
			if (row == null) {
				LayoutInflater inflater = getLayoutInflater();
				row = inflater.inflate(R.layout.music_row, parent, false);
			}

			TextView name = (TextView) row.findViewById(R.id.musicName);
			name.setText(ringName[position]);

			((ImageView) row.findViewById(R.id.music_album_art)).setImageResource(R.drawable.default_music_picture);
			if (ringArtId[position] != null) {
				try {
					// A parseLong failure lands in the catch below and leaves the default picture.
					// getAlbumArt itself returns null rather than throwing.
					Bitmap bmp = SelectRingtoneForContact.this.getAlbumArt(Long
							.parseLong(ringArtId[position]));
					if (bmp != null) {
						ImageView musicArt = (ImageView) row
								.findViewById(R.id.music_album_art);
						musicArt.setImageBitmap(bmp);
						Logger.myLog(TAG, "Set Image", Logger.INFO);
					} else {
						Logger.myLog(TAG, "Bitmap is null", Logger.INFO);
						ImageView musicArt = (ImageView) row
								.findViewById(R.id.music_album_art);
						// A null bitmap resets the view to the default picture.
						musicArt.setImageDrawable(getResources().getDrawable(
								R.drawable.default_music_picture));
					}
				} catch (Exception e) {
					Logger.myLog(TAG, "Exception: " + e.toString(), Logger.INFO);
				}
			}
			return row;
		}
	}

	/**
	 * Closes the cursor from the latest query; earlier cursors were already closed when they were
	 * replaced.
	 */
	public void onDestroy() {
		if (ringCursor != null) {
			ringCursor.close();
		}
		super.onDestroy();
	}
}
