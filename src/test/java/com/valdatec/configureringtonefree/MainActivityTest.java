/*
 * Checks MainActivity's first launch and its tab switching. The first test expects the phone tab
 * button in the action bar's custom view, the other tab buttons, the test ad text and the ringtone
 * list. It also expects the first-run preference file to have all four fields enabled and
 * smsTone.txt to hold no bytes. The second test clicks each tab and checks the fragment it shows
 * and the first item of the menu it builds.
 */
package com.valdatec.configureringtonefree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.Fragment;
import android.view.Menu;
import android.widget.PopupMenu;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Test
	public void startShowsTabsBannerAndRingtoneListAndWritesFirstRunFiles() throws Exception {
		Host.install();
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

		assertNotNull(activity.getSupportActionBar().getCustomView().findViewById(R.id.phoneButton));
		for (int id : new int[] {R.id.msgButton, R.id.contactButton, R.id.musicButton}) {
			assertNotNull(activity.findViewById(id));
		}
		assertEquals("Test ad", ((TextView) activity.findViewById(R.id.adView)).getText());
		assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.main_view) instanceof RingtoneItems);
		File files = activity.getFilesDir();
		assertEquals("enabled;enabled;enabled;enabled", new String(Files.readAllBytes(new File(files, "Preference.txt").toPath())));
		assertEquals(0, new File(files, "smsTone.txt").length());
	}

	@Test
	public void eachTabButtonShowsItsListAndMenu() {
		Host.install();
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		int[] buttons = {R.id.msgButton, R.id.contactButton, R.id.musicButton, R.id.phoneButton};
		Class<?>[] lists = {NotificationItems.class, ContactItems.class, MusicItems.class, RingtoneItems.class};
		// The arrays run in parallel: index i pairs a button with its fragment class and its first
		// menu item.
		int[] firstItems = {R.id.addNotification, R.id.addContact, R.id.preferences, R.id.addRingtone};
		for (int i = 0; i < buttons.length; i++) {
			activity.findViewById(buttons[i]).performClick();
			ShadowLooper.idleMainLooper();
			Fragment shown = activity.getSupportFragmentManager().findFragmentById(R.id.main_view);
			assertEquals(lists[i], shown.getClass());
			// A throwaway PopupMenu supplies an empty Menu, so onCreateOptionsMenu shows only what
			// the current tab adds.
			Menu menu = new PopupMenu(activity, null).getMenu();
			activity.onCreateOptionsMenu(menu);
			assertEquals(firstItems[i], menu.getItem(0).getItemId());
		}
	}
}
