/*
 * Shows a grid of photo thumbnails from app assets and lets a long-press set one as wallpaper or
 * share it. A tap opens a detail screen, looked up by class name, with the tapped position. For a
 * wallpaper, a storage-permission check runs first and pendingItemId carries the chosen index
 * across the prompt. applyWallpaper then copies the asset into a public Pictures folder, finds or
 * adds its MediaStore row and offers it through an "attach data" chooser. When no chooser is
 * available it writes the asset directly through WallpaperManager. wallpaperSetPending is raised
 * before a direct set and cleared by the wallpaper-changed receiver, which is registered in
 * onCreate and unregistered in onDestroy.
 */
package com.ZenriBex.supapowa;

import android.Manifest;
import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

// wallpaper gallery for index pages
public class Gallery126689 extends AndromoActivity {
	/**
	 * Request code used both when asking for storage permission and when matching the result in
	 * onRequestPermissionsResult.
	 */
	private static final int REQUEST_WRITE_STORAGE = 2;
	/**
	 * Static, so one checker is shared by every instance of this screen.
	 */
	private static AndromoActivity.OptionChecker optionChecker = new AndromoActivity.OptionChecker();
	PhotoAdapter adapter;
	protected RecyclerView recyclerView;
	protected RecyclerView.LayoutManager layoutManager;
	int colorTheme = -1;
	private int lastIndex = -1;
	/**
	 * Computed once per instance; when false, no wallpaper menu item is added and applyWallpaper
	 * does nothing.
	 */
	private boolean canSetWallpaper = !DeviceCheck.isRestricted();
	private boolean canShare = true;
	/**
	 * Raised just before a direct WallpaperManager write and cleared either by the receiver or on
	 * IOException, so the success toast belongs to this screen's own change.
	 */
	private boolean wallpaperSetPending = false;
	private final BroadcastReceiver wallpaperReceiver = new WallpaperSetReceiver();
	/**
	 * Both stay 0 until onCreate measures the display; PhotoViewHolder reads thumbnailSize for its
	 * square size.
	 */
	private int thumbnailSize = 0;
	private int spanCount = 0;
	/**
	 * 0 selects a linear list, 1 a grid; any other value falls back to linear.
	 */
	private int layoutType = 1;
	int requestCode;
	/**
	 * Photo index remembered while the permission prompt is open, so the grant callback can finish
	 * the same request.
	 */
	private int pendingItemId;

	private Uri copyAssetToPictures(int index, boolean asWallpaper) {
		File destinationFile = null;
		String photoPath = getPhotoPath(index);
		Uri uri = null;
		Uri photoUri;
		String fileExt;
		String fileName;

		if (photoPath != "") {
			photoUri = Uri.parse(photoPath);

			if (photoUri != null) {
				fileName = photoUri.getLastPathSegment();
				// The extension keeps its dot and comes from the last one, e.g. "a.b.jpg" gives
				// ".jpg".
				fileExt = fileName.substring(fileName.lastIndexOf("."));

				// With asWallpaper the base name becomes "wallpaper" and keeps the asset's
				// extension. uniqueFileUri still picks a free numbered name, so an older copy
				// stays on disk.
				if (asWallpaper) {
					if (fileName != null && !"".equals(fileName)) {
						fileExt = fileName.substring(fileName.lastIndexOf("."));
						fileName = "wallpaper";
					} else {
						fileExt = ".jpg";
						fileName = "wallpaper";
					}
				} else {
					if (fileName == null || "".equals(fileName)) {
						fileName = "image";
						fileExt = ".jpg";
					}
				}

				File wallpaperDir;

				// API 8 and later use the public Pictures directory; older builds form the same
				// Pictures subfolder under the external storage root.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
					wallpaperDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
							File.separator + "Venom Wallpaper");
				} else {
					wallpaperDir = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures"
							+ File.separator + "Venom Wallpaper");
				}

				if (wallpaperDir.exists() == false) {
					wallpaperDir.mkdirs();
				}

				String destinationPath = wallpaperDir.getAbsolutePath();

				if (destinationPath != null) {
					// The unique name ensures the copy never overwrites an existing file in the
					// folder.
					destinationPath = uniqueFileUri(destinationPath, fileName, fileExt);
				}

				if (destinationPath != null) {
					uri = Uri.parse(destinationPath);

					if (uri != null) {
						destinationFile = new File(uri.getPath());
					}
				}

				if (destinationFile != null) {
					try {
						// openFd works only for assets stored uncompressed in the APK. Otherwise
						// it throws; on any failure the partial copy is removed and null is
						// returned.
						copyStream(getResources().getAssets().openFd(photoPath), destinationFile);
						// Asks the media scanner to index the new file so it can appear in the
						// media store.
						sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));
					} catch (IOException e) {
						e.printStackTrace();
						destinationFile.delete();
						uri = null;
					}
				}
			}

			// A null here means no destination could be resolved or the copy failed.
			return uri;
		}

		return null;
	}

	/**
	 * Maps a photo index to its asset path using the full-size array; an index outside the array
	 * throws.
	 */
	private String getPhotoPath(int index) {
		String photoPath = "";
		String[] photoFiles = getResources().getStringArray(R.array.Gallery126689_photo_files);

		if (photoFiles[index] != "") {
			photoPath = "Gallery126689/" + "gallery_738797_499341_126689" + "/" + photoFiles[index];
		}

		return photoPath;
	}

	private static String uniqueFileUri(String dirnameLong, String fileNameShort, String suffix) {
		String paddedFileName = fileNameShort + suffix;
		File outFile = new File(dirnameLong, paddedFileName);
		int counter = 0;

		while (outFile.exists()) {
			counter++;
			paddedFileName = fileNameShort + counter + suffix;
			outFile = new File(dirnameLong, paddedFileName);
		}

		return "file://" + dirnameLong + File.separator + paddedFileName;
	}

	/**
	 * Copies in 8 KB chunks; closing the buffered output in the finally block flushes the last
	 * bytes to disk.
	 */
	private static void copyStream(AssetFileDescriptor in, File out) throws IOException {
		InputStream streamIn = null;
		OutputStream streamOut = null;

		try {
			byte[] buffer = new byte[8192];
			streamIn = new BufferedInputStream(in.createInputStream());
			streamOut = new BufferedOutputStream(new FileOutputStream(out));

			int n = 0;

			while ((n = streamIn.read(buffer)) != -1) {
				streamOut.write(buffer, 0, n);
			}
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		} finally {
			try {
				if (streamIn != null) {
					streamIn.close();
				}

				if (streamOut != null) {
					streamOut.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
				throw e;
			}
		}
	}

	/**
	 * Takes one of two routes. On API 9 and later, or when WallpaperHelper reports chooser
	 * support, it copies the asset and offers it to other apps, then always returns. Otherwise it
	 * writes the asset straight to WallpaperManager.
	 */
	private void applyWallpaper(int itemId) {
		if (canSetWallpaper) {
			String photoPath;
			Uri photoPathUri;

			/* copy the picture to storage and offer it through a chooser */
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD || WallpaperHelper.isChooserSupported()) {
				if (canSetWallpaper) {
					photoPath = getPhotoPath(itemId);

					if (photoPath != "") {
						// canSetWallpaper is true here, so the copy is always named "wallpaper"
						// plus a number.
						photoPathUri = copyAssetToPictures(itemId, canSetWallpaper);

						if (photoPathUri == null) {
							Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
							return;
						}

						File file = new File(photoPathUri.getPath());
						String photoPathWithAbsolutePathForInsert = file.getAbsolutePath();
						// Looks up the copy's media row by its absolute path in the DATA column.
						// If the scan has not run yet, the else branch inserts a row itself.
						Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[] {MediaStore.Images.ImageColumns._ID},
								MediaStore.Images.ImageColumns.DATA + "=? ", new String[] {photoPathWithAbsolutePathForInsert}, null);
						Uri attachToUri = null;

						if (cursor != null && cursor.moveToFirst()) {
							int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
							attachToUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
						} else if (file.exists()) {
							ContentValues values = new ContentValues();
							values.put(MediaStore.MediaColumns.DATA, photoPathWithAbsolutePathForInsert);
							attachToUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
						}

						if (cursor != null) {
							cursor.close();
						}

						if (attachToUri != null) {
							Intent attachIntent = new Intent(Intent.ACTION_ATTACH_DATA);
							attachIntent.setDataAndType(attachToUri, "image/*");
							attachIntent.putExtra("mimeType", "image/*");
							Intent wallpaperIntent = Intent.createChooser(attachIntent, getString(R.string.set_as_chooser_title));
							wallpaperIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							Analytics.trackEvent("Photo", "Set picture as", photoPath);
							Analytics.trackEvent("Photo", "Set picture as");

							try {
								startActivity(wallpaperIntent);
							} catch (ActivityNotFoundException activityNotFound) {
								// Reached when no app handles ACTION_ATTACH_DATA: a helper
								// fallback runs when available, otherwise the raw asset stream is
								// written as the wallpaper.
								if (WallpaperHelper.hasFallback()) {
									WallpaperHelper.runFallback(this);
								} else {
									try {
										photoPath = getPhotoPath(itemId);

										if (photoPath != "") {
											try {
												// Set before writing so the wallpaper-changed
												// broadcast that follows triggers the success toast.
												wallpaperSetPending = true;
												InputStream inStream = getResources().getAssets().open(photoPath);
												WallpaperManager manager = WallpaperManager.getInstance(this);
												try {
													manager.setStream(inStream);
												} finally {
													inStream.close();
												}
												Analytics.trackEvent("Photo", "Set as wallpaper", photoPath);
												Analytics.trackEvent("Photo", "Set as wallpaper");
											} catch (IOException e) {
												wallpaperSetPending = false;
												Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
											}
										}
									} catch (NullPointerException nullPointerException) {}
								}
							}
						}
					}
				}

				return;
			}

			// Direct route for older builds without a chooser, using the same pending-flag
			// handling as the fallback above.
			if (canSetWallpaper) {
				photoPath = getPhotoPath(itemId);

				if (photoPath != "") {
					try {
						wallpaperSetPending = true;
						InputStream inStream = getResources().getAssets().open(photoPath);
						WallpaperManager manager = WallpaperManager.getInstance(this);
						try {
							manager.setStream(inStream);
						} finally {
							inStream.close();
						}
						Analytics.trackEvent("Photo", "Set as wallpaper", photoPath);
						Analytics.trackEvent("Photo", "Set as wallpaper");
					} catch (IOException e) {
						wallpaperSetPending = false;
						Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
					}
				}
			}
		}
	}

	@Override
	protected final boolean isTopLevel() {
		return false;
	}

	@Override
	public final String[] getActivityClasses() {
		// Returns the class-name array shared through the activity_000_classes resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected final String getActivityType() {
		return "Photo Index";
	}

	@Override
	protected final String getActivityTitle() {
		return getString(R.string.Gallery126689_activity_title);
	}

	@Override
	protected final boolean hasNoneOption() {
		return optionChecker.matches(this, "none");
	}

	@Override
	protected final void setContentLayout() {
		setContentView(R.layout.photo_index_main);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean consumed = false;
		int photoIndex = item.getItemId();

		// -1 is RecyclerView.NO_POSITION, returned when the row was no longer bound as the menu
		// was built.
		if (photoIndex != -1) {
			switch (item.getGroupId()) {
			case 1:
				if (canSetWallpaper) {
					int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
					// Both fields are stored before any prompt, so the dialog listener and the
					// permission callback see the request and photo.
					requestCode = REQUEST_WRITE_STORAGE;
					pendingItemId = photoIndex;

					if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
						if (android.support.v4.app.ActivityCompat.shouldShowRequestPermissionRationale(this,
								Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
							String message = getString(R.string.file_save_permission_request);

							DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
								@Override
								public final void onClick(DialogInterface dialog, int which) {
									switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										android.support.v4.app.ActivityCompat.requestPermissions(Gallery126689.this,
												new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
										break;
									}
								}
							};

							AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
							alertDialogBuilder.setMessage(message).setPositiveButton(android.R.string.ok, dialogClickListener).setNegativeButton(android.R.string.cancel,
									dialogClickListener);
							alertDialogBuilder.create().show();
						} else {
							android.support.v4.app.ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
									REQUEST_WRITE_STORAGE);
						}
					} else {
						// With permission already granted, the wallpaper is applied at once
						// without a prompt.
						applyWallpaper(pendingItemId);
					}
				}
				// Returns true even when wallpaper setting is disabled, so the item never reaches
				// the superclass.
				consumed = true;
				break;
			case 2:
				consumed = true;
				break;
			case 3:
				if (canShare) {
					Intent chooser = null;

					if (canShare) {
						final Intent mediaIntent = new Intent(Intent.ACTION_SEND);
						mediaIntent.setType("image/jpeg");
						String photoPath = getPhotoPath(photoIndex);

						if (photoPath != "") {
							// Shares a content URI made from the provider authority with the asset
							// path appended; the MIME type is always image/jpeg, whatever the
							// extension.
							mediaIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("content://com.ZenriBex.supapowa.provider.FileAssetProvider/" + photoPath));
							chooser = Intent.createChooser(mediaIntent, getString(R.string.share_using));
						}
					}

					if (chooser != null) {
						startActivity(chooser);
					}
				}
				consumed = true;
				break;
			default:
				consumed = super.onContextItemSelected(item);
				break;
			}
		} else {
			consumed = super.onContextItemSelected(item);
		}

		return consumed;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final IntentFilter filter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
		// Registered before the views are built and unregistered in onDestroy, so the receiver
		// lives for the whole activity.
		registerReceiver(wallpaperReceiver, filter);

		if (colorTheme == -1) {
			colorTheme = ThemeResolver.resolve(this);
		}

		setUpViews();

		recyclerView = findViewById(R.id.recycler);

		if (recyclerView != null) {
			Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
			// Sizes thumbnails from a third of the shorter side, then rounds the column count up
			// and spreads the full width across it. E.g. 1000×1920: min(333, 640) = 333, 1000/333
			// = 3, 3 < 3.003 so 4 columns of 250 px; 1080×1920 stays at 3 columns of 360 px.
			thumbnailSize = Math.min(display.getWidth() / 3, display.getHeight() / 3);
			spanCount = display.getWidth() / thumbnailSize;

			if (spanCount < ((double)display.getWidth()) / thumbnailSize) {
				spanCount++;
			}

			thumbnailSize = display.getWidth() / spanCount;
			recyclerView.setHasFixedSize(true);

			switch (layoutType) {
			case 0:
				layoutManager = new LinearLayoutManager(this);
				break;
			case 1:
				layoutManager = new GridLayoutManager(this, spanCount);
				break;
			default:
				layoutManager = new LinearLayoutManager(this);
				break;
			}

			recyclerView.setLayoutManager(layoutManager);
			adapter = new PhotoAdapter(this);

			// Spacing decoration is only added for the grid layout.
			if (layoutType == 1) {
				recyclerView.addItemDecoration(new GridSpacingDecoration(this));
			}

			recyclerView.setAdapter(adapter);
		}

		LinearLayout layout = findViewById(R.id.contentAdLayout);
		AdLoader.load(this, layout);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Pairs with registration in onCreate; without it the receiver would outlive the activity.
		unregisterReceiver(wallpaperReceiver);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {

		super.onPause();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case REQUEST_WRITE_STORAGE:
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				// On denial nothing happens and pendingItemId keeps its old value until the next
				// request.
				applyWallpaper(pendingItemId);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	/**
	 * Thumbnails come from the index array, while actions use getPhotoPath's full-size array, so
	 * both arrays must line up by position.
	 */
	public final class PhotoAdapter extends RecyclerView.Adapter {
		private ImageCache imageCache = null;
		int arrayResId = R.array.Gallery126689_photo_index_files;
		Resources resources = getResources();
		String[] photoFiles = resources.getStringArray(arrayResId);
		private Context context;
		private final LayoutInflater inflater;

		public PhotoAdapter(Context context) {
			this.context = context;
			inflater = LayoutInflater.from(context);
			imageCache = ImageCache.getInstance(context);
		}

		@Override
		public final int getItemCount() {
			return photoFiles.length;
		}

		@Override
		public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			PhotoViewHolder photoHolder = (PhotoViewHolder)holder;

			if (photoHolder != null) {
				if (photoHolder.thumbnail != null) {
					// The tag is set to the path before the cache lookup. When a cached drawable
					// is returned it is applied and the tag cleared; otherwise the tag stays and
					// imageLoader goes to the cache.
					String photoToLoad = "Gallery126689" + "/" + "gallery_738797_499341_126689" + "/" + photoFiles[position];
					ImageLoadTask imageLoader = new ImageLoadTask(photoHolder.thumbnail, photoToLoad);
					photoHolder.thumbnail.setTag(photoToLoad);
					BitmapDrawable bitmapDrawable = imageCache.getDrawable(photoToLoad, imageLoader);

					if (bitmapDrawable != null) {
						photoHolder.thumbnail.setImageDrawable(bitmapDrawable);
						photoHolder.thumbnail.setTag(null);
					}
				}
			}
		}

		@Override
		public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.index_grid_entry, parent, false);
			return new PhotoViewHolder(v);
		}

		public final class PhotoViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
			ImageView thumbnail = null;

			public PhotoViewHolder(View itemView) {
				super(itemView);
				itemView.setOnClickListener(this);
				// With both actions off, no context menu listener is attached and long-press shows
				// nothing.
				if (canSetWallpaper || canShare) {
					itemView.setOnCreateContextMenuListener(this);
				}

				thumbnail = itemView.findViewById(R.id.thumbnail);

				if (thumbnail != null) {
					// Square thumbnails use the size computed in onCreate, which runs before the
					// adapter is created.
					thumbnail.setLayoutParams(new LinearLayout.LayoutParams(thumbnailSize, thumbnailSize));
				}
			}

			@SuppressWarnings("unchecked")
			@Override
			public final void onClick(View view) {
				// Sent to the detail screen as "index_position"; if the class is not found, the
				// tap does nothing.
				int position = getAdapterPosition();
				Intent contentIntent = null;

				try {
					// Loaded by name.
					Class contentClass = Class.forName("com.ZenriBex.supapowa.Gallery126689_Content");
					contentIntent = new Intent(Gallery126689.this, contentClass);
					contentIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					contentIntent.putExtra("index_position", position);
					Navigator.startActivity(Gallery126689.this, contentIntent);
				} catch (ClassNotFoundException e) {}
			}

			@Override
			public final void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
				int position = getAdapterPosition();
				menu.setHeaderTitle(R.string.photo_context_menu_title);

				if (canSetWallpaper) {
					// Group ids 1 and 3 and the position as item id must match the switch in
					// onContextItemSelected.
					menu.add(1, position, 0, R.string.photo_context_menu_wallpaper);
				}

				if (canShare) {
					menu.add(3, position, 0, R.string.photo_context_menu_share);
				}
			}
		}
	}

	private final class WallpaperSetReceiver extends BroadcastReceiver {
		@Override
		public final void onReceive(Context context, Intent intent) {
			// confirm a wallpaper that this screen has set
			if (wallpaperSetPending) {
				Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
				// Clearing the flag limits the toast to one per wallpaper this screen sets.
				wallpaperSetPending = false;
			}
		}
	}
}
