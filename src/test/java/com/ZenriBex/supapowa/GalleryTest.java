/*
 * Robolectric tests, with native graphics, of the gallery from launch through thumbnails, the full
 * photo, the long-press menu, wallpaper and sharing. Each test starts the app through Launch, so
 * thumbnails are already loaded. Results are compared with the asset's bytes, or with the centre
 * pixel of the decoded asset. Helpers build asset paths from the photo file list and take the
 * wrapped intent out of the next chooser the activity started.
 */
package com.ZenriBex.supapowa;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.WallpaperManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.widget.ImageView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GalleryTest {
	/**
	 * The asset folder of the gallery's photos, the same one Gallery126689_Content opens.
	 */
	private static final String FOLDER = "Gallery126689/gallery_738797_499341_126689/";

	private static String photo(Gallery126689 activity, int position) {
		return FOLDER + activity.getResources().getStringArray(R.array.Gallery126689_photo_files)[position];
	}

	private static byte[] read(InputStream in) throws Exception {
		try {
			return in.readAllBytes();
		} finally {
			in.close();
		}
	}

	/**
	 * A single centre pixel stands for an image's colour, so a downsampled thumbnail and its
	 * source compare equal without matching sizes.
	 */
	private static int centre(Bitmap bitmap) {
		return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
	}

	private static int colour(Gallery126689 activity, int position) throws Exception {
		return centre(BitmapFactory.decodeStream(activity.getAssets().open(photo(activity, position))));
	}

	private static int colour(ImageView view) {
		return centre(((BitmapDrawable)view.getDrawable()).getBitmap());
	}

	/**
	 * Takes the next started intent, checks that it is a chooser and returns the intent it wraps.
	 * Each call consumes one started intent.
	 */
	private static Intent inner(Gallery126689 activity) {
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
	}

	// The display of the comment's example: 1000 wide gives 4 columns of 250.
	@Test
	@Config(qualifiers = "w1000dp-h1920dp-mdpi")
	public void opensGridOfDecodedSquareThumbnails() throws Exception {
		Gallery126689 activity = Launch.start();
		assertEquals(activity.getString(R.string.Gallery126689_activity_title), activity.getSupportActionBar().getTitle());
		RecyclerView recycler = activity.findViewById(R.id.recycler);
		assertEquals(4, ((GridLayoutManager)recycler.getLayoutManager()).getSpanCount());
		int photos = activity.getResources().getStringArray(R.array.Gallery126689_photo_index_files).length;
		// Every photo has a laid-out child, so on this display the whole grid fits on screen at
		// once.
		assertEquals(photos, recycler.getChildCount());
		// A gap between the first two cells shows that the spacing decoration is applied.
		assertTrue(recycler.getChildAt(1).getLeft() > recycler.getChildAt(0).getRight());

		for (int i = 0; i < photos; i++) {
			ImageView thumbnail = Launch.thumbnail(activity, i);
			// Each thumbnail is expected to be square at 250 pixels: the 1000-pixel width at mdpi
			// split over 4 columns.
			assertEquals(250, thumbnail.getWidth());
			assertEquals(250, thumbnail.getHeight());
			// The displayed thumbnail matches its own asset, so no cell shows another photo.
			assertEquals(colour(activity, i), colour(thumbnail));
		}
	}

	@Test
	public void tapOpensThatPhoto() throws Exception {
		Gallery126689 activity = Launch.start();
		Launch.cell(activity, 1).performClick();
		Intent intent = shadowOf(activity).getNextStartedActivity();
		// The tapped cell's position travels as the index_position extra, which the content screen
		// reads.
		assertEquals(1, intent.getIntExtra("index_position", -1));
		Gallery126689_Content content = Robolectric.buildActivity(Gallery126689_Content.class, intent).setup().get();
		ImageView photo = content.findViewById(R.id.photo);
		// Equal widths show that the full photo is decoded without downsampling.
		assertEquals(BitmapFactory.decodeStream(activity.getAssets().open(photo(activity, 1))).getWidth(),
				((BitmapDrawable)photo.getDrawable()).getBitmap().getWidth());
		assertEquals(colour(activity, 1), colour(photo));
		assertEquals(activity.getTitle(), content.getTitle());
		shadowOf(content).clickMenuItem(android.R.id.home);
		assertTrue(content.isFinishing());
	}

	@Test
	public void longPressOffersWallpaperAndShare() throws Exception {
		Gallery126689 activity = Launch.start();
		Launch.cell(activity, 2).performLongClick();
		android.app.AlertDialog menu = (android.app.AlertDialog)ShadowDialog.getLatestDialog();
		assertEquals(activity.getString(R.string.photo_context_menu_title), shadowOf(menu).getTitle());
		android.view.MenuItem wallpaper = (android.view.MenuItem)menu.getListView().getAdapter().getItem(0);
		android.view.MenuItem share = (android.view.MenuItem)menu.getListView().getAdapter().getItem(1);
		assertEquals(activity.getString(R.string.photo_context_menu_wallpaper), wallpaper.getTitle());
		// The wallpaper and share entries share item id 2 and differ only in group id, 1 and 3.
		assertEquals(1, wallpaper.getGroupId());
		assertEquals(2, wallpaper.getItemId());
		assertEquals(activity.getString(R.string.photo_context_menu_share), share.getTitle());
		assertEquals(3, share.getGroupId());
		assertEquals(2, share.getItemId());
	}

	@Test
	public void setsCopiedPhotoThroughChooser() throws Exception {
		Gallery126689 activity = Launch.start();
		// With the storage permission already granted, the choice proceeds without a request.
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		Launch.choose(activity, 2, 0);
		// The photo is expected as a byte-for-byte copy in a folder under the public Pictures
		// directory.
		File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Venom Wallpaper");
		File copy = new File(folder, "wallpaper.jpg");
		assertArrayEquals(read(activity.getAssets().open(photo(activity, 2))), Files.readAllBytes(copy.toPath()));
		// The copy is announced to the media scanner and recorded through a MediaStore insert that
		// has its file path in the DATA column.
		Intent scan = shadowOf(activity.getApplication()).getBroadcastIntents().get(0);
		assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
		assertEquals(copy.getAbsolutePath(), scan.getData().getPath());
		assertEquals(copy.getAbsolutePath(),
				shadowOf(activity.getContentResolver()).getInsertStatements().get(0).getContentValues().getAsString(MediaStore.MediaColumns.DATA));
		Intent attach = inner(activity);
		assertEquals(Intent.ACTION_ATTACH_DATA, attach.getAction());
		assertEquals("image/*", attach.getType());
		// Stripping the trailing numeric row id leaves the images table URI, whatever id the
		// insert returned.
		assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, Uri.parse(attach.getData().toString().replaceAll("/\\d+$", "")));
		// The choice is logged as an analytics event naming the action.
		assertTrue(ShadowLog.getLogsForTag("Analytics").get(0).msg.contains("Set picture as"));

		// A second time the copy takes the next free name and the row that MediaStore has is reused.
		RoboCursor row = new RoboCursor();
		row.setColumnNames(Arrays.asList(MediaStore.MediaColumns._ID));
		// Makes the MediaStore query answer with one row whose id is 7.
		row.setResults(new Object[][] {{7}});
		shadowOf(activity.getContentResolver()).setCursor(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);
		Launch.choose(activity, 2, 0);
		// wallpaper.jpg already exists, so the second copy is written as wallpaper1.jpg.
		assertTrue(new File(folder, "wallpaper1.jpg").exists());
		assertEquals(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "7"), inner(activity).getData());
		// There is still one insert, because the second attach uses the queried row's URI instead
		// of adding a row.
		assertEquals(1, shadowOf(activity.getContentResolver()).getInsertStatements().size());
	}

	@Test
	public void asksForStorageFirst() throws Exception {
		Gallery126689 activity = Launch.start();
		String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
		// Without the permission and without the rationale flag, the permission is requested
		// directly and no dialog appears.
		Launch.choose(activity, 0, 0);
		ShadowActivity.PermissionsRequest direct = shadowOf(activity).getLastRequestedPermission();
		assertArrayEquals(new String[] {permission}, direct.requestedPermissions);
		assertFalse(ShadowDialog.getLatestDialog() instanceof AlertDialog);

		// With the rationale flag set, a dialog explains the request before it is made.
		shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(permission, true);
		Launch.choose(activity, 0, 0);
		AlertDialog rationale = (AlertDialog)ShadowDialog.getLatestDialog();
		rationale.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		Launch.idle();
		// Declining the rationale makes no new request, so the last request is still the first
		// one.
		assertSame(direct, shadowOf(activity).getLastRequestedPermission());
		Launch.choose(activity, 0, 0);
		((AlertDialog)ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Launch.idle();
		ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
		// Accepting the rationale issues a fresh request.
		assertNotSame(direct, asked);
		// Clears earlier started intents, so the checks below see only what the permission result
		// starts.
		shadowOf(activity).clearNextStartedActivities();

		// A denied result starts nothing. A granted one resumes the wallpaper choice and starts
		// the chooser.
		activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
		assertNull(shadowOf(activity).getNextStartedActivity());
		activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
		assertEquals(Intent.ACTION_ATTACH_DATA, inner(activity).getAction());
	}

	@Test
	public void setsWallpaperItselfWhenNoAppTakesChooser() throws Exception {
		Gallery126689 activity = Launch.start();
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// With checkActivities on, starting an intent that no activity resolves fails, so the
		// chooser can't be started.
		shadowOf(activity.getApplication()).checkActivities(true);
		Launch.choose(activity, 1, 0);
		// The app then sets the system wallpaper itself from the chosen photo.
		Bitmap wallpaper = shadowOf(WallpaperManager.getInstance(activity)).getBitmap(WallpaperManager.FLAG_SYSTEM);
		assertEquals(colour(activity, 1), centre(wallpaper));
		// No toast appears until the platform reports the change.
		assertEquals(0, ShadowToast.shownToastCount());

		// The first ACTION_WALLPAPER_CHANGED after setting the wallpaper shows the success toast.
		activity.sendBroadcast(new Intent(Intent.ACTION_WALLPAPER_CHANGED));
		Launch.idle();
		assertEquals(activity.getString(R.string.wallpaper_set_successfully), ShadowToast.getTextOfLatestToast());
		// A second broadcast adds no toast, so the count stays at 1.
		activity.sendBroadcast(new Intent(Intent.ACTION_WALLPAPER_CHANGED));
		Launch.idle();
		assertEquals(1, ShadowToast.shownToastCount());
	}

	@Test
	public void sharesPhotoBytesThroughProvider() throws Exception {
		Gallery126689 activity = Launch.start();
		// Picks the second entry, share, on the fourth cell without any storage permission
		// granted.
		Launch.choose(activity, 3, 1);
		Intent send = inner(activity);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("image/jpeg", send.getType());
		Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
		// The stream URI read back through the content resolver yields the asset's exact bytes.
		assertArrayEquals(read(activity.getAssets().open(photo(activity, 3))), read(activity.getContentResolver().openInputStream(uri)));

		try {
			// A path with no matching asset makes the provider throw FileNotFoundException.
			activity.getContentResolver().openInputStream(Uri.parse("content://com.ZenriBex.supapowa.provider.FileAssetProvider/" + FOLDER + "none.jpg"));
			fail();
		} catch (FileNotFoundException expected) {
		}
	}
}
