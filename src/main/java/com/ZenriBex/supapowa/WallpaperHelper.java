package com.ZenriBex.supapowa;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;

// what the platform offers for setting a wallpaper
public class WallpaperHelper {
	public static boolean isChooserSupported() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR;
	}

	// WallpaperManager came with Eclair; older platforms only have the system picker.
	public static boolean hasFallback() {
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.ECLAIR;
	}

	public static void runFallback(Activity activity) {
		activity.startActivity(new Intent(Intent.ACTION_SET_WALLPAPER));
	}
}
