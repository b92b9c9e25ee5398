/*
 * Drives the contact tab of MainActivity for one stored contact, Alice. Tapping her row opens a
 * popup whose buttons start pickers, and the long-press menu either starts pickers or deletes the
 * row. Host.pick completes each picker and returns its result to the controller in main. After
 * each step the test reads the row's text and the CUSTOM_RINGTONE column of the contacts provider.
 */
package com.valdatec.configureringtonefree;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.ContactsContract;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** A stored contact's tones, set and removed through the popup and the context menu. */
@RunWith(RobolectricTestRunner.class)
public class ContactTonesTest {

	private ActivityController<MainActivity> main;

	private ListView list() {
		// Running the delayed UI tasks fills the list before it is looked up.
		ShadowLooper.runUiThreadTasksIncludingDelayedTasks();
		return (ListView) main.get().findViewById(android.R.id.list);
	}

	private void popup(int button, int pickedRow) throws Exception {
		shadowOf(list()).performItemClick(0);
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(button).performClick();
		Host.pick(main, pickedRow);
	}

	private void contextMenu(int item) {
		// The long press is on the first visible child, Alice's row, and item is the menu's
		// position in the dialog.
		list().showContextMenuForChild(list().getChildAt(0));
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(item);
		ShadowLooper.idleMainLooper();
	}

	private String shown(int view) {
		// Binds a fresh view for row 0, so the text reflects the adapter's current data.
		return ((TextView) list().getAdapter().getView(0, null, list()).findViewById(view)).getText().toString();
	}

	/** Alice's custom ringtone on the phone, and its title. */
	private static String customRingtone() {
		// Reads only the first row that matches the display name.
		Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(ContactsContract.Contacts.CONTENT_URI,
				new String[] {ContactsContract.Contacts.CUSTOM_RINGTONE}, "display_name='Alice'", null, null);
		cursor.moveToFirst();
		return cursor.getString(0);
	}

	private static String customRingtoneTitle() {
		Context context = RuntimeEnvironment.getApplication();
		return RingtoneManager.getRingtone(context, Uri.parse(customRingtone())).getTitle(context);
	}

	@Test
	public void popupAndContextMenuSetAndRemoveContactTones() throws Exception {
		Host.install();
		Host.phoneContent();
		// The row has to exist before the activity starts, so that the list shows it.
		new RingToneDB(RuntimeEnvironment.getApplication()).open()
				.createContactRow("Alice", "+1 (555) 123-4567", "default", "default", null);
		main = Robolectric.buildActivity(MainActivity.class).setup();
		main.get().findViewById(R.id.contactButton).performClick();

		// Row 1 of the ringtone picker is Chime (Host adds Bell, then Chime), and it also becomes
		// the phone contact's custom ringtone.
		popup(R.id.popup_contact_add_ring_button, 1);
		assertEquals("Ringtone: Chime", shown(R.id.phoneRing));
		assertEquals("Chime", customRingtoneTitle());

		// Row 1 of the music list is Winter song, set as the SMS tone.
		popup(R.id.popup_contact_add_not_music_button, 1);
		assertEquals("SMS tone: Winter song", shown(R.id.smsRing));

		// Menu item 2 sets the ringtone from music; row 0 is Summer song.
		contextMenu(2);
		Host.pick(main, 0);
		assertEquals("Ringtone: Summer song", shown(R.id.phoneRing));
		assertEquals("Summer song", customRingtoneTitle());

		// Menu item 3 sets the SMS tone from notifications; row 0 is Ding.
		contextMenu(3);
		Host.pick(main, 0);
		assertEquals("SMS tone: Ding", shown(R.id.smsRing));

		// Deleting removes the row and points the phone contact back at the system's
		// default-ringtone URI.
		contextMenu(0);
		assertEquals(0, list().getCount());
		assertEquals("content://settings/system/ringtone", customRingtone());
	}
}
