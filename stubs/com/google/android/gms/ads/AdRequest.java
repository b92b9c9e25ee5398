/*
 * Stand-in for the ad service's AdRequest: no ad service is reached from this build. It only
 * carries the test devices the app names, so that AdView can show a plain banner in their place.
 */
package com.google.android.gms.ads;

import java.util.ArrayList;
import java.util.List;

public class AdRequest {

	final List<String> testDevices;

	private AdRequest(Builder builder) {
		testDevices = builder.testDevices;
	}

	public static class Builder {

		/**
		 * Holds test devices only.
		 */
		private final List<String> testDevices = new ArrayList<String>();

		public Builder addTestDevice(String deviceId) {
			testDevices.add(deviceId);
			return this;
		}

		public AdRequest build() {
			return new AdRequest(this);
		}
	}
}
