package com.ZenriBex.supapowa;

import android.app.ActivityManager;

// platform checks of what this app may change
public class DeviceCheck {
	// A test monkey driving the device must not change the wallpaper.
	public static boolean isRestricted() {
		return ActivityManager.isUserAMonkey();
	}
}
