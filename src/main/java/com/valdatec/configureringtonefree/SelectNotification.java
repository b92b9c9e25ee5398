/*
 * Lists the system notification sounds from internal storage, sorted by title, and returns the
 * chosen one to the caller unless a sound with the same title is already recorded in RingToneDB.
 * fillData queries id, title and album id for rows flagged as notifications and copies them into
 * three static parallel arrays. It runs from onCreate and again on every resume. MusicAdapter
 * draws rows from those arrays and fetches album art through getAlbumArt. A click maps the visible
 * row to its array index, builds the sound's URI and reads its title through RingtoneManager. It
 * then either shows a duplicate warning and stays open, or finishes with result code 3 and "uri",
 * "title" and "albumId" extras.
 */
package com.valdatec.configureringtonefree;

import android.app.ListActivity;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.Ringtone;
import android.media.RingtoneManager;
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

public class SelectNotification extends ListActivity {

	/* Constants for the activity calls */
	protected static final int NOTIFICATION_SELECT = 3;

	/**
	 * Shared by the list query and the click lookup, so each closes the other's cursor before
	 * replacing it.
	 */
	private static Cursor notCursor = null;
	private static CursorLoader notCursorLoader = null;
	private static final String TAG = "SelectNotification";
	/**
	 * Parallel arrays: the same index refers to the same media row in all three.
	 */
	private static String[] notName, notArtId, notId;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sys_notification_list);
		AddLoader AddLoaderTmp = new AddLoader();
		AddLoaderTmp.LoadAdd(this);
		fillData();
		// Typing filters the rows by title, so list positions can stop matching array indices;
		// index() maps them back.
		getListView().setTextFilterEnabled(true);
		registerForContextMenu(getListView());
	}

	/**
	 * Re-queries each time the activity returns to the foreground, so on first start fillData runs
	 * twice.
	 */
	public void onResume() {
		super.onResume();
		fillData();
	}

	/*
	 * Load all notification sounds located in internal storage onto the listview
	 */
	private void fillData() {

		notCursorLoader = new CursorLoader(this,
				MediaStore.Audio.Media.INTERNAL_CONTENT_URI, new String[] {
						MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE,
						MediaStore.Audio.Media.ALBUM_ID },
				MediaStore.Audio.Media.IS_NOTIFICATION + "=\"1\"", null,
				MediaStore.Audio.Media.TITLE + " ASC");

		// Only one cursor is kept, so the previous one is closed before it is replaced.
		if (notCursor != null) notCursor.close();
		notCursor = notCursorLoader.loadInBackground();
		// A null cursor gives no message and no new adapter, so whatever adapter was set before
		// stays in place.
		if (notCursor != null) {
			Log.v(TAG, "Loaded mp3 adapter");
			Log.v(TAG, "Notification cursor count: " + notCursor.getCount());

			// With 0 rows the arrays are empty and the loop never runs, which gives an empty list.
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
				notName[i] = notCursor.getString(notCursor.getColumnIndex(MediaStore.Audio.Media.TITLE));
				notCursor.moveToNext();
			}
			Logger.myLog(TAG, "call setlist adapter", Logger.INFO);
			// The adapter keeps the notName array present at construction, so each refill builds a
			// new one.
			setListAdapter(new MusicAdapter());
		}
	}

	class MusicAdapter extends ArrayAdapter<String> {
		MusicAdapter() {
			super(SelectNotification.this, R.layout.music_row, R.id.musicName,
					notName);
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			// Converts the filtered position to the full-array index so the name and art id belong
			// to the same row.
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
			// A null album id leaves the default picture that was just set.
			if (notArtId[position] != null) {
				try {
					// A non-numeric id makes parseLong throw; the catch below then keeps the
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
		// Returns null when there is no art, no descriptor, or any exception; getView then shows
		// the default picture.
		Bitmap bm = null;
		try {
			final Uri sArtworkUri = Uri
					.parse("content://media/internal/audio/albumart");
			// Art is looked up under the internal album art provider, e.g. album 3 gives
			// .../albumart/3.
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
		// Names [A, B, C] with A filtered out: position 0 shows B, the search moves from index 0
		// to 1 and returns 1.
		while (notName[i] != getListAdapter().getItem(position))
			i++;
		return i;
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		position = index(position);

		// Fetches the file path and album id for the clicked sound's id only.
		notCursorLoader = new CursorLoader(this,
				MediaStore.Audio.Media.INTERNAL_CONTENT_URI, new String[] {
						MediaStore.MediaColumns.DATA,
						MediaStore.Audio.Media.ALBUM_ID },
				MediaStore.Audio.Media._ID + "=\"" + notId[position] + "\"",
				null, null);

		if (notCursor != null) notCursor.close();
		// This replaces the list cursor with a one-row lookup; the visible list keeps working from
		// the arrays.
		notCursor = notCursorLoader.loadInBackground();
		notCursor.moveToFirst();

		Uri mp3Uri = MediaStore.Audio.Media
				.getContentUriForPath(notCursor.getString(notCursor
						.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA)));
		String aId = notCursor.getString(notCursor
				.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM_ID));
		// For example, id 5 gives the internal base URI followed by "/5".
		String uri = mp3Uri.toString() + "/" + notId[position];
		Ringtone r = RingtoneManager.getRingtone(this, Uri.parse(uri));
		// The title comes from RingtoneManager rather than the TITLE column that was loaded into
		// notName.
		String title = r.getTitle(this);
		// Apostrophes are removed, so "Bob's Tone" becomes "Bobs Tone"; that stripped form is both
		// checked against the database and returned.
		title = title.replace("'", "");
		RingToneDB DBHelper = new RingToneDB(this);
		DBHelper.open();
		// For a duplicate title the activity stays open so another sound can be picked; the
		// database is closed on both branches.
		if (DBHelper.checkIfNotificationExists(title)) {
			Toast.makeText(this, getString(R.string.already_exists), Toast.LENGTH_SHORT)
					.show();
			DBHelper.close();
		} else {
			Intent intent = new Intent();
			intent.putExtra("uri", uri);
			intent.putExtra("title", title);
			intent.putExtra("albumId", aId);
			// The caller gets 3 as the result code and reads the uri, title and albumId extras.
			setResult(NOTIFICATION_SELECT, intent);
			DBHelper.close();
			finish();
		}
	}

	@Override
	public void onDestroy() {
		// The cursor is static, so it is closed here; otherwise it would outlive the activity.
		if (notCursor != null)
			notCursor.close();
		super.onDestroy();
	}

}
