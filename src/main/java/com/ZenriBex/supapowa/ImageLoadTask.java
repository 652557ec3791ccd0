/*
 * Decodes one image asset on a background thread in two passes. The first reads only the bounds,
 * to choose a power-of-two sample size for the view's layout width. The second decodes the scaled
 * bitmap and stores it in the shared ImageCache. Back on the main thread, the result is shown only
 * if the view still carries this path as its tag.
 */
package com.ZenriBex.supapowa;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;

// decodes one asset off the main thread, downsampled to its thumbnail
public class ImageLoadTask extends AsyncTask<Void, Void, BitmapDrawable> {
	private final ImageView imageView;
	private final String path;
	private final Context context;
	private final int size;

	public ImageLoadTask(ImageView imageView, String path) {
		this.imageView = imageView;
		this.path = path;
		context = imageView.getContext();
		// The layout width in pixels is the thumbnail size. A non-positive width, such as
		// MATCH_PARENT or WRAP_CONTENT, skips downsampling.
		size = imageView.getLayoutParams().width;
	}

	@Override
	protected BitmapDrawable doInBackground(Void... params) {
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			// With inJustDecodeBounds set, decoding returns no bitmap and only fills outWidth and
			// outHeight.
			decode(options);
			options.inJustDecodeBounds = false;
			options.inSampleSize = 1;

			// Halves the size while both sides stay at least the thumbnail's.
			while (size > 0 && Math.min(options.outWidth, options.outHeight) / (options.inSampleSize * 2) >= size) {
				// For a 1000x800 asset and size 250: 800/2 = 400 ≥ 250 gives 2, then 800/4 = 200 <
				// 250 stops. The decode therefore runs at 500x400.
				options.inSampleSize *= 2;
			}

			BitmapDrawable drawable = new BitmapDrawable(context.getResources(), decode(options));
			ImageCache.getInstance(context).put(path, drawable);
			return drawable;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	private Bitmap decode(BitmapFactory.Options options) throws IOException {
		InputStream in = context.getAssets().open(path);

		try {
			return BitmapFactory.decodeStream(in, null, options);
		} finally {
			in.close();
		}
	}

	@Override
	protected void onPostExecute(BitmapDrawable drawable) {
		// The view may have been recycled for another photo meanwhile.
		if (drawable != null && path.equals(imageView.getTag())) {
			imageView.setImageDrawable(drawable);
		}
	}
}
