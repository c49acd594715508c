/*
 * Holds the cross-promotion item list in a static field shared by all callers, and keeps the
 * accumulated foreground time in private shared preferences that are looked up again on each call.
 */
package com.hg.moose.sniper.hunting.mission;

import android.content.Context;
import android.content.SharedPreferences;

import com.hammerhead.guess.flag.helping.CrossPromotionItems;

import java.util.ArrayList;

public class ApplicationController {

	public static ArrayList<CrossPromotionItems> itemList = new ArrayList<>();

	private static SharedPreferences preferences(Context context) {
		return context.getSharedPreferences("ApplicationController",
				Context.MODE_PRIVATE);
	}

	// the time the game was in the foreground, in milliseconds
	public static long getSessionLength(Context context) {
		return preferences(context).getLong("session_length", 0L);
	}

	public static void setSessionLength(Context context, long sessionLength) {
		// commit writes synchronously, so a read made right after this call returns the new value.
		preferences(context).edit().putLong("session_length", sessionLength)
				.commit();
	}
}
