/*
 * Each test switches to a tab, clicks a menu item that starts a picker, and lets Host.pick tap one
 * row and return the result. It then compares the picker's rows and the tab's list. Picking the
 * same tone or contact again must show the already_exists toast and leave the list unchanged. The
 * setup fills the media and contacts providers through Host.phoneContent.
 */
package com.valdatec.configureringtonefree;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.ListActivity;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** A menu item opens a picker, and its result is stored and listed. */
@RunWith(RobolectricTestRunner.class)
public class PickerTest {

	private ActivityController<MainActivity> main;

	@Before
	public void launch() {
		Host.install();
		Host.phoneContent();
		main = Robolectric.buildActivity(MainActivity.class).setup();
	}

	private ListActivity pick(int tab, int menuItem, int position) throws Exception {
		return pick(tab, menuItem, null, position);
	}

	private ListActivity pick(int tab, int menuItem, String filter, int position) throws Exception {
		main.get().findViewById(tab).performClick();
		// Idling after the tab click puts that tab's menu in place before the item is clicked.
		ShadowLooper.idleMainLooper();
		shadowOf(main.get()).clickMenuItem(menuItem);
		return Host.pick(main, filter, position);
	}

	private ListView shownList() {
		return (ListView) main.get().findViewById(android.R.id.list);
	}

	@Test
	public void systemRingtoneIsStoredOnce() throws Exception {
		// Row 1 of the system ringtones is Chime.
		ListActivity picker = pick(R.id.phoneButton, R.id.addRingtone, 1);
		assertEquals(asList("Bell", "Chime"), Host.rows(picker.getListView()));
		assertEquals(asList("Chime"), Host.rows(shownList()));

		// The same pick a second time is refused as a duplicate.
		pick(R.id.phoneButton, R.id.addRingtone, 1);
		assertEquals(main.get().getString(R.string.already_exists), ShadowToast.getTextOfLatestToast());
		assertEquals(asList("Chime"), Host.rows(shownList()));
	}

	@Test
	public void musicIsStoredAsRingtone() throws Exception {
		// The SD-card picker lists only music tracks; row 1 is Winter song.
		ListActivity picker = pick(R.id.phoneButton, R.id.addFromSDCard, 1);
		assertEquals(asList("Summer song", "Winter song"), Host.rows(picker.getListView()));
		assertEquals(asList("Winter song"), Host.rows(shownList()));

		// Typing narrows the list: its first row is then the track already stored.
		pick(R.id.phoneButton, R.id.addFromSDCard, "Winter", 0);
		assertEquals(main.get().getString(R.string.already_exists), ShadowToast.getTextOfLatestToast());
		assertEquals(asList("Winter song"), Host.rows(shownList()));
	}

	@Test
	public void notificationSoundIsStored() throws Exception {
		// Row 0 of the notification sounds is Ding.
		ListActivity picker = pick(R.id.msgButton, R.id.addNotification, 0);
		assertEquals(asList("Ding", "Pop"), Host.rows(picker.getListView()));
		assertEquals(asList("Ding"), Host.rows(shownList()));
	}

	@Test
	public void musicIsStoredAsSmsTone() throws Exception {
		// Row 0 of the music list is Summer song, stored as an SMS tone.
		pick(R.id.msgButton, R.id.addMusicSMS, 0);
		assertEquals(asList("Summer song"), Host.rows(shownList()));
	}

	@Test
	public void contactWithNumberIsStoredOnce() throws Exception {
		ListActivity picker = pick(R.id.contactButton, R.id.addContact, 0);
		// Carol has no phone number, so the picker leaves her out.
		assertEquals(asList("Alice", "Bob"), Host.rows(picker.getListView()));
		assertEquals(asList("Alice"), Host.rows(shownList()));
		TextView ring = (TextView) shownList().getAdapter().getView(0, null, shownList()).findViewById(R.id.phoneRing);
		// A new contact row starts with the default ringtone.
		assertEquals(main.get().getString(R.string.d_ringtone) + ": default", ring.getText().toString());

		pick(R.id.contactButton, R.id.addContact, 0);
		assertEquals(main.get().getString(R.string.already_exists), ShadowToast.getTextOfLatestToast());
		assertEquals(asList("Alice"), Host.rows(shownList()));

		// Filtering by "Bob" makes him row 0, so he is added after Alice.
		pick(R.id.contactButton, R.id.addContact, "Bob", 0);
		assertEquals(asList("Alice", "Bob"), Host.rows(shownList()));
	}
}
