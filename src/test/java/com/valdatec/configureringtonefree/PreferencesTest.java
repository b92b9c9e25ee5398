/*
 * Opens Preferences through the main menu, changes settings, and reads Preference.txt back after
 * each change.
 */
package com.valdatec.configureringtonefree;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

/** A changed setting rewrites Preference.txt. */
@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {

	@Test
	public void changedSettingRewritesPreferenceFile() throws Exception {
		Host.install();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(main).clickMenuItem(R.id.preferences);
		Intent started = shadowOf(main).getNextStartedActivity();
		Preferences settings = Robolectric.buildActivity(Preferences.class, started).setup().get();
		File file = new File(settings.getFilesDir(), "Preference.txt");

		((ListPreference) settings.findPreference("notificationServiceMode")).setValue("0");
		assertEquals("enabled;enabled;disabled;enabled", new String(Files.readAllBytes(file.toPath())));

		((CheckBoxPreference) settings.findPreference("Main_Option")).setChecked(false);
		assertEquals("disabled;disabled;disabled;disabled", new String(Files.readAllBytes(file.toPath())));
	}
}
