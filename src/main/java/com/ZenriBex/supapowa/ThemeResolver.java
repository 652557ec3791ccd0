package com.ZenriBex.supapowa;

import android.content.Context;
import android.util.TypedValue;

// reads the colours of the screen's theme
public class ThemeResolver {
	public static int resolve(Context context) {
		TypedValue value = new TypedValue();
		context.getTheme().resolveAttribute(R.attr.colorPrimary, value, true);
		return value.data;
	}
}
