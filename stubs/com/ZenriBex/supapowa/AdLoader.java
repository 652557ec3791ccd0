package com.ZenriBex.supapowa;

import android.app.Activity;
import android.widget.LinearLayout;

// Stand-in for the ad service, which is not part of this build: it shows no ad, and the ad
// area stays empty.
public class AdLoader {
	public static void load(Activity activity, LinearLayout layout) {
	}
}
