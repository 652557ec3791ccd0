/*
 * Shows one gallery photo at full size. onCreate sets up the screen through the base class's
 * hooks, reads the photo's position from the launching intent, looks up that file name in the
 * gallery's photo list and decodes the asset into the image view.
 */
package com.ZenriBex.supapowa;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;

// one photo of the gallery, full size
public class Gallery126689_Content extends AndromoActivity {
	private static AndromoActivity.OptionChecker optionChecker = new AndromoActivity.OptionChecker();

	@Override
	protected final boolean isTopLevel() {
		return false;
	}

	@Override
	public final String[] getActivityClasses() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected final String getActivityType() {
		return "Photo";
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
		setContentView(R.layout.photo_content_main);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setUpViews();
		// A missing extra falls back to position 0, the first photo. A position past the list's
		// end throws ArrayIndexOutOfBoundsException.
		int position = getIntent().getIntExtra("index_position", 0);
		String[] photoFiles = getResources().getStringArray(R.array.Gallery126689_photo_files);
		ImageView photo = findViewById(R.id.photo);

		try {
			// The path joins the gallery folder, its subfolder and the file name, so a name x.jpg
			// opens Gallery126689/gallery_738797_499341_126689/x.jpg.
			InputStream inStream = getAssets().open("Gallery126689/" + "gallery_738797_499341_126689" + "/" + photoFiles[position]);
			photo.setImageBitmap(BitmapFactory.decodeStream(inStream));
			inStream.close();
		} catch (IOException e) {
			// A photo that can't be opened leaves the view empty and only logs the trace.
			e.printStackTrace();
		}
	}
}
