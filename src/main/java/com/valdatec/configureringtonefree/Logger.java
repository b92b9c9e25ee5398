/*
 * Sends messages to android.util.Log by level (1 info, 2 debug, 3 warning, 4 error), but drops
 * every message while LOG_ENABLED is false.
 */
package com.valdatec.configureringtonefree;

import android.util.Log;

public class Logger {
	
	public static int INFO = 1;
	public static int DEBUG = 2;
	public static int ERROR = 4;
	
	// Logging switch
	private static boolean LOG_ENABLED = false;
	
	public static void myLog(String TAG, String message, int Level) {

		if (LOG_ENABLED) {

			if (Level == INFO) {

				Log.i(TAG, message);
			} else if (Level == DEBUG) {

				Log.d(TAG, message);
			} else if (Level == 3) {
				
				Log.w(TAG, message);
			} else if (Level == ERROR) {
				
				Log.e(TAG, message);
			}

		}

	}

}
