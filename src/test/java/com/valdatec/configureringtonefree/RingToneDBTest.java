/*
 * Checks the rules of RingToneDB on a freshly opened database in each test: the duplicate checks
 * for each table, the choice of the next ringtone or notification, and contact tone updates and
 * deletion.
 */
package com.valdatec.configureringtonefree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules of the app's own database. */
@RunWith(RobolectricTestRunner.class)
public class RingToneDBTest {

	private RingToneDB db;

	@Before
	public void open() {
		db = new RingToneDB(RuntimeEnvironment.getApplication()).open();
	}

	@Test
	public void duplicateChecks() {
		db.createRingtoneRow("Bell", "content://media/internal/audio/media/1", 1);
		assertTrue(db.checkIfRingtoneExists("Bell", "content://media/internal/audio/media/1"));
		// Ringtone duplicates need both the title and the URI to match; the same title with
		// another URI is new.
		assertFalse(db.checkIfRingtoneExists("Bell", "content://media/internal/audio/media/2"));

		db.createNotificationRow("Ding", "content://media/internal/audio/media/3", 1);
		// Notifications are matched by title alone.
		assertTrue(db.checkIfNotificationExists("Ding"));
		assertFalse(db.checkIfNotificationExists("Bell"));

		db.createContactRow("Alice", "5550100", "default", "default", null);
		// Contacts are matched by name.
		assertTrue(db.checkIfContactExists("Alice"));
		assertFalse(db.checkIfContactExists("Bob"));
	}

	@Test
	public void nextRingtoneFollowsTheCurrentWrapsAndStartsOverForUnknownTitles() {
		db.createRingtoneRow("Bell", "content://media/internal/audio/media/1", 1);
		db.createRingtoneRow("Chime", "content://media/internal/audio/media/2", 1);
		db.createRingtoneRow("Ring", "content://media/internal/audio/media/3", 1);
		// The next tone after Bell is Chime's URI.
		assertEquals(Uri.parse("content://media/internal/audio/media/2"), db.selectNextRingtoneUri("Bell"));
		// Ring is the last row, so the choice wraps to Bell.
		assertEquals(Uri.parse("content://media/internal/audio/media/1"), db.selectNextRingtoneUri("Ring"));
		// A title that is not stored starts over at the first row.
		assertEquals(Uri.parse("content://media/internal/audio/media/1"), db.selectNextRingtoneUri("Gong"));
	}

	@Test
	public void nextNotificationFollowsTheCurrentWrapsAndStartsOverForUnknownTitles() {
		db.createNotificationRow("Ding", "content://media/internal/audio/media/4", 1);
		db.createNotificationRow("Pop", "content://media/internal/audio/media/5", 1);
		db.createNotificationRow("Tick", "content://media/internal/audio/media/6", 1);
		// The same rules hold for notifications: Ding leads to Pop, Tick wraps to Ding, and Gong
		// starts at Ding.
		assertEquals(Uri.parse("content://media/internal/audio/media/5"), db.selectNextNotificationUri("Ding"));
		assertEquals(Uri.parse("content://media/internal/audio/media/4"), db.selectNextNotificationUri("Tick"));
		assertEquals(Uri.parse("content://media/internal/audio/media/4"), db.selectNextNotificationUri("Gong"));
	}

	@Test
	public void contactRowKeepsItsOwnTonesUntilDeleted() {
		long alice = db.createContactRow("Alice", "5550100", "default", "default", null);
		long bob = db.createContactRow("Bob", "5550101", "default", "default", null);
		// The ringtone update takes the id last, as a String, while the SMS update takes it first,
		// as a long.
		db.updateContactRingtone("Bell", "content://media/internal/audio/media/1", String.valueOf(alice));
		db.updateContactSMSTone(alice, "Ding", "content://media/internal/audio/media/3");

		Cursor contacts = db.fetchAllContacts();
		// Rows come back in insertion order, so Alice is first and Bob second.
		contacts.moveToFirst();
		assertEquals("Bell", contacts.getString(contacts.getColumnIndex(RingToneDB.KEY_CONTACT_RING)));
		assertEquals("Ding", contacts.getString(contacts.getColumnIndex(RingToneDB.KEY_CONTACT_SMS)));
		contacts.moveToNext();
		assertEquals("default", contacts.getString(contacts.getColumnIndex(RingToneDB.KEY_CONTACT_RING)));
		Cursor sms = db.fetchContactSMSToneForId(alice);
		sms.moveToFirst();
		// Column 1 of this cursor holds the SMS tone's URI.
		assertEquals("content://media/internal/audio/media/3", sms.getString(1));

		assertTrue(db.deleteContact(bob));
		// A second delete of the same id finds nothing and returns false.
		assertFalse(db.deleteContact(bob));
		assertEquals(1, db.fetchAllContacts().getCount());
	}
}
