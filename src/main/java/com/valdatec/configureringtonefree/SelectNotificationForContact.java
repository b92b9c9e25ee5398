/*
 * Lists the system notification sounds on internal storage, sorted by title, and returns the
 * chosen sound's content URI to the caller. fillData queries id, title and album id for
 * notification rows into three static parallel arrays. It runs from onCreate and again on every
 * resume. MusicAdapter draws rows from those arrays with album art from getAlbumArt. A click maps
 * the filtered position to its array index, looks up that sound's file path, and finishes with
 * result code 11 and a "uri" extra.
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

import java.io.FileDescriptor;

public class SelectNotificationForContact extends ListActivity {

	private static final String TAG = "SelectNotForContact";
	/* Constants for the activity calls */
	protected static final int CONTACT_NOTIFICATION_SELECT = 11;

	/**
	 * Shared by the list query and the click lookup, so each closes the cursor left by the other
	 * before replacing it.
	 */
	private static Cursor notCursor = null;
	private static CursorLoader notCursorLoader = null;
	/**
	 * Parallel arrays: the same index refers to the same notification row in all three.
	 */
	private static String[] notName, notArtId, notId;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before fillData so that setListAdapter has a list view to fill.
		setContentView(R.layout.sys_notification_list);
		Log.v(TAG, "set Layout");
		AddLoader AddLoaderTmp = new AddLoader();
		AddLoaderTmp.LoadAdd(this);
		fillData();
		// Typing filters the rows by title, so index() is needed to map positions back to array
		// indices.
		getListView().setTextFilterEnabled(true);
		registerForContextMenu(getListView());
		Log.v(TAG, "total ringtone count:  " + getListView().getCount());
	}

	/**
	 * Runs again on every resume, so on first start the list is loaded twice.
	 */
	public void onResume() {
		Log.v(TAG, "Inside on Resume");
		super.onResume();
		fillData();
	}

	/*
	 * Load all notification sounds located in internal storage onto the listview
	 */
	private void fillData() {

		Log.v(TAG, "Inside Fill Data");
		notCursorLoader = new CursorLoader(this,
				MediaStore.Audio.Media.INTERNAL_CONTENT_URI, new String[] {
						MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE,
						MediaStore.Audio.Media.ALBUM_ID },
				MediaStore.Audio.Media.IS_NOTIFICATION + "=\"1\"", null,
				MediaStore.Audio.Media.TITLE + " ASC");

		// Only one cursor is kept, so the previous one is closed before it is replaced.
		if (notCursor != null) notCursor.close();
		notCursor = notCursorLoader.loadInBackground();
		// A null cursor leaves the list as it was and shows no message; an empty cursor gives an
		// empty list.
		if (notCursor != null) {
			Log.v(TAG, "Notification cursor count: " + notCursor.getCount());

			int len = notCursor.getCount();
			notArtId = new String[len];
			notName = new String[len];
			notId = new String[len];
			notCursor.moveToFirst();
			for (int i = 0; i < len; i++) {
				notId[i] = notCursor.getString(notCursor
						.getColumnIndex(MediaStore.Audio.Media._ID));
				notArtId[i] = notCursor.getString(notCursor
						.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID));
				notName[i] = notCursor.getString(notCursor
						.getColumnIndex(MediaStore.Audio.Media.TITLE));
				notCursor.moveToNext();
			}
			Logger.myLog(TAG, "call setlist adapter", Logger.INFO);
			// The adapter keeps the current notName array, so every refill creates a new adapter.
			setListAdapter(new MusicAdapter());
		}
	}

	class MusicAdapter extends ArrayAdapter<String> {
		MusicAdapter() {
			super(SelectNotificationForContact.this, R.layout.music_row,
					R.id.musicName, notName);
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			// The filtered position is turned into the full-array index so the name and the art id
			// match.
			position = index(position);
			View row = convertView;
			if (row == null) {
				LayoutInflater inflater = getLayoutInflater();
				row = inflater.inflate(R.layout.music_row, parent, false);
			}
			TextView musicNameTextView = (TextView) row
					.findViewById(R.id.musicName);
			musicNameTextView.setText(notName[position]);

			((ImageView) row.findViewById(R.id.music_album_art)).setImageResource(R.drawable.default_music_picture);
			// A null album id keeps the default picture that was just set.
			if (notArtId[position] != null) {
				try {
					// parseLong throws on a non-numeric id; the catch below then leaves the
					// default picture.
					Bitmap mAlbumArt = getAlbumArt(Long
							.parseLong(notArtId[position]));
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
		// Returns null when there is no art, no descriptor, or any exception; the row then keeps
		// the default picture.
		Bitmap bm = null;
		try {
			final Uri sArtworkUri = Uri
					.parse("content://media/internal/audio/albumart");
			// Album art comes from the internal album art provider, with the id as the final
			// segment.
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
		// Names [A, B, C] with A filtered out: position 0 shows B, the search passes index 0 and
		// returns 1.
		while (notName[i] != getListAdapter().getItem(position))
			i++;
		return i;
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		position = index(position);

		Log.v(TAG, "Clicked on List" + id);

		// Fetches only the file path of the row with the clicked id.
		notCursorLoader = new CursorLoader(this,
				MediaStore.Audio.Media.INTERNAL_CONTENT_URI,
				new String[] { MediaStore.MediaColumns.DATA },
				MediaStore.Audio.Media._ID + "=\"" + notId[position] + "\"",
				null, null);

		if (notCursor != null) notCursor.close();
		// Replaces the list cursor with a one-row lookup; the list keeps working because rows are
		// drawn from the arrays.
		notCursor = notCursorLoader.loadInBackground();
		notCursor.moveToFirst();

		// getContentUriForPath picks the base URI from the path, and the id is then appended, so
		// id 5 gives that base followed by "/5".
		Uri mp3Uri = MediaStore.Audio.Media
				.getContentUriForPath(notCursor.getString(notCursor
						.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA)));
		setResult(CONTACT_NOTIFICATION_SELECT,
				new Intent().putExtra("uri", mp3Uri.toString() + "/"
						+ notId[position]));
		finish();
	}

	@Override
	public void onDestroy() {
		// The cursor is static, so it is closed here; otherwise it would outlive the activity.
		if (notCursor != null)
			notCursor.close();
		super.onDestroy();
	}

}
