/*
 * Checks that the music tab's popup sets, and then clears, the IS_RINGTONE flag of the tapped
 * track in the external media store. ringtoneFlags() reads every song's flag back in title order,
 * so the expected strings have a fixed shape.
 */
package com.valdatec.configureringtonefree;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.provider.MediaStore;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** The music tab's popup sets and clears a track's flags in the media store. */
@RunWith(RobolectricTestRunner.class)
public class MusicItemsTest {

	/** Each song's IS_RINGTONE flag, in title order. */
	private static String ringtoneFlags() {
		Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
				new String[] {MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.IS_RINGTONE}, null, null, "title");
		StringBuilder flags = new StringBuilder();
		while (cursor.moveToNext()) {
			flags.append(cursor.getString(0)).append('=').append(cursor.getInt(1)).append(' ');
		}
		// The trim drops the space left after the last pair.
		return flags.toString().trim();
	}

	@Test
	public void popupSetsAndClearsTheTappedTracksRingtoneFlag() {
		Host.install();
		Host.phoneContent();
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		activity.findViewById(R.id.musicButton).performClick();
		ShadowLooper.runUiThreadTasksIncludingDelayedTasks();
		ListView list = (ListView) activity.findViewById(android.R.id.list);

		// Row 1 is Winter song, since Host adds Summer song first.
		shadowOf(list).performItemClick(1);
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.popup_add_music_button).performClick();
		assertEquals("Summer song=0 Winter song=1", ringtoneFlags());

		// Tapping again opens a fresh popup for the same track, this time using remove.
		shadowOf(list).performItemClick(1);
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.popup_rem_music_button).performClick();
		assertEquals("Summer song=0 Winter song=0", ringtoneFlags());
	}
}
