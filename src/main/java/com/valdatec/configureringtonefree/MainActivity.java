/*
 * Hosts a four-tab screen for ringtone, notification, contact and music lists, and turns picks
 * from child activities into rows in RingToneDB. Each tab button swaps a new list fragment into
 * main_view and records its index in currentTab, which onCreateOptionsMenu reads to choose which
 * menu to inflate. Menu items start select activities for a result, and onActivityResult
 * dispatches on the returned result code to write a ringtone, notification or contact row. On
 * startup it writes two private files when they are absent, a four-field preference file and an
 * empty tone file.
 */
package com.valdatec.configureringtonefree;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.ListFragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;

public class MainActivity extends AppCompatActivity {
    String TAG = "MainActivity";
    /**
     * Codes passed to startActivityForResult; onActivityResult matches the child's result code
     * against these same values, so a child must return one of them with setResult for its pick to
     * be stored.
     */
    private static final int RESULT_CANCELLED = 0;
    private static final int RINGTONE_SELECT = 1;
    protected static final int MP3_SELECT = 2;
    private static final int NOTIFICATION_SELECT = 3;
    private static final int NOTIFICATION_MUSIC_SELECT = 4;
    protected static final int PICK_CONTACT = 5;

    ActionBar actionBar;

    /**
     * Fragment currently shown in main_view; each tab click replaces it with a new instance rather
     * than reusing the previous one.
     */
    ListFragment fr;

    FragmentManager fm;

    Context ctx = null;

    /**
     * Index of the selected tab, 0 to 3, read by onCreateOptionsMenu; as an int field it starts at
     * 0, which matches the ringtone list loaded in onCreate.
     */
    int currentTab;

    /**
     * Static, so it outlives this activity instance; the contact branch overwrites it only when
     * the phone query returns rows, otherwise the earlier value, or null, is stored.
     */
    private static String phoneNumber = null;

    /**
     * Name of a private app file whose existence alone records that first-run setup for the
     * notification tab has happened.
     */
    private static String toneName = "smsTone.txt";
    /**
     * Name of the private preference file; markFirstRun fills it with four semicolon-separated
     * fields.
     */
    private static String fileName = "Preference.txt";

    /**
     * Builds the layout, sizes the four tab buttons, shows the ringtone list first, wires tab
     * switching and runs first-run file setup; the file checks run on every creation, but only
     * write when a file is missing.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Load the ad
        AddLoader addLoader = new AddLoader();
        addLoader.LoadAdd(this);

        Logger.myLog(TAG, "Inside OnCreate", Logger.INFO);

        // Full display width in pixels; for example 1080 becomes 940 after the 140 subtraction,
        // and each of the four buttons gets a minimum width of 940 / 4 = 235.
        int width = measureCellWidth();

        Logger.myLog(TAG, "Width " + width, Logger.INFO);

        width = width - 140;
        Logger.myLog(TAG, "Modified Width " + width, Logger.INFO);

        actionBar = getSupportActionBar();

        // Replaces the default title display with the custom action_bar layout; passing only
        // DISPLAY_SHOW_CUSTOM clears the other display flags.
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setCustomView(R.layout.action_bar);

        ctx = getBaseContext();

        ImageButton phone_button = (ImageButton) findViewById(R.id.phoneButton);
        phone_button.setMinimumWidth(width / 4);

        fr = new RingtoneItems();
        fm = getSupportFragmentManager();
        // Ringtone list is the starting content; replace discards any fragment already in
        // main_view, and commit schedules the swap rather than running it at once.
        fm.beginTransaction().replace(R.id.main_view, fr).commit();

        ImageButton sms_button = (ImageButton) findViewById(R.id.msgButton);
        sms_button.setMinimumWidth(width / 4);

        ImageButton contact_button = (ImageButton) findViewById(R.id.contactButton);
        contact_button.setMinimumWidth(width / 4);

        ImageButton music_button = (ImageButton) findViewById(R.id.musicButton);
        music_button.setMinimumWidth(width / 4);

        // The four tab listeners share one pattern: set currentTab, build the tab's fragment,
        // replace main_view; the index set here chooses the menu inflated later.
        phone_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                currentTab = 0;
                fr = new RingtoneItems();
                fm = getSupportFragmentManager();
                fm.beginTransaction().replace(R.id.main_view, fr).commit();
            }
        });

        sms_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                currentTab = 1;
                fr = new NotificationItems();
                fm = getSupportFragmentManager();
                fm.beginTransaction().replace(R.id.main_view, fr).commit();
            }
        });

        contact_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                currentTab = 2;
                fr = new ContactItems();
                fm = getSupportFragmentManager();
                fm.beginTransaction().replace(R.id.main_view, fr).commit();
            }
        });

        music_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                currentTab = 3;
                fr = new MusicItems();
                fm = getSupportFragmentManager();
                fm.beginTransaction().replace(R.id.main_view, fr).commit();
            }
        });

        /*
         * Internally check if the file has ever been created. If first run then
		 * set the corresponding indicators and create the preference file
		 */

        File prefernceFile = getFileStreamPath(fileName);
        // A missing file, or a directory under that name, counts as first run and triggers the
        // default preference write.
        if (prefernceFile.exists() && !prefernceFile.isDirectory()) {
            Logger.myLog(TAG, "Preference file exists", Logger.INFO);
        } else {
            markFirstRun();
        }

		/*
         * Check for SMS file indicator as well to the see state of first run
		 * for notification tab.
		 */

        File smsFile = getFileStreamPath(toneName);
        // Same check for the tone marker; the file is created empty, so only its presence matters
        // here.
        if (smsFile.exists() && !smsFile.isDirectory()) {
            Logger.myLog(TAG, "Tone file exists", Logger.INFO);
        } else {
            markFirstRunSMS();
        }
    }

    /**
     * Inflates the menu for currentTab after clearing earlier items, so menus never pile up; a
     * value outside 0 to 3 leaves the menu empty, and returning true keeps it shown.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        Logger.myLog(TAG, "Inside onCreateOptionsMenu", Logger.INFO);


        menu.clear();

        // Showing context menu as per the tab which is currently rendered
        if (currentTab == 0) {
            getMenuInflater().inflate(R.menu.ringtonemenu, menu);
            Log.v(TAG, "Inflated ringtone menu");
        } else if (currentTab == 1) {
            getMenuInflater().inflate(R.menu.notificationmenu, menu);
            Log.v(TAG, "Inflated notification menu");
        } else if (currentTab == 2) {
            getMenuInflater().inflate(R.menu.contactmenu, menu);
            Log.v(TAG, "Inflated contact menu");
        } else if (currentTab == 3) {
            getMenuInflater().inflate(R.menu.main, menu);
            Log.v(TAG, "Inflated contact menu");
        }

        return true;
    }

    /**
     * Maps each menu item to a select activity started for a result, or to the Preferences screen
     * started without one; result stays false for unhandled ids, letting the framework apply its
     * default handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        Logger.myLog(TAG, "Inside onOptionsItemSelected", Logger.INFO);

        boolean result = false;

        // Handle item selection
        switch (item.getItemId()) {
            case R.id.addRingtone:
                result = true;
                startActivityForResult(new Intent(MainActivity.this,
                                SelectRingtone.class),
                        RINGTONE_SELECT);

                break;
            // Get ringtone from the SD card
            case R.id.addFromSDCard:
                result = true;
                startActivityForResult(new Intent(MainActivity.this,
                                SelectMusic.class),
                        MP3_SELECT);
                break;
            case R.id.addNotification:
                result = true;
                startActivityForResult(new Intent(MainActivity.this,
                                SelectNotification.class),
                        NOTIFICATION_SELECT);
                break;
            case R.id.addMusicSMS:
                result = true;
                startActivityForResult(new Intent(MainActivity.this,
                                SelectMusicAsSMSTone.class),
                        NOTIFICATION_MUSIC_SELECT);
                break;

            case R.id.addContact:
                result = true;
                startActivityForResult(new Intent(MainActivity.this,
                                SelectContact.class),
                        NOTIFICATION_MUSIC_SELECT);
                break;
            case R.id.preferences:
                result = true;
                startActivity(new Intent(MainActivity.this, Preferences.class));
                break;
        }

        return result;
    }

    /**
     * Stores what a select activity returned; the switch runs on resultCode, so a child's
     * setResult value picks the table, and the whole body sits in a try so a runtime failure is
     * logged instead of crashing.
     */
    @Override
    // On return of the intent i.e. any of the select activity being called.
    protected void onActivityResult(final int requestCode, final int resultCode,
                                    final Intent returnedIntent) {
        Log.v(TAG, "Returned Intent");
        Log.v(TAG, "ResultCode: " + resultCode);
        super.onActivityResult(requestCode, resultCode, returnedIntent);
        Log.v(TAG, "Returned Intent: " + returnedIntent);
        try {

            Log.v(TAG, "Extras: ");

            switch (resultCode) {
                // Zero matches the platform's canceled code, so a backed-out selection stores
                // nothing.
                case RESULT_CANCELLED:
                    break;
                case RINGTONE_SELECT:
                    Log.v(TAG, "Returned after ringtone Select");
                    Log.v(TAG, "************************************");

                    // Each branch opens a fresh helper, writes one row and closes it, keeping no
                    // database handle open between results.
                    RingToneDB DBHelper = new RingToneDB(this);
                    DBHelper.open();
                    // albumId travels as a string extra and is parsed here; a missing or
                    // non-numeric value throws NumberFormatException, which the outer catch logs,
                    // and no row is written.
                    DBHelper.createRingtoneRow(
                            (returnedIntent.getStringExtra("title")),
                            returnedIntent.getStringExtra("uri"),
                            Integer.valueOf(returnedIntent
                                    .getStringExtra("albumId")));
                    DBHelper.close();
                    break;
                case MP3_SELECT:
                    Log.v(TAG, "Returned after mp3 Select");
                    Log.v(TAG, "************************************");

                    DBHelper = new RingToneDB(this);
                    DBHelper.open();
                    DBHelper.createRingtoneRow(
                            (returnedIntent.getStringExtra("title")),
                            returnedIntent.getStringExtra("uri"),
                            Integer.valueOf(returnedIntent
                                    .getStringExtra("albumId")));
                    Log.v(TAG, "Insert new values");
                    DBHelper.close();
                    break;
                case NOTIFICATION_SELECT:
                    Log.v(TAG, "Returned after notification Select");
                    Log.v(TAG, "************************************");

                    DBHelper = new RingToneDB(this);
                    DBHelper.open();
                    DBHelper.createNotificationRow(
                            (returnedIntent.getStringExtra("title")),
                            returnedIntent.getStringExtra("uri"),
                            Integer.valueOf(returnedIntent
                                    .getStringExtra("albumId")));

                    DBHelper.close();

                    break;

                case NOTIFICATION_MUSIC_SELECT:
                    Log.v(TAG, "Returned after mp3 Select for notification");
                    Log.v(TAG, "************************************");

                    DBHelper = new RingToneDB(this);
                    DBHelper.open();
                    DBHelper.createNotificationRow(
                            (returnedIntent.getStringExtra("title")),
                            returnedIntent.getStringExtra("uri"),
                            Integer.valueOf(returnedIntent
                                    .getStringExtra("albumId")));
                    DBHelper.close();
                    break;

                case PICK_CONTACT:

                    Log.v(TAG, "Returned after Contact Select");
                    Log.v(TAG, "************************************");

                    // The picker passes hasPhoneNumber as a string, so "1" means the contact has
                    // at least one number; a missing extra throws and lands in the outer catch.
                    if (returnedIntent
                            .getStringExtra("hasPhoneNumber").equalsIgnoreCase("1")) {
                        // Selects all phone rows whose contact id equals the trimmed id extra,
                        // which is concatenated straight into the selection text.
                        Cursor phones = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                                null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = " + returnedIntent.getStringExtra("id").trim(), null,
                                null);
                        // Keeps overwriting phoneNumber, so with three numbers the last row the
                        // cursor returns is the one stored.
                        while (phones.moveToNext()) {
                            phoneNumber = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                        }
                        phones.close();


                        String photoUri = returnedIntent.getStringExtra("photoUri");

                        // Treats an empty photo URI string the same as null so the stored row
                        // holds either a real URI or null.
                        if (photoUri == null || photoUri.isEmpty()) {
                            photoUri = null;
                        }
                        DBHelper = new RingToneDB(this);
                        DBHelper.open();
                        // The contact row starts with "default" for both of its tone fields, and
                        // the trimmed display name.
                        DBHelper.createContactRow(
                                (returnedIntent.getStringExtra("contactName").trim()),
                                phoneNumber, "default", "default", photoUri);
                        DBHelper.close();
                    } else {

                        // A contact with no number gets only a toast; nothing is written to the
                        // database.
                        Toast.makeText(getApplicationContext(),
                                getString(R.string.no_number_for_contact_message), Toast.LENGTH_SHORT)
                                .show();
                    }

                    break;

                default:
                    Log.v(TAG, "Default in switch statement");
                    break;
            }

        } catch (RuntimeException re) {
            // Covers NumberFormatException and NullPointerException from absent extras or a null
            // returned intent; the selection is logged and dropped.
            Log.v(TAG, "Exception: " + re.toString());
        }
    }

    /**
     * Returns the default display's width in pixels, the whole screen width rather than a single
     * cell; onCreate does the division into button widths.
     */
    public int measureCellWidth() {
        int cellWidth;

        Point point = new Point();

        Display display;
        WindowManager windowManager = getWindowManager();

        // Display.getSize exists only from Honeycomb on; older releases fall back to the
        // deprecated getWidth, which yields the same measurement.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            display = windowManager.getDefaultDisplay();
            display.getSize(point);
            cellWidth = point.x;
        } else {
            display = windowManager.getDefaultDisplay();
            cellWidth = display.getWidth();
        }

        return cellWidth;
    }

    /**
     * Writes the default preference string for a first run, replacing any content; a write failure
     * is only logged, so the file may stay absent and this runs again on the next launch.
     */
    private void markFirstRun() {

        // Four semicolon-separated fields, each set to enabled, in the form the preference file is
        // later read back.
        String fileString = "enabled;enabled;enabled;enabled";

        FileOutputStream fos = null;
        try {
            fos = openFileOutput(fileName, Context.MODE_PRIVATE);
            fos.write(fileString.getBytes());
            // close is reached only when write succeeds; if write throws, the stream is left open
            // and only the exception is logged.
            fos.close();
        } catch (Exception e) {
            Logger.myLog(TAG, "Exception in markFirstRun() " + e.toString(), Logger.INFO);
        }
    }

    /**
     * Creates the tone file with no content; opening in MODE_PRIVATE and closing right away is
     * enough for the existence check in onCreate to pass next time.
     */
    private void markFirstRunSMS() {

        try {
            FileOutputStream fos = openFileOutput(toneName, Context.MODE_PRIVATE);
            fos.close();
        } catch (Exception e) {
            Logger.myLog(TAG, "Exception in markFirstRunSMS() " + e.toString(), Logger.INFO);
        }

    }

}
