package com.mobclix.android.sdk;

import android.app.Activity;

/**
 * Stand-in for the Mobclix ad SDK, which can't be had here: it starts no ad session and shows no ads.
 */
public class Mobclix {
	public static void onCreate(Activity activity) {
	}
}
