/*
 * Stand-in for the phone's contacts provider (authority "com.android.contacts"), which the host
 * (Robolectric) lacks. SQLite tables hold contacts (content://com.android.contacts/contacts) and
 * their phone numbers (.../data/phones, number in data1); query, update and insert apply the
 * caller's projection, selection, arguments and sort order.
 */
package device;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

public class ContactsProvider extends ContentProvider {

	private SQLiteDatabase db;

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		db.execSQL("create table contacts (_id integer primary key autoincrement, display_name text,"
				+ " has_phone_number integer default 0, photo_uri text, custom_ringtone text)");
		db.execSQL("create table phones (_id integer primary key autoincrement, contact_id integer,"
				+ " data1 text)");
		return true;
	}

	private static String table(Uri uri) {
		return "contacts".equals(uri.getPathSegments().get(0)) ? "contacts" : "phones";
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		// Any id in the path is ignored, so contacts/<id> reads the whole table.
		return db.query(table(uri), projection, selection, selectionArgs, null, null, sortOrder);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return db.update(table(uri), values, selection, selectionArgs);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return ContentUris.withAppendedId(uri, db.insert(table(uri), null, values));
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException();
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}
}
