/*
 * Checks that a call from a number matching no stored contact moves the system default ringtone to
 * the next stored ringtone, while other calls leave it alone. The setup installs the providers
 * through Host, adds Bell and Chime, makes Chime the default, enables every setting and stores
 * Alice under a formatted number. Each test stores ringtone rows through db(), drives whole calls
 * with call(), and reads the result back with defaultRingtone().
 */
package com.valdatec.configureringtonefree;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTelephonyManager;

import java.lang.reflect.Method;

/** The default ringtone moves on after a call from a number that is no stored contact. */
@RunWith(RobolectricTestRunner.class)
public class CallReceiverTest {

	private Context context;
	private Uri bell, chime;

	@Before
	public void phone() throws Exception {
		context = Host.install();
		bell = Host.addAudio(true, "Bell", MediaStore.Audio.Media.IS_RINGTONE);
		chime = Host.addAudio(true, "Chime", MediaStore.Audio.Media.IS_RINGTONE);
		// Chime starts as the default so that the first rotation has to wrap round to Bell, the
		// first stored row.
		RingtoneManager.setActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE, chime);
		// The second test disables the second and fourth fields and expects no rotation.
		Host.writeFile("Preference.txt", "enabled;enabled;enabled;enabled");
		// Stored as the phone keeps it, formatted; calls come from the plain number.
		db().createContactRow("Alice", "+1 (555) 555-0100", "default", "default", null);
	}

	/** The app's database, opened anew: the receiver closes the handle that all share. */
	private RingToneDB db() {
		return new RingToneDB(context).open();
	}

	/** A call rings and ends, with the broadcast the system sends at each state. */
	private void call(String number) {
		TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		// Each state change is followed by its own broadcast and an idle main looper, so the
		// receiver handles ringing before the call goes idle.
		shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING, number);
		context.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
		ShadowLooper.idleMainLooper();
		shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE, number);
		context.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
		ShadowLooper.idleMainLooper();
	}

	/** How many call-state listeners the phone calls back. */
	private int listeners() throws Exception {
		// The shadow's listener lookup is called by reflection with setAccessible, and counts only
		// call-state listeners.
		Method registered = ShadowTelephonyManager.class.getDeclaredMethod("getListenersForFlags", int.class);
		registered.setAccessible(true);
		int count = 0;
		for (Object listener : (Iterable<?>) registered.invoke(
				shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)), PhoneStateListener.LISTEN_CALL_STATE)) {
			count++;
		}
		return count;
	}

	private Uri defaultRingtone() {
		return RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE);
	}

	@Test
	public void callFromStrangerRotatesRingtoneButContactsCallLeavesIt() throws Exception {
		// Insertion order fixes the rotation order: Bell, then Chime.
		db().createRingtoneRow("Bell", bell.toString(), 1);
		db().createRingtoneRow("Chime", chime.toString(), 1);

		// The default is Chime, so the next one wraps to Bell.
		call("5559999");
		assertEquals(bell, defaultRingtone());
		// The digits match Alice's stored number once its formatting is stripped, so she counts as
		// a contact and nothing changes.
		call("15555550100");
		assertEquals(bell, defaultRingtone());
		call("5559999");
		// The next after Bell is Chime.
		assertEquals(chime, defaultRingtone());
		// Three calls must leave a single registered listener, not one per broadcast.
		assertEquals(1, listeners());
	}

	@Test
	public void callLeavesRingtoneWhenNothingStoredOrRotationDisabled() throws Exception {
		// With no ringtone rows stored, Chime stays the default.
		call("5559999");
		assertEquals(chime, defaultRingtone());

		db().createRingtoneRow("Bell", bell.toString(), 1);
		Host.writeFile("Preference.txt", "enabled;disabled;enabled;disabled");
		call("5559999");
		assertEquals(chime, defaultRingtone());
	}
}
