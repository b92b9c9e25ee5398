/*
 * Exercises the row popups of the ringtone and notification tabs (preview, details, cancel and
 * delete), then the ToneDetails and Preview activities. The setup adds Bell and records every
 * MediaPlayer created, in creation order. Each player is set to emulate a phone's response to
 * calls made in the wrong state. It also opens the database handle that the tests store rows with.
 * popup() taps row 0 and then one popup button. playingBell() checks that the newest player is
 * playing Bell.
 */
package com.valdatec.configureringtonefree;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** The list popups, the preview dialog, ToneDetails and Preview. */
@RunWith(RobolectricTestRunner.class)
public class ListPopupTest {

	/**
	 * The newest player is always the last element.
	 */
	private final List<MediaPlayer> players = new ArrayList<MediaPlayer>();
	private Uri bell;
	private RingToneDB db;

	@Before
	public void phone() {
		Host.install();
		bell = Host.addAudio(true, "Bell", MediaStore.Audio.Media.IS_RINGTONE);
		// Players refuse calls out of order, as a phone's do.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> {
			players.add(player);
			shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
		});
		db = new RingToneDB(RuntimeEnvironment.getApplication()).open();
	}

	private MainActivity launch(int tab) {
		// Idling after the tab click lets the fragment switch finish before the list is read.
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		activity.findViewById(tab).performClick();
		ShadowLooper.idleMainLooper();
		return activity;
	}

	private static ListView list(MainActivity activity) {
		return (ListView) activity.findViewById(android.R.id.list);
	}

	/** Taps the first row and then the popup's button. */
	private static PopupWindow popup(MainActivity activity, int button) {
		// Delayed UI tasks must run first, or the list may still be empty.
		ShadowLooper.runUiThreadTasksIncludingDelayedTasks();
		shadowOf(list(activity)).performItemClick(0);
		// The popup comes from the application shadow, because the activity does not hand it back.
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		popup.getContentView().findViewById(button).performClick();
		ShadowLooper.idleMainLooper();
		return popup;
	}

	private MediaPlayer playingBell() {
		MediaPlayer player = players.get(players.size() - 1);
		assertTrue(player.isPlaying());
		assertEquals(DataSource.toDataSource(RuntimeEnvironment.getApplication(), bell), shadowOf(player).getDataSource());
		return player;
	}

	/**
	 * Preview in the popup, then the dialog's play: the tone plays, and plays again once it has
	 * ended; stop stops it and closes.
	 */
	private void previewPlaysAndStops(MainActivity activity) {
		popup(activity, R.id.popup_preview_button);
		Dialog dialog = ShadowDialog.getLatestDialog();
		dialog.findViewById(R.id.dialog_play_button).performClick();
		MediaPlayer player = playingBell();
		// Advancing two seconds passes the 1000 ms duration that Host's media-info provider gives
		// every source, so playback completes.
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		assertFalse(player.isPlaying());
		dialog.findViewById(R.id.dialog_play_button).performClick();
		// The second play reuses the same player rather than creating a new one.
		assertEquals(player, playingBell());
		dialog.findViewById(R.id.dialog_stop_button).performClick();
		assertFalse(player.isPlaying());
		assertFalse(dialog.isShowing());
	}

	private static void cancelAndDeleteWork(MainActivity activity) {
		// Cancel closes the popup and keeps the single row; delete then removes it.
		assertFalse(popup(activity, R.id.popup_cancel).isShowing());
		assertEquals(1, list(activity).getCount());
		popup(activity, R.id.popup_delete_button);
		assertEquals(0, list(activity).getCount());
	}

	@Test
	public void ringtonePopup() {
		db.createRingtoneRow("Bell", bell.toString(), 1);
		MainActivity activity = launch(R.id.phoneButton);
		// Opening the tab with one stored row makes that row's tone the default ringtone.
		assertEquals(bell, RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_RINGTONE));

		previewPlaysAndStops(activity);
		popup(activity, R.id.popup_details_button);
		// The ringtone tab starts details for a result; the notification tab starts them plainly.
		Intent details = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(ToneDetails.class.getName(), details.getComponent().getClassName());
		assertEquals(bell.toString(), details.getStringExtra("uri"));
		cancelAndDeleteWork(activity);
	}

	@Test
	public void notificationPopup() {
		db.createNotificationRow("Bell", bell.toString(), 1);
		MainActivity activity = launch(R.id.msgButton);
		assertEquals(bell, RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_NOTIFICATION));

		previewPlaysAndStops(activity);
		popup(activity, R.id.popup_details_button);
		Intent details = shadowOf(activity).getNextStartedActivity();
		assertEquals(ToneDetails.class.getName(), details.getComponent().getClassName());
		assertEquals(bell.toString(), details.getStringExtra("uri"));
		cancelAndDeleteWork(activity);
	}

	@Test
	public void toneDetailsListsNineProperties() {
		ToneDetails details = Robolectric.buildActivity(ToneDetails.class,
				new Intent().putExtra("uri", bell.toString())).setup().get();
		ListView list = details.getListView();
		List<String> shown = new ArrayList<String>();
		for (int i = 0; i < list.getCount(); i++) {
			// Pairs each row's label with the value view its adapter binds.
			TextView value = (TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.value);
			shown.add(list.getItemAtPosition(i) + "=" + value.getText());
		}
		// Every expected value comes from the fields that Host.addAudio writes, with units added
		// to the duration and the size.
		assertEquals(asList("Title=Bell", "Album=Bell album", "Artist=Bell artist", "Composer=Bell composer",
				"Date added=09/09/2001", "Date modified=09/09/2001", "Duration=3000 ms", "Size=48000 bytes",
				"Year=2001"), shown);
	}

	@Test
	public void previewPlaysStoredRowAndStopReturnsTwo() {
		long rowId = db.createRingtoneRow("Bell", bell.toString(), 1);
		// The caller extra "RingtoneCall" makes Preview read the row from the ringtone table.
		Preview preview = Robolectric.buildActivity(Preview.class,
				new Intent().putExtra("rowId", rowId).putExtra("caller", "RingtoneCall")).setup().get();
		preview.findViewById(R.id.playButton).performClick();
		MediaPlayer first = playingBell();
		// A second play creates a new player, and the first one must end up in END, released.
		preview.findViewById(R.id.playButton).performClick();
		playingBell();
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
		preview.findViewById(R.id.stopButton).performClick();
		// Stop finishes the activity with result code 2.
		assertEquals(2, shadowOf(preview).getResultCode());
		assertTrue(preview.isFinishing());

		// Without a caller, the row is one of the notification table's.
		db.open().createNotificationRow("Bell", bell.toString(), 1);
		long notification = db.createNotificationRow("Bell", bell.toString(), 1);
		preview = Robolectric.buildActivity(Preview.class, new Intent().putExtra("rowId", notification)).setup().get();
		preview.findViewById(R.id.playButton).performClick();
		playingBell();
	}
}
