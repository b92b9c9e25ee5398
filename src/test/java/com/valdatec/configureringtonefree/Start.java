package com.valdatec.configureringtonefree;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;

/**
 * The app's start (README): launches MainActivity in Robolectric as a user does, on a phone with a
 * little content, adds the phone's first ringtone from the menu as a user's first step, then
 * writes target/start.png of its window and prints what the screen lists.
 * Not one of the tests: run it by name.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Test
	public void start() throws Exception {
		Host.install();
		Host.phoneContent();
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity activity = main.get();
		shadowOf(activity).clickMenuItem(R.id.addRingtone);
		Host.pick(main, 0);
		// Lets queued and delayed UI work finish, so the list shows the added ringtone.
		ShadowLooper.runUiThreadTasksIncludingDelayedTasks();

		View window = activity.getWindow().getDecorView();
		// The native graphics mode on the class is what gives this bitmap real pixels; setup() has
		// already laid out the window.
		Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(picture));
		// The path is relative to the working directory; without a target folder this throws.
		try (FileOutputStream out = new FileOutputStream("target/start.png")) {
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}

		System.out.println("Title: " + activity.getTitle());
		for (int id : new int[] {R.id.phoneButton, R.id.msgButton, R.id.contactButton, R.id.musicButton}) {
			System.out.println("Tab button: " + activity.findViewById(id).getContentDescription());
		}
		// The cast holds only because the AdView used in this build is a TextView.
		System.out.println("Banner: " + ((TextView) activity.findViewById(R.id.adView)).getText());
		ListView list = (ListView) activity.findViewById(android.R.id.list);
		System.out.println("Ringtone list: " + list.getCount() + " row(s)");
		for (int i = 0; i < list.getCount(); i++) {
			System.out.println("  " + list.getItemAtPosition(i));
		}
		System.out.println("Screen written to target/start.png");
	}
}
