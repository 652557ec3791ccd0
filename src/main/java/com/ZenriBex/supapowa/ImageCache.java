package com.ZenriBex.supapowa;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.util.LruCache;

// decoded thumbnails by asset path, one cache per process
public class ImageCache {
	private static ImageCache instance;
	private final LruCache<String, BitmapDrawable> cache;

	private ImageCache(int maxBytes) {
		cache = new LruCache<String, BitmapDrawable>(maxBytes) {
			@Override
			protected int sizeOf(String path, BitmapDrawable drawable) {
				return drawable.getBitmap().getByteCount();
			}
		};
	}

	public static synchronized ImageCache getInstance(Context context) {
		if (instance == null) {
			instance = new ImageCache((int)(Runtime.getRuntime().maxMemory() / 8));
		}

		return instance;
	}

	// The cached drawable, or null after the loader has been started to decode it.
	public BitmapDrawable getDrawable(String path, ImageLoadTask loader) {
		BitmapDrawable drawable = cache.get(path);

		if (drawable == null) {
			loader.execute();
		}

		return drawable;
	}

	void put(String path, BitmapDrawable drawable) {
		cache.put(path, drawable);
	}
}
