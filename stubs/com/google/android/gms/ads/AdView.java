/*
 * Stand-in for the ad service's banner view: it makes no network call. A layout inflates it like
 * the real banner, and loadAd shows a plain placeholder banner for the request it receives.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

public class AdView extends TextView {

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setGravity(Gravity.CENTER);
	}

	/**
	 * The real banner requests an ad; this only sets placeholder text.
	 */
	public void loadAd(AdRequest request) {
		setBackgroundColor(Color.LTGRAY);
		setTextColor(Color.BLACK);
		setText(request.testDevices.isEmpty() ? "Ad" : "Test ad");
	}
}
