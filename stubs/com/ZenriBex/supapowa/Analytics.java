package com.ZenriBex.supapowa;

import android.util.Log;

// Stand-in for the analytics service, which is not part of this build: each event is written
// to the log under the tag "Analytics".
public class Analytics {
	public static void trackEvent(String category, String action) {
		Log.i("Analytics", category + ": " + action);
	}

	public static void trackEvent(String category, String action, String label) {
		Log.i("Analytics", category + ": " + action + " (" + label + ")");
	}
}
