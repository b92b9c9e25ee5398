/*
 * Stand-in for the phone's media store (authority "media"), which the host (Robolectric) lacks.
 * An SQLite table holds the audio of both volumes; content://media/{internal|external}/audio/media
 * and .../media/<id> answer query, update and insert with the caller's projection, selection,
 * arguments and sort order; every volume other than internal (external_primary, say) is part of
 * external, as on a phone. Album art is not held, so opening it is simply not found.
 */
package device;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MediaStoreProvider extends ContentProvider {

	private SQLiteDatabase db;

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		db.execSQL("create table audio (_id integer primary key autoincrement, volume text not null,"
				+ " title text, album_id integer, _data text, mime_type text, is_ringtone integer default 0,"
				+ " is_notification integer default 0, is_alarm integer default 0, is_music integer default 0,"
				+ " album text, artist text, composer text, date_added integer, date_modified integer,"
				+ " duration integer, _size integer, year integer)");
		return true;
	}

	private static String volume(Uri uri) {
		return "internal".equals(uri.getPathSegments().get(0)) ? "internal" : "external";
	}

	/** The volume and, for .../media/<id>, the id, then the caller's own selection. */
	private String where(Uri uri, String selection, List<String> args, String[] selectionArgs) {
		List<String> segments = uri.getPathSegments();
		String where = "volume=?";
		args.add(volume(uri));
		if (segments.size() > 3) {
			where += " and _id=?";
			args.add(segments.get(3));
		}
		if (selection != null) {
			where += " and (" + selection + ")";
			if (selectionArgs != null) {
				args.addAll(Arrays.asList(selectionArgs));
			}
		}
		return where;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		List<String> args = new ArrayList<String>();
		String where = where(uri, selection, args, selectionArgs);
		return db.query("audio", projection, where, args.toArray(new String[0]), null, null, sortOrder);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		List<String> args = new ArrayList<String>();
		String where = where(uri, selection, args, selectionArgs);
		return db.update("audio", values, where, args.toArray(new String[0]));
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		ContentValues row = new ContentValues(values);
		row.put("volume", volume(uri));
		return ContentUris.withAppendedId(uri, db.insert("audio", null, row));
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		// Deleting throws here, while the real media store removes matching rows.
		throw new UnsupportedOperationException();
	}

	@Override
	public String getType(Uri uri) {
		// Always null here; the real store gives a MIME type.
		return null;
	}
}
