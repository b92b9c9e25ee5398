/*
 * Stores the app's ringtone and notification lists and per-contact tone choices in a local SQLite
 * database, and picks the "next" ringtone or notification in the table. Callers construct an
 * instance, call open() before any query, and close() when done. The helper, the open database,
 * one scratch cursor and the last-found id and uri are static, so every instance shares them. Most
 * check and select methods close the previously held scratch cursor before running a new query.
 * The next-uri methods find the row with the given title, then walk all rows to the first one with
 * a larger _id, wrapping to the first row.
 */
package com.valdatec.configureringtonefree;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.util.Log;

public class RingToneDB {
    public static final String KEY_ROWID = "_id";
    public static final String KEY_TITLE = "title";
    public static final String KEY_URI = "uri";
    public static final String KEY_ALBUM_ID = "albumId";
    public static final String KEY_CONTACT_NAME = "contactName";
    public static final String KEY_CONTACT_NUMBER = "contactPhone";
    public static final String KEY_CONTACT_RING = "contactPhonetone";
    public static final String KEY_CONTACT_SMS_TONE = "contactSMStone";
    public static final String KEY_CONTACT_SMS_TONE_URI = "contactSMStoneUri";
    public static final String KEY_CONTACT_RING_URI = "contactPhoneUri";
    public static final String KEY_CONTACT_PHOTO_URI = "contactPhotoUri";
    /**
     * Holds the same column name as KEY_CONTACT_SMS_TONE, so createContactRow and
     * updateContactSMSTone write the same contactSMStone column.
     */
    public static final String KEY_CONTACT_SMS = "contactSMStone";
    private static final String TAG = "RingToneDB";
    /**
     * Static, so a call to open() on any instance replaces the helper and database seen by all
     * instances.
     */
    private static DatabaseHelper rDbHelper;
    private static SQLiteDatabase rDb;
    /**
     * Shared scratch cursor: each check or select method closes the cursor stored here before
     * querying again, so a cursor returned by selectRingtonebyRowId or selectNotificationbyRowId
     * stays usable only until the next such call on any instance.
     */
    private static Cursor temp = null;
    /**
     * Scratch values for the next-uri methods, reset to 0 and null at the start of each call.
     */
    private static long nId = 0;
    private static Uri uri = null;
    private final Context myCtx;
    private static final String DATABASE_RINGTONE_CREATE =
        "create table ringtonetb (_id integer primary key autoincrement, title text not null, uri text not null,albumId integer);";
    private static final String DATABASE_NOTIFICATION_CREATE =
        "create table notificationtb (_id integer primary key autoincrement, title text not null, uri text not null,albumId integer);";
    private static final String DATABASE_CONTACT_CREATE =
        "create table contacttb (_id integer primary key autoincrement, contactName text not null, contactPhone text not null, contactSMStone text, contactSMStoneUri text, contactPhonetone text, contactPhoneUri text, contactPhotoUri text);";
    private static final String DATABASE_NAME = "RingToneDB";
    private static final String DATABASE_TABLE_RINGTONE = "ringtonetb";
    private static final String DATABASE_TABLE_NOTIFICATION = "notificationtb";
    private static final String DATABASE_TABLE_CONTACT = "contacttb";
    private static final int DATABASE_VERSION = 10;
    public RingToneDB (Context ctx) 
    {
        this.myCtx = ctx;
    }
    /**
     * Must run before any other method, since every query goes through rDb; getWritableDatabase
     * creates or upgrades the schema on first use.
     */
    public RingToneDB open() throws SQLException 
    {
        rDbHelper = new DatabaseHelper(myCtx);
        rDb = rDbHelper.getWritableDatabase();
        return this;
    }
    /**
     * Closing the helper closes the static database used by every instance, not just this one.
     */
    public void close() {
        rDbHelper.close();
    }
    /**
     * SQLiteOpenHelper calls onCreate when the database file is new and onUpgrade when the stored
     * version is below DATABASE_VERSION.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {
        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }
        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(DATABASE_RINGTONE_CREATE);
            db.execSQL(DATABASE_NOTIFICATION_CREATE);
            db.execSQL(DATABASE_CONTACT_CREATE);
            Log.v(TAG,"created ringtone, notification, contacttb, emailtonetb, alarmtb and contacttonetb tables");
        }
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.w(TAG, "Upgrading database from version " + oldVersion + " to " + newVersion
                + ", which will destroy all old data");
            db.execSQL("DROP TABLE IF EXISTS ringtonetb");
            db.execSQL("DROP TABLE IF EXISTS notificationtb");
            db.execSQL("DROP TABLE IF EXISTS contacttb");
            onCreate(db);
        }
    }
    /**
     * Returns the new _id, or -1 if SQLiteDatabase.insert fails, for example when title or uri is
     * null against the not-null columns.
     */
    public long createRingtoneRow(String title, String uri, int albumId) 
    {
        ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_TITLE, title);
        initialValues.put(KEY_URI, uri);
        initialValues.put(KEY_ALBUM_ID, albumId);
        return rDb.insert(DATABASE_TABLE_RINGTONE, null, initialValues);
    }
    /**
     * A row counts as existing only if both title and uri match exactly; the result cursor stays
     * open in temp until the next check or select call closes it.
     */
    public boolean checkIfRingtoneExists(String title, String uri)
    {
        if (temp != null) temp.close();
        temp= rDb.query(DATABASE_TABLE_RINGTONE, new String[] {KEY_ROWID},KEY_TITLE+"=?"+" and "+KEY_URI+"=?", new String[] {title, uri}, null, null, null);
        if(temp.getCount()>0)
        return true;
        return false;
    }
    public long createNotificationRow(String title, String uri, int albumId)
    {
        ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_TITLE, title);
        initialValues.put(KEY_URI, uri);
        initialValues.put(KEY_ALBUM_ID, albumId);
        return rDb.insert(DATABASE_TABLE_NOTIFICATION, null, initialValues);
    }
    /**
     * Unlike the ringtone check, only the title is compared, so two notifications with the same
     * title but different uris count as duplicates.
     */
    public boolean checkIfNotificationExists(String title)
    {
        if (temp != null) temp.close();
        temp= rDb.query(DATABASE_TABLE_NOTIFICATION, new String[] {KEY_ROWID},KEY_TITLE+"=?", new String[] {title}, null, null, null);
        if(temp.getCount()>0)
        return true;
        return false;
    }
    /**
     * Only the tone titles and photo uri are stored here; contactPhoneUri and contactSMStoneUri
     * stay null until updateContactRingtone or updateContactSMSTone fills them. A null name or
     * number fails the not-null columns and yields -1.
     */
    public long createContactRow(String name,String number,String ring,String sms,String PhotoUri)
    {
        ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_CONTACT_NAME, name);
        initialValues.put(KEY_CONTACT_NUMBER, number);
        initialValues.put(KEY_CONTACT_RING, ring);
        initialValues.put(KEY_CONTACT_SMS, sms);
        initialValues.put(KEY_CONTACT_PHOTO_URI, PhotoUri);     
        return rDb.insert(DATABASE_TABLE_CONTACT, null, initialValues);
    }
    public boolean checkIfContactExists(String cname)
    {
        if (temp != null) temp.close();
        temp= rDb.query(DATABASE_TABLE_CONTACT, new String[] {KEY_ROWID},KEY_CONTACT_NAME+"=?", new String[] {cname}, null, null, null);
        if(temp.getCount()>0)
        return true;
        return false;
    }
    /**
     * The row id comes in as a string and is bound as a parameter; the number of rows changed is
     * only logged, so a missing id passes silently with result 0.
     */
    public void updateContactRingtone(String title,String suri, String id)
    {
        int result =0 ;
        ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_CONTACT_RING, title);
        initialValues.put(KEY_CONTACT_RING_URI, suri);
        result=rDb.update(DATABASE_TABLE_CONTACT, initialValues, KEY_ROWID + "=?", new String[] {id});
        Log.v(TAG,"Update ring tone for id: "+id+"and result"+result);
    }
    /**
     * True when at least one row was removed; since _id is the primary key, at most one row
     * matches.
     */
    public boolean deleteRingtone(long rowId) 
    {
        return rDb.delete(DATABASE_TABLE_RINGTONE, KEY_ROWID + "=" + rowId, null) > 0;
    }
    public boolean deleteNotification(long rowId)
    {
        return rDb.delete(DATABASE_TABLE_NOTIFICATION, KEY_ROWID + "=" + rowId, null) > 0;
    }
    public boolean deleteContact(long rowId)
    {
        return rDb.delete(DATABASE_TABLE_CONTACT, KEY_ROWID + "=" + rowId, null) > 0;
    }
    public Cursor fetchAllRingtones()
    {
        return rDb.query(DATABASE_TABLE_RINGTONE, new String[] { KEY_ROWID, KEY_TITLE,KEY_URI,KEY_ALBUM_ID }, null, null, null, null, null);        
    }
    public Cursor fetchAllNotifications()
    {
        return rDb.query(DATABASE_TABLE_NOTIFICATION, new String[] { KEY_ROWID, KEY_TITLE,KEY_URI,KEY_ALBUM_ID }, null, null, null, null, null);
    }
    
    public Cursor fetchAllContacts()
    {
        return rDb.query(DATABASE_TABLE_CONTACT, new String[] 
                  { KEY_ROWID, KEY_CONTACT_NAME,KEY_CONTACT_NUMBER,KEY_CONTACT_RING,KEY_CONTACT_SMS
                 ,KEY_CONTACT_PHOTO_URI},null, null, null, null, null);
    }
    /**
     * Returns an unpositioned cursor with only the name column; callers must move to the first row
     * before reading it.
     */
    public Cursor fetchContactForId(long id) 
    {
        return rDb.query(DATABASE_TABLE_CONTACT,new String[]
                  {KEY_CONTACT_NAME}
                  ,KEY_ROWID + "=" + id, null, null, null, null);  
    }
    /**
     * Writes both the tone title and its uri; a missing id updates no rows and nothing is
     * reported.
     */
    public void updateContactSMSTone(long id,String tone,String uri) 
    {
      ContentValues values = new ContentValues();
      values.put(KEY_CONTACT_SMS_TONE, tone);
      values.put(KEY_CONTACT_SMS_TONE_URI,uri);
      rDb.update(DATABASE_TABLE_CONTACT, values,  "_id = '"+id+"'",null);
      Log.v(TAG,"Update sms tone for id: "+id);
    }
    public Cursor fetchContactSMSToneForId(long id) 
    {
        return rDb.query(DATABASE_TABLE_CONTACT,new String[]{KEY_CONTACT_SMS_TONE,KEY_CONTACT_SMS_TONE_URI} , KEY_ROWID + "=" + id, null,null,null, null);  
    }
    /**
     * The cursor is moved to its first row before returning; with no matching row moveToFirst
     * fails and the cursor is empty.
     */
    public Cursor selectRingtonebyRowId(long rowId) throws SQLException 
    {
        if (temp != null) temp.close();
        temp = rDb.query(true, DATABASE_TABLE_RINGTONE, new String[] {KEY_ROWID,KEY_TITLE, KEY_URI}, KEY_ROWID + "=" + rowId, null,
                    null, null, null, null);
        if (temp != null) 
        {
            temp.moveToFirst();
        }
        return temp;
    }
    public Cursor selectNotificationbyRowId(long rowId) throws SQLException 
    {
        if (temp != null) temp.close();
        temp = rDb.query(true,DATABASE_TABLE_NOTIFICATION, new String[] {KEY_ROWID,KEY_TITLE, KEY_URI}, KEY_ROWID + "=" + rowId, null,
                    null, null, null, null);
        if (temp != null) 
        {
            temp.moveToFirst();
        }
        return temp;
    }
    // Returns the uri of the row following the one with the given title, wrapping to the first row
    public Uri selectNextRingtoneUri(String title) throws SQLException 
    {
        Log.v(TAG,"Selecting Next ringtone row by Title:  "+title); 
        nId=0;
        uri=null;
        // Single quotes are stripped from the title before it is compared, so the match is against
        // the quote-free text.
        title = title.replace("'","");
        if (temp != null) temp.close();
        temp = rDb.query(true, DATABASE_TABLE_RINGTONE, new String[] {KEY_ROWID,KEY_TITLE, KEY_URI}, KEY_TITLE + "=?", new String[] {title},
                null, null, null, null);
        // c is never changed, so the loop runs until one of its breaks; i only counts steps for
        // the log.
        int c = 1 ;
        int i=0;
        Log.v(TAG,"No Of rows with given title: "+temp.getCount());
        if(temp.getCount()!=0)
        {
            {
            temp.moveToFirst();
            // If several rows share the title, the _id of the first row returned is used as the
            // current position.
            long cId = temp.getLong(temp.getColumnIndex(KEY_ROWID));
            Log.v(TAG,"columnIndex of _Id: "+temp.getColumnIndexOrThrow(KEY_ROWID));
            Log.v(TAG,"ID of current ringtone: "+(cId));
            if (temp != null) temp.close();
            // Reuses temp for the full table; rows are visited in the order the query returns
            // them, with no sort given.
            temp = rDb.query(DATABASE_TABLE_RINGTONE, new String[] {KEY_ROWID,KEY_TITLE, KEY_URI}, null, null,
                    null, null, null);
            int count = temp.getCount();
            Log.v(TAG,"Count of total ringtones: "+count);
            temp.moveToFirst();
            while(c<=count)
            {
                Log.v(TAG,"For loop Count: "+i);
                nId = temp.getLong(temp.getColumnIndex(KEY_ROWID));
                if(nId>cId)
                {
                    uri = Uri.parse(temp.getString(temp.getColumnIndex(KEY_URI)));
                    break;
                }
                else 
                {
                    temp.moveToNext();
                    // Reaching the end without finding a larger _id means the current row was
                    // last, so the first row's uri is chosen.
                    if(temp.isAfterLast())
                    {
                        Log.v(TAG,"last item in cursor: resetting to first ");
                         temp.moveToFirst();
                         uri = Uri.parse(temp.getString(temp.getColumnIndex(KEY_URI)));
                         break;
                    }
                    else
                    {
                        i++;
                    }
                }   
            }
            }
        }
        else
        {        
            // A title not in the table falls back to the first row's uri.
            if (temp != null) temp.close();
            temp = rDb.query(DATABASE_TABLE_RINGTONE, new String[] {KEY_ROWID,KEY_TITLE, KEY_URI}, null, null,
                    null, null, null);
            temp.moveToFirst();
            uri = Uri.parse(temp.getString(temp.getColumnIndex(KEY_URI)));          
        }
        Log.v(TAG,"Uri of new ringtone: "+uri);
        return uri;
    }

    /**
     * Same walk as selectNextRingtoneUri, applied to the notification table: find the row by
     * title, then return the uri of the first row with a larger _id, or of the first row.
     */
    public Uri selectNextNotificationUri(String title) throws SQLException 
    {
        nId=0;
        uri=null;
        Log.v(TAG,"Selecting next notification row by Title");
        title = title.replace("'","");
        if (temp != null) temp.close();
        temp = rDb.query(true, DATABASE_TABLE_NOTIFICATION, new String[] {KEY_ROWID,KEY_TITLE, KEY_URI}, KEY_TITLE + "=?", new String[] {title},
                null, null, null, null);
        int c = 1 ;
        int i=0;
        Log.v(TAG,"No Of rows with given title: "+temp.getCount());
        if(temp.getCount()!=0)
        {
            temp.moveToFirst();
            long cId = temp.getLong(temp.getColumnIndex(KEY_ROWID));
            Log.v(TAG,"columnIndex of _Id: "+temp.getColumnIndexOrThrow(KEY_ROWID));
            Log.v(TAG,"ID of current notification: "+(cId));
            if (temp != null) temp.close();
            temp = rDb.query(DATABASE_TABLE_NOTIFICATION, new String[] {KEY_ROWID,KEY_TITLE, KEY_URI}, null, null,
                    null, null, null);
            int count = temp.getCount();
            Log.v(TAG,"Count of total notifications: "+count);
            temp.moveToFirst();
            while(c<=count)
            {
                Log.v(TAG,"For loop Count: "+i);
                nId = temp.getLong(temp.getColumnIndex(KEY_ROWID));
                if(nId>cId)
                {
                    uri = Uri.parse(temp.getString(temp.getColumnIndex(KEY_URI)));
                    break;
                }
                else
                {
                    {
                        temp.moveToNext();
                        // Past the last row, the choice wraps to the first notification.
                        if(temp.isAfterLast())
                        {
                            Log.v(TAG,"last item in cursor: resetting to first ");
                            temp.moveToFirst();
                            uri = Uri.parse(temp.getString(temp.getColumnIndex(KEY_URI)));
                            break;
                        }
                        else
                        {
                            i++;
                        }
                    }
                }
            }
        }
        else
        {           
            // An unknown title starts again from the first notification row.
            if (temp != null) temp.close();
            temp = rDb.query(DATABASE_TABLE_NOTIFICATION, new String[] {KEY_ROWID,KEY_TITLE, KEY_URI}, null, null,
                    null, null, null);
            temp.moveToFirst();
            uri = Uri.parse(temp.getString(temp.getColumnIndex(KEY_URI)));          
        }
        Log.v(TAG,"Uri of new notification: "+uri);     
        return uri;
    }
}
