/*
 * Shared helpers for the gallery tests, plus one test of its own. start runs AsyncTask work inline
 * and idles the main looper, so thumbnails are decoded and shown before it returns. cell,
 * thumbnail and choose reach grid children by index. run draws the whole window into a bitmap and
 * counts the thumbnails that have a drawable.
 */
package com.ZenriBex.supapowa;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

// The start: opens the app as a launcher does and saves its screen as target/gallery.png.
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {
	// Starts the launcher entry of the manifest and lets its thumbnails load.
	static Gallery126689 start() throws Exception {
		// Each AsyncTask's background work runs inline on the calling thread, with no worker. idle
		// then runs what was posted to the main looper, including onPostExecute.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		Context context = RuntimeEnvironment.getApplication();
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		// The activity class comes from the manifest's launcher entry rather than a fixed name.
		// The cast at the return expects it to be Gallery126689.
		Class<? extends Activity> launcher = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(launcher, intent).setup().get();
		idle();
		return (Gallery126689)activity;
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	// The grid's cell at position, the view that takes taps and long-presses.
	static View cell(Gallery126689 activity, int position) {
		// getChildAt indexes laid-out children, which match adapter positions only while the grid
		// is scrolled to its top.
		return ((RecyclerView)activity.findViewById(R.id.recycler)).getChildAt(position);
	}

	static ImageView thumbnail(Gallery126689 activity, int position) {
		return cell(activity, position).findViewById(R.id.thumbnail);
	}

	// Long-presses the thumbnail at position and picks the context menu's entry at index.
	static void choose(Gallery126689 activity, int position, int index) {
		cell(activity, position).performLongClick();
		// The long-press shows a framework AlertDialog list. Clicking its item at index picks that
		// entry, and idle runs whatever the choice posted.
		AlertDialog menu = (AlertDialog)ShadowDialog.getLatestDialog();
		shadowOf(menu.getListView()).performItemClick(index);
		idle();
	}

	@Test
	public void run() throws Exception {
		Gallery126689 activity = start();
		View screen = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		// The target directory must exist, or FileOutputStream throws FileNotFoundException.
		FileOutputStream out = new FileOutputStream("target/gallery.png");
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		int shown = 0;

		for (int i = 0; i < ((RecyclerView)activity.findViewById(R.id.recycler)).getChildCount(); i++) {
			shown += thumbnail(activity, i).getDrawable() != null ? 1 : 0;
		}

		System.out.println(shown + " thumbnails show; the screen is saved as target/gallery.png");
	}
}
