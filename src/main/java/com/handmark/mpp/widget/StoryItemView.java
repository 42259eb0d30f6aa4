/*
 * Shows a story's title, time since publication, rendered text and first image. initialize runs
 * after the base class loads mStory. When the image's bitmap is not ready yet, the view registers
 * as the enclosure's listener, and onImageReady sets the bitmap later through mHandler.
 */
package com.handmark.mpp.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.handmark.mpp.PEX.R;
import com.handmark.mpp.data.Enclosure;
import com.handmark.mpp.util.Utils;

/**
 * The plain page of a news story: title, time since, image and text.
 */
public class StoryItemView extends ItemView implements Enclosure.ImageReadyListener
{
	public StoryItemView(Context context)
	{
		super(context);
		LayoutInflater.from(context).inflate(R.layout.story_detail, this, true);
	}

	@Override
	public void initialize(String bookmarkId, String storyId, int selIndex, int totalCount)
	{
		// Must come first: mStory, read by every line below, is not set here.
		super.initialize(bookmarkId, storyId, selIndex, totalCount);
		((TextView)findViewById(R.id.title)).setText(mStory.getTitle());
		((TextView)findViewById(R.id.timestamp)).setText(mStory.isUndated() ? "" : Utils.formatTimeSince(getContext(), System.currentTimeMillis(), mStory.getTimestampLong()));
		((TextView)findViewById(R.id.story_text)).setText(Html.fromHtml(mStory.Story.length() > 0 ? mStory.Story : mStory.getStoryText()));
		// Three cases: no image hides the view; a loaded bitmap is shown at once; otherwise the
		// enclosure keeps the ImageView and calls back when the bitmap arrives.
		ImageView image = (ImageView)findViewById(R.id.image);
		Enclosure enclosure = mStory.getFirstImage();
		if (enclosure == null)
			image.setVisibility(View.GONE);
		else if (enclosure.getBitmap() != null)
			image.setImageBitmap(enclosure.getBitmap());
		else
			enclosure.setImageReadyListener(this, image);
	}

	/**
	 * Runs the bitmap assignment through mHandler, so the ImageView is touched on the handler's
	 * thread, whichever thread calls this.
	 */
	public void onImageReady(final Enclosure enclosure)
	{
		mHandler.post(new Runnable()
		{
			public void run()
			{
				((ImageView)enclosure.imageView).setImageBitmap(enclosure.getBitmap());
			}
		});
	}

	public void onImageError(Enclosure enclosure, int errorCode)
	{
	}
}
