/*
 * Base for screens that supply their layout, title and top-level flag through abstract hooks.
 * Subclasses call setUpViews after onCreate. It applies those hooks and shows Up only on screens
 * that are not top level, and Up then finishes the screen. OptionChecker reads one boolean from
 * the default shared preferences.
 */
package com.ZenriBex.supapowa;

import android.content.Context;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

// base of the app's screens
public abstract class AndromoActivity extends AppCompatActivity {
	protected abstract boolean isTopLevel();

	public abstract String[] getActivityClasses();

	protected abstract String getActivityType();

	protected abstract String getActivityTitle();

	protected abstract boolean hasNoneOption();

	protected abstract void setContentLayout();

	protected void setUpViews() {
		setContentLayout();
		setTitle(getActivityTitle());
		ActionBar actionBar = getSupportActionBar();

		if (actionBar != null) {
			// Top-level screens get no Up arrow, so the home item is only expected on inner
			// screens.
			actionBar.setDisplayHomeAsUpEnabled(!isTopLevel());
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Up returns to the screen below.
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	public static class OptionChecker {
		// true when the app's settings turn the named option on
		public boolean matches(Context context, String option) {
			// An option never written to the settings reads as false.
			return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(option, false);
		}
	}
}
