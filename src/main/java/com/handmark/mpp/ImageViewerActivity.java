/*
 * A full-screen viewer for one story's first image, chosen by the BOOKMARKID and STORY_ID extras.
 * A bitmap that is already loaded shows at once; otherwise the activity registers as the
 * enclosure's listener and sets the bitmap when onImageReady arrives.
 */
package com.handmark.mpp;

import android.os.Bundle;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.handmark.mpp.PEX.R;
import com.handmark.mpp.data.Enclosure;
import com.handmark.mpp.data.ItemsDataCache;
import com.handmark.mpp.data.Story;

/**
 * Shows a photo story's image over the screen, with its title.
 */
public class ImageViewerActivity extends BaseActivity implements Enclosure.ImageReadyListener
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.image_viewer);
		Story story = ItemsDataCache.getInstance().getBookmarkItemById(getIntent().getStringExtra("BOOKMARKID")).getItem(getIntent().getStringExtra("STORY_ID"));
		// An unknown story closes the viewer before anything is shown or reported.
		if (story == null)
		{
			finish();
			return;
		}
		story.reportFullStoryView();
		((TextView)findViewById(R.id.title)).setText(story.getTitle());
		Enclosure image = story.getFirstImage();
		// A story with no image shows only its title.
		if (image != null && image.getBitmap() != null)
			((ImageView)findViewById(R.id.image)).setImageBitmap(image.getBitmap());
		else if (image != null)
			image.setImageReadyListener(this, findViewById(R.id.image));
	}

	public void onImageReady(final Enclosure enclosure)
	{
		// The bitmap is set on the UI thread, on the view handed to setImageReadyListener in
		// onCreate.
		runOnUiThread(new Runnable()
		{
			public void run()
			{
				((ImageView)enclosure.imageView).setImageBitmap(enclosure.getBitmap());
			}
		});
	}

	/**
	 * A load error leaves the image area empty.
	 */
	public void onImageError(Enclosure enclosure, int errorCode)
	{
	}
}
