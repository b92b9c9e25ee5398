package com.valdatec.configureringtonefree;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ListActivity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.widget.ListView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import device.ContactsProvider;
import device.MediaStoreProvider;

/**
 * Host setup shared by the start and the tests: the phone's media store and contacts stand-ins,
 * media that plays, and the phone content put into them.
 */
final class Host {

	static Context install() {
		// Registered under the platform authorities, so the app's MediaStore and ContactsContract
		// queries reach these providers.
		Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
		Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
		// Every source reports 1000 ms of playback and no preparation delay. Idling 2 s therefore
		// runs a preview to completion.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		// AsyncTasks run inline, so their results are in place without idling a background
		// executor.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		return RuntimeEnvironment.getApplication();
	}

	/** One audio item; flag names the column set to 1 (is_ringtone, is_notification, is_music). */
	static Uri addAudio(boolean internal, String title, String flag) {
		ContentValues values = new ContentValues();
		values.put(MediaStore.Audio.Media.TITLE, title);
		values.put(MediaStore.Audio.Media.DATA, (internal ? "/system/media/audio/" : "/storage/emulated/0/Music/") + title);
		values.put(MediaStore.Audio.Media.ALBUM_ID, 1);
		values.put(MediaStore.Audio.Media.ALBUM, title + " album");
		values.put(MediaStore.Audio.Media.ARTIST, title + " artist");
		values.put(MediaStore.Audio.Media.COMPOSER, title + " composer");
		// Seconds, not milliseconds. ToneDetails must show this as 09/09/2001.
		values.put(MediaStore.Audio.Media.DATE_ADDED, 1000040000L);
		values.put(MediaStore.Audio.Media.DATE_MODIFIED, 1000040000L);
		// 3000, 48000 and 2001 are the values ToneDetails must show as "3000 ms", "48000 bytes"
		// and "2001".
		values.put(MediaStore.Audio.Media.DURATION, 3000);
		values.put(MediaStore.Audio.Media.SIZE, 48000);
		values.put(MediaStore.Audio.Media.YEAR, 2001);
		// Only the named flag column is set; the others are left unset.
		values.put(flag, 1);
		// Ringtones and notifications go to internal storage, music to external. Each picker reads
		// its own store.
		return RuntimeEnvironment.getApplication().getContentResolver().insert(internal
				? MediaStore.Audio.Media.INTERNAL_CONTENT_URI : MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
	}

	/** A phone contact; number null gives one without a phone number. */
	static Uri addContact(String name, String number) {
		ContentValues values = new ContentValues();
		values.put(ContactsContract.Contacts.DISPLAY_NAME, name);
		// Carol gets 0, so the contact picker lists only Alice and Bob.
		values.put(ContactsContract.Contacts.HAS_PHONE_NUMBER, number == null ? 0 : 1);
		Uri contact = RuntimeEnvironment.getApplication().getContentResolver().insert(ContactsContract.Contacts.CONTENT_URI, values);
		if (number != null) {
			values = new ContentValues();
			// The phone row is tied to its contact by the id at the end of the returned URI.
			values.put(ContactsContract.CommonDataKinds.Phone.CONTACT_ID, contact.getLastPathSegment());
			values.put(ContactsContract.CommonDataKinds.Phone.NUMBER, number);
			RuntimeEnvironment.getApplication().getContentResolver().insert(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, values);
		}
		return contact;
	}

	/** A little of everything, so that every picker lists something. */
	static void phoneContent() {
		// Tests pick by position. Each list is Bell, Chime / Ding, Pop / Summer song, Winter song
		// / Alice, Bob. Adding or renaming items shifts those positions.
		addAudio(true, "Bell", MediaStore.Audio.Media.IS_RINGTONE);
		addAudio(true, "Chime", MediaStore.Audio.Media.IS_RINGTONE);
		addAudio(true, "Ding", MediaStore.Audio.Media.IS_NOTIFICATION);
		addAudio(true, "Pop", MediaStore.Audio.Media.IS_NOTIFICATION);
		addAudio(false, "Summer song", MediaStore.Audio.Media.IS_MUSIC);
		addAudio(false, "Winter song", MediaStore.Audio.Media.IS_MUSIC);
		addContact("Alice", "+1 (555) 123-4567");
		addContact("Bob", "5550001");
		addContact("Carol", null);
	}

	/**
	 * Opens the picker that the caller just started for a result, taps its row at position and,
	 * when the picker finishes, hands its result back to the caller as Android does.
	 */
	static ListActivity pick(ActivityController<? extends Activity> caller, int position) throws Exception {
		return pick(caller, null, position);
	}

	/** As pick, with the list first narrowed by typing filter, when it is given. */
	static ListActivity pick(ActivityController<? extends Activity> caller, String filter, int position) throws Exception {
		Activity activity = caller.get();
		// The picker is built from the very intent the caller started, so it gets the same extras
		// and the result can be matched to it.
		Intent started = shadowOf(activity).peekNextStartedActivityForResult().intent;
		// Paused while the picker is in front and resumed only after the result, so the result
		// arrives before onResume, as on a phone.
		caller.pause();
		ListActivity picker = (ListActivity) Robolectric.buildActivity(
				Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class), started).setup().get();
		// Lets the picker load its rows before they are filtered or tapped.
		ShadowLooper.idleMainLooper();
		if (filter != null) {
			picker.getListView().setFilterText(filter);
			// The filter runs on a thread of its own and hands its rows back to the main thread.
			for (Looper looper : ShadowLooper.getAllLoopers()) {
				if (looper != Looper.getMainLooper()) {
					shadowOf(looper).idle();
				}
			}
			ShadowLooper.idleMainLooper();
		}
		shadowOf(picker.getListView()).performItemClick(position);
		// Only a picker that finished on the tap returns a result. Otherwise the caller receives
		// nothing.
		if (picker.isFinishing()) {
			shadowOf(activity).receiveResult(started, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		}
		caller.resume();
		ShadowLooper.idleMainLooper();
		return picker;
	}

	/** Writes one of the app's private files, as the app itself leaves it. */
	static void writeFile(String name, String content) throws Exception {
		Files.write(new File(RuntimeEnvironment.getApplication().getFilesDir(), name).toPath(), content.getBytes());
	}

	/** The items a list shows. */
	static List<Object> rows(ListView list) {
		List<Object> rows = new ArrayList<Object>();
		for (int i = 0; i < list.getCount(); i++) {
			rows.add(list.getItemAtPosition(i));
		}
		return rows;
	}
}
