/*
 * Shows the internal-storage ringtones as a filterable, title-sorted list with album art, and
 * returns the tapped one to the caller. fillData queries MediaStore and copies each row's id,
 * album id and title into three parallel static arrays. MusicAdapter and onListItemClick read
 * those arrays by the same index, and index maps a position in the possibly filtered list back to
 * that array index. A tap re-queries the tone by id and builds its content URI and title. The
 * activity finishes with them only if RingToneDB does not already hold that title and URI;
 * otherwise a toast is shown and the list stays open.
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.FileDescriptor;

public class SelectRingtone extends ListActivity {

	private static final String TAG = "SelectRingtone";
	protected static final int RINGTONE_SELECT = 1;
	/**
	 * The arrays are parallel: slot i of ringName, ringId and ringArtId all describe the same
	 * ringtone, in title order. Being static, they are shared by every instance of this activity.
	 */
	private static String[] ringName = null;
	private static String[] ringId = null;
	private static String[] ringArtId = null;
	/**
	 * The one open query cursor; each new query closes it before replacing it.
	 */
	private static Cursor ringCursor = null;
	private static CursorLoader ringCursorLoader = null;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sys_ringtone_list);
		Logger.myLog(TAG, "set Layout", Logger.INFO);

		AddLoader addLoader = new AddLoader();
		addLoader.LoadAdd(this);
		// fillData runs here and again in onResume, so on first start the list is built twice.
		fillData();
		ListView lv = getListView();
		// Typing narrows the list, which shifts row positions; index() maps them back to array
		// slots.
		lv.setTextFilterEnabled(true);
		registerForContextMenu(getListView());
		Logger.myLog(TAG, "total ringtone count:  " + getListView().getCount(),
				Logger.INFO);
	}

	@Override
	public void onResume() {
		Logger.myLog(TAG, "Inside on Resume", Logger.INFO);
		super.onResume();
		// Rebuilds the arrays and adapter on each return to the activity, so the list reflects the
		// current MediaStore contents.
		fillData();
	}

	@SuppressWarnings("deprecation")
	private void fillData() {
		Logger.myLog(TAG, "Inside Fill Data", Logger.INFO);
		// Asks for the id, title and album id of internal audio rows flagged as ringtones, ordered
		// by title ascending. loadInBackground is called directly below, so the query runs on the
		// calling thread.
		ringCursorLoader = new CursorLoader(this,
				MediaStore.Audio.Media.INTERNAL_CONTENT_URI, new String[] {
						MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE,
						MediaStore.Audio.Media.ALBUM_ID }, "is_ringtone=\"1\"", null,
				MediaStore.Audio.Media.TITLE + " ASC");
		// Closes the previous query's cursor. The arrays hold copied strings, so the adapter never
		// reads from a closed cursor.
		if (ringCursor != null) ringCursor.close();
		ringCursor = ringCursorLoader.loadInBackground();

		if (ringCursor != null) {
			Logger.myLog(TAG, "Loaded ringtone adapter", Logger.INFO);
			Logger.myLog(TAG, "ringtone count: " + ringCursor.getCount(),
					Logger.INFO);

			// A count of 0 gives empty arrays and an empty list.
			int rCount = ringCursor.getCount();
			ringArtId = new String[rCount];
			ringName = new String[rCount];
			ringId = new String[rCount];

			// One moveToNext per iteration keeps row i in slot i for all rCount rows.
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
			// A new adapter is needed because the arrays it wraps were just replaced.
			setListAdapter(new MusicAdapter());
		}
	}

	/**
	 * Returns null rather than throwing when the artwork cannot be opened or decoded, since every
	 * exception is swallowed. Artwork is looked up under the internal album-art URI, where
	 * ringtones come from.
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
				// The descriptor is closed once the bitmap has been decoded from it.
				pfd.close();
			}
		} catch (Exception e) {
		}

		return bm;
	}

	/**
	 * The index in the full arrays of the list row at this position; the text filter may hide
	 * rows above it, never reorders them, so the search starts at the position itself. Rows are
	 * told apart by the very name object the adapter holds.
	 */
	private int index(int position) {
		// Example: with rows 0 and 1 filtered out, position 0 holds ringName[2]. The loop tests 0
		// and 1, matches at 2 and returns 2.
		int i = position;
		while (ringName[i] != getListAdapter().getItem(position))
			i++;
		return i;
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		// From here on, position indexes the full arrays, not the filtered list.
		position = index(position);

		Logger.myLog(TAG, "Clicked on List" + id, Logger.INFO);
		// Fetches only the file path and album id of the tapped tone, matching its id as a quoted
		// string.
		ringCursorLoader = new CursorLoader(this,
				MediaStore.Audio.Media.INTERNAL_CONTENT_URI, new String[] {
						MediaStore.Audio.Media.DATA,
						MediaStore.Audio.Media.ALBUM_ID }, MediaStore.Audio.Media._ID
						+ "=\"" + ringId[position] + "\"", null, null);
		if (ringCursor != null) ringCursor.close();
		ringCursor = ringCursorLoader.loadInBackground();

		// ringCursor is expected to hold exactly the tapped row.
		Logger.myLog(TAG, "Cursor count:" + ringCursor.getCount(), Logger.DEBUG);
		Logger.myLog(TAG, "Column count:" + ringCursor.getColumnCount(), Logger.DEBUG);

		ringCursor.moveToFirst();
		// getContentUriForPath picks the internal or external media content URI based on the file
		// path; the row id is appended below.
		Uri mp3Uri = MediaStore.Audio.Media.getContentUriForPath(ringCursor
				.getString(ringCursor
						.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA)));
		ringCursor.moveToFirst();
		String aId = ringCursor.getString(ringCursor
				.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM_ID));
		Logger.myLog(TAG, "URI : " + mp3Uri, Logger.INFO);

		Logger.myLog(TAG, "setting result for intent", Logger.INFO);
		String uri = mp3Uri.toString() + "/" + ringId[position];
		// Apostrophes are removed from the title. The stripped title is the one both checked and
		// returned.
		String title = RingtoneManager.getRingtone(this, Uri.parse(uri))
				.getTitle(this).replace("'", "");

		Logger.myLog(TAG, "Title:  " + title, Logger.INFO);
		RingToneDB DBHelper = new RingToneDB(this);
		DBHelper.open();
		// If this title and URI are already stored, the activity stays open so another tone can be
		// picked.
		if (DBHelper.checkIfRingtoneExists(title, uri)) {
			Toast.makeText(this, getString(R.string.already_exists),
					Toast.LENGTH_SHORT).show();
			DBHelper.close();
		} else {
			Intent intent = new Intent();
			intent.putExtra("albumId", aId);
			intent.putExtra("title", title);
			intent.putExtra("uri", uri);
			// The caller receives result code RINGTONE_SELECT with the albumId, title and uri
			// extras.
			setResult(RINGTONE_SELECT, intent);
			DBHelper.close();
			finish();
		}
	}

	class MusicAdapter extends ArrayAdapter<String> {
		MusicAdapter() {
			super(SelectRingtone.this, R.layout.music_row,
					R.id.musicName, ringName);
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			// Maps the filtered position to the full arrays before reading the name and album id.
			position = index(position);
			View row = convertView;

			// Recycled rows are reused as they are. Both the name and the picture are reset below,
			// so no stale content remains.
			if (row == null) {
				LayoutInflater inflater = getLayoutInflater();
				row = inflater.inflate(R.layout.music_row, parent, false);
			}

			TextView name = (TextView) row.findViewById(R.id.musicName);
			name.setText(ringName[position]);

			// Each row starts from the default picture, which a null album id leaves.
			((ImageView) row.findViewById(R.id.music_album_art)).setImageResource(R.drawable.default_music_picture);
			if (ringArtId[position] != null) {
				try {
					// A non-numeric album id makes parseLong throw, and the catch logs it while
					// the default picture stays. Artwork is decoded each time a row is bound.
					Bitmap bmp = SelectRingtone.this.getAlbumArt(Long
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
						// Resets the picture when the artwork could not be loaded.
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
	 * Only the cursor from the latest query is closed here, because earlier cursors were closed
	 * when replaced in the static field.
	 */
	public void onDestroy() {
		if (ringCursor != null) {
			ringCursor.close();
		}
		super.onDestroy();
	}
}
