/*
 * Checks how an incoming SMS changes the phone's default notification tone. phone() builds a
 * device with two stored notification tones (Pop, then Ding), with Pop as the default, and a
 * contact whose SMS tone is a music track. pdu() and sms() then deliver real SMS_RECEIVED
 * broadcasts. The tests read the resulting default tone and smsTone.txt, which holds the tone to
 * restore after a contact's message.
 */
package com.valdatec.configureringtonefree;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

/** A stored contact's SMS tone for its message, the next stored tone for any other. */
@RunWith(RobolectricTestRunner.class)
public class SMSReceiverTest {

	private Context context;
	private Uri ding, pop, song;

	@Before
	public void phone() throws Exception {
		context = Host.install();
		ding = Host.addAudio(true, "Ding", MediaStore.Audio.Media.IS_NOTIFICATION);
		pop = Host.addAudio(true, "Pop", MediaStore.Audio.Media.IS_NOTIFICATION);
		song = Host.addAudio(false, "Summer song", MediaStore.Audio.Media.IS_MUSIC);
		RingtoneManager.setActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION, pop);
		Host.writeFile("Preference.txt", "enabled;enabled;enabled;enabled");
		// An empty smsTone.txt means no tone is waiting to be restored.
		Host.writeFile("smsTone.txt", "");
		RingToneDB db = new RingToneDB(context).open();
		db.createNotificationRow("Pop", pop.toString(), 1);
		db.createNotificationRow("Ding", ding.toString(), 1);
		// The stored number is formatted, while sms() sends the bare digits "+15551234567", so the
		// receiver must match the number without its formatting.
		long alice = db.createContactRow("Alice", "+1 (555) 123-4567", "default", "default", null);
		db.updateContactSMSTone(alice, "Summer song", song.toString());
	}

	/** A GSM SMS-DELIVER PDU from the given number, with the text "Hi". */
	private static byte[] pdu(String from) {
		ByteArrayOutputStream pdu = new ByteArrayOutputStream();
		String digits = from.replace("+", "");
		pdu.write(0x00); // no service centre
		pdu.write(0x04); // SMS-DELIVER
		// This field counts digits rather than bytes, so an odd-length number's F pad is not
		// included.
		pdu.write(digits.length());
		pdu.write(from.startsWith("+") ? 0x91 : 0x81);
		String padded = digits.length() % 2 == 0 ? digits : digits + "F";
		for (int i = 0; i < padded.length(); i += 2) {
			// Digits are packed two to a byte with their order swapped; for "+15551234567", "1"
			// and "5" become 0x51, and the last byte holds 7 with the F pad.
			pdu.write(Character.digit(padded.charAt(i + 1), 16) << 4 | Character.digit(padded.charAt(i), 16));
		}
		pdu.write(0x00); // protocol
		pdu.write(0x00); // GSM 7-bit
		pdu.writeBytes(new byte[] {0x62, 0x10, 0x10, 0x10, 0x00, 0x00, 0x00}); // time stamp
		pdu.writeBytes(new byte[] {0x02, (byte) 0xC8, 0x34}); // "Hi"
		return pdu.toByteArray();
	}

	/** An SMS of one part for each sender given; a long message repeats its sender. */
	private void sms(String... from) {
		Object[] pdus = new Object[from.length];
		for (int i = 0; i < from.length; i++) {
			pdus[i] = pdu(from[i]);
		}
		Intent intent = new Intent("android.provider.Telephony.SMS_RECEIVED")
				.putExtra("pdus", pdus).putExtra("format", "3gpp");
		context.sendOrderedBroadcast(intent, null);
		// Idling the main looper runs the receiver before the assertions read the tone.
		ShadowLooper.idleMainLooper();
	}

	private Uri defaultTone() {
		return RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION);
	}

	private String savedTone() throws Exception {
		return new String(Files.readAllBytes(new File(context.getFilesDir(), "smsTone.txt").toPath()));
	}

	@Test
	public void contactsSmsGetsItsToneAndNextSmsRestoresThenRotates() throws Exception {
		sms("+15551234567");
		assertEquals(song, defaultTone());
		assertEquals(pop.toString(), savedTone());

		// Pop is restored from smsTone.txt, and then rotation moves to the next stored tone, Ding.
		sms("5559999");
		assertEquals(ding, defaultTone());
		assertEquals("", savedTone());

		// A message in two parts saves the tone it replaces once.
		sms("+15551234567", "+15551234567");
		assertEquals(song, defaultTone());
		assertEquals(ding.toString(), savedTone());

		// With no default tone, the contact's tone is still set.
		Host.writeFile("smsTone.txt", "");
		// With no default tone, nothing is saved to restore.
		RingtoneManager.setActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION, null);
		sms("+15551234567");
		assertEquals(song, defaultTone());
		assertEquals("", savedTone());
	}

	@Test
	public void disabledSettingsLeaveToneOrSkipContactTones() throws Exception {
		// With the third setting disabled, a stranger's message leaves Pop unchanged.
		Host.writeFile("Preference.txt", "enabled;enabled;disabled;enabled");
		sms("5559999");
		assertEquals(pop, defaultTone());

		Host.writeFile("Preference.txt", "enabled;enabled;enabled;disabled");
		// With the fourth setting disabled, the contact's tone is skipped and rotation gives Ding.
		sms("+15551234567");
		assertEquals(ding, defaultTone());
	}
}
