package com.ZenriBex.supapowa;

import android.app.Activity;
import android.content.Intent;

// moves between the app's screens
public class Navigator {
	public static void startActivity(Activity activity, Intent intent) {
		activity.startActivity(intent);
	}
}
