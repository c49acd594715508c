/*
 * Activity that builds an XMLParsingAndShowCrossPromotion for itself on creation and adds each
 * foreground span to the stored session length.
 */
package com.hg.moose.sniper.hunting.mission;

import android.app.Activity;
import android.os.Bundle;
import android.os.SystemClock;

public class MooseHuntingAndroid extends Activity {

	XMLParsingAndShowCrossPromotion crossPromotion;
	long resumedAt;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		crossPromotion = new XMLParsingAndShowCrossPromotion(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		resumedAt = SystemClock.elapsedRealtime();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Adds time since the matching onResume, e.g. resumed at 1000 ms, paused at 6000 ms adds
		// 5000.
		ApplicationController.setSessionLength(this,
				ApplicationController.getSessionLength(this)
						+ SystemClock.elapsedRealtime() - resumedAt);
	}
}
